/*
 * Lists a subscription's invoices, one inflated row per invoice, each showing the date, the amount
 * and a colored status label. showInvoices clears and rebuilds the rows, and it stores the
 * instance that createInvoiceItem then reads for theme colors. A pending invoice paid by bank slip
 * gets a download button that is reported to the bank slip listener. An invoice with errors
 * becomes clickable and sends its joined error text to the error listener.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.Invoice;
import com.telraren.eitvcloudapi.model.InvoiceError;
import com.telraren.eitvcloudapi.model.SubscriptionInfo;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.CommonUtils;
import com.telraren.eitvplay.drawer.ThemeUtils;

import java.util.Locale;

public class InvoicesWidget extends LinearLayout {

    private LinearLayout mainLayout;
    private AppCompatTextView titleView;

    private AppCompatTextView dateLabel;
    private AppCompatTextView valueLabel;
    private AppCompatTextView statusLabel;

    private LinearLayout invoicesLayout;

    private InvoiceErrorListener errorListener;
    private BankSlipFormWidget.BankSlipListener bankSlipListener;

    private Instance instance;

    public InvoicesWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.invoices_widget_layout, this);
        mainLayout = findViewById(R.id.invoice_main_layout);
        titleView = findViewById(R.id.invoices_title);

        dateLabel = findViewById(R.id.invoice_date_label);
        valueLabel = findViewById(R.id.invoice_value_label);
        statusLabel = findViewById(R.id.invoice_status_label);

        invoicesLayout = findViewById(R.id.invoices_layout);
    }

	/**
	 * Inflated without a parent, because the caller adds the row to invoicesLayout. The body font
	 * color is applied only when an instance is set and theming is enabled.
	 */
	@SuppressLint("InflateParams")
    private View createInvoiceItem(String currencySymbol, Invoice invoice, SubscriptionInfo info) {
        View item = LayoutInflater.from(getContext()).inflate(R.layout.invoices_list_item, null);

        AppCompatTextView dateView = item.findViewById(R.id.item_date);
        AppCompatTextView valueView = item.findViewById(R.id.item_value);
        AppCompatTextView statusView = item.findViewById(R.id.item_situation);
        AppCompatTextView downloadBtn = item.findViewById(R.id.item_download_bank_slip);

        downloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (bankSlipListener != null) {
                    bankSlipListener.onDownloadRequested();
                }
            }
        });

        if (instance != null && ThemeUtils.isThemeEnabled()) {
            int bodyFont = Color.parseColor(instance.instanceInfo.color_body_font);
            dateView.setTextColor(bodyFont);
            valueView.setTextColor(bodyFont);
            statusView.setTextColor(bodyFont);
            downloadBtn.setTextColor(bodyFont);
        }

        //Set data
        double value = (double) invoice.value / 100.0;
        // The amount is stored in cents, so a value of 1990 with symbol "$" becomes "$ 19.90",
        // using the decimal separator of the default locale.
        String strValue = String.format(Locale.getDefault(), "%s %.2f", currencySymbol, value);
        // The date must be three hyphen-separated numbers in year, month, day order; any other
        // form throws while parsing.
        String[] dateDecomposition = invoice.date.split("-");
        int year = Integer.parseInt(dateDecomposition[0]);
        int month = Integer.parseInt(dateDecomposition[1]);
        int day = Integer.parseInt(dateDecomposition[2]);
        String formattedDate = CommonUtils.formatDate(day, month, year);

        dateView.setText(formattedDate);
        valueView.setText(strValue);

        // Only the three known statuses set a label; any other status leaves the status view as
        // inflated.
        switch (invoice.status) {
            case "pending":
                // The download button is made visible only for a pending invoice when the
                // subscription pays by "boleto".
                if (info.payment_method.equals("boleto")) {
                    downloadBtn.setText(R.string.download_slip);
                    ThemeUtils.styleButtonBar(downloadBtn, instance);
                    downloadBtn.setVisibility(VISIBLE);
                }

                statusView.setText(getContext().getString(R.string.subscription_status_pending));
                statusView.setBackgroundColor(getContext().getResources().getColor(R.color.status_pending_color));
                break;
            case "paid":
                statusView.setText(getContext().getString(R.string.subscription_status_paid));
                statusView.setBackgroundColor(getContext().getResources().getColor(R.color.status_paid_color));
                break;
            case "expired":
                statusView.setText(getContext().getString(R.string.subscription_status_expired));
                statusView.setBackgroundColor(getContext().getResources().getColor(R.color.status_expired_color));
                break;
        }

        // The invoice is kept in the row's tag so the click handler can read it back. Each error
        // is preceded by a newline, so two errors A and B give "\nA\nB".
        if (invoice.errors != null && invoice.errors.size() > 0) {
            item.setTag(invoice);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Invoice invoice = (Invoice) v.getTag();
                    StringBuilder errorList = new StringBuilder();
                    for (InvoiceError error : invoice.errors) {
                        errorList.append("\n");
                        errorList.append(error.toString());
                    }

                    if (errorListener != null) {
                        errorListener.onInvoiceErrors(errorList.toString());
                    }
                }
            });
        }

        return item;
    }

    /**
     * Themes the container and the header labels; rows take their colors when they are created.
     */
    public void applyInstance(Instance instance) {
        ThemeUtils.setBodyBackground(mainLayout, instance);
        ThemeUtils.setBodyTextColor(titleView, instance);

        ThemeUtils.setBodyTextColor(dateLabel, instance);
        ThemeUtils.setBodyTextColor(valueLabel, instance);
        ThemeUtils.setBodyTextColor(statusLabel, instance);
    }

    /**
     * Requires a non-null instance and info, since the currency symbol is read from the instance
     * for each row. Existing rows are removed first, so repeated calls do not duplicate them.
     */
    public void showInvoices(Instance instance, SubscriptionInfo info) {
        this.instance = instance;

        invoicesLayout.removeAllViews();
        if (info.invoices != null && info.invoices.size() > 0) {

            for (Invoice invoice : info.invoices) {
                invoicesLayout.addView(createInvoiceItem(instance.instanceInfo.subscription_currency_symbol, invoice, info));
            }
        }
    }

    public void setBankSlipWidgetListener(BankSlipFormWidget.BankSlipListener listener) {
        this.bankSlipListener = listener;
    }

    public void setWidgetListener(InvoiceErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Receives the newline-joined error text of a clicked invoice.
     */
    public interface InvoiceErrorListener {
        void onInvoiceErrors(String content);
    }
}
