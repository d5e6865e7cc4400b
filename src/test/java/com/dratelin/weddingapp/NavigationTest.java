package com.dratelin.weddingapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.dratelin.weddingapp.Activities.ContactActivity;
import com.dratelin.weddingapp.Activities.ConversationsActivity;
import com.dratelin.weddingapp.Activities.FavoritesActivity;
import com.dratelin.weddingapp.Activities.LoginActivity;
import com.dratelin.weddingapp.Activities.NewAdActivity;
import com.dratelin.weddingapp.Activities.NewCompanyActivity;
import com.dratelin.weddingapp.Activities.ProfileActivity;
import com.dratelin.weddingapp.Activities.SearchActivity;
import com.dratelin.weddingapp.Activities.TodoActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTestBase {

    private static Menu menu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.include_toolbar_up)).getMenu();
    }

    private static String started(Activity activity) {
        return nextStarted(activity).getComponent().getClassName();
    }

    /** The vendor's menu shows company and advert; each entry opens its screen, log out signs out. */
    @Test
    public void vendorMenuOpensScreensAndLogsOut() {
        signInVendor();
        TodoActivity activity = start(TodoActivity.class);
        Menu menu = menu(activity);
        // The vendor sees four menu entries, and the first two, which need a company or advert,
        // are both visible and enabled.
        assertEquals(4, menu.size());
        assertTrue(menu.getItem(0).isVisible() && menu.getItem(0).isEnabled());
        assertTrue(menu.getItem(1).isVisible() && menu.getItem(1).isEnabled());

        int[] ids = {R.id.mnu_company, R.id.mnu_advert, R.id.mnu_contact};
        Class<?>[] screens = {NewCompanyActivity.class, NewAdActivity.class, ContactActivity.class};
        // Each of the three entries must start its matching screen, checked pairwise by index.
        for (int i = 0; i < ids.length; i++) {
            assertTrue(shadowOf(activity).clickMenuItem(ids[i]));
            assertEquals(screens[i].getName(), started(activity));
        }
        // Opening these screens keeps the to-do screen alive underneath.
        assertFalse(activity.isFinishing());

        // Log out is different: it clears the current Firebase user, starts login and finishes the
        // current screen.
        shadowOf(activity).clickMenuItem(R.id.mnu_logOut);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());
    }

    /** Without a company or advert items 0 and 1 stay hidden; a pending company reveals item 0 only. */
    @Test
    public void companyEntryNeedsOwnOrPendingCompany() {
        signInAnna();
        Menu menu = menu(start(TodoActivity.class));
        // For Anna, with no company or advert, both items are neither visible nor enabled.
        assertFalse(menu.getItem(0).isVisible() || menu.getItem(0).isEnabled());
        assertFalse(menu.getItem(1).isVisible() || menu.getItem(1).isEnabled());

        // A pending company, with only its name written, counts as having a company for item 0,
        // while item 1 stays hidden.
        FirebaseDatabase.getInstance().getReference("Pending/Companies/" + ANNA).child("companyName").setValue("Anna Bt.");
        menu = menu(start(TodoActivity.class));
        assertTrue(menu.getItem(0).isVisible() && menu.getItem(0).isEnabled());
        assertFalse(menu.getItem(1).isVisible());
    }

    /** Each tab starts its screen and finishes the current one; the current tab is inert. */
    @Test
    public void bottomTabsSwitchScreens() {
        signInVendor();
        int[] ids = {R.id.btn_search, R.id.btn_messages, R.id.btn_favs, R.id.btn_profile};
        Class<?>[] screens = {SearchActivity.class, ConversationsActivity.class, FavoritesActivity.class, ProfileActivity.class};
        TodoActivity todo = null;
        Intent intent = null;
        for (int i = 0; i < ids.length; i++) {
            todo = start(TodoActivity.class);
            click(todo, ids[i]);
            assertTrue(todo.isFinishing());
            intent = nextStarted(todo);
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
        }
        // The last intent, the one to ProfileActivity, carries the vendor's hasCompany and
        // hasAdvert flags as true.
        assertTrue(intent.getBooleanExtra("hasCompany", false) && intent.getBooleanExtra("hasAdvert", false));
        // The tab of the screen already shown is not clickable, on the to-do screen as on the
        // favourites screen.
        assertFalse(todo.findViewById(R.id.btn_todo).isClickable());

        FavoritesActivity favs = start(FavoritesActivity.class);
        assertFalse(favs.findViewById(R.id.btn_favs).isClickable());
        click(favs, R.id.btn_todo);
        assertEquals(TodoActivity.class.getName(), started(favs));
        assertTrue(favs.isFinishing());
    }

    /** Two back presses within 3 s exit; after 3 s the next press only warns again. */
    @Test
    public void backTwiceWithinThreeSecondsExits() {
        signInAnna();
        TodoActivity activity = start(TodoActivity.class);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.toast_exit), latestToast());
        assertFalse(activity.isFinishing());

        // The window is three seconds: press at 0 s warns, the press at 3 s counts as outside it
        // and only warns again (two toasts), and the next press with no time passed exits.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        activity.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
