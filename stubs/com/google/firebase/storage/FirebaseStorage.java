// Stand-in for Firebase Storage: uploaded bytes are kept as files in a local folder.
package com.google.firebase.storage;

import com.google.firebase.FirebaseStubs;

import java.io.File;

/** The folder is FirebaseStubs.storageRoot(); a reference's path is the file's path below it. */
public class FirebaseStorage {

    private static FirebaseStorage instance;

    private final int generation;
    private final File root;

    private FirebaseStorage(int generation, File root) {
        this.generation = generation;
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        int current = FirebaseStubs.generation();
        if (instance == null || instance.generation != current) {
            instance = new FirebaseStorage(current, FirebaseStubs.storageRoot());
        }
        return instance;
    }

    /** The root of the bucket. */
    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The object at path; '/' separates names. */
    public StorageReference getReference(String path) {
        return getReference().child(path);
    }

    File getRoot() {
        return root;
    }
}
