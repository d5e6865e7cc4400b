// Stand-in for the Chat SDK's ChatSDKConversationsFragment: a plain list of the current user's
// threads built in code.
package com.braunster.chatsdk.fragments;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.braunster.chatsdk.activities.ChatSDKChatActivity;
import com.braunster.chatsdk.dao.BThread;
import com.braunster.chatsdk.dao.BUser;
import com.braunster.chatsdk.network.AbstractNetworkAdapter;
import com.braunster.chatsdk.network.BNetworkManager;
import com.braunster.chatsdk.object.BError;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * The list (id android.R.id.list) shows one row per thread of the current user: the names of the
 * thread's other users. It shows what DaoCore holds, asks the adapter to load the user again on
 * every resume and refreshes when that is done. A tap opens ChatSDKChatActivity with the thread's
 * local id as the "thread_id" extra.
 */
public class ChatSDKConversationsFragment extends Fragment {

    private static final String TAG = "ChatSDKConversations";

    private ListView listView;
    private ArrayAdapter<String> listAdapter;
    private final List<BThread> threads = new ArrayList<>();

    public ChatSDKConversationsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getActivity());

        listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        listAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openThread(threads.get(position));
            }
        });

        TextView emptyView = new TextView(getActivity());
        emptyView.setId(android.R.id.empty);
        emptyView.setText("Nincsenek beszélgetések");
        emptyView.setPadding(32, 32, 32, 32);

        root.addView(listView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(emptyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listView.setEmptyView(emptyView);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        refresh();
        loadUser();
    }

    private void loadUser() {
        AbstractNetworkAdapter adapter = BNetworkManager.sharedManager().getNetworkAdapter();
        if (adapter == null) {
            Log.e(TAG, "no network adapter set");
            return;
        }
        adapter.checkUserAuthenticated()
                .done(new DoneCallback<BUser>() {
                    @Override
                    public void onDone(BUser user) {
                        refresh();
                    }
                }).fail(new FailCallback<BError>() {
            @Override
            public void onFail(BError error) {
                Log.e(TAG, "loading the user failed: " + error);
            }
        });
    }

    /** Rebuilds the rows from DaoCore; does nothing once the view is gone. */
    private void refresh() {
        if (listAdapter == null || !isAdded()) {
            return;
        }
        AbstractNetworkAdapter adapter = BNetworkManager.sharedManager().getNetworkAdapter();
        BUser current = adapter == null ? null : adapter.currentUserModel();

        threads.clear();
        List<String> rows = new ArrayList<>();
        if (current != null) {
            for (BThread thread : current.getThreads()) {
                threads.add(thread);
                rows.add(rowText(thread, current));
            }
        }
        listAdapter.clear();
        listAdapter.addAll(rows);
        listAdapter.notifyDataSetChanged();
    }

    /** The other users' names; a thread with nobody else shows its name or the user's own. */
    private String rowText(BThread thread, BUser current) {
        StringBuilder text = new StringBuilder();
        for (BUser user : thread.getUsers()) {
            if (user.getEntityID() != null && user.getEntityID().equals(current.getEntityID())) {
                continue;
            }
            if (text.length() > 0) {
                text.append(", ");
            }
            text.append(displayName(user));
        }
        if (text.length() == 0) {
            if (thread.getName() != null && !thread.getName().isEmpty()) {
                return thread.getName();
            }
            return displayName(current);
        }
        return text.toString();
    }

    private static String displayName(BUser user) {
        return user.getMetaName() != null ? user.getMetaName() : user.getEntityID();
    }

    private void openThread(BThread thread) {
        Log.d(TAG, "open thread " + thread.getEntityID());
        Intent intent = new Intent(getActivity(), ChatSDKChatActivity.class);
        intent.putExtra("thread_id", thread.getId().longValue());
        startActivity(intent);
    }
}
