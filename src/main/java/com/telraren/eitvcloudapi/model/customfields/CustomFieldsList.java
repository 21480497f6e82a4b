/*
 * Callers look fields up by id through the map, as buildCustomFields does with
 * Property.custom_field_id.
 */
package com.telraren.eitvcloudapi.model.customfields;

import java.util.Map;

/**
 * The portal's custom fields by id, in server order.
 */
public class CustomFieldsList {
    public Map<String, CustomField> customFieldsList;
}
