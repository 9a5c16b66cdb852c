// Stand-in for Firebase Authentication (not served here): an account kept in memory by FirebaseAuth.
// isEmailVerified is this session's copy of the verified flag; reload() reads it again.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    final String uid;
    volatile String email;
    volatile String password;
    volatile boolean anonymous;
    volatile boolean verified;       // the account's flag, set by following the mail's link
    volatile boolean emailVerified;  // what this session last read

    FirebaseUser(String uid, boolean anonymous) {
        this.uid = uid;
        this.anonymous = anonymous;
    }

    public String getUid() { return uid; }

    public String getEmail() { return email; }

    public boolean isAnonymous() { return anonymous; }

    public boolean isEmailVerified() { return emailVerified; }

    public Task<Void> sendEmailVerification() { return FirebaseAuth.getInstance().sendVerification(this); }

    public Task<AuthResult> linkWithCredential(AuthCredential credential) {
        return FirebaseAuth.getInstance().link(this, credential);
    }

    public Task<Void> reload() {
        emailVerified = verified;
        return Tasks.forResult(null);
    }
}
