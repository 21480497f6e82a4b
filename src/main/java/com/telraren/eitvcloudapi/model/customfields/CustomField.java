/*
 * Describes one portal custom field and renders stored values of such fields. byLanguage picks a
 * translation from MultiLanguageText through a fallback chain, and the two public getters apply it
 * to a field name or an option. buildCustomFields joins a list of Property values with their field
 * definitions from CustomFieldsList, turns option numbers into option texts and adds one TextView
 * per property to a layout.
 */
package com.telraren.eitvcloudapi.model.customfields;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telraren.eitvcloudapi.model.MultiLanguageText;
import com.telraren.eitvcloudapi.model.Property;

import java.util.LinkedList;
import java.util.List;

/**
 * A custom field the portal defines for users or content. field_type is text_box, date_picker,
 * check_box, radio_button or combo_box; the deserializers fill simple_value for the first two and
 * multi_values_list for the others. property_id and userInputValue hold the user's entry.
 */
public class CustomField {
    public String id;
    public String field_type;
    public MultiLanguageText field_name;
    public String parent_id;
    public boolean required;
    public SimpleValueCustomField simple_value;
    public LinkedList<MultiValueCustomField> multi_values_list;
    public String property_id;
    public String userInputValue;

    public static String getFieldNameByLanguage(CustomField field, String lang) {
        return byLanguage(field.field_name, lang);
    }

    public static String getFieldValueByLanguage(MultiValueCustomField value, String lang) {
        return byLanguage(value.value, lang);
    }

    /**
     * Picks es, de or en when lang matches exactly, and pt for any other lang, including null. If
     * the pick is null it falls back to pt, then to an empty string. For example, lang "en" with
     * en null and pt "Nome" gives "Nome".
     */
    private static String byLanguage(MultiLanguageText text, String lang) {
        if (text == null) return "";
        // equals is called on the literals, so a null lang throws nothing and selects pt.
        String s = "es".equals(lang) ? text.es : "de".equals(lang) ? text.de : "en".equals(lang) ? text.en : text.pt;
        return s != null ? s : text.pt != null ? text.pt : "";
    }

    /**
     * Adds to layout a "name: value" line for each property that has a value and a known field.
     * Multi-value properties hold 1-based option numbers ("2", or "|1|3|" for check boxes).
     */
    public static void buildCustomFields(Context context, List<Property> properties, CustomFieldsList fields, LinearLayout layout, String lang, int color) {
        // Clears the layout first, so a second call replaces the earlier lines instead of adding
        // to them; a null list leaves the layout empty.
        layout.removeAllViews();
        if (properties == null) return;
        for (Property property : properties) {
            // Looks the field up by id; fields and its map must be non-null, or this throws.
            CustomField field = fields.customFieldsList.get(property.custom_field_id);
            // Skips properties whose field is unknown or whose value is null or empty, so they add
            // no line.
            if (field == null || property.value == null || property.value.isEmpty()) continue;
            String value = property.value;
            // Any field with an option list is treated as multi-value, whatever its field_type
            // says.
            if (field.multi_values_list != null) {
                StringBuilder options = new StringBuilder();
                // Splitting on the pipe turns "|1|3|" into "", "1" and "3"; the empty piece is
                // skipped.
                for (String n : property.value.split("\\|")) {
                    if (n.isEmpty()) continue;
                    // Option numbers are 1-based, so "3" reads index 2. A non-numeric piece throws
                    // NumberFormatException, and a number past the end of the list throws
                    // IndexOutOfBoundsException.
                    MultiValueCustomField option = field.multi_values_list.get(Integer.parseInt(n) - 1);
                    // Separates options with a comma; for example, "|1|3|" with options A, B and C
                    // gives "A, C".
                    options.append(options.length() > 0 ? ", " : "").append(getFieldValueByLanguage(option, lang));
                }
                value = options.toString();
            }
            // Only the text color is set; size and style stay at their defaults.
            TextView text = new TextView(context);
            text.setTextColor(color);
            text.setText(getFieldNameByLanguage(field, lang) + ": " + value);
            layout.addView(text);
        }
    }
}
