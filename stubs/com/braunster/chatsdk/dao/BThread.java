// Stand-in for the Chat SDK's BThread entity: a chat thread with a name and its users.
package com.braunster.chatsdk.dao;

import com.braunster.chatsdk.dao.core.DaoCore;

import java.util.ArrayList;
import java.util.List;

/**
 * getId() is the local store id (what the chat screen's "thread_id" extra carries); getEntityID()
 * is the thread's key in the backend.
 */
public class BThread extends DaoCore.Entity {

    private String name;
    private final List<BUser> users = new ArrayList<>();

    public BThread() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** The thread's users (a copy). */
    public List<BUser> getUsers() {
        return new ArrayList<>(users);
    }

    /** Adds the user once; adding it again does nothing. */
    public void addUser(BUser user) {
        if (user != null && !users.contains(user)) {
            users.add(user);
        }
    }

    @Override
    public String toString() {
        return "BThread { id = " + getId() + ", entityID = " + getEntityID() + ", name = " + name + ", users = " + users.size() + " }";
    }
}
