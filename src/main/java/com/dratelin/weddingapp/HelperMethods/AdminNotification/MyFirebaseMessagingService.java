package com.dratelin.weddingapp.HelperMethods.AdminNotification;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dratelin.weddingapp.Activities.LoginActivity;
import com.dratelin.weddingapp.R;

/**
 * Shows every incoming push message that has a notification part as a local notification that
 * opens LoginActivity when tapped; a data-only message shows nothing.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {


    private static final String TAG = "MyFirebaseMessagingServ";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage.getNotification() == null) {
            return;
        }
        String title = getString(R.string.title);
        notifyUser(title,remoteMessage.getNotification().getBody());
        Log.d("Notification", "in app");
    }

    public void notifyUser(String from,String notification) {

        MyNotificationManager myNotificationManager = new MyNotificationManager(getApplicationContext());
        myNotificationManager.showNotificaiton(from,notification,new Intent(getApplicationContext(), LoginActivity.class));

        Log.d("Notification", "notify");
    }
}
