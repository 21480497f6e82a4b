/*
 * Serializable model of one invoice, held in SubscriptionInfo.invoices; each entry in errors
 * prints as its message.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.List;

/**
 * value is in cents; date is yyyy-MM-dd.
 */
public class Invoice implements Serializable {
    public int value;
    public String date;
    public String status;
    public List<InvoiceError> errors;
}
