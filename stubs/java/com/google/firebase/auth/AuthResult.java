// Stand-in for firebase-auth (com.google.firebase.auth), which no registry serves.
// Replaces AuthResult: what a successful sign-in task gives. The app reads nothing from it (it asks
// FirebaseAuth.getCurrentUser() instead), so it has no members.
package com.google.firebase.auth;

public interface AuthResult {
}
