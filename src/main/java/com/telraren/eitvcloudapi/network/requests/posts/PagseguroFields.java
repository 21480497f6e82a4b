/*
 * Links a WebView payment script to a single Observer. Java fills the session and card inputs
 * through the plain setters, and they must be set before the script reads them through the
 * annotated getters. The script reports its results through the annotated setters, and each of
 * those notifies the observer on the main thread; the observer then reads the results through
 * getters the script cannot call.
 */
package com.telraren.eitvcloudapi.network.requests.posts;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.Observable;
import java.util.Observer;

/**
 * Bridge exposed to the PagSeguro page script: it reads the session and card values and writes
 * back the sender hash, card brand, card token or an error, each write notifying the observer.
 */
public class PagseguroFields extends Observable {
    /**
     * Inputs start empty rather than null, so a script that reads a field no one has set gets an
     * empty string.
     */
    private String session_id = "";
    private boolean card;
    private String card_number = "";
    private String cvv = "";
    private String expirationMonth = "";
    private String expirationYear = "";
    private String first_6_digits = "";
    /**
     * Results written by the script; setFieldsEmptyErrorsFalse sets them back to empty.
     */
    private String sender_hash = "";
    private String card_brand = "";
    private String card_token = "";
    /**
     * Only the script sets this, and only Java reads it, through isPagseguro_error.
     */
    private boolean pagseguro_error;

    /**
     * The single observer is registered here, so every later write from the script reaches it.
     */
    public PagseguroFields(Observer observer) {
        addObserver(observer);
    }

    /**
     * Clears the results and the error flag without notifying the observer, so values from an
     * earlier attempt are gone before the script writes new ones.
     */
    public void setFieldsEmptyErrorsFalse() {
        sender_hash = "";
        card_brand = "";
        card_token = "";
        pagseguro_error = false;
    }

    // The page's script calls in on the WebView's own thread; the observer touches views, so it
    // is told on the main thread.
    private void changed() {
        new Handler(Looper.getMainLooper()).post(() -> {
            setChanged();
            notifyObservers();
        });
    }

    @JavascriptInterface
    public String getSession_id() { return session_id; }

    public void setSession_id(String session_id) { this.session_id = session_id; }

    @JavascriptInterface
    public boolean isCard() { return card; }

    public void setCard(boolean card) { this.card = card; }

    @JavascriptInterface
    public String getCard_number() { return card_number; }

    public void setCard_number(String card_number) { this.card_number = card_number; }

    @JavascriptInterface
    public String getCvv() { return cvv; }

    public void setCvv(String cvv) { this.cvv = cvv; }

    @JavascriptInterface
    public String getExpirationMonth() { return expirationMonth; }

    public void setExpirationMonth(String expirationMonth) { this.expirationMonth = expirationMonth; }

    @JavascriptInterface
    public String getExpirationYear() { return expirationYear; }

    public void setExpirationYear(String expirationYear) { this.expirationYear = expirationYear; }

    @JavascriptInterface
    public String getFirst_6_digits() { return first_6_digits; }

    public void setFirst_6_digits(String first_6_digits) { this.first_6_digits = first_6_digits; }

    /**
     * This getter has no JavascriptInterface annotation, so only Java can read the hash back; the
     * script can only write it.
     */
    public String getSender_hash() { return sender_hash; }

    @JavascriptInterface
    public void setSender_hash(String sender_hash) {
        this.sender_hash = sender_hash;
        changed();
    }

    @JavascriptInterface
    public String getCard_brand() { return card_brand; }

    @JavascriptInterface
    public void setCard_brand(String card_brand) {
        this.card_brand = card_brand;
        changed();
    }

    public String getCard_token() { return card_token; }

    @JavascriptInterface
    public void setCard_token(String card_token) {
        this.card_token = card_token;
        changed();
    }

    public boolean isPagseguro_error() { return pagseguro_error; }

    @JavascriptInterface
    public void setPagseguro_error(boolean pagseguro_error) {
        this.pagseguro_error = pagseguro_error;
        changed();
    }
}
