/*
 * Serializable Gson model, bound through GeneralMediaInfo.tvOdRentalPrice and tvOdPurchasePrice.
 */
package com.telraren.eitvcloudapi.model;

import java.io.Serializable;

/**
 * A rental or purchase price of a media; price is in cents, duration in days.
 */
public class TVODPrice implements Serializable {
    public String id;
    public String tvod_type;
    public int price;
    public int duration;
    public boolean coupon;
}
