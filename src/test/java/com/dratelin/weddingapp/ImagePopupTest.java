/*
 * Starts ImagePopupActivity with the file URI of a freshly written 7×5 PNG in the popup_image_url
 * extra. The test checks that the placeholder mipmap shows first and that the loaded bitmap
 * replaces it. The width of 7 distinguishes the file's image from the placeholder.
 */
package com.dratelin.weddingapp;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.dratelin.weddingapp.Activities.ImagePopupActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class ImagePopupTest extends AppTestBase {

    /** The popup shows the placeholder, then the image named by popup_image_url. */
    @Test
    public void showsImageFromExtra() throws Exception {
        File png = new File(RuntimeEnvironment.getApplication().getCacheDir(), "popup.png");
        // An all-black RGB image is enough, since only its width is checked at the end.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        Intent intent = new Intent().putExtra("popup_image_url", Uri.fromFile(png).toString());
        final ImageView image = (ImageView) start(ImagePopupActivity.class, intent).findViewById(R.id.iv_image_popup_image);
        assertEquals(R.mipmap.placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Picasso delivers its batches after a 200 ms delay on the paused clock, so time moves on.
        idleUntil(new Condition() {
            public boolean holds() {
                // The clock is advanced inside the condition, so every poll moves time forward and
                // the loop cannot wait on a frozen clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                return shadowOf(image.getDrawable()).getCreatedFromResId() != R.mipmap.placeholder;
            }
        });
        // The drawable must now be a BitmapDrawable whose width is the PNG's 7 pixels.
        assertEquals(7, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

}
