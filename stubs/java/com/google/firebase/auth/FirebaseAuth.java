// Stand-in for firebase-auth (com.google.firebase.auth), which no registry serves.
// Replaces FirebaseAuth, the sign-in service: here it keeps its accounts in memory, for the whole
// process (email -> account and password), with no server. Every call answers with a finished Task
// (play-services-tasks), so listeners added with addOnCompleteListener run on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final Map<String, FirebaseUser> users = new HashMap<>();
    // Accounts made from a Google credential have no password.
    private static final Map<String, String> passwords = new HashMap<>();

    private FirebaseUser currentUser;
    private final List<AuthStateListener> listeners = new ArrayList<>();

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (users.containsKey(email))
            return Tasks.forException(new Exception("An account already exists for " + email + "."));
        if (password.length() < 6)
            return Tasks.forException(new Exception("The password needs at least 6 characters."));
        FirebaseUser user = new FirebaseUser(newUid(), email, null);
        users.put(email, user);
        passwords.put(email, password);
        return signIn(user);
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = users.get(email);
        if (user == null)
            return Tasks.forException(new Exception("There is no user record for " + email + "."));
        if (!password.equals(passwords.get(email)))
            return Tasks.forException(new Exception("The password is wrong for " + email + "."));
        return signIn(user);
    }

    // SignUpScreen1 tells an unknown address by the text "no user record" in the message.
    public Task<Void> sendPasswordResetEmail(String email) {
        if (!users.containsKey(email))
            return Tasks.forException(new Exception("There is no user record for " + email + "."));
        return Tasks.forResult(null);
    }

    /**
     * A Google ID token is a JWT: its middle part, base64url, is JSON whose "email" (and "name", if
     * any) name the account. An unknown email gets a new account with that name.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String email, name;
        try {
            String payload = credential.idToken.split("\\.")[1];
            JSONObject claims = new JSONObject(new String(Base64.decode(payload, Base64.URL_SAFE), "UTF-8"));
            email = claims.getString("email");
            name = claims.optString("name", null);
        } catch (Exception e) {
            return Tasks.forException(new Exception("The Google sign-in token could not be read."));
        }
        FirebaseUser user = users.get(email);
        if (user == null) {
            user = new FirebaseUser(newUid(), email, name);
            users.put(email, user);
        }
        return signIn(user);
    }

    public void signOut() {
        currentUser = null;
        for (AuthStateListener listener : new ArrayList<>(listeners))
            notifyListener(listener);
    }

    // As with the service, the listener is also told the current state once it is added.
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyListener(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(listeners))
            notifyListener(listener);
        return Tasks.forResult(new AuthResult() {
        });
    }

    // Listeners run on the main thread, after the call that changed the state has returned.
    private void notifyListener(final AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAuthStateChanged(FirebaseAuth.this);
            }
        });
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
