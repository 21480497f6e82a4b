/*
 * Callback interface through which the access code flow reports its result.
 */
package com.telraren.eitvplay.accesscode;

import com.telraren.eitvcloudapi.model.AccessCode;

/**
 * Receives an access code once the server has accepted it.
 */
public interface AccessCodeListener {
    void onAccessCodeValidated(AccessCode accessCode);
}
