/*
 * Receives the outcome of the parental PIN dialog: accepted or cancelled.
 */
package com.telraren.eitvplay.player.ui;

public interface PinDialogCallback {
    void onPinAccepted();
    void onPinCancelled();
}
