/*
 * Robolectric tests for the company profile screen, reached the way a user reaches it: the search
 * list opens, the row with the wanted name is clicked, and the intent that click started launches
 * CompanyActivity. Each test signs a user in and writes the database values it needs through db.
 * It then checks views, dialogs, toasts, the values stored back, or the intents the screen starts.
 * openFromSearch, iconOf and db are static and package-visible, so FavouritesTest reuses them.
 * assertHandsOff reduces each contact-link check to one click and a comparison of the started
 * intent's action and data.
 */
package com.dratelin.weddingapp;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RatingBar;
import android.widget.TextView;

import com.dratelin.weddingapp.Activities.CompanyActivity;
import com.dratelin.weddingapp.Activities.ContactActivity;
import com.dratelin.weddingapp.Activities.ProfileActivity;
import com.dratelin.weddingapp.Activities.SearchActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CompanyTest extends AppTestBase {

    /**
     * Gives a reference into the default Firebase database. Tests call setValue or removeValue on
     * it to shape the data before or while a screen is shown.
     */
    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference(path);
    }

    /** Opens a company's profile the way a user does: a tap on its row in the search list. */
    static CompanyActivity openFromSearch(String name) {
        // A fresh search screen is started on every call, so each opened profile reflects the
        // database as it is at that moment.
        SearchActivity search = start(SearchActivity.class);
        RecyclerView list = search.findViewById(R.id.lv_searchCompanies);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Rows must be scrolled into view and laid out (idle) before reading them, because
            // findViewHolderForAdapterPosition returns null for a position that has no bound view
            // holder.
            list.scrollToPosition(i);
            idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Matching is on the exact shown name; the first equal row is clicked and the loop
            // stops.
            if (name.equals(((TextView) row.findViewById(R.id.tv_companyName)).getText().toString())) {
                row.performClick();
                break;
            }
        }
        // The intent recorded from the row click is what launches the profile, so it receives the
        // same extras as in the app.
        return start(CompanyActivity.class, nextStarted(search));
    }

    /**
     * Reads the resource id Robolectric records for the drawable currently in the ImageView, which
     * lets a test tell which mipmap icon is shown. It only works for drawables created from a
     * resource.
     */
    static int iconOf(Activity activity, int viewId) {
        return shadowOf(((ImageView) activity.findViewById(viewId)).getDrawable()).getCreatedFromResId();
    }

    /** The profile's sections, the image popup, stars leaving out "Default Rating", no hours hidden. */
    @Test
    public void profileShowsTheCompany() throws Exception {
        signInAnna();
        // The placeholder entry must be skipped for the expected 3.0: (4 + 2) / 2 = 3, whereas
        // averaging all three entries would give 2.0.
        Map<String, Double> ratings = new HashMap<>();
        ratings.put("Default Rating", 0.0);
        ratings.put("uid_a", 4.0);
        ratings.put("uid_b", 2.0);
        db("Company/uid_vendor/companyRating").setValue(ratings);
        final CompanyActivity a = openFromSearch("Andrássy Zenekar");
        assertEquals("Andrássy Zenekar", text(a, R.id.tv_companyName));
        assertTrue(text(a, R.id.tv_companyDesc).startsWith("Élő zene lakodalomra"));
        assertTrue(shown(a, R.id.tv_openHoursLabel));
        assertEquals("09:00 - 17:00", text(a, R.id.tv_mondayHours));
        assertEquals("Zárva", text(a, R.id.tv_sundayHours));
        assertEquals("- Lakodalmas zene\n- Élő koncert", text(a, R.id.tv_expandServicesText));
        assertEquals("Nagy Péter", text(a, R.id.tv_contactName));
        assertEquals("+36 30 123 4567", text(a, R.id.tv_phone));
        assertEquals("vendor@example.com", text(a, R.id.tv_contactEmail));
        assertEquals("andrassyzenekar", text(a, R.id.tv_profileFacebook));
        final RatingBar stars = a.findViewById(R.id.ratingBar);
        // The stars are filled after an asynchronous read, so the test waits for a nonzero rating
        // before comparing.
        idleUntil(new Condition() {
            public boolean holds() {
                return stars.getRating() > 0;
            }
        });
        assertEquals(3.0f, stars.getRating(), 0.01f);

        // Tapping the company image opens a PopupWindow, and tapping anywhere on its content
        // closes it again.
        a.findViewById(R.id.iv_companyImage).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        assertNotNull(popup.getContentView().findViewById(R.id.iv_image_popup_image));
        popup.getContentView().performClick();
        assertFalse(popup.isShowing());

        // A second company, opened the same way, has no hours, and there the whole hours label
        // stays hidden.
        assertFalse(shown(openFromSearch("Tündérkert Rendezvényház"), R.id.tv_openHoursLabel));
    }

    /** A rating is stored under Company/id/companyRating/uid and prefilled when the profile is opened again. */
    @Test
    public void ratingIsStoredAndPrefilled() {
        signInAnna();
        // Tündérkert is rated rather than the vendor's company, so the ratings seeded by the other
        // test do not interfere.
        click(openFromSearch("Tündérkert Rendezvényház"), R.id.tv_rateCompany);
        AlertDialog dialog = latestDialog();
        ((RatingBar) dialog.findViewById(R.id.rtb_rateCompany)).setRating(2);
        positive(dialog);
        assertFalse(dialog.isShowing());
        // The value is read as a Number because a whole 2 may come back from the database as a
        // Long rather than a Double.
        assertEquals(2.0, ((Number) read("Company/c_helyszin1/companyRating/uid_anna")).doubleValue(), 0);

        // A newly opened profile must show Anna's stored 2 in the rating dialog, which proves the
        // prefill comes from the database and not from the earlier screen.
        click(openFromSearch("Tündérkert Rendezvényház"), R.id.tv_rateCompany);
        assertEquals(2f, ((RatingBar) latestDialog().findViewById(R.id.rtb_rateCompany)).getRating(), 0);
    }

    /** Add then remove restores the stored list and swaps the icon; a deleted company is refused. */
    @Test
    public void favouriteTogglesAndRefusesDeletedCompany() {
        signInAnna();
        // Starting from one stored id shows that adding appends to the existing list instead of
        // replacing it.
        db("Favourite/uid_anna").setValue(Arrays.asList("c_zene2"));
        CompanyActivity a = openFromSearch("Fénykép Stúdió");
        // c_foto1 is not in the list yet, so the add icon is shown.
        assertEquals(R.mipmap.ic_add_favourite, iconOf(a, R.id.iv_addfavourit));

        click(a, R.id.iv_addfavourit);
        assertEquals(a.getString(R.string.add_favourite), latestToast());
        assertEquals(Arrays.asList("c_zene2", "c_foto1"), read("Favourite/uid_anna"));
        assertEquals(R.mipmap.ic_delete_favourite, iconOf(a, R.id.iv_addfavourit));

        click(a, R.id.iv_addfavourit);
        assertEquals(a.getString(R.string.delete_favourite), latestToast());
        // Removing takes out only c_foto1, restoring the original one-element list, and the icon
        // swaps back.
        assertEquals(Arrays.asList("c_zene2"), read("Favourite/uid_anna"));
        assertEquals(R.mipmap.ic_add_favourite, iconOf(a, R.id.iv_addfavourit));

        // With the company node gone, the same tap only shows company_not_exist and leaves the
        // stored list untouched.
        db("Company/c_foto1").removeValue();
        click(a, R.id.iv_addfavourit);
        assertEquals(a.getString(R.string.company_not_exist), latestToast());
        assertEquals(Arrays.asList("c_zene2"), read("Favourite/uid_anna"));
    }

    /**
     * One click, then the intent that click started, compared by action and data string; no app is
     * resolved, since Robolectric only records the intent.
     */
    private static void assertHandsOff(Activity activity, int viewId, String action, String data) {
        click(activity, viewId);
        Intent intent = nextStarted(activity);
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }

    /**
     * Each contact row of a profile starts the intent of its app (no apps installed: the web
     * forms); an absent link leaves nothing to tap; a link no app opens shows a toast.
     */
    @Test
    public void contactLinksHandOff() {
        signInAnna();
        db("Company/uid_vendor/companyWeb").setValue("andrassyzenekar.example.com");
        db("Company/uid_vendor/companyInstagram").setValue("https://www.instagram.com/andrassy");
        db("Company/uid_vendor/companyVimeo").setValue("https://vimeo.com/andrassy");
        CompanyActivity a = openFromSearch("Andrássy Zenekar");
        // The contact rows sit in a collapsed section that must be expanded before they can be
        // clicked.
        click(a, R.id.iv_expandContact);
        assertTrue(shown(a, R.id.expand_contact));

        String view = Intent.ACTION_VIEW;
        assertHandsOff(a, R.id.tv_contactLocation, view,
                "https://www.google.hu/maps/place/Budapest, 1062, Andrássy Út, 12");
        assertHandsOff(a, R.id.tv_contactWeb, view, "http://andrassyzenekar.example.com");
        assertHandsOff(a, R.id.tv_contactEmail, Intent.ACTION_SENDTO, "mailto:vendor@example.com");
        assertHandsOff(a, R.id.tv_phone, Intent.ACTION_DIAL, "tel:+36 30 123 4567");
        // Facebook and YouTube are stored as bare names here, and the screen builds the full site
        // URL around them; Instagram and Vimeo values are already full URLs and pass through
        // unchanged.
        assertHandsOff(a, R.id.tv_profileFacebook, view, "https://www.facebook.com/andrassyzenekar");
        assertHandsOff(a, R.id.tv_contactInstagram, view, "https://www.instagram.com/andrassy");
        assertHandsOff(a, R.id.tv_contactYoutube, view, "https://www.youtube.com/watch?v=andrassyzenekar");
        assertHandsOff(a, R.id.tv_contactVimeo, view, "https://vimeo.com/andrassy");

        // After Vimeo is removed, a new profile lays that row out with zero width, so there is
        // nothing to tap.
        db("Company/uid_vendor/companyVimeo").removeValue();
        a = openFromSearch("Andrássy Zenekar");
        click(a, R.id.iv_expandContact);
        assertEquals(0, a.findViewById(R.id.tv_contactVimeo).getWidth());

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, and the screen must turn that into the toast_url_error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(a, R.id.tv_contactYoutube);
        assertEquals(a.getString(R.string.toast_url_error), latestToast());
    }

    /** The contact screen's and the profile tab's e-mail, phone, web and Facebook rows hand off too. */
    @Test
    public void appContactLinksHandOff() {
        signInAnna();
        // The app's own contact screen and the profile tab use fixed contact values. The phone
        // number has no spaces, and the Facebook pages differ between the two screens.
        Activity contact = start(ContactActivity.class);
        assertHandsOff(contact, R.id.tv_contactActivityEmail, Intent.ACTION_SENDTO, "mailto:info@eskuvo.example");
        assertHandsOff(contact, R.id.tv_contactActvitiyPhone, Intent.ACTION_DIAL, "tel:+36301234567");
        assertHandsOff(contact, R.id.tv_profileActvitiyWebpage, Intent.ACTION_VIEW, "http://www.eskuvo.example");
        assertHandsOff(contact, R.id.tv_profileFacebook, Intent.ACTION_VIEW, "https://www.facebook.com/exampleapppage");

        Activity profile = start(ProfileActivity.class);
        assertHandsOff(profile, R.id.tv_profileActivityEmail, Intent.ACTION_SENDTO, "mailto:info@eskuvo.example");
        assertHandsOff(profile, R.id.tv_profileActvitiyPhone, Intent.ACTION_DIAL, "tel:+36301234567");
        assertHandsOff(profile, R.id.tv_profileActvitiyWebpage, Intent.ACTION_VIEW, "http://www.eskuvo.example");
        assertHandsOff(profile, R.id.tv_profileFacebook, Intent.ACTION_VIEW, "https://www.facebook.com/examplepage");
    }
}
