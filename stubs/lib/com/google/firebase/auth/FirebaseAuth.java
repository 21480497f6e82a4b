// Stand-in for Firebase Auth (firebase-auth is not served): no sign-in service can be reached, so
// every sign-in fails and no user is ever signed in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseNetworkException;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // The credential is never read; Firebase would send it to its sign-in service.
        return Tasks.forException(new FirebaseNetworkException("Não foi possível conectar ao serviço de login."));
    }

    public FirebaseUser getCurrentUser() {
        return null;
    }
}
