// Stand-in for the Chat SDK's AbstractNetworkAdapter: the base class of a chat backend adapter.
package com.braunster.chatsdk.network;

import android.content.Context;

import com.braunster.chatsdk.dao.BThread;
import com.braunster.chatsdk.dao.BUser;
import com.braunster.chatsdk.object.BError;

import org.jdeferred.Promise;

public abstract class AbstractNetworkAdapter {

    protected Context context;

    public AbstractNetworkAdapter(Context context) {
        this.context = context;
    }

    /**
     * Loads the signed-in user with its threads into DaoCore and resolves with that user; rejects
     * when nobody is signed in.
     */
    public abstract Promise<BUser, BError, Void> checkUserAuthenticated();

    /** The DaoCore user of the signed-in account. */
    public abstract BUser currentUserModel();

    /** Resolves with the thread holding exactly these users, created when there is none. */
    public abstract Promise<BThread, BError, Void> createThreadWithUsers(String name, BUser... users);
}
