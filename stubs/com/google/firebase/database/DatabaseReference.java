// Stand-in for the Firebase Realtime Database client: a reference to one path of the in-process
// JSON tree.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseStubs;

public class DatabaseReference {

    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    /** The last key of the path, or null for the root. */
    public String getKey() {
        return FirebaseDatabase.lastKey(path);
    }

    /** The reference at a path below this one; '/' separates keys. */
    public DatabaseReference child(String pathString) {
        if (pathString == null) {
            throw new IllegalArgumentException("child path must not be null");
        }
        return new DatabaseReference(database, FirebaseStubs.join(path, pathString));
    }

    public DatabaseReference getRef() {
        return this;
    }

    /** A child with a new key; keys made later sort after keys made earlier. */
    public DatabaseReference push() {
        return new DatabaseReference(database, FirebaseStubs.join(path, FirebaseDatabase.newPushKey()));
    }

    /**
     * Replaces the value here. Model objects are mapped through Gson, lists are stored under
     * "0".."n-1", and null deletes.
     */
    public Task<Void> setValue(Object value) {
        database.write(path, FirebaseDatabase.toTree(value));
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        database.write(path, null);
        return Tasks.forResult(null);
    }

    /** Delivers the current value, then the new value after every change here. */
    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener, false);
        return listener;
    }

    /** Delivers the current value once. */
    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.addListener(this, listener, true);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(path, listener);
    }

    String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return "stubdb:/" + path;
    }
}
