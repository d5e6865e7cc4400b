// Stand-in for the Chat SDK's BThread entity: a chat thread with a name and its users.
package com.braunster.chatsdk.dao;

import com.braunster.chatsdk.dao.core.DaoCore;

import java.util.ArrayList;
import java.util.List;

/**
 * getId() is the local store id (what the chat screen's "thread_id" extra carries); getEntityID()
 * is the thread's key in the backend.
 */
public class BThread implements DaoCore.Entity {

    private Long id;
    private String entityID;
    private String name;
    private final List<BUser> users = new ArrayList<>();

    public BThread() {
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String getEntityID() {
        return entityID;
    }

    @Override
    public void setEntityID(String entityID) {
        this.entityID = entityID;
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
        return "BThread { id = " + id + ", entityID = " + entityID + ", name = " + name + ", users = " + users.size() + " }";
    }
}
