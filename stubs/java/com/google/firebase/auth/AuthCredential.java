// Stand-in for firebase-auth (com.google.firebase.auth), which no registry serves.
// Replaces AuthCredential: a Google ID token handed to FirebaseAuth.signInWithCredential.
package com.google.firebase.auth;

public class AuthCredential {

    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
