/*
 * Tests for the favourites screen, which lists the companies whose ids are stored under
 * Favourite/<uid>. The screen keeps that stored list in step with the Company nodes: ids of
 * missing companies are dropped from both the list and the store, on opening and while the screen
 * is open. A tap on a row starts CompanyActivity with is_favourite set. Once the screen is
 * destroyed it stops reacting to changes in the stored list. db and iconOf are borrowed from
 * CompanyTest.
 */
package com.dratelin.weddingapp;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dratelin.weddingapp.Activities.CompanyActivity;
import com.dratelin.weddingapp.Activities.FavoritesActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.dratelin.weddingapp.CompanyTest.db;
import static com.dratelin.weddingapp.CompanyTest.iconOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FavouritesTest extends AppTestBase {

    /**
     * Reads the names of the rows currently laid out as children, which covers every favourite
     * only while the list fits on screen, as these short lists do.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_favName)).getText().toString());
        }
        return names;
    }

    /** Favourites are listed, a deleted company's id is dropped from the store, a tap opens the profile as a favourite. */
    @Test
    public void favouritesListedAndOpened() {
        signInAnna();
        // The middle id has no company, so it tests the dropping of stale ids on opening.
        db("Favourite/uid_anna").setValue(Arrays.asList("c_zene2", "c_deleted", "c_foto1"));
        FavoritesActivity f = start(FavoritesActivity.class);
        ListView list = f.findViewById(R.id.lv_favourites);
        // The rows come out as Fénykép Stúdió then Tisza Hangja, the reverse of the stored order
        // for the two real companies.
        assertEquals(Arrays.asList("Fénykép Stúdió", "Tisza Hangja"), names(list));
        // The store is rewritten in that shown order without c_deleted: ["c_zene2", "c_deleted",
        // "c_foto1"] becomes ["c_foto1", "c_zene2"].
        assertEquals(Arrays.asList("c_foto1", "c_zene2"), read("Favourite/uid_anna"));

        // Position 1 is Tisza Hangja in the order checked above.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent intent = nextStarted(f);
        assertTrue(intent.getBooleanExtra("is_favourite", false));
        CompanyActivity a = start(CompanyActivity.class, intent);
        assertEquals("Tisza Hangja", text(a, R.id.tv_companyName));
        // Opened from favourites, the profile shows the delete icon straight away.
        assertEquals(R.mipmap.ic_delete_favourite, iconOf(a, R.id.iv_addfavourit));
    }

    /** A closed favourites screen no longer follows the stored favourites. */
    @Test
    public void closedScreenStopsFollowingFavourites() {
        signInAnna();
        // A controller is used instead of start so the test can drive the screen through pause,
        // stop and destroy.
        ActivityController<FavoritesActivity> controller = controller(FavoritesActivity.class);
        ListView list = controller.get().findViewById(R.id.lv_favourites);
        Object adapter = list.getAdapter();
        controller.pause().stop().destroy();
        db("Favourite/uid_anna").setValue(Arrays.asList("c_foto1"));
        idle();
        // The same adapter object afterwards shows that the change written after destroy did not
        // rebuild the list.
        assertSame(adapter, list.getAdapter());
    }

    /** Stale-id rule: a company deleted while the list is open leaves the list and the stored favourites. */
    @Test
    public void companyDeletedWhileOpenLeavesFavourites() {
        signInAnna();
        db("Favourite/uid_anna").setValue(Arrays.asList("c_foto1", "c_zene2"));
        ListView list = start(FavoritesActivity.class).findViewById(R.id.lv_favourites);
        // The company is removed after the list is shown, so only a live listener can drop it.
        db("Company/c_zene2").removeValue();
        idle();
        assertEquals(Arrays.asList("Fénykép Stúdió"), names(list));
        assertEquals(Arrays.asList("c_foto1"), read("Favourite/uid_anna"));
    }
}
