// Stand-in for Firebase Auth's AuthCredential (firebase-auth is not served).
package com.google.firebase.auth;

/**
 * Empty and concrete here; Firebase's AuthCredential is abstract and has getProvider and
 * getSignInMethod.
 */
public class AuthCredential {
    AuthCredential() {
    }
}
