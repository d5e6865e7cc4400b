/*
 * Shows one company's profile, passed in as a serialized Companies object, and lets the signed-in
 * user rate it, mark it as a favourite, message it and open its contact links. onCreate reads the
 * intent extras first, because every later step reads the company field, then fills the views and
 * attaches the click handlers. The ratings map and the favourites list are shared with the
 * Firebase database: local copies are changed alongside writes to dbCompanies and dbFavourite.
 * Collapsible sections (open hours, contact, services) start hidden and are toggled by the
 * showExpandableView overloads. The messaging button creates or reuses a chat thread through the
 * chat SDK network adapter and opens the chat screen.
 */
package com.dratelin.weddingapp.Activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.braunster.chatsdk.activities.ChatSDKChatActivity;
import com.braunster.chatsdk.dao.BThread;
import com.braunster.chatsdk.dao.BUser;
import com.braunster.chatsdk.dao.core.DaoCore;
import com.braunster.chatsdk.object.BError;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dratelin.weddingapp.Objects.Model.Companies;
import com.dratelin.weddingapp.Objects.UI.MultiClickPreventer;
import com.dratelin.weddingapp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;

import timber.log.Timber;

public class CompanyActivity extends BaseActivity {

    /**
     * Tag for this class's debug logs; DEBUG gates the extra log lines written during intent
     * reading and link handling.
     */
    private static final String TAG = "CompanyActivity";
    private static final boolean DEBUG = true;

    /**
     * Set once from the intent in readIntentExtras; nearly every method reads it, so it must be
     * assigned before the other setup steps run.
     */
    private Companies company;
    private TextView toolbarTitle;
    private ImageView addFav;
    private ImageView ivSendMessage;
    private FirebaseUser user;
    /**
     * The signed-in user's uid, used as the key for this user's entry in the company's rating map
     * and in the favourites node.
     */
    private String id;
    /**
     * Taken from the intent; when false, handleButtons hides the send-message button for companies
     * other than the user's own.
     */
    private boolean hasMeta = false;
    /**
     * Starts from the intent extra and is then flipped by the favourite button, which keeps the
     * icon and the stored list in step.
     */
    private boolean isFavourite = false;
    /**
     * Holds the uid's favourite company ids; checkFavouriteOnFirebase replaces it with the stored
     * list when one exists, and the favourite button writes the whole list back.
     */
    private List<String> favourites;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company);

        toolbarTitle = (TextView) findViewById(R.id.toolbar_text);
        toolbarTitle.setText(R.string.company);

        // Assigned here, before setConstantViews, because handleButtons and the favourite click
        // handler inside setConstantViews use addFav.
        addFav = (ImageView)findViewById(R.id.iv_addfavourit);

        // The uid must be read before setConstantViews, since handleButtons compares user.getUid()
        // with the company id.
        user = FirebaseAuth.getInstance().getCurrentUser();
        id = user.getUid();

        readIntentExtras();
        setConstantViews();
        initChatSDK();
        displayCompanyRating();
        rateCompany();
        checkFavouriteOnFirebase();

        // When the company has no open-hours map, the section's label, arrow and divider are
        // hidden and setExpandOpenHoursViews is skipped.
        if(company.getCompanyOpenHours() != null) {
            initExpandOpenHoursViews();
            setExpandOpenHoursViews();
        } else {
            hideOpenHoursViews();
        }
        initExpandContactViews();
        setExpandContactViews();

        initExpandServicesViews();
        setExpandServicesViews();

        // ivSendMessage is found inside setConstantViews, so this listener can only be attached
        // after that call.
        ivSendMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiClickPreventer.preventMultiClick(view);

                Log.i("WTF", "id: " + company.getCompanyId() + " name: " + company.getCompanyName());
                final BUser currentBUser = getNetworkAdapter().currentUserModel();

                // When the viewer is the company itself, the thread is created with only the
                // current user; otherwise it holds the company's user and the current user.
                if (currentBUser.getEntityID().equals(company.getCompanyId())) {

                    initAndShowProgressDialog(getString(R.string.opening));
                    createAndOpenThreadWithUsers("", currentBUser);
                } else {

                    // Looks up the local chat-SDK user entity for the company id, creating it when
                    // it does not yet exist, so the thread can include the company.
                    final BUser clickedUser = DaoCore.fetchOrCreateEntityWithEntityID(BUser.class, company.getCompanyId());
                    initAndShowProgressDialog(getString(R.string.opening));
                    createAndOpenThreadWithUsers("", clickedUser, currentBUser);
                    Log.e("CompanyActivity", "Thread created or picked up");
                }

            }
        });

        // toolbar is not set in this class; the back arrow inside it just runs the default back
        // behaviour.
        ImageView ivBack = (ImageView) toolbar.findViewById(R.id.toolbar_action_bar_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

    }

    private void readIntentExtras() {
        Intent fromSearch = getIntent();
        // The extra must hold a Companies instance under this key; both boolean extras default to
        // false when absent.
        company = (Companies) fromSearch.getSerializableExtra("company_to_new_activity");
        hasMeta = fromSearch.getBooleanExtra("company_user_meta_data", false);
        isFavourite = fromSearch.getBooleanExtra("is_favourite", false);

        if(DEBUG)
            Log.d("ExtrasREAD", "hasMeta: "+hasMeta+"       isFavourite:"+isFavourite+"         companyName: "+company.getCompanyName());
    }

    /**
     * Hides every open-hours element, then still runs initExpandOpenHoursViews so the expandable
     * block is set to GONE and its listeners exist even without data.
     */
    private void hideOpenHoursViews() {
        ImageView openHoursIcon = findViewById(R.id.iv_watch);
        TextView openHoursLabel = findViewById(R.id.tv_openHoursLabel);
        ImageView openHoursExpandButton = findViewById(R.id.iv_expandDown);
        SurfaceView svExpand = findViewById(R.id.sv_expand);

        openHoursIcon.setVisibility(View.GONE);
        openHoursLabel.setVisibility(View.GONE);
        openHoursExpandButton.setVisibility(View.GONE);
        svExpand.setVisibility(View.GONE);

        initExpandOpenHoursViews();
    }

    /**
     * The services text starts hidden, and both the arrow and the section label toggle it through
     * the TextView overload of showExpandableView.
     */
    private void initExpandServicesViews() {
        final ImageView ivExpandServices = findViewById(R.id.iv_expandServices);
        final TextView tvServicesText = findViewById(R.id.tv_expandServicesText);
        final TextView tvCompanyServices = findViewById(R.id.tv_companyServicesLabel);

        tvServicesText.setVisibility(View.GONE);

        ivExpandServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                showExpandableView(tvServicesText, ivExpandServices);
            }
        });

        tvCompanyServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                showExpandableView(tvServicesText, ivExpandServices);
            }
        });

    }

    /**
     * Appends each service as a dash-prefixed line and leaves the newline off the entry whose
     * first position is the last index. For example, a list of "Photo" and "Video" produces "-
     * Photo", a newline, then "- Video".
     */
    private void setExpandServicesViews() {
        TextView tvServices = findViewById(R.id.tv_expandServicesText);
        List<String> serviceList = company.getCompanyServices();

        for(String service : serviceList) {
            // indexOf returns the first match, so the check compares the first position of each
            // value with the last index.
            if(serviceList.indexOf(service) != serviceList.size() - 1) {
                tvServices.append("- " + service + "\n");
            } else {
                tvServices.append("- " + service);
            }

        }

    }

    /**
     * The contact block starts GONE; tapping the arrow or the contact label expands or collapses
     * it through the ConstraintLayout overload.
     */
    private void initExpandContactViews() {
        final ConstraintLayout expandConst = findViewById(R.id.expand_contact);
        final ImageView ivExpandContact = findViewById(R.id.iv_expandContact);
        final TextView tvContact = findViewById(R.id.tv_companyContact);


        expandConst.setVisibility(View.GONE);

        ivExpandContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                showExpandableView(expandConst, ivExpandContact);
            }
        });

        tvContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                showExpandableView(expandConst, ivExpandContact);
            }
        });

    }

    /**
     * Fills the contact rows from the company and hides the icon of each optional link that is
     * null. Facebook and Instagram show only the last path segment, YouTube and Vimeo show a fixed
     * label, and the web row shows the stored value.
     */
    private void setExpandContactViews() {
        TextView contactName = findViewById(R.id.tv_contactName);
        TextView contactPhone = findViewById(R.id.tv_phone);
        TextView contactEmail =  findViewById(R.id.tv_contactEmail);
        TextView contactWeb = findViewById(R.id.tv_contactWeb);
        TextView contactFacebook = findViewById(R.id.tv_profileFacebook);
        TextView contactInstagram = findViewById(R.id.tv_contactInstagram);
        TextView contactYoutube = findViewById(R.id.tv_contactYoutube);
        TextView contactVimeo = findViewById(R.id.tv_contactVimeo);
        TextView contactPosition = findViewById(R.id.tv_contactLocation);

        ImageView ivContactVimeo = findViewById(R.id.iv_contactVimeo);
        ImageView ivContactWeb = findViewById(R.id.iv_contactWeb);
        ImageView ivContactFacebook = findViewById(R.id.iv_contactFacebook);
        ImageView ivContactInstagram = findViewById(R.id.iv_contactInstagram);
        ImageView ivContactYoutube = findViewById(R.id.iv_contactYoutube);

        // Name, phone, email and address are set without null checks; the email and phone handlers
        // later read these shown texts back to build their URIs.
        contactName.setText(company.getCompanyContactName());
        contactPhone.setText(company.getCompanyPhone());
        contactEmail.setText(company.getCompanyEmail());
        contactPosition.setText(company.getCompanyAddress());

        if (company.getCompanyWeb() == null) {
            ivContactWeb.setVisibility(View.GONE);
        } else {
            contactWeb.setText(company.getCompanyWeb());
        }

        if (company.getCompanyFacebook() == null) {
            ivContactFacebook.setVisibility(View.GONE);
        } else {
            // Splitting on slashes and taking the last element shows just the profile name.
            // String.split drops trailing empty strings, so a value ending in "/studio/" still
            // shows "studio".
            String[] facebookArray = company.getCompanyFacebook().split("/");
            contactFacebook.setText(facebookArray[facebookArray.length-1]);
        }

        if (company.getCompanyInstagram() == null) {
            ivContactInstagram.setVisibility(View.GONE);
        } else {
            String[] instagramArray = company.getCompanyInstagram().split("/");
            contactInstagram.setText(instagramArray[instagramArray.length-1]);
        }

        if (company.getCompanyYoutube() == null) {
            ivContactYoutube.setVisibility(View.GONE);
        } else {
            contactYoutube.setText(R.string.youtube_link);
        }

        if (company.getCompanyVimeo() == null) {
            ivContactVimeo.setVisibility(View.GONE);
        } else {
            contactVimeo.setText(R.string.vimeo_link);
        }

        // Click handlers are attached even when a link is absent. Those rows lose their icon, and
        // the empty text view wraps no text, so it leaves nothing to tap.
        openGoogleMapsIntent(contactPosition);
        openFacebookIntent(contactFacebook);
        openInstagramIntent(contactInstagram);
        openYoutubeIntent(contactYoutube);
        openVimeoIntent(contactVimeo);
        openWebIntent(contactWeb);
        openEmailIntent(contactEmail);
        openDialerIntent(contactPhone);
    }

    /**
     * Collects the collapsible parts of the open-hours section in a list, currently just the one
     * ConstraintLayout. The list hides them at start and lets both the arrow and the label toggle
     * them together.
     */
    private void initExpandOpenHoursViews() {
        final List<View> expandableViews = new ArrayList<>();

        final ImageView ivExpandDown = findViewById(R.id.iv_expandDown);
        final ConstraintLayout clExpand = findViewById(R.id.expandable_constraint);
        final TextView tvOpenHours = findViewById(R.id.tv_openHoursLabel);

        expandableViews.add(clExpand);

        for (View expandableView : expandableViews) {
            expandableView.setVisibility(View.GONE);
        }

        ivExpandDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);

                for (View expandV : expandableViews) {
                    // The cast picks the ConstraintLayout overload of showExpandableView; every
                    // entry added to the list above is a ConstraintLayout.
                    showExpandableView((ConstraintLayout) expandV, ivExpandDown);
                }
            }
        });
        tvOpenHours.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);

                for (View expandV : expandableViews) {
                    showExpandableView((ConstraintLayout) expandV, ivExpandDown);
                }
            }
        });


    }

    /**
     * Each map value is read by position: index 0 is the opening time, index 1 the closing time,
     * and index 2 a status marker. When the marker equals the fixed closed string, the row shows
     * its capitalised form; otherwise it shows "open - close". For example, "08:00", "17:00" and
     * any other marker give "08:00 - 17:00".
     */
    private void setExpandOpenHoursViews() {
        Map<String, List<String>> openHours = company.getCompanyOpenHours();

        TextView tvMondayHours = findViewById(R.id.tv_mondayHours);
        TextView tvTuesdayHorus = findViewById(R.id.tv_tuesdayHours);
        TextView tvWednesdayHorus = findViewById(R.id.tv_wednesdayHours);
        TextView tvThursdayHorus = findViewById(R.id.tv_thursdayHours);
        TextView tvFridayHorus = findViewById(R.id.tv_fridayHours);
        TextView tvSaturdayHorus = findViewById(R.id.tv_saturdayHours);
        TextView tvSundayHorus = findViewById(R.id.tv_sundayHours);

        // Keys are matched against the localized weekday strings; a key matching none is ignored,
        // and a day missing from the map leaves its row unchanged.
        for(String day : openHours.keySet()) {

            String hours;

            if (openHours.get(day).get(2).equals("zárva")) {
                hours = "Zárva";
            } else {
                hours = openHours.get(day).get(0) + " - " + openHours.get(day).get(1);
            }

            if(day.equals(getString(R.string.monday))) {
                tvMondayHours.setText(hours);
            } else if(day.equals(getString(R.string.tuesday))) {
                tvTuesdayHorus.setText(hours);
            } else if(day.equals(getString(R.string.wednesday))) {
                tvWednesdayHorus.setText(hours);
            } else if(day.equals(getString(R.string.thursday))) {
                tvThursdayHorus.setText(hours);
            } else if(day.equals(getString(R.string.friday))) {
                tvFridayHorus.setText(hours);
            } else if(day.equals(getString(R.string.saturday))) {
                tvSaturdayHorus.setText(hours);
            } else if(day.equals(getString(R.string.sunday))) {
                tvSundayHorus.setText(hours);
            }

        }

    }

    /**
     * Toggles by current visibility. isShown is true only when the view and all its ancestors are
     * visible, so a hidden view is made VISIBLE with an up arrow, and a shown one goes GONE with a
     * down arrow.
     */
    private void showExpandableView(TextView view, ImageView arrow) {

        if(view.isShown()) {
            view.setVisibility(View.GONE);
            arrow.setImageResource(R.mipmap.ic_arrow_down);
        } else {
            view.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.mipmap.ic_arrow_up);
        }

    }

    /**
     * Same toggle as the TextView overload, for the contact and open-hours blocks.
     */
    private void showExpandableView(ConstraintLayout view, ImageView arrow) {

        if(view.isShown()) {
            view.setVisibility(View.GONE);
            arrow.setImageResource(R.mipmap.ic_arrow_down);
        } else {
            view.setVisibility(View.VISIBLE);
            arrow.setImageResource(R.mipmap.ic_arrow_up);
        }

    }

    /**
     * Reads the shown address on each tap, so it reflects whatever setExpandContactViews put
     * there.
     */
    private void openGoogleMapsIntent(final TextView contactPosition) {
        contactPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                String location = contactPosition.getText().toString();
                // The geo URI with 0,0 coordinates and an encoded q parameter asks the maps app to
                // search for the address text.
                Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + Uri.encode(location));
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricting the intent to one package lets resolveActivity report whether that
                // app is installed; when it is not, the address is opened on the web map page
                // instead.
                mapIntent.setPackage("com.google.android.apps.maps");
                if(mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                } else {
                    Uri webpage = Uri.parse("https://www.google.hu/maps/place/" + location);
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
                    startActivity(webIntent);
                }

                Log.d(TAG, "####### LOCATION ###### " + gmmIntentUri);
            }
        });
    }

    private void openFacebookIntent(final TextView contactFacebook) {
        contactFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);

                // This URI asks the Facebook app to open the stored profile URL inside the app;
                // without the app, the stored URL itself is opened as a web page.
                Uri facebookUri = Uri.parse("fb://facewebmodal/f?href="+company.getCompanyFacebook());
                Intent facebookIntent = new Intent(Intent.ACTION_VIEW, facebookUri);
                facebookIntent.setPackage("com.facebook.katana");

                if (facebookIntent.resolveActivity(getPackageManager()) != null) {
                    if(DEBUG)
                        Log.d(TAG, "#### FACEBOOK APP ####");

                    startActivity(facebookIntent);
                } else {
                    if(DEBUG)
                        Log.d(TAG, "#### FACEBOOK ON BROWSER ####");

                    Uri facebookWeb = Uri.parse(company.getCompanyFacebook());
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, facebookWeb);
                    startActivity(webIntent);
                }
            }
        });
    }

    private void openInstagramIntent(final TextView contactInstagram) {
        contactInstagram.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);

                // Takes the last path segment as the profile name, as in setExpandContactViews,
                // and builds the "_u/" link that the Instagram app can open directly.
                String[] instagramArray = company.getCompanyInstagram().split("/");
                String instagramProfile = instagramArray[instagramArray.length - 1];

                Uri instagramUri = Uri.parse("https://instagram.com/_u/"+instagramProfile);
                Intent instagramIntent = new Intent(Intent.ACTION_VIEW, instagramUri);
                instagramIntent.setPackage("com.instagram.android");

                if(instagramIntent.resolveActivity(getPackageManager()) != null) {
                    if(DEBUG)
                        Log.d(TAG, "#### INSTAGRAM APP ####");

                    startActivity(instagramIntent);
                } else {
                    if(DEBUG)
                        Log.d(TAG, "#### INSTAGRAM ON BROWSER ####");

                    // Fallback when the Instagram app does not resolve: the stored profile value
                    // is opened as given.
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(company.getCompanyInstagram()));
                    startActivity(webIntent);
                }
            }
        });
    }

    private void openYoutubeIntent(final TextView contactYoutube) {
        contactYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);

                Uri youtubeUri = Uri.parse(company.getCompanyYoutube());
                Intent youtubeIntent = new Intent(Intent.ACTION_VIEW, youtubeUri);
                youtubeIntent.setPackage("com.google.android.youtube");

                // The fallback intent has no package, so it can still fail when nothing handles
                // the URI; the catch turns that ActivityNotFoundException into a short toast
                // instead of a crash.
                try {
                    if (youtubeIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(youtubeIntent);
                    } else {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, youtubeUri);
                        startActivity(webIntent);
                    }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(CompanyActivity.this, R.string.toast_url_error, Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    private void openVimeoIntent(final TextView contactVimeo) {
        contactVimeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                // Parses the stored Vimeo value as the link to open; no scheme is added here,
                // unlike openWebIntent.
                Uri vimeoUri = Uri.parse(company.getCompanyVimeo());
                Intent vimeoIntent = new Intent(Intent.ACTION_VIEW, vimeoUri);
                vimeoIntent.setPackage("com.google.android.youtube");

                // As in openYoutubeIntent, the first intent is started only when resolveActivity
                // finds a handler, and any ActivityNotFoundException from the package-less
                // fallback becomes a toast.
                try {
                    if (vimeoIntent.resolveActivity(getPackageManager()) != null) {
                        startActivity(vimeoIntent);
                    } else {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW, vimeoUri);
                        startActivity(webIntent);
                    }
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(CompanyActivity.this, R.string.toast_url_error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void openWebIntent(final TextView contactWeb) {
        contactWeb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                Uri webUri;

                if(!company.getCompanyWeb().toLowerCase().startsWith("https://") && !company.getCompanyWeb().toLowerCase().startsWith("http://")) {
                    String web = "http://"+company.getCompanyWeb();
                    webUri = Uri.parse(web);
                } else {
                    webUri = Uri.parse(company.getCompanyWeb());
                }

                try {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                    startActivity(webIntent);
                } catch (ActivityNotFoundException e) {
                    Log.e("CompanyWeb Error", "Message: " + e);
                }
            }
        });
    }

    private void openEmailIntent(final TextView contactEmail) {
        contactEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);

                // ACTION_SENDTO with a mailto: URI offers only apps that handle email addresses,
                // addressed to the shown email text.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:"+contactEmail.getText().toString()));
                startActivity(emailIntent);
            }
        });
    }

    private void openDialerIntent(final TextView contactPhone) {
        contactPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);

                // ACTION_DIAL opens the dialer with the number filled in and does not place the
                // call, so no call permission is needed.
                Intent dialerIntent = new Intent(Intent.ACTION_DIAL);
                dialerIntent.setData(Uri.parse("tel:"+contactPhone.getText().toString()));
                startActivity(dialerIntent);
            }
        });
    }

    /**
     * Adds up every value in the company's rating map and divides the sum by the map's size minus
     * one. The sum and quotient are doubles, and the result is narrowed to float for the
     * RatingBar.
     */
    private float calcAvgRating() {
        double sum = 0;
        for(Double rating : company.getCompanyRating().values()) {
            sum += rating;
        }
        Double avgRating = sum / (company.getCompanyRating().size() - 1);
        return avgRating.floatValue();
    }

    private void displayCompanyRating() {

        // The average is computed and applied to the rating bar on a separate thread started here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                RatingBar ratingBar = findViewById(R.id.ratingBar);
                ratingBar.setRating(calcAvgRating());
            }
        }).start();
    }

    /**
     * Only wires the "rate company" label; the dialog itself is built on each tap by
     * showRateCompanyDialog.
     */
    private void rateCompany() {
        TextView tvRateCompany = findViewById(R.id.tv_rateCompany);

        tvRateCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRateCompanyDialog();
            }
        });
    }

    /**
     * The dialog cannot be cancelled with back or by touching outside, so it closes through its
     * buttons. Cancel has no listener and closes it by default. OK saves the chosen rating and
     * then dismisses explicitly.
     */
    private void showRateCompanyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_rate_company, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.rateCompany);
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog dialog = builder.create();

        dialog.setCancelable(false);
        // The dialog must be shown before getButton is called below, because the button views
        // exist only after show.
        dialog.show();

        final RatingBar rateCompany = dialogView.findViewById(R.id.rtb_rateCompany);

        // Pre-fills the stars with this user's earlier rating when the map already holds an entry
        // for the uid.
        if(isUserRateAlready()) {
            Double userRating = company.getCompanyRating().get(id);
            rateCompany.setRating(userRating.floatValue());
        }

        // Setting the listener on the button itself replaces the builder's default click handling,
        // which is why the handler calls dismiss.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String, Double> companyRating = company.getCompanyRating();
                Float ratingFloat = rateCompany.getRating();
                Double currentRating = ratingFloat.doubleValue();
                // Writes the rating under companyRating/uid of this company in Firebase. The same
                // value is then put into the local map so a reopened dialog and isUserRateAlready
                // see it without a reload.
                dbCompanies.child(company.getCompanyId()).child("companyRating").child(id).setValue(currentRating);
                companyRating.put(id, currentRating);
                company.setCompanyRating(companyRating);
                dialog.dismiss();
            }
        });

    }

    /**
     * True when the company's rating map has an entry keyed by the current uid.
     */
    private boolean isUserRateAlready() {
        boolean isRate = false;

        if(company.getCompanyRating().containsKey(id)) {
            isRate = true;
        }

        return isRate;
    }

    /**
     * Loads the company image, name and description, sets button visibility through handleButtons,
     * and wires the image popup and favourite toggle. It also assigns ivSendMessage, which
     * onCreate uses after this call.
     */
    private void setConstantViews() {

        final ImageView ivCompanyImage = findViewById(R.id.iv_companyImage);
        final TextView tvCompanyName = findViewById(R.id.tv_companyName);
        final TextView tvCompanyDesc = findViewById(R.id.tv_companyDesc);
        ivSendMessage = findViewById(R.id.iv_sendMessage);

        ivCompanyImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePopupDialog.getImageDialog(getApplicationContext(), company.getCompanyImageUrl()).showAtLocation(v, Gravity.CENTER, 0,0);
            }
        });

        // Picasso shows the placeholder while loading and also when loading fails.
        Picasso.with(getApplicationContext()).load(company.getCompanyImageUrl()).placeholder(R.mipmap.placeholder).error(R.mipmap.placeholder).into(ivCompanyImage);

        tvCompanyName.setText(company.getCompanyName());
        tvCompanyDesc.setText(company.getCompanyDetails());

        handleButtons();

        addFav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Before toggling, reads the companies node once to check that this company still
                // exists; if it does not, only a toast is shown and nothing is written.
                dbCompanies.addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if(dataSnapshot.hasChild(company.getCompanyId())) {
                            Log.e("favourites","key: " + dbFavourite.child(id).child(company.getCompanyId()).getKey());
                            Log.e("favourites","no key: " + dbFavourite.child(id).child(company.getCompanyId()));

                            // Each toggle flips isFavourite, swaps the icon, shows a toast, and
                            // overwrites the user's whole favourites entry with the updated local
                            // list.
                            if(!isFavourite) {
                                favourites.add(company.getCompanyId());
                                isFavourite = true;
                                addFav.setImageResource(R.mipmap.ic_delete_favourite);
                                Toast.makeText(CompanyActivity.this, R.string.add_favourite, Toast.LENGTH_SHORT).show();
                                dbFavourite.child(id).setValue(favourites);
                            } else {
                                favourites.remove(company.getCompanyId());
                                isFavourite = false;
                                addFav.setImageResource(R.mipmap.ic_add_favourite);
                                Toast.makeText(CompanyActivity.this, R.string.delete_favourite, Toast.LENGTH_SHORT).show();
                                dbFavourite.child(id).setValue(favourites);
                            }
                        } else {
                            Toast.makeText(CompanyActivity.this, R.string.company_not_exist, Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });

            }
        });

    }

    /**
     * The send-message button is hidden when viewing your own company, or when hasMeta is false.
     * The favourite icon is switched to its delete form only for other companies already marked as
     * favourites.
     */
    private void handleButtons() {
        if(user.getUid().equals(company.getCompanyId()) ) {
            ivSendMessage.setVisibility(View.GONE);
            ivSendMessage.setClickable(false);
        } else {
            if(!hasMeta) {
                ivSendMessage.setVisibility(View.GONE);
                ivSendMessage.setClickable(false);
            }

            if(isFavourite) {
                addFav.setImageResource(R.mipmap.ic_delete_favourite);
            }
        }
    }

    /**
     * Runs asynchronously through the network adapter's promise. The progress dialog opened by the
     * caller is dismissed in both the done and fail callbacks.
     */
    protected void createAndOpenThreadWithUsers(String name, BUser... users) {
        getNetworkAdapter().createThreadWithUsers(name, users)
                .done(new DoneCallback<BThread>() {
                    @Override
                    public void onDone(BThread thread) {

                        Log.i(TAG, "onDone callback thread:" + (thread == null ? null : thread.getEntityID()));
                        dismissProgressDialog();
                        if (thread == null)
                            Timber.e("thread added is null");
                        else {
                            Log.i(TAG, "chat activity called with SDK helper");
                            Intent intent = new Intent(getApplicationContext(), ChatSDKChatActivity.class);
                            intent.putExtra("thread_id", thread.getId());
                            startActivity(intent);
                            // Passing 0 for both animations starts the chat screen without a
                            // transition.
                            overridePendingTransition(0,0);

                        }
                    }
                }).fail(new FailCallback<BError>() {
            @Override
            public void onFail(BError error) {
                dismissProgressDialog();
                Log.i(TAG, "fail: " + error);
            }
        });
    }

    /**
     * The list starts empty and is replaced only when the one-time read finds an entry for this
     * uid. The favourite icon stays disabled until that callback runs, so a tap never writes the
     * empty list over the stored one.
     */
    private void checkFavouriteOnFirebase() {
        favourites = new ArrayList<>();
        addFav.setEnabled(false);
        dbFavourite.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(id)) {
                    // The list written by the favourite button is read back here as a List of ids
                    // for this uid.
                    favourites =(List<String>)dataSnapshot.child(id).getValue();
                }
                // Enabled only after the read completes, whether or not an entry was found.
                addFav.setEnabled(true);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

}
