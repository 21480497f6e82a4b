/*
 * Serializable Gson model that TvOdInfo reuses unchanged for TVOD records; invoices carries the
 * billing entries, each with its own value in cents.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;
import java.util.List;

/**
 * A user's subscription to a user group, or a rented or bought media (TVOD). price is in cents;
 * the period dates are yyyy-MM-dd.
 */
public class SubscriptionInfo implements Serializable {
    public String id;
    public String name;
    public String status;
    public String duration;
    public String current_period_start;
    public String current_period_end;
    public String payment_method;
    public String invoice_url;
    public String card_last_digits;
    public String subscriptable_id;
    public String subscriptable_type;
    public String user_group_id;
    /**
     * Convert cents to currency units by dividing by 100; for example, 2990 is 29.90.
     */
    public int price;
    public boolean recurrent;
    /**
     * trial_days reads 0 when the key is absent.
     */
    public int trial_days;
    public List<Invoice> invoices;
}
