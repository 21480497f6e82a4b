/*
 * Gson model of one donation, with a name, a value and a status.
 */
package com.telraren.eitvcloudapi.model;

/**
 * value is in cents; status is pending, paid or expired.
 */
public class Donation {
    public String name;
    public int value;
    public String status;
}
