/*
 * custom_field_id is the key into CustomFieldsList.customFieldsList; value holds text or 1-based
 * option numbers.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

/**
 * The value an item holds for one custom field.
 */
public class Property implements Serializable {
    public String id;
    public String value;
    public String custom_field_id;
}
