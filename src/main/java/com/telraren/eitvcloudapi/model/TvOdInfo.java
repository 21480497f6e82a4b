package com.telraren.eitvcloudapi.model;

/**
 * A rented or bought media.
 */
public class TvOdInfo extends SubscriptionInfo {
}
