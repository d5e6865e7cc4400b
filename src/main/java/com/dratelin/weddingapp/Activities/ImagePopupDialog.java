/*
 * Builds but does not show a full-screen image popup: the layout is inflated, Picasso loads the
 * URL into its ImageView asynchronously, and a click on the root view dismisses the window.
 */
package com.dratelin.weddingapp.Activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.dratelin.weddingapp.R;
import com.squareup.picasso.Picasso;

/**
 * Builds the popup that shows a company image over the current screen. A tap closes it.
 */
public class ImagePopupDialog {

    public static PopupWindow getImageDialog(Context context, String url) {
        // With a null parent the layout root's own size params are dropped, so the MATCH_PARENT
        // sizes passed to PopupWindow below decide the popup's size.
        View popupView = LayoutInflater.from(context).inflate(R.layout.image_popup_window, null);
        ImageView popupImage = (ImageView) popupView.findViewById(R.id.iv_image_popup_image);

        // The true argument makes the window focusable, so it gets key events such as Back.
        final PopupWindow popupWindow = new PopupWindow(popupView,
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

        Picasso.with(context)
                .load(url)
                .placeholder(R.mipmap.placeholder)
                .error(R.mipmap.placeholder)
                .into(popupImage);

        popupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        return popupWindow;
    }
}
