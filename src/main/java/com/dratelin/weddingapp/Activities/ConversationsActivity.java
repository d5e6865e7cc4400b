/*
 * Hosts the chat SDK's conversations list inside this screen's frame layout, after starting the
 * chat library and broadcasting its logged-out action. The messages button gets its dark icon and
 * is made non-clickable while this screen is shown. unsubscribeFromChatNotification runs in
 * onCreate and onResume, and subscribeToChatNotification runs in onPause, so the subscription
 * follows whether this screen is in the foreground.
 */
package com.dratelin.weddingapp.Activities;

import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.braunster.chatsdk.fragments.ChatSDKConversationsFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.dratelin.weddingapp.R;

/*
Conversation Activity have a chat SDK lib. We use Firebase
 */
public class ConversationsActivity extends BaseActivity {

    private ImageButton messageButton;
    private TextView textView;
    private Integer darkResource;

    private FrameLayout frameLayoutConversations;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversations);

        getSupportActionBar().setTitle(R.string.conversations);
        messageButton = (ImageButton) findViewById(R.id.btn_messages);
        messageButton.setClickable(false);
        textView = (TextView)findViewById(R.id.toolbar_text);
        messageButton.setImageDrawable(getResources().getDrawable(R.mipmap.ic_messages_dark));
        textView.setText(R.string.conversations);


        // starting chat library
        initChatSDK();
        // Sent right after initChatSDK, using the action string from the chat library's namespace.
        Intent i = new Intent("com.braunster.androidchatsdk.action.logged_out");
        sendBroadcast(i);

        frameLayoutConversations = (FrameLayout)findViewById(R.id.framelayout_conversation);

        // The fragment is added into framelayout_conversation through the platform
        // FragmentManager, not the support one.
        ChatSDKConversationsFragment mChatSDKConversationsFragment = new ChatSDKConversationsFragment();
        FragmentTransaction mFragmentTransaction = getFragmentManager().beginTransaction();
        mFragmentTransaction.add(R.id.framelayout_conversation, mChatSDKConversationsFragment);
        mFragmentTransaction.commit();

        // user is an inherited field; it is refreshed from Firebase Auth before the unsubscribe
        // call that follows.
        user = FirebaseAuth.getInstance().getCurrentUser();
        unsubscribeFromChatNotification();


    }

    @Override
    public void onBackPressed() {
        // Back goes through the shared exitOnBackPressed instead of the default behaviour.
        exitOnBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        unsubscribeFromChatNotification();
    }

    @Override
    protected void onPause() {
        super.onPause();
        subscribeToChatNotification();
    }
}
