// Stand-in for the Chat SDK's ChatSDKUiHelper: the app only initialises and keeps it.
package com.braunster.chatsdk.Utils.helper;

public class ChatSDKUiHelper {

    private static ChatSDKUiHelper instance;

    private ChatSDKUiHelper() {
    }

    /** Returns the shared helper, creating it on the first call. */
    public static ChatSDKUiHelper initDefault() {
        if (instance == null) {
            instance = new ChatSDKUiHelper();
        }
        return instance;
    }
}
