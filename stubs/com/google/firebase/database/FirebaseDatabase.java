// Stand-in for the Firebase Realtime Database client: an in-process JSON tree.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseStubs;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The tree is made of {@code TreeMap<String, Object>} nodes (children in {@link #KEY_ORDER})
 * whose leaves are String, Long, Double or Boolean. An empty node does not exist: deleting the
 * last child of a node deletes the node too. Listener deliveries are always posted to the main
 * looper, never run inside the call that caused them.
 */
public class FirebaseDatabase {

    static final Gson GSON = new Gson();

    /** Integer keys (as in lists) sort first and numerically, every other key after them as text. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            boolean aInt = isIntegerKey(a);
            boolean bInt = isIntegerKey(b);
            if (aInt && bInt) {
                return Long.compare(Long.parseLong(a), Long.parseLong(b));
            }
            if (aInt) {
                return -1;
            }
            if (bInt) {
                return 1;
            }
            return a.compareTo(b);
        }
    };

    private static final Pattern INTEGER_KEY = Pattern.compile("0|-?[1-9][0-9]{0,9}");

    private static FirebaseDatabase instance;

    private static final Object PUSH_LOCK = new Object();
    private static long lastPushTime = 0;
    private static long pushCounter = 0;

    private final int generation;
    private Object root = newNode();
    private final List<Registration> registrations = new ArrayList<>();
    private Handler mainHandler;

    private FirebaseDatabase(int generation) {
        this.generation = generation;
    }

    public static synchronized FirebaseDatabase getInstance() {
        int current = FirebaseStubs.generation();
        if (instance == null || instance.generation != current) {
            FirebaseDatabase fresh = new FirebaseDatabase(current);
            JsonObject seed = FirebaseStubs.loadSeed();
            if (seed != null && seed.has("database")) {
                Object tree = fromJson(seed.get("database"));
                if (tree != null) {
                    fresh.root = tree;
                }
            }
            instance = fresh;
        }
        return instance;
    }

    /** The root of the tree. */
    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** The node at path; '/' separates keys. */
    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, FirebaseStubs.normalizePath(path));
    }

    // ---- tree access, used by DatabaseReference and DataSnapshot ----

    /** Deep copy of the node at path, or null when nothing is stored there. */
    synchronized Object readCopy(String path) {
        return deepCopy(navigate(root, path));
    }

    /**
     * Stores node (a tree value made by {@link #toTree}, or null to delete) at path, then posts
     * an event to every continuing listener whose data changed.
     */
    void write(String path, Object node) {
        synchronized (this) {
            Object before = navigate(root, path);
            if (path.isEmpty()) {
                root = node == null ? newNode() : node;
            } else if (node == null) {
                delete(path);
            } else {
                put(path, node);
            }
            Object after = navigate(root, path);
            if (treeEquals(before, after)) {
                return;
            }
            for (Registration registration : registrations) {
                String listenerPath = registration.path;
                if (isAncestorOrSelf(listenerPath, path)) {
                    post(registration);
                } else if (isAncestorOrSelf(path, listenerPath)) {
                    String relative = path.isEmpty() ? listenerPath : listenerPath.substring(path.length() + 1);
                    if (!treeEquals(navigate(before, relative), navigate(after, relative))) {
                        post(registration);
                    }
                }
            }
        }
    }

    synchronized void addListener(DatabaseReference ref, ValueEventListener listener, boolean single) {
        Registration registration = new Registration(ref, listener, single);
        if (!single) {
            registrations.add(registration);
        }
        post(registration);
    }

    synchronized void removeListener(String path, ValueEventListener listener) {
        Iterator<Registration> it = registrations.iterator();
        while (it.hasNext()) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.path.equals(path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /** A new push key: "-N", the time and a counter, so that text order is creation order. */
    static String newPushKey() {
        synchronized (PUSH_LOCK) {
            long now = Math.max(System.currentTimeMillis(), lastPushTime);
            lastPushTime = now;
            pushCounter++;
            return String.format("-N%013d%09d", now, pushCounter);
        }
    }

    private void post(final Registration registration) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                deliver(registration);
            }
        });
    }

    private void deliver(Registration registration) {
        DataSnapshot snapshot;
        synchronized (this) {
            if (!registration.active || generation != FirebaseStubs.generation()) {
                return;
            }
            if (registration.single) {
                registration.active = false;
            }
            snapshot = new DataSnapshot(registration.ref, readCopy(registration.path));
        }
        registration.listener.onDataChange(snapshot);
    }

    @SuppressWarnings("unchecked")
    private void put(String path, Object node) {
        String[] keys = path.split("/");
        Object current = root;
        if (!(current instanceof TreeMap)) {
            current = newNode();
            root = current;
        }
        for (int i = 0; i < keys.length - 1; i++) {
            TreeMap<String, Object> map = (TreeMap<String, Object>) current;
            Object next = map.get(keys[i]);
            if (!(next instanceof TreeMap)) {
                next = newNode();
                map.put(keys[i], next);
            }
            current = next;
        }
        ((TreeMap<String, Object>) current).put(keys[keys.length - 1], node);
    }

    @SuppressWarnings("unchecked")
    private void delete(String path) {
        String[] keys = path.split("/");
        List<TreeMap<String, Object>> chain = new ArrayList<>();
        Object current = root;
        for (int i = 0; i < keys.length - 1; i++) {
            if (!(current instanceof TreeMap)) {
                return;
            }
            chain.add((TreeMap<String, Object>) current);
            current = ((TreeMap<String, Object>) current).get(keys[i]);
        }
        if (!(current instanceof TreeMap)) {
            return;
        }
        TreeMap<String, Object> parent = (TreeMap<String, Object>) current;
        parent.remove(keys[keys.length - 1]);
        // Empty nodes do not exist, so parents left empty disappear as well (the root stays).
        for (int i = keys.length - 2; i >= 0 && parent.isEmpty(); i--) {
            TreeMap<String, Object> above = chain.get(i);
            above.remove(keys[i]);
            parent = above;
        }
    }

    // ---- pure helpers on tree values ----

    static TreeMap<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    static boolean isIntegerKey(String key) {
        if (!INTEGER_KEY.matcher(key).matches()) {
            return false;
        }
        long value = Long.parseLong(key);
        return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
    }

    static String lastKey(String path) {
        if (path.isEmpty()) {
            return null;
        }
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** True when ancestor is path itself or lies above it. */
    static boolean isAncestorOrSelf(String ancestor, String path) {
        return ancestor.isEmpty() || path.equals(ancestor) || path.startsWith(ancestor + "/");
    }

    /** The value at a relative path below node, or null. */
    @SuppressWarnings("unchecked")
    static Object navigate(Object node, String path) {
        if (path.isEmpty()) {
            return isEmptyNode(node) ? null : node;
        }
        Object current = node;
        for (String key : path.split("/")) {
            if (!(current instanceof TreeMap)) {
                return null;
            }
            current = ((TreeMap<String, Object>) current).get(key);
        }
        return current;
    }

    private static boolean isEmptyNode(Object node) {
        return node instanceof TreeMap && ((TreeMap<?, ?>) node).isEmpty();
    }

    static boolean treeEquals(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @SuppressWarnings("unchecked")
    static Object deepCopy(Object node) {
        if (!(node instanceof TreeMap)) {
            return node;
        }
        TreeMap<String, Object> copy = newNode();
        for (Map.Entry<String, Object> entry : ((TreeMap<String, Object>) node).entrySet()) {
            copy.put(entry.getKey(), deepCopy(entry.getValue()));
        }
        return copy;
    }

    /**
     * Converts a value given to setValue into a tree value: maps and lists become nodes (list
     * items under "0".."n-1"), numbers become Long when whole and Double otherwise, and any other
     * object goes through Gson. Returns null for null and for anything empty.
     */
    static Object toTree(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Character) {
            return value.toString();
        }
        if (value instanceof Number) {
            return normalizeNumber((Number) value);
        }
        if (value instanceof Map) {
            TreeMap<String, Object> node = newNode();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(entry.getValue());
                if (child != null && entry.getKey() != null) {
                    node.put(entry.getKey().toString(), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Collection) {
            TreeMap<String, Object> node = newNode();
            int index = 0;
            for (Object item : (Collection<?>) value) {
                Object child = toTree(item);
                if (child != null) {
                    node.put(String.valueOf(index), child);
                }
                index++;
            }
            return node.isEmpty() ? null : node;
        }
        if (value instanceof Object[]) {
            List<Object> items = new ArrayList<>();
            for (Object item : (Object[]) value) {
                items.add(item);
            }
            return toTree(items);
        }
        if (value instanceof JsonElement) {
            return fromJson((JsonElement) value);
        }
        return fromJson(GSON.toJsonTree(value));
    }

    /** Converts parsed JSON into a tree value; arrays become index-keyed nodes. */
    static Object fromJson(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            TreeMap<String, Object> node = newNode();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                Object child = fromJson(entry.getValue());
                if (child != null) {
                    node.put(entry.getKey(), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        if (element.isJsonArray()) {
            TreeMap<String, Object> node = newNode();
            JsonArray array = (JsonArray) element;
            for (int i = 0; i < array.size(); i++) {
                Object child = fromJson(array.get(i));
                if (child != null) {
                    node.put(String.valueOf(i), child);
                }
            }
            return node.isEmpty() ? null : node;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            return normalizeNumber(primitive.getAsNumber());
        }
        return primitive.getAsString();
    }

    private static Object normalizeNumber(Number number) {
        if (number instanceof Long || number instanceof Integer || number instanceof Short
                || number instanceof Byte) {
            return number.longValue();
        }
        if (!(number instanceof Double) && !(number instanceof Float)) {
            // e.g. a number parsed from the seed: exact when it is written as a whole number
            try {
                return Long.parseLong(number.toString());
            } catch (NumberFormatException e) {
                // not a plain whole number; handled as a double below
            }
        }
        double d = number.doubleValue();
        if (!Double.isInfinite(d) && !Double.isNaN(d) && d == Math.rint(d)
                && d >= -9.2e18 && d <= 9.2e18) {
            return (long) d;
        }
        return d;
    }

    /**
     * Converts a tree value into plain Java: a node whose keys are exactly "0".."n-1" becomes an
     * ArrayList, any other node a HashMap, leaves stay as they are.
     */
    @SuppressWarnings("unchecked")
    static Object toPlain(Object node) {
        if (!(node instanceof TreeMap)) {
            return node;
        }
        TreeMap<String, Object> map = (TreeMap<String, Object>) node;
        boolean isList = !map.isEmpty();
        int expected = 0;
        for (String key : map.keySet()) {
            if (!key.equals(String.valueOf(expected))) {
                isList = false;
                break;
            }
            expected++;
        }
        if (isList) {
            List<Object> list = new ArrayList<>();
            for (Object child : map.values()) {
                list.add(toPlain(child));
            }
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            plain.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    /** One listener on one path; single ones are delivered once and never kept. */
    private static final class Registration {
        final DatabaseReference ref;
        final String path;
        final ValueEventListener listener;
        final boolean single;
        volatile boolean active = true;

        Registration(DatabaseReference ref, ValueEventListener listener, boolean single) {
            this.ref = ref;
            this.path = ref.getPath();
            this.listener = listener;
            this.single = single;
        }
    }
}
