// Stand-in for Firebase Authentication: e-mail/password accounts kept in memory (seedable).
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseStubs;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Accounts are keyed by lower-cased e-mail. Every answer is a Task that is already complete;
 * its listeners still run later on the main thread.
 */
public class FirebaseAuth {

    private static final int MIN_PASSWORD_LENGTH = 6;

    private static FirebaseAuth instance;

    private final int generation;
    private final Map<String, FirebaseUser> accounts = new LinkedHashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth(int generation) {
        this.generation = generation;
    }

    public static synchronized FirebaseAuth getInstance() {
        int current = FirebaseStubs.generation();
        // Unlike Firebase, which keeps one instance per app, this stub builds a fresh instance
        // whenever FirebaseStubs.generation() changes, reloading the seeded accounts and dropping
        // any signed-in user.
        if (instance == null || instance.generation != current) {
            FirebaseAuth fresh = new FirebaseAuth(current);
            JsonObject seed = FirebaseStubs.loadSeed();
            if (seed != null && seed.has("accounts") && seed.get("accounts").isJsonArray()) {
                for (JsonElement element : seed.getAsJsonArray("accounts")) {
                    JsonObject account = element.getAsJsonObject();
                    String email = text(account, "email");
                    String password = text(account, "password");
                    String uid = text(account, "uid");
                    if (email != null && password != null) {
                        fresh.addAccount(uid != null ? uid : newUid(), email, password);
                    }
                }
            }
            instance = fresh;
        }
        return instance;
    }

    /** The signed-in user, or null when signed out. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Fails when no account has this e-mail or the password differs. */
    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        // Firebase throws IllegalArgumentException at once for an empty e-mail or password, while
        // this stub returns a failed Task instead.
        if (isBlank(email) || isBlank(password)) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        FirebaseUser user = accounts.get(key(email));
        if (user == null) {
            // Failures here are plain Exceptions, whereas Firebase gives FirebaseAuthException
            // subclasses such as FirebaseAuthInvalidUserException, so instanceof checks on the
            // cause do not match.
            return Tasks.forException(new Exception(
                    "There is no user record corresponding to this identifier."));
        }
        if (!user.hasPassword(password)) {
            return Tasks.forException(new Exception("The password is invalid."));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    /**
     * Creates an account with a new uid and signs it in. Fails when the e-mail is malformed or
     * already used, or the password is shorter than six characters.
     */
    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (isBlank(email) || isBlank(password)) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        String trimmed = email.trim();
        int at = trimmed.indexOf('@');
        if (at <= 0 || at != trimmed.lastIndexOf('@') || trimmed.indexOf('.', at) < 0
                || trimmed.endsWith(".") || trimmed.contains(" ")) {
            return Tasks.forException(new Exception("The email address is badly formatted."));
        }
        if (accounts.containsKey(key(trimmed))) {
            return Tasks.forException(new Exception(
                    "The email address is already in use by another account."));
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            return Tasks.forException(new Exception(
                    "The given password is invalid. [ Password should be at least 6 characters ]"));
        }
        FirebaseUser user = addAccount(newUid(), trimmed, password);
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }

    // ---- used by FirebaseUser ----

    synchronized boolean exists(FirebaseUser user) {
        return accounts.get(key(user.getEmail())) == user;
    }

    synchronized void remove(FirebaseUser user) {
        if (exists(user)) {
            accounts.remove(key(user.getEmail()));
        }
        if (currentUser == user) {
            currentUser = null;
        }
    }

    private FirebaseUser addAccount(String uid, String email, String password) {
        FirebaseUser user = new FirebaseUser(this, uid, email.trim(), password);
        accounts.put(key(email), user);
        return user;
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static String text(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
