// Stand-in for firebase-iid's FirebaseInstanceId (com.google.firebase.iid). The served firebase-iid
// needs a configured FirebaseApp and Google's servers to hand out a token; this one makes a random
// token on the device, kept for the life of the process (a new one only on a refresh).
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    // Called off the main thread (SignUpScreen1's registerGCM) as well as on it.
    public synchronized String getToken() {
        if (token == null)
            token = UUID.randomUUID().toString();
        return token;
    }

    // A refresh event (FirebaseInstanceIdService) replaces the token.
    synchronized void refreshToken() {
        token = UUID.randomUUID().toString();
    }
}
