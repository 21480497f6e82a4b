/*
 * Gson model of a reply holding a single url.
 */
package com.telraren.eitvcloudapi.model;

public class SignedLink {
    public String url;
}
