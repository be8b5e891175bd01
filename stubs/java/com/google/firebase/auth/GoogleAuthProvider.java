// Stand-in for firebase-auth (com.google.firebase.auth), which no registry serves.
// Replaces GoogleAuthProvider: makes a credential from a Google sign-in's ID token.
package com.google.firebase.auth;

public class GoogleAuthProvider {

    // The access token is not used (the app passes null).
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
