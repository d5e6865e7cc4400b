// Stand-in for the Chat SDK's ChatSDKChatActivity: a plain screen naming the thread's users.
package com.braunster.chatsdk.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.braunster.chatsdk.dao.BThread;
import com.braunster.chatsdk.dao.BUser;
import com.braunster.chatsdk.dao.core.DaoCore;

/**
 * Reads the thread's local DaoCore id from the "thread_id" extra and shows its users' names in
 * the title TextView (id android.R.id.title); empty when the thread is unknown.
 */
public class ChatSDKChatActivity extends Activity {

    private static final String TAG = "ChatSDKChatActivity";

    private BThread thread;
    private TextView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long threadId = getIntent().getLongExtra("thread_id", -1);
        thread = DaoCore.fetchEntityWithId(BThread.class, threadId);
        if (thread == null) {
            Log.e(TAG, "no thread with id " + threadId);
        }

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        titleView = new TextView(this);
        titleView.setId(android.R.id.title);
        titleView.setTextAppearance(android.R.style.TextAppearance_Large);
        titleView.setPadding(32, 32, 32, 32);
        titleView.setText(thread == null ? "" : usersNames(thread));
        root.addView(titleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        setTitle(titleView.getText());
    }

    private static String usersNames(BThread thread) {
        StringBuilder text = new StringBuilder();
        for (BUser user : thread.getUsers()) {
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(user.getMetaName() != null ? user.getMetaName() : user.getEntityID());
        }
        return text.toString();
    }
}
