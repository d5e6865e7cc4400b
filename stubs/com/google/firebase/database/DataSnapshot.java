// Stand-in for the Firebase Realtime Database client: an immutable copy of one node of the
// in-process JSON tree.
package com.google.firebase.database;

import com.google.firebase.FirebaseStubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {

    private final DatabaseReference ref;
    /** A tree value that nothing else holds, or null when the node does not exist. */
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return node != null;
    }

    /** The snapshot of a path below this one ('/' separates keys); it may not exist. */
    public DataSnapshot child(String path) {
        if (path == null) {
            throw new IllegalArgumentException("child path must not be null");
        }
        String relative = FirebaseStubs.normalizePath(path);
        return new DataSnapshot(ref.child(relative), FirebaseDatabase.navigate(node, relative));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    /** The direct children, ordered by key. */
    @SuppressWarnings("unchecked")
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof TreeMap) {
            for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) node).entrySet()) {
                children.add(new DataSnapshot(ref.child(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    /**
     * The value as plain Java: String, Long (whole numbers), Double, Boolean, a List for a node
     * keyed exactly "0".."n-1", a Map for any other node, or null. Each call returns new objects.
     */
    public Object getValue() {
        return FirebaseDatabase.toPlain(node);
    }

    /** The value mapped onto valueType through Gson, or null when the node does not exist. */
    public <T> T getValue(Class<T> valueType) {
        if (node == null) {
            return null;
        }
        return FirebaseDatabase.GSON.fromJson(FirebaseDatabase.GSON.toJsonTree(getValue()), valueType);
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + getValue() + " }";
    }
}
