/*
 * Gson model of one option. Its text is translated through CustomField.getFieldValueByLanguage,
 * and its position in multi_values_list gives its option number.
 */
package com.telraren.eitvcloudapi.model.customfields;

import com.telraren.eitvcloudapi.model.MultiLanguageText;

/**
 * One option of a multi-value field. parent_value is the 1-based option of the parent field it
 * belongs to, or "".
 */
public class MultiValueCustomField {
    public MultiLanguageText value;
    public String parent_value;
}
