// Stand-in for Firebase Cloud Messaging: one push message, read from an intent's extras.
package com.google.firebase.messaging;

import android.os.Bundle;

/** The notification part comes from the extras "gcm.notification.title" and "gcm.notification.body". */
public class RemoteMessage {

    static final String EXTRA_TITLE = "gcm.notification.title";
    static final String EXTRA_BODY = "gcm.notification.body";

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** The notification part, or null when the message carries neither a title nor a body. */
    public Notification getNotification() {
        String title = extras.getString(EXTRA_TITLE);
        String body = extras.getString(EXTRA_BODY);
        if (title == null && body == null) {
            return null;
        }
        return new Notification(title, body);
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
