/*
 * Tests for the advert form. A new user sees an intro dialog, and a complete form (title, text,
 * gallery image) is written to Pending/Adverts/<uid> rather than Advert, after which search opens.
 * The vendor, who already has an advert, gets it prefilled for editing or deleting. A user with an
 * advert waiting for approval is turned away by a dialog.
 */
package com.dratelin.weddingapp;

import com.dratelin.weddingapp.Activities.NewAdActivity;
import com.dratelin.weddingapp.Activities.SearchActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NewAdTest extends AppTestBase {

    /** Title, text and a gallery image make a pending advert; a missing field shows a toast. */
    @Test
    public void createsPendingAdvert() throws Exception {
        signInAnna();
        NewAdActivity activity = start(NewAdActivity.class);
        // A first visit shows the advert_creation_message dialog, whose OK keeps the form open.
        assertEquals(activity.getString(R.string.advert_creation_message), message(latestDialog()));
        positive(latestDialog());
        assertFalse(activity.isFinishing());

        set(activity, R.id.edit_text_add_adtitle, "Nyári fotóakció");
        // With only the title filled, the start button shows the all_filed_are_required toast.
        click(activity, R.id.btn_start_ad);
        assertEquals(activity.getString(R.string.all_filed_are_required), latestToast());
        set(activity, R.id.edit_text_add_adtext, "Júliusi esküvőkre 15% kedvezmény.");
        // pickImage is shared from NewCompanyTest; it answers the gallery request with a small
        // PNG.
        NewCompanyTest.pickImage(activity, R.id.iv_adImg);
        click(activity, R.id.btn_start_ad);
        // The pending record is written asynchronously, so the test waits for it instead of
        // reading at once.
        idleUntil(new Condition() {
            public boolean holds() {
                return read("Pending/Adverts/" + ANNA) != null;
            }
        });
        Map<?, ?> advert = (Map<?, ?>) read("Pending/Adverts/" + ANNA);
        assertEquals("Nyári fotóakció", advert.get("advertsTitle"));
        assertEquals("Júliusi esküvőkre 15% kedvezmény.", advert.get("advertsDetails"));
        // The advert's id is the uid of the user who made it.
        assertEquals(ANNA, advert.get("advertsId"));
        assertNull(read("Advert/" + ANNA));
        assertEquals(SearchActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    /** The vendor's advert is prefilled, saved with the edit, then deleted. */
    @Test
    public void vendorEditsAndDeletesAdvert() {
        signInVendor();
        NewAdActivity activity = start(NewAdActivity.class);
        // No intro dialog is shown for the vendor, and the button reads save instead of start.
        assertNull(latestAnyDialog());
        assertEquals(activity.getString(R.string.save), text(activity, R.id.btn_start_ad));
        assertEquals("Tavaszi akció az Andrássy Zenekartól", text(activity, R.id.edit_text_add_adtitle));

        set(activity, R.id.edit_text_add_adtitle, "Nyári akció");
        click(activity, R.id.btn_start_ad);
        // Saving asks for confirmation, and the write happens on OK.
        positive(latestDialog());
        assertEquals("Nyári akció", read("Advert/" + VENDOR + "/advertsTitle"));
        // No new image was picked, so the stored image id stays as it was.
        assertEquals("img_advert_vendor", read("Advert/" + VENDOR + "/advertsImgId"));

        // Deleting also asks for confirmation, then removes the whole Advert/<uid> node and closes
        // the screen.
        click(activity, R.id.iv_delAdvert);
        positive(latestDialog());
        assertNull(read("Advert/" + VENDOR));
        assertTrue(activity.isFinishing());
    }

    /** An advert waiting for approval shows the pending dialog, whose OK leaves. */
    @Test
    public void pendingAdvertShowsPendingDialog() {
        signInAnna();
        // Writing only a title under the pending path is enough to trigger the pending dialog.
        FirebaseDatabase.getInstance().getReference("Pending/Adverts/" + ANNA + "/advertsTitle").setValue("Várakozó");
        NewAdActivity activity = start(NewAdActivity.class);
        assertEquals(activity.getString(R.string.pending_advert_status_message), message(latestDialog()));
        positive(latestDialog());
        assertTrue(activity.isFinishing());
    }
}
