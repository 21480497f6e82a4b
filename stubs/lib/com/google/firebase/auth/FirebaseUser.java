// Stand-in for Firebase Auth's FirebaseUser (firebase-auth is not served).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * Only getIdToken here; Firebase's FirebaseUser also has getUid, getEmail and more.
 */
public abstract class FirebaseUser {
    public abstract Task<GetTokenResult> getIdToken(boolean forceRefresh);
}
