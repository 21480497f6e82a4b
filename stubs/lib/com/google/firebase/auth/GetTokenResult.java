// Stand-in for Firebase Auth's GetTokenResult (firebase-auth is not served).
package com.google.firebase.auth;

/**
 * Only getToken here; Firebase's GetTokenResult also gives the expiry and the claims.
 */
public abstract class GetTokenResult {
    public abstract String getToken();
}
