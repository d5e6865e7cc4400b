/*
 * Tests the search screen's company list, advert banner and three filter dialogs against the
 * stored companies. Rows are read by laying out the RecyclerView and collecting name-to-details
 * pairs into a TreeMap, so expected lists are in sorted name order. Dialog helpers open a dialog,
 * read its labels, tap rows as a user would, and press nearby. Pressing nearby waits until the
 * screen installs a new list adapter. The static nearby range changed in one test is reset after
 * each test.
 */
package com.dratelin.weddingapp;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dratelin.weddingapp.Activities.CompanyActivity;
import com.dratelin.weddingapp.Activities.SearchActivity;
import com.dratelin.weddingapp.Objects.Defines;
import com.dratelin.weddingapp.Objects.Model.Companies;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTestBase {

    /**
     * Company names and a location label that recur in the expected lists; BP6 is also a row label
     * in the location dialog.
     */
    private static final String ANDRASSY = "Andrássy Zenekar";
    private static final String FENYKEP = "Fénykép Stúdió";
    private static final String ERD = "Tündérkert Rendezvényház";
    private static final String BP6 = "Budapest, 6. kerület";

    /**
     * DEFAULT_NEARBY_RANGE is a static shared by every test in the run. nearbyRangeEdge changes
     * it, so it is set back to 10, the value the 10 km test expects.
     */
    @After
    public void restoreRange() {
        Defines.Constants.DEFAULT_NEARBY_RANGE = 10;
    }

    /**
     * Every company is listed with its details; the advert banner opens its vendor's company and
     * shows only the adverts stored now.
     */
    @Test
    public void listsEveryCompanyAndAdvertOpensItsCompany() {
        SearchActivity search = startSearch();
        Map<String, String> rows = rows(search);
        // TreeMap keys print in sorted order, so this string lists names alphabetically, not in
        // store order.
        assertEquals("[" + ANDRASSY + ", Debreceni Fotóműhely, " + FENYKEP + ", Tisza Hangja, " + ERD + "]",
                rows.keySet().toString());
        assertEquals("DJ és hangtechnika esküvőkre Szegeden és környékén.", rows.get("Tisza Hangja"));
        assertFalse(shown(search, R.id.tv_no_company_available));

        assertTrue(shown(search, R.id.advertLayout));
        assertEquals("Tavaszi akció az Andrássy Zenekartól", text(search, R.id.tv_adTitle));
        click(search, R.id.advertLayout);
        Intent intent = nextStarted(search);
        assertEquals(CompanyActivity.class.getName(), intent.getComponent().getClassName());
        Companies company = (Companies) intent.getSerializableExtra(Defines.Keys.COMPANY_INTENT_EXTRA);
        assertEquals(VENDOR, company.getCompanyId());

        // Eight successive title writes must each appear, so the banner keeps following the store
        // rather than reading it once.
        for (int i = 0; i < 8; i++) {
            FirebaseDatabase.getInstance().getReference("Advert/" + VENDOR + "/advertsTitle").setValue("Akció " + i);
            idle();
            assertEquals("Akció " + i, text(search, R.id.tv_adTitle));
        }
        // Once the vendor's advert is removed, the banner is hidden.
        FirebaseDatabase.getInstance().getReference("Advert/" + VENDOR).removeValue();
        idle();
        assertFalse(shown(search, R.id.advertLayout));
    }

    /** Category, then services, then location narrow the list; with no match the no-company text shows. */
    @Test
    public void categoryServiceAndLocationDialogsNarrowTheList() {
        SearchActivity search = startSearch();
        AlertDialog categories = open(search, R.id.category_layout);
        toggle(categories, "Fotós");
        positive(categories);
        assertEquals("[Debreceni Fotóműhely, " + FENYKEP + "]", names(search));

        AlertDialog services = open(search, R.id.service_layout);
        toggle(services, "Fotókönyv", "Videózás");
        positive(services);
        // Neither photographer matches this pair of services, so the list is empty and the
        // no-company text shows.
        assertEquals("[]", names(search));
        assertTrue(shown(search, R.id.tv_no_company_available));

        services = open(search, R.id.service_layout);
        // The reopened dialog keeps its checks, so clicking Fotókönyv and Videózás again unchecks
        // them. That leaves only Esküvői fotózás, which brings both photographers back.
        toggle(services, "Fotókönyv", "Videózás", "Esküvői fotózás");
        positive(services);
        assertEquals("[Debreceni Fotóműhely, " + FENYKEP + "]", names(search));
        assertFalse(shown(search, R.id.tv_no_company_available));

        AlertDialog locations = open(search, R.id.location_layout);
        // The location dialog offers only the places of companies still listed: one for each
        // photographer.
        assertEquals("[Budapest, 11. kerület, Debrecen]", items(locations).toString());
        toggle(locations, "Debrecen");
        positive(locations);
        // Debrecen narrows the two photographers to one, and the selected-location label shows the
        // choice.
        assertEquals("[Debreceni Fotóműhely]", names(search));
        assertEquals("Debrecen", text(search, R.id.selected_location));
    }

    /** Nearby needs exactly one location (toast, dialog stays), then lists companies within 10 km. */
    @Test
    public void nearbyListsCompaniesWithinRange() throws InterruptedException {
        SearchActivity search = startSearch();
        AlertDialog locations = open(search, R.id.location_layout);
        // With two places checked, nearby only toasts, because it needs exactly one place; the
        // dialog stays open.
        toggle(locations, BP6, "Szeged");
        locations.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(search.getString(R.string.toast_nearby), latestToast());
        assertTrue(locations.isShowing());

        // Clicking Szeged again unchecks it, leaving BP6 as the single place to look up.
        toggle(locations, "Szeged");
        nearby(search, locations);
        assertFalse(locations.isShowing());
        // At the default 10 km both Budapest companies qualify. Érd, about 16.1 km away per
        // nearbyRangeEdge, does not.
        assertEquals("[" + ANDRASSY + ", " + FENYKEP + "]", names(search));
        assertEquals(BP6 + " környékén", text(search, R.id.selected_location));
    }

    /** A nearby lookup that finds no place tells the list it was emptied, so no stale row is left to tap. */
    @Test
    public void failedNearbyLookupEmptiesTheList() throws InterruptedException {
        // Moving company c_zene2 to a Kaposvár address puts that place in the dialog; the nearby
        // lookup finds no place for it.
        FirebaseDatabase.getInstance().getReference("Company/c_zene2/companyAddress").setValue("Kaposvár, 7400, Fő Utca, 1");
        final SearchActivity search = startSearch();
        // A one-element array lets the anonymous observer set a flag the test can read.
        final boolean[] emptied = {false};
        ((RecyclerView) search.findViewById(R.id.lv_searchCompanies)).getAdapter()
                .registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                    // onChanged is what notifyDataSetChanged reports. The test requires the screen
                    // to announce the emptied list, not just hold empty data.
                    public void onChanged() {
                        emptied[0] = true;
                    }
                });
        AlertDialog locations = open(search, R.id.location_layout);
        toggle(locations, "Kaposvár");
        locations.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // No adapter swap is awaited here; the invalid-address toast marks the end of the lookup.
        idleUntil(new Condition() {
            public boolean holds() {
                return search.getString(R.string.toast_invalid_address).equals(latestToast());
            }
        });
        assertTrue(emptied[0]);
        assertEquals("[]", names(search));
    }

    /** Budapest is labelled by district from the ZIP code; a district, a city or two places filter the list. */
    @Test
    public void locationFilterSplitsBudapestByDistrict() {
        SearchActivity search = startSearch();
        AlertDialog locations = open(search, R.id.location_layout);
        assertEquals("[Budapest, 11. kerület, " + BP6 + ", Debrecen, Szeged, Érd]", items(locations).toString());
        toggle(locations, BP6);
        positive(locations);
        assertEquals("[" + ANDRASSY + "]", names(search));

        locations = open(search, R.id.location_layout);
        toggle(locations, BP6, "Szeged");
        positive(locations);
        assertEquals("[Tisza Hangja]", names(search));

        locations = open(search, R.id.location_layout);
        toggle(locations, "Budapest, 11. kerület");
        positive(locations);
        assertEquals("[" + FENYKEP + ", Tisza Hangja]", names(search));
    }

    /** Two companies of one category and district keep both services in the filter map. */
    @Test
    public void secondCompanyInSameCategoryAndDistrictKeepsFirstOnesServices() {
        // Adds a second Zenekar company with a service the first lacks. The location dialog at 409
        // shows only BP6, so its 1061 address gets the same district label as the first company.
        Companies second = new Companies();
        second.setCompanyId("x");
        second.setCompanyName("Király DJ");
        second.setCompanyType("Zenekar");
        second.setCompanyDetails("DJ a hatodik kerületben.");
        second.setCompanyAddress("Budapest, 1061, Király Utca, 3");
        second.setCompanyServices(Arrays.asList("DJ szolgáltatás"));
        FirebaseDatabase.getInstance().getReference("Company").child("x").setValue(second);
        idle();

        SearchActivity search = startSearch();
        AlertDialog categories = open(search, R.id.category_layout);
        toggle(categories, "Zenekar");
        positive(categories);
        AlertDialog services = open(search, R.id.service_layout);
        // Labels print sorted. DJ szolgáltatás comes from the new company and sits beside the
        // existing services instead of replacing them.
        assertEquals("[DJ szolgáltatás, Hangtechnika, Lakodalmas zene, Élő koncert]", items(services).toString());
        toggle(services, "Lakodalmas zene");
        positive(services);
        // Lakodalmas zene is not among the new company's services, so only Andrássy Zenekar
        // matches.
        assertEquals("[" + ANDRASSY + "]", names(search));

        AlertDialog locations = open(search, R.id.location_layout);
        assertEquals("[" + BP6 + "]", items(locations).toString());
    }

    /** The nearby range is strict: Érd (~16.1 km from Budapest) is listed with range 17, not with 16. */
    @Test
    public void nearbyRangeEdge() throws InterruptedException {
        SearchActivity search = startSearch();
        // The range is changed after the screen has started and still takes effect, so it is read
        // when the lookup runs.
        Defines.Constants.DEFAULT_NEARBY_RANGE = 17;
        AlertDialog locations = open(search, R.id.location_layout);
        toggle(locations, BP6);
        nearby(search, locations);
        // Érd at about 16.1 km is inside a range of 17.
        assertEquals("[" + ANDRASSY + ", " + FENYKEP + ", " + ERD + "]", names(search));

        Defines.Constants.DEFAULT_NEARBY_RANGE = 16;
        // The reopened dialog keeps BP6 checked, so nearby is pressed without toggling; with 16 <
        // 16.1, Érd drops out.
        nearby(search, open(search, R.id.location_layout));
        assertEquals("[" + ANDRASSY + ", " + FENYKEP + "]", names(search));
    }

    /**
     * Signs in before starting the screen.
     */
    private static SearchActivity startSearch() {
        signInAnna();
        return start(SearchActivity.class);
    }

    private static AlertDialog open(SearchActivity search, int id) {
        click(search, id);
        return latestDialog();
    }

    /**
     * Reads labels through the list's adapter, so it sees every item, not just rows that have been
     * laid out.
     */
    private static List<String> items(AlertDialog dialog) {
        List<String> items = new ArrayList<>();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            items.add(list.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** Clicks the rows with these labels, as a tap would: checks toggle, a single choice moves. */
    private static void toggle(AlertDialog dialog, String... labels) {
        ListView list = dialog.getListView();
        for (String label : labels) {
            // The index is looked up by label on each pass, so labels may come in any order; a
            // label that is not found fails with the label as the message.
            int i = items(dialog).indexOf(label);
            assertTrue(label, i >= 0);
            // getView syncs the list's check state with the dialog's array, as on screen.
            View row = list.getAdapter().getView(i, null, list);
            list.performItemClick(row, i, list.getItemIdAtPosition(i));
        }
        // One idle runs after all the clicks, not after each click.
        idle();
    }

    /** Presses "nearby" and waits for the geocode answer to replace the list. */
    private static void nearby(SearchActivity search, AlertDialog locations) throws InterruptedException {
        final RecyclerView list = (RecyclerView) search.findViewById(R.id.lv_searchCompanies);
        // The result is detected when the screen installs a new adapter instance. That is an
        // identity comparison, not a data-change callback.
        final RecyclerView.Adapter before = list.getAdapter();
        locations.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idleUntil(new Condition() {
            public boolean holds() {
                return list.getAdapter() != before;
            }
        });
    }

    /** The rows the list shows, name to details, sorted by name. */
    private static Map<String, String> rows(SearchActivity search) {
        RecyclerView list = (RecyclerView) search.findViewById(R.id.lv_searchCompanies);
        // Measuring and laying out an 8000-pixel-tall list makes the RecyclerView create child
        // views for the rows; before layout it has none to read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 8000);
        Map<String, String> rows = new TreeMap<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows with the same name would collapse into one TreeMap key.
            rows.put(((TextView) row.findViewById(R.id.tv_companyName)).getText().toString(),
                    ((TextView) row.findViewById(R.id.tv_companyDesc)).getText().toString());
        }
        return rows;
    }

    private static String names(SearchActivity search) {
        return rows(search).keySet().toString();
    }
}
