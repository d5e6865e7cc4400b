// Stand-in for Firebase Storage: holds the snapshot type an upload completes with.
package com.google.firebase.storage;

import android.net.Uri;

public class UploadTask {

    private UploadTask() { }

    /** The finished upload: the file: Uri it can be loaded from. */
    public static class TaskSnapshot {

        private final Uri downloadUrl;

        TaskSnapshot(Uri downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public Uri getDownloadUrl() {
            return downloadUrl;
        }
    }
}
