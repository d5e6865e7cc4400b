// Stand-in for the Chat SDK's BNetworkManager: the holder of the app's chat network adapter.
package com.braunster.chatsdk.network;

import android.content.Context;
import android.util.Log;

public class BNetworkManager {

    private static final String TAG = "BNetworkManager";

    private static BNetworkManager instance;
    private static Context context;

    private AbstractNetworkAdapter networkAdapter;

    private BNetworkManager() {
    }

    public static void init(Context ctx) {
        context = ctx;
        Log.d(TAG, "init");
    }

    public static BNetworkManager sharedManager() {
        if (instance == null) {
            instance = new BNetworkManager();
        }
        return instance;
    }

    public void setNetworkAdapter(AbstractNetworkAdapter networkAdapter) {
        this.networkAdapter = networkAdapter;
    }

    /** The adapter last set, or null before any. */
    public AbstractNetworkAdapter getNetworkAdapter() {
        return networkAdapter;
    }
}
