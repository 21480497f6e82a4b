/*
 * Gson model of one page of subscription records.
 */
package com.telraren.eitvcloudapi.model;

import java.util.List;

public class Subscriptions {
    public List<SubscriptionInfo> subscriptions;
    public Pagination pagination;
}
