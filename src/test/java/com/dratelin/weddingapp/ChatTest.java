package com.dratelin.weddingapp;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.braunster.chatsdk.activities.ChatSDKChatActivity;
import com.braunster.chatsdk.dao.core.DaoCore;
import com.dratelin.weddingapp.Activities.CompanyActivity;
import com.dratelin.weddingapp.Activities.ConversationsActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import static com.dratelin.weddingapp.CompanyTest.openFromSearch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Checks the chat entry points against the database. Tapping a company's send-message icon creates
 * or reuses a single thread that lists both users on both sides, and the chat screen's title names
 * them. The company's own user sees no icon. A second test signs in as the vendor with DaoCore
 * cleared and expects the conversation list to show the thread by the other user's name.
 */
public class ChatTest extends AppTestBase {

    /** The send button opens one thread holding both users (reused on the next tap); hidden without chat meta and for the company's own user. */
    @Test
    public void sendButtonOpensOneThreadWithBothUsers() {
        signInAnna();
        assertFalse(shown(openFromSearch("Fénykép Stúdió"), R.id.iv_sendMessage));
        CompanyActivity a = openFromSearch("Andrássy Zenekar");
        assertTrue(shown(a, R.id.iv_sendMessage));
        click(a, R.id.iv_sendMessage);
        Intent chat = nextStarted(a);
        assertEquals(ChatSDKChatActivity.class.getName(), chat.getComponent().getClassName());
        // Exactly one thread under the messenger root shows that the tap wrote one thread,
        // starting from the reset database.
        Map<?, ?> threads = (Map<?, ?>) read("MessengerTestRoot/threads");
        assertEquals(1, threads.size());
        String tid = (String) threads.keySet().iterator().next();
        Map<?, ?> users = (Map<?, ?>) read("MessengerTestRoot/threads/" + tid + "/users");
        assertEquals(new HashSet<>(Arrays.asList(ANNA, VENDOR)), users.keySet());
        assertEquals(true, read("MessengerTestRoot/users/uid_anna/threads/" + tid));
        assertEquals(true, read("MessengerTestRoot/users/uid_vendor/threads/" + tid));
        String title = start(ChatSDKChatActivity.class, chat).getTitle().toString();
        assertTrue(title, title.contains("Kiss Anna") && title.contains("Andrássy Zenekar"));

        // Advancing the main looper's clock by one second runs any delayed work the first tap
        // posted before the second tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(a, R.id.iv_sendMessage);
        // The same thread_id extra, and still a single thread under threads, show that the lookup
        // matched the existing thread by its user set instead of writing a second one.
        assertEquals(chat.getExtras().get("thread_id"), nextStarted(a).getExtras().get("thread_id"));
        assertEquals(1, ((Map<?, ?>) read("MessengerTestRoot/threads")).size());

        FirebaseAuth.getInstance().signOut();
        signInVendor();
        assertFalse(shown(openFromSearch("Andrássy Zenekar"), R.id.iv_sendMessage));
    }

    /** After anna opened a chat with the vendor, the vendor's conversations list shows a row naming her. */
    @Test
    public void conversationsListTheUsersThreads() {
        signInAnna();
        click(openFromSearch("Andrássy Zenekar"), R.id.iv_sendMessage);
        FirebaseAuth.getInstance().signOut();
        // Clearing DaoCore makes the conversations screen rebuild the thread from the database
        // instead of from entities left over from the first user's session.
        DaoCore.reset();
        signInVendor();
        ConversationsActivity c = start(ConversationsActivity.class);
        ListView list = c.findViewById(R.id.framelayout_conversation).findViewById(android.R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        // The single adapter item must equal the other member's display name string.
        assertEquals("Kiss Anna", list.getAdapter().getItem(0));
    }
}
