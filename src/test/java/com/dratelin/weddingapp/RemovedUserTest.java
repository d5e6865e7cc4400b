/*
 * Checks what starting the to-do screen does for the vendor account, depending on whether its
 * UserName entry exists. The shared setup writes a favourite list and one to-do for the vendor,
 * then signs in. One test deletes the UserName entry first and expects the owned branches emptied,
 * the account gone, a redirect to login with a toast, and the screen finishing. The other test
 * expects nothing touched and the screen kept.
 */
package com.dratelin.weddingapp;

import com.dratelin.weddingapp.Activities.LoginActivity;
import com.dratelin.weddingapp.Activities.TodoActivity;
import com.dratelin.weddingapp.Objects.Model.ToDo;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class RemovedUserTest extends AppTestBase {

    /**
     * Each branch is keyed by user id; the checks append VENDOR, for example "Company/" + VENDOR.
     */
    private static final String[] OWNED = {"Company/", "Advert/", "Favourite/", "TODO/"};

    private static void giveVendorFavouriteAndTodo() {
        DatabaseReference db = FirebaseDatabase.getInstance().getReference();
        db.child("Favourite").child(VENDOR).setValue(Collections.singletonList("c_foto1"));
        db.child("TODO").child(VENDOR).child("t1").setValue(new ToDo("t1", "Zenekar", false));
        signInVendor();
    }

    /** A user whose UserName entry was removed loses company, advert, favourites, to-dos and account. */
    @Test
    public void removedUserLosesEverythingAndIsSignedOut() {
        giveVendorFavouriteAndTodo();
        FirebaseDatabase.getInstance().getReference("UserName").child(VENDOR).removeValue();
        TodoActivity activity = start(TodoActivity.class);

        for (String branch : OWNED) {
            assertNull(branch, read(branch + VENDOR));
        }
        // The c_foto1 company entry is keyed by another id, so removal must hit only entries under
        // the vendor's own id.
        assertNotNull(read("Company/c_foto1"));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.user_is_removed_by_the_admin), latestToast());
        // Signing in again must fail, which shows the account was deleted and not merely signed
        // out.
        signInVendor();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    /** A user who still has a UserName entry keeps everything and stays signed in. */
    @Test
    public void listedUserKeepsEverything() {
        giveVendorFavouriteAndTodo();
        TodoActivity activity = start(TodoActivity.class);

        for (String branch : OWNED) {
            assertNotNull(branch, read(branch + VENDOR));
        }
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        // A null next intent and a non-finishing screen show that a listed user stays on the to-do
        // screen.
        assertNull(nextStarted(activity));
        assertFalse(activity.isFinishing());
    }
}
