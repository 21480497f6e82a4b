/*
 * Callback that EmailCodeDialog invokes once the server confirms the verification code.
 */
package com.telraren.eitvplay.accountdialogs;

public interface EmailVerifiedListener {
    void onVerified();
}
