// Stand-in for Firebase Storage: a path in the local folder that holds uploaded files.
package com.google.firebase.storage;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseStubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    /** The reference at a path below this one; '/' separates names. */
    public StorageReference child(String pathString) {
        if (pathString == null) {
            throw new IllegalArgumentException("child path must not be null");
        }
        return new StorageReference(storage, FirebaseStubs.join(path, pathString));
    }

    /** Writes the bytes to this reference's file, replacing any earlier upload. */
    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        if (path.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("cannot upload to the root"));
        }
        if (bytes == null) {
            return Tasks.forException(new IllegalArgumentException("bytes must not be null"));
        }
        File file = getFile();
        File parent = file.getParentFile();
        FileOutputStream out = null;
        try {
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent);
            }
            out = new FileOutputStream(file);
            out.write(bytes);
        } catch (IOException e) {
            return Tasks.forException(e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // the bytes were written or the error was already returned
                }
            }
        }
        return Tasks.forResult(new UploadTask.TaskSnapshot(Uri.fromFile(file)));
    }

    /** Deletes the file; fails when nothing was uploaded here. */
    public Task<Void> delete() {
        File file = getFile();
        if (path.isEmpty() || !file.isFile()) {
            return Tasks.forException(new Exception("Object does not exist at location."));
        }
        if (!file.delete()) {
            return Tasks.forException(new IOException("cannot delete " + file));
        }
        return Tasks.forResult(null);
    }

    File getFile() {
        return path.isEmpty() ? storage.getRoot() : new File(storage.getRoot(), path);
    }

    @Override
    public String toString() {
        return "stubstorage:/" + path;
    }
}
