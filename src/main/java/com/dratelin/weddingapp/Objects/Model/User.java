package com.dratelin.weddingapp.Objects.Model;

/**
 * A signed-in user as SessionManager reads it from the database.
 */
public class User {

    private String userId;

    public User() { }

    public String getUserId() {
        return userId;
    }
}
