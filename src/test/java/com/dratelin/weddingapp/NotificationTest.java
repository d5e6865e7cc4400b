/*
 * Runs the messaging service under Robolectric by starting it with a plain intent, then reads what
 * it posted through the shadow notification manager. An intent carrying a notification body must
 * post exactly one notification. That notification's title is the app title resource, its text is
 * the body, and its content intent opens the login screen. A second start that carries only a data
 * extra must leave the count at one.
 */
package com.dratelin.weddingapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.dratelin.weddingapp.Activities.LoginActivity;
import com.dratelin.weddingapp.HelperMethods.AdminNotification.MyFirebaseMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationTest extends AppTestBase {

    /**
     * A push message posts one notification with the app's title and its text that opens
     * LoginActivity; a data-only message posts none.
     */
    @Test
    public void pushMessageShowsNotificationOpeningLogin() {
        Context context = RuntimeEnvironment.getApplication();
        // The "gcm.notification.body" extra is what makes this a message with visible text; the
        // intent at 45 carries only a data key.
        Intent push = new Intent(context, MyFirebaseMessagingService.class)
                .putExtra("gcm.notification.body", "Új ajánlat érkezett");
        // The start ids are 1 here and 2 below. Both runs post to the same manager, so the list
        // read at 36 accumulates across them.
        Robolectric.buildService(MyFirebaseMessagingService.class, push).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        assertEquals(1, notifications.size());
        Notification notification = notifications.get(0);
        assertEquals(context.getString(R.string.title), shadowOf(notification).getContentTitle().toString());
        assertEquals("Új ajánlat érkezett", shadowOf(notification).getContentText().toString());
        assertTrue(shadowOf(notification.contentIntent).isActivityIntent());
        // getSavedIntent returns the intent the PendingIntent wraps; its component names the
        // activity a tap would open.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), opens.getComponent().getClassName());

        Intent dataOnly = new Intent(context, MyFirebaseMessagingService.class).putExtra("offerId", "42");
        Robolectric.buildService(MyFirebaseMessagingService.class, dataOnly).create().startCommand(0, 2);
        // getAllNotifications counts everything posted in this test, so any notification from the
        // data-only run would raise this to two.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
    }
}
