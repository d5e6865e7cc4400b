/*
 * Base class for the app's Robolectric tests. Before each test it resets auth, database and
 * DaoCore state and starts the geocode server. Its helpers sign in two test accounts, start
 * activities, read database paths, click views and inspect toasts and dialogs. The helpers that
 * act (signIn, start, controller, read, click and positive) end with idle, so work posted to the
 * main looper, database callbacks included, has run before the test checks the result.
 */
package com.dratelin.weddingapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.braunster.chatsdk.dao.core.DaoCore;
import com.google.firebase.FirebaseStubs;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import geocode.GeocodeServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up of the app's tests: the stand-ins start from the seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * Uids of the accounts that signInAnna and signInVendor use; tests compare database keys
     * against them.
     */
    protected static final String ANNA = "uid_anna";
    protected static final String VENDOR = "uid_vendor";

    @Before
    public void resetStandIns() {
        // Each test starts from empty DaoCore entities and reset auth and database state, so
        // entities and writes from one test cannot leak into the next.
        FirebaseStubs.reset();
        DaoCore.reset();
        GeocodeServer.start();
    }

    /** Runs everything posted to the main looper, database deliveries included. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work done on other threads. */
    protected static void idleUntil(Condition condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds in all, idling after each sleep so
        // results posted back to the main looper are delivered. The test then fails if the
        // condition still does not hold.
        for (int i = 0; i < 100 && !condition.holds(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue("condition not reached", condition.holds());
    }

    protected interface Condition {
        boolean holds();
    }

    protected static void signIn(String email, String password) {
        // The returned task is not checked; idle lets whatever the sign-in posted to the main
        // looper run before the test continues.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, password);
        idle();
    }

    protected static void signInAnna() {
        signIn("anna@example.com", "anna123");
    }

    protected static void signInVendor() {
        signIn("vendor@example.com", "vendor123");
    }

    protected static <T extends Activity> T start(Class<T> activityClass) {
        return start(activityClass, new Intent());
    }

    protected static <T extends Activity> T start(Class<T> activityClass, Intent intent) {
        // setup drives create, start, post-create, resume and visible, so the activity is fully
        // shown before idle runs its posted work.
        T activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the screen as start() does and keeps its controller, to stop or destroy it later. */
    protected static <T extends Activity> ActivityController<T> controller(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        idle();
        return controller;
    }

    /** The value stored at the database path now, as getValue() gives it. */
    protected static Object read(String path) {
        final Object[] value = new Object[1];
        // The value is captured in a one-element array because an anonymous class cannot assign a
        // local variable. If nothing is delivered during idle, or the read is cancelled, the
        // method returns null.
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                value[0] = dataSnapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        idle();
        return value[0];
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static AlertDialog latestDialog() {
        // The cast throws if the latest dialog is not an AlertDialog; latestAnyDialog returns any
        // kind of dialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected static Dialog latestAnyDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the dialog's positive button and runs what it posts. */
    protected static void positive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected static void set(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    protected static Intent nextStarted(Activity activity) {
        // Each call removes one entry from the shadow's queue of started intents, so two calls
        // return the first and then the second activity started.
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void click(Activity activity, int viewId) {
        activity.findViewById(viewId).performClick();
        idle();
    }

    protected static String text(Activity activity, int viewId) {
        return ((TextView) activity.findViewById(viewId)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both give false.
     */
    protected static boolean shown(Activity activity, int viewId) {
        return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
    }
}
