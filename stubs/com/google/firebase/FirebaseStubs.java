// Stand-in support for the Firebase clients: the test/host hook that resets them, plus the seed
// file, storage folder and path handling they share.
package com.google.firebase;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Each stand-in singleton (database, auth, storage) remembers the generation it was built in and
 * is rebuilt by its getInstance() once reset() has moved the generation on. Work still queued by
 * an older instance is dropped.
 */
public final class FirebaseStubs {

    private static final String TAG = "FirebaseStubs";

    /** System property naming the seed JSON file. */
    public static final String SEED_PROPERTY = "weddingapp.seed";
    /** System property naming the folder that holds uploaded files. */
    public static final String STORAGE_PROPERTY = "weddingapp.storage";

    private static int generation = 0;

    private FirebaseStubs() { }

    /**
     * Replaces the database, auth and storage singletons with fresh ones loaded from the seed
     * again: nobody is signed in and the storage folder is emptied.
     */
    public static synchronized void reset() {
        generation++;
        File root = storageRoot();
        deleteContents(root);
    }

    /** The current generation; used by the stand-ins to tell whether their singleton is stale. */
    public static synchronized int generation() {
        return generation;
    }

    /**
     * Parses the seed file named by {@link #SEED_PROPERTY}. Returns null when the property is
     * unset, the file is missing or it is not a JSON object.
     */
    public static JsonObject loadSeed() {
        String path = System.getProperty(SEED_PROPERTY);
        if (path == null || path.isEmpty()) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            Log.w(TAG, "seed file not found: " + path);
            return null;
        }
        Reader reader = null;
        try {
            reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
            JsonElement element = JsonParser.parseReader(reader);
            return element.isJsonObject() ? element.getAsJsonObject() : null;
        } catch (Exception e) {
            Log.e(TAG, "cannot read seed file " + path, e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                    // nothing to do
                }
            }
        }
    }

    /** The folder uploaded files live in: {@link #STORAGE_PROPERTY}, else tmpdir/weddingapp-storage. */
    public static File storageRoot() {
        String path = System.getProperty(STORAGE_PROPERTY);
        if (path == null || path.isEmpty()) {
            return new File(System.getProperty("java.io.tmpdir"), "weddingapp-storage");
        }
        return new File(path);
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteContents(file);
            }
            if (!file.delete()) {
                Log.w(TAG, "cannot delete " + file);
            }
        }
    }

    /** Keys joined by '/', without empty segments; "" is the root. */
    public static String normalizePath(String path) {
        if (path == null) {
            throw new IllegalArgumentException("path must not be null");
        }
        StringBuilder builder = new StringBuilder();
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(key);
        }
        return builder.toString();
    }

    /** childPath normalized and put below path. */
    public static String join(String path, String childPath) {
        String child = normalizePath(childPath);
        if (path.isEmpty()) {
            return child;
        }
        return child.isEmpty() ? path : path + "/" + child;
    }
}
