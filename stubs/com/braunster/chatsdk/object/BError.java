// Stand-in for the Chat SDK's BError: the error a failed chat promise is rejected with.
package com.braunster.chatsdk.object;

public class BError {

    public String message;

    public BError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BError: " + message;
    }
}
