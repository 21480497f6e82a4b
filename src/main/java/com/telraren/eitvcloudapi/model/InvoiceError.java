/*
 * toString returns the message, so a list of errors prints as readable text; it returns null when
 * message is absent.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

public class InvoiceError implements Serializable {
    public String message;

    @Override
    public String toString() {
        return message;
    }
}
