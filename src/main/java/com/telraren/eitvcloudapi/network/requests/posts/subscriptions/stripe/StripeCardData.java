/*
 * Holds a Stripe SDK Card built from raw card fields, together with a publishable key.
 */
package com.telraren.eitvcloudapi.network.requests.posts.subscriptions.stripe;

import com.stripe.android.model.Card;

/**
 * The card handed to the Stripe SDK, with the publishable key it is tokenized under.
 */
public class StripeCardData {

    public final Card card;

    /**
     * The constructor doesn't set this, so it stays null until a caller assigns it.
     */
    public String publicKey;

    public StripeCardData(String number, Integer expMonth, Integer expYear, String cvc) {
        card = Card.create(number, expMonth, expYear, cvc);
    }
}
