package com.dratelin.weddingapp.Objects.UI;

import android.view.View;

import com.dratelin.weddingapp.Objects.Defines;

/**
 * Keeps a view from taking a second click straight after the first one.
 */
public class MultiClickPreventer {

    /**
     * Disables the view and enables it again PREVENT_MULTI_CLICK_TIME ms later.
     */
    public static void preventMultiClick(final View view) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, Defines.Constants.PREVENT_MULTI_CLICK_TIME);
    }
}
