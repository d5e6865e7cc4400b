// Stand-in for Firebase Authentication: one e-mail/password account.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Locale;

public class FirebaseUser {

    private static final int MIN_PASSWORD_LENGTH = 6;

    private final FirebaseAuth auth;
    private final String uid;
    private final String email;
    private String password;

    FirebaseUser(FirebaseAuth auth, String uid, String email, String password) {
        this.auth = auth;
        this.uid = uid;
        this.email = email;
        this.password = password;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    /** Removes the account and signs it out if it is the current user. */
    public Task<Void> delete() {
        // Here and in updatePassword, this stub never fails for lack of a recent sign-in as
        // Firebase can, and its errors are plain Exceptions rather than FirebaseAuthException
        // subclasses.
        if (!auth.exists(this)) {
            return Tasks.forException(new Exception("The user account no longer exists."));
        }
        auth.remove(this);
        return Tasks.forResult(null);
    }

    /** Succeeds only when the credential's e-mail and password are this account's. */
    public Task<Void> reauthenticate(AuthCredential credential) {
        if (!auth.exists(this)) {
            return Tasks.forException(new Exception("The user account no longer exists."));
        }
        if (credential == null || credential.getEmail() == null
                || !credential.getEmail().trim().toLowerCase(Locale.ROOT).equals(email.toLowerCase(Locale.ROOT))
                || !hasPassword(credential.getPassword())) {
            return Tasks.forException(new Exception("The supplied auth credential is incorrect."));
        }
        return Tasks.forResult(null);
    }

    /** Fails when the new password is shorter than six characters. */
    public Task<Void> updatePassword(String newPassword) {
        if (!auth.exists(this)) {
            return Tasks.forException(new Exception("The user account no longer exists."));
        }
        if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH) {
            return Tasks.forException(new Exception(
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        synchronized (this) {
            password = newPassword;
        }
        return Tasks.forResult(null);
    }

    synchronized boolean hasPassword(String candidate) {
        return password.equals(candidate);
    }

    @Override
    public String toString() {
        return "FirebaseUser{uid=" + uid + ", email=" + email + "}";
    }
}
