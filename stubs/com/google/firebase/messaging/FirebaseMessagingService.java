// Stand-in for Firebase Cloud Messaging: a service that hands each incoming intent's extras to
// onMessageReceived as a RemoteMessage (there is no push server; whoever starts the service with
// an intent plays its part).
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called once for each message; does nothing unless overridden. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
