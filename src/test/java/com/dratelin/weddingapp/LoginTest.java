/*
 * Tests for the login screen: signing in with wrong and right passwords, signing up, and the skip
 * taken when a user is already signed in. assertOpensSearch checks that the screen hands over to
 * SearchActivity and finishes itself. The sign-up test relies on that user staying signed in when
 * the second LoginActivity starts.
 */
package com.dratelin.weddingapp;

import android.app.Activity;
import android.content.Intent;

import com.dratelin.weddingapp.Activities.LoginActivity;
import com.dratelin.weddingapp.Activities.SearchActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginTest extends AppTestBase {

    /**
     * A wrong password shows the auth_failed toast and stays; the right one opens search, and the
     * finished login screen is then destroyed as Android does.
     */
    @Test
    public void signInOpensSearchAndWrongPasswordToasts() {
        // Built through a controller rather than start so the test can destroy the screen at the
        // end.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        idle();
        set(login, R.id.edt_email, "anna@example.com");
        set(login, R.id.edt_password, "wrong99");
        click(login, R.id.btn_sign_in);
        assertEquals(login.getString(R.string.auth_failed), latestToast());
        // A failed sign-in starts nothing and keeps the screen open for another try.
        assertNull(nextStarted(login));
        assertFalse(login.isFinishing());

        set(login, R.id.edt_password, "anna123");
        click(login, R.id.btn_sign_in);
        assertOpensSearch(login);
        // The right password signs in the user whose uid the base class calls ANNA.
        assertEquals(ANNA, FirebaseAuth.getInstance().getCurrentUser().getUid());
        controller.pause().stop().destroy();
    }

    /**
     * Sign-up writes UserName/<uid> = name, the chat name too, and opens search; a signed-in
     * user then skips login.
     */
    @Test
    public void signUpStoresNameAndSignedInUserSkipsLogin() {
        // Sign-up creates a new account, so its uid is only known after the click.
        LoginActivity login = start(LoginActivity.class);
        set(login, R.id.edt_name, "Tóth Júlia");
        set(login, R.id.edt_email, "julia@example.com");
        set(login, R.id.edt_password, "julia123");
        click(login, R.id.btn_sign_up);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        assertEquals("Tóth Júlia", read("UserName/" + uid));
        // The same name is written under the messenger root's user meta, in addition to UserName.
        assertEquals("Tóth Júlia", read("MessengerTestRoot/users/" + uid + "/meta/name"));
        assertOpensSearch(login);

        // The new user is still signed in, so a second login screen goes straight to search
        // without any input.
        assertOpensSearch(start(LoginActivity.class));
    }

    /**
     * The login screen must also be finishing, so going back from search cannot return to it.
     */
    private static void assertOpensSearch(Activity login) {
        Intent started = nextStarted(login);
        assertEquals(SearchActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }
}
