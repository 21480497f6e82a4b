/*
 * Holds a Stripe token id in the public token field, set once by the constructor.
 */
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe;

/**
 * Wraps the Stripe token id like the other gateways' token replies.
 */
public class StripeTokenResponse {

    public String token;

    public StripeTokenResponse(String tokenId) {
        token = tokenId;
    }
}
