// Stand-in for Firebase Authentication: makes e-mail/password credentials.
package com.google.firebase.auth;

public class EmailAuthProvider {

    private EmailAuthProvider() { }

    public static AuthCredential getCredential(String email, String password) {
        return new AuthCredential(email, password);
    }
}
