// Stand-in for firebase-auth (com.google.firebase.auth), which no registry serves.
// Replaces FirebaseUser: an account kept in memory by the FirebaseAuth stand-in.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {

    private final String uid;
    private final String email;
    private String displayName;

    FirebaseUser(String uid, String email, String displayName) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    // null until a name is set (or, for a Google account, until its token carried one)
    public String getDisplayName() {
        return displayName;
    }

    // A request without a name leaves the name as it is.
    public Task<Void> updateProfile(UserProfileChangeRequest request) {
        if (request.getDisplayName() != null)
            displayName = request.getDisplayName();
        return Tasks.forResult(null);
    }
}
