/*
 * Pairs a user's data with the portal's custom fields. findParent scans the fields in order for
 * the one whose id matches, so a dependent field can reach the field named by its parent_id.
 */
package com.telraren.eitvcloudapi.model.user;

import com.telraren.eitvcloudapi.model.customfields.CustomField;

import java.util.List;

/**
 * A user with the portal's custom fields, as GenericUserDeserializer builds it.
 */
public class GenericUser {
    public UserInfo userInfo;
    public List<CustomField> custom_fields;

    public GenericUser(UserInfo userInfo, List<CustomField> custom_fields) {
        this.userInfo = userInfo;
        this.custom_fields = custom_fields;
    }

    public CustomField findParent(String parentId) {
        // Linear scan that returns the first match, or null when none matches or parentId is null.
        // A null custom_fields list, or a field with a null id, throws.
        for (CustomField field : custom_fields) {
            if (field.id.equals(parentId)) return field;
        }
        return null;
    }
}
