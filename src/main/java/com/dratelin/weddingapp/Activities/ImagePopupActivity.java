/*
 * Displays one image, loaded with Picasso from the URL passed in the popup_image_url intent extra.
 */
package com.dratelin.weddingapp.Activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageView;

import com.dratelin.weddingapp.R;
import com.squareup.picasso.Picasso;

/*
 Shows the image from the given URL in a popup window.
 */
public class ImagePopupActivity extends AppCompatActivity {


    private ImageView popupImage;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_popup_window);


        popupImage = (ImageView) findViewById(R.id.iv_image_popup_image);
        String url = "";
        if(getIntent() != null)
        {
            url = getIntent().getStringExtra("popup_image_url");
        }
        else
        {
            Log.e("ImagePopupActivity", "");
        }

        // The placeholder is shown while the download runs and stays in place if loading fails.
        Picasso.with(getApplicationContext())
                .load(url)
                .placeholder(R.mipmap.placeholder)
                .error(R.mipmap.placeholder)
                .into(popupImage);
    }
}
