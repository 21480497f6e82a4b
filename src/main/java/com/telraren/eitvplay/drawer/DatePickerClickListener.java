/*
 * Turns a text field into a date input: a click opens a date picker that starts on today's date,
 * and the chosen date is written back into the field as text formatted by CommonUtils.formatDate.
 */
package com.telraren.eitvplay.drawer;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import com.telraren.ebdemfoco.R;

import java.util.Calendar;

public class DatePickerClickListener implements View.OnClickListener, DatePickerDialog.OnDateSetListener {
    private Context context;
    private TextView dateField;

    public DatePickerClickListener(Context context, TextView dateField) {
        this.context = context;
        this.dateField = dateField;
    }

    @Override
    public void onClick(View v) {
        final Calendar c = Calendar.getInstance();
        int mDay, mMonth, mYear;
        mDay = c.get(Calendar.DAY_OF_MONTH);
        mMonth = c.get(Calendar.MONTH);
        mYear = c.get(Calendar.YEAR);
        // This object is both the click handler and the date callback, so the dialog reports the
        // choice back to onDateSet for the same field.
        DatePickerDialog datePickerDialog = new DatePickerDialog(this.context, R.style.datepicker, this, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // The picker counts months from 0, as Calendar does, so one is added before formatting;
        // picking 5 March passes formatDate(5, 3, year).
        this.dateField.setText(CommonUtils.formatDate(dayOfMonth, monthOfYear + 1, year));
    }
}
