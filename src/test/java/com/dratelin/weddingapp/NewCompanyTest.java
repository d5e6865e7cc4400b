/*
 * Tests for the company form. A new user goes through an intro dialog, fields, pickers, an address
 * dialog that geocodes and normalises the address, a social-link dialog and a gallery image. The
 * created company lands in Pending/Companies/<uid> and search is restarted as a new task. The
 * vendor edits or deletes the company in place. fillForm, enterAddress and create hold the steps
 * the creation tests share, and they must run in that order: create expects the form already
 * complete. pickImage is also used by NewAdTest.
 */
package com.dratelin.weddingapp;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dratelin.weddingapp.Activities.NewCompanyActivity;
import com.dratelin.weddingapp.Activities.SearchActivity;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NewCompanyTest extends AppTestBase {

    /** The filled form (address geocoded, social link checked, gallery image) goes to Pending/Companies. */
    @Test
    public void createsPendingCompany() throws Exception {
        signInAnna();
        final NewCompanyActivity activity = start(NewCompanyActivity.class);
        assertEquals(activity.getString(R.string.company_creation_message), message(latestDialog()));
        // OK on the intro dialog keeps the form open for filling.
        positive(latestDialog());
        assertFalse(activity.isFinishing());
        // An empty form is refused with the fill_fileds_denoted_by_asterisk toast before any
        // dialog opens.
        click(activity, R.id.btn_create_fake);
        assertEquals(activity.getString(R.string.fill_fileds_denoted_by_asterisk), latestToast());

        fillForm(activity);
        final AlertDialog address = enterAddress(activity, "budapest  ");
        // The address dialog closes only once the lookup has succeeded, so waiting for it to close
        // means the coordinates are known.
        idleUntil(new Condition() {
            public boolean holds() {
                return !address.isShowing();
            }
        });

        click(activity, R.id.edit_text_add_socialMedia);
        AlertDialog social = latestDialog();
        set(social, R.id.edt_dialogAddFacebook, "http://facebook.com/x");
        // A Facebook link with http and no www is refused: an error is set on the field and the
        // dialog stays open.
        positive(social);
        assertNotNull(((EditText) social.findViewById(R.id.edt_dialogAddFacebook)).getError());
        assertTrue(social.isShowing());
        set(social, R.id.edt_dialogAddFacebook, "https://www.facebook.com/AnnaFoto");
        positive(social);
        assertFalse(social.isShowing());

        Map<?, ?> company = create(activity);
        assertEquals("Anna Fotó", company.get("companyName"));
        assertEquals("Fotós", company.get("companyType"));
        assertEquals(Arrays.asList("Jegyesfotózás"), company.get("companyServices"));
        assertEquals("Esküvői fotók", company.get("companyDetails"));
        assertEquals("Budapest, 1062, Andrássy Út, 12", company.get("companyAddress"));
        assertEquals(47.497912, (Double) company.get("companyLatitude"), 1e-6);
        assertEquals(19.040235, (Double) company.get("companyLongitude"), 1e-6);
        assertEquals("http://www.x.hu", company.get("companyWeb"));
        assertEquals("https://www.facebook.com/annafoto", company.get("companyFacebook"));
        // The stored image URL must be a URI of a file that exists, here the picked PNG.
        assertTrue(new File(Uri.parse((String) company.get("companyImageUrl")).getPath()).isFile());
        // Nothing is published under Company until approval.
        assertNull(read("Company/" + ANNA));
        Intent search = nextStarted(activity);
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search intent carries exactly NEW_TASK and CLEAR_TASK, so search replaces every
        // screen on the back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, search.getFlags());
    }

    /** The category field tapped before the categories arrive opens an empty list. */
    @Test
    public void categoryFieldTappedBeforeCategoriesArrive() {
        signInAnna();
        // The activity is only created, not started or resumed, so the category list it shows has
        // not been filled yet.
        NewCompanyActivity activity = Robolectric.buildActivity(NewCompanyActivity.class).create().get();
        activity.findViewById(R.id.edit_text_add_type).performClick();
        // Tapping the field at that point must still open a dialog, with zero entries rather than
        // a failure.
        assertEquals(0, latestDialog().getListView().getCount());
    }

    /** An address the lookup does not find, left with Cancel, is kept, and the company is created without coordinates. */
    @Test
    public void unfoundAddressCreatesCompanyWithoutCoordinates() throws Exception {
        signInAnna();
        NewCompanyActivity activity = start(NewCompanyActivity.class);
        positive(latestDialog());
        fillForm(activity);
        // An address the lookup cannot find shows toast_invalid_address and keeps the dialog open.
        AlertDialog address = enterAddress(activity, "Sehollsincs");
        final String notFound = activity.getString(R.string.toast_invalid_address);
        idleUntil(new Condition() {
            public boolean holds() {
                return notFound.equals(latestToast());
            }
        });
        // Cancel closes the dialog but keeps the typed address, normalised as on success.
        address.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        Map<?, ?> company = create(activity);
        assertEquals("Sehollsincs, 1062, Andrássy Út, 12", company.get("companyAddress"));
        // Without coordinates the latitude is stored as zero, which the database gives back as the
        // Long 0.
        assertEquals(0L, company.get("companyLatitude"));
    }

    /** Fills every required field but the address, and picks the gallery image. */
    private static void fillForm(NewCompanyActivity activity) throws Exception {
        set(activity, R.id.edit_text_add_name, "Anna Fotó");
        set(activity, R.id.edit_text_add_phone, "+36 1 555 1234");
        set(activity, R.id.edit_text_add_contactName, "Kiss Anna");
        set(activity, R.id.edit_text_add_email, "anna@example.com");
        set(activity, R.id.edit_text_add_webpage, "www.x.hu");
        // Type, services and description are set through their dialogs rather than typed into the
        // fields.
        click(activity, R.id.edit_text_add_type);
        choose(latestDialog(), "Fotós");
        click(activity, R.id.tv_addServices);
        choose(latestDialog(), "Jegyesfotózás");
        click(activity, R.id.edit_text_add_description);
        set(latestDialog(), R.id.edt_newDesc, "Esküvői fotók");
        positive(latestDialog());
        // Picking the image last leaves the address as the only required field still empty.
        pickImage(activity, R.id.iv_companyImage);
    }

    /** Types an address in the city given into the address dialog and presses OK. */
    private static AlertDialog enterAddress(NewCompanyActivity activity, String city) {
        // The address dialog has four separate fields, which the form joins into one address
        // string.
        click(activity, R.id.edit_text_add_address);
        AlertDialog address = latestDialog();
        set(address, R.id.edt_city, city);
        set(address, R.id.edt_postalCode, "1062");
        set(address, R.id.edt_street, "ANDRÁSSY út");
        set(address, R.id.edt_houseNumber, "12");
        // OK starts the lookup, and the dialog is returned so callers can wait for it to close or
        // cancel it.
        positive(address);
        return address;
    }

    /** Presses Create, accepts the contract and gives the record written to Pending/Companies. */
    private static Map<?, ?> create(NewCompanyActivity activity) throws Exception {
        // Create opens a contract dialog, and the company is written only after it is accepted.
        click(activity, R.id.btn_create_fake);
        positive(latestDialog());
        // The write is asynchronous, so the test waits until the pending record exists and then
        // returns it as a map.
        idleUntil(new Condition() {
            public boolean holds() {
                return read("Pending/Companies/" + ANNA) != null;
            }
        });
        return (Map<?, ?>) read("Pending/Companies/" + ANNA);
    }

    /** A company waiting for approval shows the pending dialog, whose OK leaves. */
    @Test
    public void pendingCompanyShowsPendingDialog() {
        signInAnna();
        // A pending company name alone triggers the pending_status_message dialog, whose OK
        // finishes the screen.
        FirebaseDatabase.getInstance().getReference("Pending/Companies/" + ANNA + "/companyName").setValue("Várakozó");
        NewCompanyActivity activity = start(NewCompanyActivity.class);
        assertEquals(activity.getString(R.string.pending_status_message), message(latestDialog()));
        positive(latestDialog());
        assertTrue(activity.isFinishing());
    }

    /**
     * The vendor's form is prefilled, its services ticked by name; save updates the company (an
     * 18:05 opening kept as typed) and chat name; delete removes company and advert.
     */
    @Test
    public void vendorSavesAndDeletesCompany() {
        signInVendor();
        NewCompanyActivity activity = start(NewCompanyActivity.class);
        // The vendor has a company, so no intro dialog appears and the fields are prefilled.
        assertNull(latestAnyDialog());
        assertEquals(activity.getString(R.string.save), text(activity, R.id.btn_create_fake));
        assertEquals("Andrássy Zenekar", text(activity, R.id.edit_text_add_name));

        set(activity, R.id.edit_text_add_name, "Andrássy Band");
        set(activity, R.id.edit_text_add_webpage, "https://x.hu");
        click(activity, R.id.tv_addServices);
        AlertDialog services = latestDialog();
        // The stored services are ticked by matching their names against the dialog's rows.
        assertEquals("[Lakodalmas zene, Élő koncert]", ticked(services));
        positive(services);
        click(activity, R.id.edit_text_add_opening);
        AlertDialog hours = latestDialog();
        hours.findViewById(R.id.tv_mondayFrom).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The time picker's 18:05 must reach the hours dialog and the store as "18:05", with the
        // minute zero-padded.
        picker.updateTime(18, 5);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("18:05", ((TextView) hours.findViewById(R.id.tv_mondayFrom)).getText().toString());
        positive(hours);
        click(activity, R.id.btn_create_fake);
        positive(latestDialog());
        assertEquals(Arrays.asList("Lakodalmas zene", "Élő koncert"), read("Company/" + VENDOR + "/companyServices"));
        // Monday's opening time is stored under the day name at index 0 of companyOpenHours.
        assertEquals("18:05", read("Company/" + VENDOR + "/companyOpenHours/Hétfő/0"));
        assertEquals("Andrássy Band", read("Company/" + VENDOR + "/companyName"));
        assertEquals("https://x.hu", read("Company/" + VENDOR + "/companyWeb"));
        // The address was not edited, so it is saved unchanged alongside the edited fields.
        assertEquals("Budapest, 1062, Andrássy Út, 12", read("Company/" + VENDOR + "/companyAddress"));
        // Saving also renames the vendor in the messenger data to the new company name.
        assertEquals("Andrássy Band", read("MessengerTestRoot/users/" + VENDOR + "/meta/name"));

        // Deleting removes both Company and Advert for the uid and sets the chat name back to
        // "Nagy Péter".
        click(activity, R.id.iv_deleteCompany);
        positive(latestDialog());
        assertNull(read("Company/" + VENDOR));
        assertNull(read("Advert/" + VENDOR));
        assertEquals("Nagy Péter", read("MessengerTestRoot/users/" + VENDOR + "/meta/name"));
    }

    /** Invalid e-mail and a web address without scheme or www are marked; social links need their site's prefix. */
    @Test
    public void formRejectsBadEmailWebAndSocialLinks() {
        signInVendor();
        NewCompanyActivity activity = start(NewCompanyActivity.class);
        set(activity, R.id.edit_text_add_email, "vendor.example.com");
        click(activity, R.id.btn_create_fake);
        assertEquals(activity.getString(R.string.invalid_email), error(activity, R.id.edit_text_add_email));
        set(activity, R.id.edit_text_add_email, "vendor@example.com");
        set(activity, R.id.edit_text_add_webpage, "x");
        click(activity, R.id.btn_create_fake);
        assertEquals(activity.getString(R.string.not_valid_Url), error(activity, R.id.edit_text_add_webpage));
        // While a field is invalid, create stops before any confirmation dialog.
        assertNull(latestAnyDialog());

        click(activity, R.id.edit_text_add_socialMedia);
        AlertDialog social = latestDialog();
        // Each pair is a refused link, then an accepted one for the same field. Instagram needs
        // https and www, YouTube accepts youtu.be but rejects Vimeo, and Vimeo rejects YouTube.
        String[][] links = {
                {"http://instagram.com/anna", "https://www.instagram.com/anna"},
                {"https://vimeo.com/anna", "https://youtu.be/anna"},
                {"https://www.youtube.com/anna", "https://vimeo.com/anna"}};
        int[] fields = {R.id.edt_dialogAddInstagram, R.id.edt_dialogAddYoutube, R.id.edt_dialogAddVimeo};
        for (int i = 0; i < fields.length; i++) {
            set(social, fields[i], links[i][0]);
            positive(social);
            assertNotNull(((EditText) social.findViewById(fields[i])).getError());
            assertTrue(social.isShowing());
            set(social, fields[i], links[i][1]);
        }
        // With all three fields valid, OK closes the dialog and the form's field shows the
        // social_media label.
        positive(social);
        assertFalse(social.isShowing());
        assertEquals(activity.getString(R.string.social_media), text(activity, R.id.edit_text_add_socialMedia));
    }

    private static String error(Activity activity, int id) {
        // Returns null when the field has no error, so assertNull could check a clean field.
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    private static void set(AlertDialog dialog, int id, String value) {
        ((EditText) dialog.findViewById(id)).setText(value);
    }

    /** The labels of the ticked rows of a multi-choice dialog. */
    private static String ticked(AlertDialog dialog) {
        ListView list = dialog.getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.isItemChecked(i)) {
                labels.add(list.getAdapter().getItem(i).toString());
            }
        }
        return labels.toString();
    }

    /** Clicks the list item with this label, then OK. */
    private static void choose(AlertDialog dialog, String label) {
        // Every row whose label matches is clicked, so duplicates would all be toggled. With no
        // match, only OK is pressed.
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label.equals(list.getAdapter().getItem(i).toString())) {
                // No row view is passed, which is enough for the dialog's item-click handling
                // here.
                list.performItemClick(null, i, i);
            }
        }
        positive(dialog);
    }

    /** Answers the gallery pick with a small PNG file. */
    static void pickImage(Activity activity, int viewId) throws Exception {
        // Writes a 60×40 PNG to the app cache to stand as the picked image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        click(activity, viewId);
        // The click must start an ACTION_PICK request for a result, which is then answered
        // directly with the file's URI.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Idling lets the screen process the returned image before the caller continues.
        idle();
    }
}
