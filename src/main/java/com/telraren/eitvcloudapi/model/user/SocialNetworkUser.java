/*
 * Gson model; both flags read false when their keys are absent.
 */
package com.telraren.eitvcloudapi.model.user;

/**
 * Reply to the check of a social network login: whether the user exists and still has custom
 * fields to fill.
 */
public class SocialNetworkUser {
    public boolean is_user;
    public boolean have_custom_fields;
}
