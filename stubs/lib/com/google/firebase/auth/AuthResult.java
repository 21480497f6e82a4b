// Stand-in for Firebase Auth's AuthResult (firebase-auth is not served).
package com.google.firebase.auth;

/**
 * Empty here; Firebase's AuthResult gives getUser, getCredential and getAdditionalUserInfo.
 */
public interface AuthResult {
}
