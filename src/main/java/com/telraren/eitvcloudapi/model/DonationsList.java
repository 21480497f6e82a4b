/*
 * Gson model of one page of donations.
 */
package com.telraren.eitvcloudapi.model;

import java.util.List;

public class DonationsList {
    public List<Donation> donations;
    public Pagination pagination;
}
