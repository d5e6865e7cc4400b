/*
 * Lists the app's contact details and hands each one off to another app when tapped: the mail
 * composer, the dialer, a browser, or the Facebook app with a browser fallback. onCreate sets the
 * layout, then initViews finds the views, then initListeners attaches the click handlers. Every
 * handler calls MultiClickPreventer.preventMultiClick on the tapped view before building its
 * implicit intent.
 */
package com.dratelin.weddingapp.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dratelin.weddingapp.Objects.UI.MultiClickPreventer;
import com.dratelin.weddingapp.R;

public class ContactActivity extends BaseActivity {

    // ui elements
    private TextView tvTitle;
    /**
     * The contact rows; initListeners makes each one clickable so it launches an external app.
     */
    private TextView tvEmail;
    private TextView tvWebpage;
    private TextView tvPhone;
    private TextView tvFacebook;
    private ImageView ivBack;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        // initListeners must run after initViews, because every listener it registers dereferences
        // a view found there.
        initViews();
        initListeners();
    }

    /**
     * initViews method initialize the UI elements
     */

    private void initViews()
    {
        // toolbar is inherited from BaseActivity and must already be set when this runs; the back
        // arrow is looked up inside it, not in the whole layout.
        ivBack = (ImageView)toolbar.findViewById(R.id.toolbar_action_bar_back);
        tvTitle = (TextView) findViewById(R.id.toolbar_text);
        tvEmail = (TextView) findViewById(R.id.tv_contactActivityEmail);
        tvWebpage = (TextView)findViewById(R.id.tv_profileActvitiyWebpage);
        tvPhone = (TextView) findViewById(R.id.tv_contactActvitiyPhone);
        tvFacebook = (TextView)findViewById(R.id.tv_profileFacebook);
        tvTitle.setText(R.string.mnu_contact);

    }

    private void initListeners()
    {
        // These calls only register click listeners; nothing opens until the user taps a row.
        openEmailIntent();
        openDialerIntent();
        openWebIntent();
        openFacebookIntent();

        /*
        With ActionBar toolbar
         */
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiClickPreventer.preventMultiClick(view);
                onBackPressed();
            }
        });

    }

    /*
     * Open the Facebook profile of the application. At first tried with the mobile Facebook application. If its not downloaded
     * open on the web.
     */
    public void openFacebookIntent()
    {
        tvFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiClickPreventer.preventMultiClick(view);
                Uri facePageUri = Uri.parse("fb://facewebmodal/f?href=" + "https://www.facebook.com/exampleapppage");
                Intent faceIntent = new Intent(Intent.ACTION_VIEW, facePageUri);

                // Pinning the intent to the Facebook app's package makes resolveActivity return
                // null when that app is not installed, which selects the browser branch below.
                faceIntent.setPackage("com.facebook.katana");

                if(faceIntent.resolveActivity(getPackageManager()) != null)
                {
                    startActivity(faceIntent);
                }
                else {
                    Uri webUri = Uri.parse("https://www.facebook.com/exampleapppage");
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, webUri);
                    startActivity(browserIntent);
                }
            }
        });
    }

    public void openWebIntent()
    {
        tvWebpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiClickPreventer.preventMultiClick(view);
                String url = "http://" + getString(R.string.contact_webpage);
                Uri webAdress = Uri.parse(url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, webAdress);
                startActivity(browserIntent);
            }
        });
    }

    public void openDialerIntent()
    {
        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiClickPreventer.preventMultiClick(view);
                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call, so no call permission is required.
                Intent intentCall = new Intent(Intent.ACTION_DIAL);
                intentCall.setData(Uri.parse("tel:" + getString(R.string.contact_phone)));
                startActivity(intentCall);
            }
        });
    }

    private void openEmailIntent()
    {
        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiClickPreventer.preventMultiClick(view);
                // ACTION_SENDTO with a mailto URI limits the choice to mail apps; the recipient is
                // read from the address shown on screen, and the subject comes from
                // R.string.title.
                Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                mailIntent.setData(Uri.parse("mailto:"+tvEmail.getText().toString()));
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title));
                startActivity(mailIntent);
            }
        });

    }


}
