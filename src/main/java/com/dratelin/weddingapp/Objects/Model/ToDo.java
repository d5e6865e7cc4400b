/*
 * Holds one to-do entry: an id, its text and a done flag, and only the flag can change after
 * construction. The empty constructor leaves both strings null and done false until the mapping
 * fills them in.
 */
package com.dratelin.weddingapp.Objects.Model;

/**
 * One to-do item, stored under TODO/<uid>/<id>.
 */
public class ToDo {

    private String id;
    private String todoText;
    private boolean done;

    /**
     * Needed by the database mapping.
     */
    public ToDo() { }

    public ToDo(String id, String todoText, boolean done) {
        this.id = id;
        this.todoText = todoText;
        this.done = done;
    }

    public String getId() {
        return id;
    }

    public String getTodoText() {
        return todoText;
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
