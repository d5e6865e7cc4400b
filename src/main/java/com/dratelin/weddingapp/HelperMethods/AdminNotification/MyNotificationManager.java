/*
 * Builds and posts one local notification whose tap launches the given Intent. The same fixed id
 * is used on every call, so each new notification replaces the one shown before instead of adding
 * another.
 */
package com.dratelin.weddingapp.HelperMethods.AdminNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dratelin.weddingapp.R;

public class MyNotificationManager {

    private Context context;
    public static final int NOTIFICATION_ID = 234;

    public MyNotificationManager(Context context) {
        this.context = context;
    }

    public void showNotificaiton(String from,String notification,Intent intent)
    {
        // NOTIFICATION_ID doubles as the request code, and FLAG_UPDATE_CURRENT makes a repeat call
        // reuse the existing PendingIntent with the new intent's extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, intent,  PendingIntent.FLAG_UPDATE_CURRENT);
        Notification mNotification = new NotificationCompat.Builder(context)
                .setSmallIcon(R.mipmap.ic_eskuvo_icon)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContentTitle(from)
                .setContentText(notification)
                .build();

        // Assigning rather than OR-ing replaces any flags the builder set, which leaves
        // auto-cancel as the only flag.
        mNotification.flags = Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_ID,mNotification);
    }
}
