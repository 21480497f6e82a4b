/*
 * Gson model of an access code check reply; success tells whether the code was accepted.
 */
package com.telraren.eitvcloudapi.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Reply to an access code check; a refused code carries the reasons in validationErrors.
 */
public class AccessCode implements Serializable {
    public String code;
    public boolean success;
    /**
     * Binds the JSON key validation_errors; its errors list holds one message per failed check.
     */
    @SerializedName("validation_errors")
    public ValidationErrors validationErrors;

    public static class ValidationErrors implements Serializable {
        public List<String> errors;
    }
}
