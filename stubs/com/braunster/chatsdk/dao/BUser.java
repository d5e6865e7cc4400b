// Stand-in for the Chat SDK's BUser entity: a chat user with a name and its threads.
package com.braunster.chatsdk.dao;

import com.braunster.chatsdk.dao.core.DaoCore;

import java.util.ArrayList;
import java.util.List;

public class BUser extends DaoCore.Entity {

    private String metaName;
    private final List<BThread> threads = new ArrayList<>();

    public BUser() {
    }

    public String getMetaName() {
        return metaName;
    }

    public void setMetaName(String metaName) {
        this.metaName = metaName;
    }

    /** The threads this user is in (a copy). */
    public List<BThread> getThreads() {
        return new ArrayList<>(threads);
    }

    /** Adds the thread once; adding it again does nothing. */
    public void addThread(BThread thread) {
        if (thread != null && !threads.contains(thread)) {
            threads.add(thread);
        }
    }

    @Override
    public String toString() {
        return "BUser { id = " + getId() + ", entityID = " + getEntityID() + ", name = " + metaName + " }";
    }
}
