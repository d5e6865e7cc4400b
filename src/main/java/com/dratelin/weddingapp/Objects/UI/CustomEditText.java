package com.dratelin.weddingapp.Objects.UI;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dratelin.weddingapp.Activities.TodoActivity;

public class CustomEditText extends AppCompatEditText {

    private static final String TAG = "CustomSurfaceView";
    private Context context;

    /**
     * Layout inflation uses this (Context, AttributeSet) constructor; the Context is kept so the
     * input method service can be looked up later.
     */
    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {

        // Only keyCode is tested, so this runs for both the down and the up event of one back
        // press.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            Log.d(TAG, "BACK PRESSED" );
            InputMethodManager imm = (InputMethodManager)
                    context.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getWindowToken(), 0);

            Log.d(TAG, "SURFACE VIEW: " + TodoActivity.underKeyboard.isShown());
            TodoActivity.underKeyboard.setVisibility(View.GONE);

        }

        // Returning false leaves the event unconsumed, so normal back handling still follows.
        return false;
    }
}
