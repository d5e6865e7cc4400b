/*
 * Exercises the profile screen for the ANNA and VENDOR accounts. It checks the shown user fields
 * and the password-change dialog's errors, failure and success. It checks that the stored name is
 * followed only while the screen is started. It also checks the create button, whose label, target
 * and visibility depend on four boolean intent extras. The private helpers build those extras and
 * fill and submit one dialog repeatedly.
 */
package com.dratelin.weddingapp;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.dratelin.weddingapp.Activities.NewAdActivity;
import com.dratelin.weddingapp.Activities.NewCompanyActivity;
import com.dratelin.weddingapp.Activities.ProfileActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ProfileTest extends AppTestBase {

    /** Name and e-mail shown; password change errors, wrong old password, success; create company. */
    @Test
    public void showsUserAndChangesPassword() {
        signInAnna();
        ProfileActivity activity = start(ProfileActivity.class);
        assertEquals("Kiss Anna", text(activity, R.id.tv_profileName));
        assertEquals("anna@example.com", text(activity, R.id.tv_profileEmail));

        click(activity, R.id.tv_profileNewPassword);
        AlertDialog dialog = latestDialog();
        // The same dialog is submitted several times, so each failing attempt must leave it open.
        // A three-character new password breaks the password rule, and the error lands on the
        // new-password field.
        fill(dialog, "anna@example.com", "anna123", "abc", "abc");
        assertEquals(activity.getString(R.string.password_validation), field(dialog, R.id.edt_newPassword).getError());
        // Both new passwords now pass the rule but differ, so the error moves to the verification
        // field.
        fill(dialog, "anna@example.com", "anna123", "ujjelszo1", "ujjelszo2");
        assertEquals(activity.getString(R.string.passwords_not_match),
                field(dialog, R.id.edt_newPasswordVerification).getError());
        // The inputs are valid but the old password is wrong, so the change fails with the
        // auth_failed toast and the dialog stays open for another try.
        fill(dialog, "anna@example.com", "rossz123", "ujjelszo1", "ujjelszo1");
        assertEquals(activity.getString(R.string.auth_failed), latestToast());
        assertTrue(dialog.isShowing());
        fill(dialog, "anna@example.com", "anna123", "ujjelszo1", "ujjelszo1");
        assertEquals(activity.getString(R.string.password_changed), latestToast());
        assertFalse(dialog.isShowing());

        // Signing out and back in with the new password proves the change reached the account, not
        // just the screen.
        FirebaseAuth.getInstance().signOut();
        signIn("anna@example.com", "ujjelszo1");
        assertEquals(ANNA, FirebaseAuth.getInstance().getCurrentUser().getUid());

        // The screen here was started without the flag extras, and the button opens company
        // creation.
        assertTrue(shown(activity, R.id.btn_createCompany));
        click(activity, R.id.btn_createCompany);
        assertEquals(NewCompanyActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** The shown name follows the stored one while the screen is started, and catches up when it starts again. */
    @Test
    public void nameFollowsStoreOnlyWhileStarted() {
        signInAnna();
        ActivityController<ProfileActivity> controller = controller(ProfileActivity.class);
        // The screen is stopped before the store write. The unchanged name at 112 shows the update
        // was not applied while stopped. The new name at 115 shows that start alone, without
        // resume, catches up.
        controller.pause().stop();
        FirebaseDatabase.getInstance().getReference("UserName/" + ANNA).setValue("Kiss Anna Mária");
        idle();
        assertEquals("Kiss Anna", text(controller.get(), R.id.tv_profileName));
        controller.start();
        idle();
        assertEquals("Kiss Anna Mária", text(controller.get(), R.id.tv_profileName));
    }

    /** The button by the flags: company only offers a new ad; pending company or any advert hides it. */
    @Test
    public void buttonFollowsCompanyAndAdvertFlags() {
        signInVendor();
        // The vendor's stored advert is removed first, so in the company-only case the store holds
        // no advert either.
        FirebaseDatabase.getInstance().getReference("Advert/" + VENDOR).removeValue();
        // The flag order is company, advert, pending company, pending advert. Having only
        // hasCompany set turns the button into the new-advert entry.
        ProfileActivity withCompany = start(ProfileActivity.class, flags(true, false, false, false));
        assertTrue(shown(withCompany, R.id.btn_createCompany));
        assertEquals(withCompany.getString(R.string.new_ad), text(withCompany, R.id.btn_createCompany));
        click(withCompany, R.id.btn_createCompany);
        assertEquals(NewAdActivity.class.getName(), nextStarted(withCompany).getComponent().getClassName());

        // Each case moves one step from the company-only state: a pending company alone, a company
        // with an advert, or a company with a pending advert. All three hide the button.
        assertHidden(flags(false, false, true, false));
        assertHidden(flags(true, true, false, false));
        assertHidden(flags(true, false, false, true));
    }

    /**
     * Starts a fresh screen with the given extras and requires GONE, not INVISIBLE.
     */
    private static void assertHidden(Intent intent) {
        ProfileActivity activity = start(ProfileActivity.class, intent);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_createCompany).getVisibility());
    }

    /**
     * Builds the starting intent from the four boolean extras the screen reads; the parameter
     * order matches the flag calls above.
     */
    private static Intent flags(boolean company, boolean advert, boolean pendingCompany, boolean pendingAdvert) {
        return new Intent().putExtra("hasCompany", company).putExtra("hasAdvert", advert)
                .putExtra("hasPendingCompany", pendingCompany).putExtra("hasPendingAdvert", pendingAdvert);
    }

    private static EditText field(AlertDialog dialog, int id) {
        return (EditText) dialog.findViewById(id);
    }

    /**
     * Fills all four fields, presses the positive button and idles, so the caller can check field
     * errors, toasts and dialog state straight after.
     */
    private static void fill(AlertDialog dialog, String email, String old, String password, String again) {
        field(dialog, R.id.edt_changePassEmail).setText(email);
        field(dialog, R.id.edt_oldPassword).setText(old);
        field(dialog, R.id.edt_newPassword).setText(password);
        field(dialog, R.id.edt_newPasswordVerification).setText(again);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }
}
