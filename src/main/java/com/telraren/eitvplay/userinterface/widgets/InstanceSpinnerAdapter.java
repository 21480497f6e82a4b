/*
 * Colours the rows of a string spinner from an Instance's body colours when one is given and
 * theming is on; otherwise it behaves as a plain ArrayAdapter. The open list gets the body
 * background and font colour. The closed view gets a transparent background, the font colour and a
 * rounded frame stroked in that colour.
 */
package com.telraren.eitvplay.userinterface.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatTextView;

import com.telraren.ebdemfoco.R;
import com.telraren.eitvcloudapi.model.instance.Instance;
import com.telraren.eitvplay.drawer.ThemeUtils;

import java.util.List;

public class InstanceSpinnerAdapter extends ArrayAdapter<String> {

    private Instance instance;

    public InstanceSpinnerAdapter(Context context, int textViewResourceId, List<String> objects, Instance instance) {
        super(context, textViewResourceId, objects);
        this.instance = instance;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        // Both branches cast the row to AppCompatTextView, so the layout passed as
        // textViewResourceId must inflate to one. The colour strings go through Color.parseColor,
        // which throws IllegalArgumentException if they do not parse.
        if(instance != null && ThemeUtils.isThemeEnabled()){
            AppCompatTextView view = (AppCompatTextView) super.getDropDownView(position, convertView, parent);
            int background = Color.parseColor(instance.instanceInfo.color_body_bg);
            int textColor = Color.parseColor(instance.instanceInfo.color_body_font);

            view.setBackgroundColor(background);
            view.setTextColor(textColor);

            return view;
        }

        return super.getDropDownView(position,  convertView,  parent);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(instance != null && ThemeUtils.isThemeEnabled()){
            AppCompatTextView view = (AppCompatTextView) super.getView(position, convertView, parent);
            int textColor = Color.parseColor(instance.instanceInfo.color_body_font);

            view.setBackgroundColor(getContext().getResources().getColor(R.color.colorTransparent));
            view.setTextColor(textColor);
            GradientDrawable drawable = (GradientDrawable) view.getResources().getDrawable(R.drawable.round_frame_spinner_background);
            // The frame is stroked 2 pixels wide in the font colour at 0.8 alpha, so the outline
            // is slightly fainter than the text.
            drawable.setStroke(2,  ThemeUtils.withAlpha(textColor, 0.8f));

            view.setBackground(drawable);

            return view;
        }

        return super.getView(position, convertView, parent);
    }

}
