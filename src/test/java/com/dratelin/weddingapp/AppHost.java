/*
 * Starts the activity that the app's manifest names as launcher under Robolectric, runs queued
 * main-thread work, and prints the activity's class, title and visible widgets to standard output.
 * Auth and database state are reset and the geocode server is started first, so the screen renders
 * from the same starting data on every run. It runs as a JUnit test but asserts nothing.
 */
package com.dratelin.weddingapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.FirebaseStubs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import geocode.GeocodeServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start command: starts the manifest's launcher activity under Robolectric,
 * with the stand-ins seeded, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        FirebaseStubs.reset();
        GeocodeServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // Resolving the launcher through the package manager follows the manifest instead of
        // naming an activity class in code.
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcherClass, launcher).setup().get();
        // Idling after setup lets callbacks posted during creation, such as auth or database
        // completions, run before anything is printed.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + launcherClass.getSimpleName() + ": " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof EditText) {
            EditText field = (EditText) view;
            System.out.println("<" + field.getText() + "> (" + field.getHint() + ")");
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
