/*
 * Shows the signed-in user's profile: the display name from the UserName database node, the
 * account email, contact links, one button that leads to creating a company or an ad, and a dialog
 * for changing the password. onCreate finds the views, wires the click handlers through
 * initListeners and reads the company and advert flags from the launching intent. Those flags set
 * the button's label and visibility, and they also pick which screen its click opens. A password
 * change runs in three steps: validation in the dialog, reauthentication, then updatePassword.
 * Each step starts the next one only when it succeeds. The name listener is attached in onStart
 * and detached in onStop.
 */
package com.dratelin.weddingapp.Activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dratelin.weddingapp.Objects.UI.MultiClickPreventer;
import com.dratelin.weddingapp.R;

public class ProfileActivity extends BaseActivity {
    private static final String TAG = "ProfilActivity";
    private TextView tvTitle;
    private TextView tvProfilePassword;
    private TextView tvProfileName;
    private TextView tvProfileEmail;
    private TextView tvEmail, tvWebpage, tvPhone, tvFacebook;
    private Button createComp;
    private ImageButton ibProfile;
    private FirebaseUser firebaseUser;
    private String id;
    private DatabaseReference dbUsers;
    /**
     * Kept so that onStop can remove the exact listener instance that onStart registered.
     */
    private ValueEventListener userNameListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        initUiHelper();
        ibProfile = (ImageButton) findViewById(R.id.btn_profile);
        // This screen's own profile button is made unclickable and gets the dark icon below, which
        // marks it as the current screen.
        ibProfile.setClickable(false);

        tvTitle = (TextView) findViewById(R.id.toolbar_text);
        tvProfileEmail = (TextView) findViewById(R.id.tv_profileEmail);
        tvProfileName = (TextView) findViewById(R.id.tv_profileName);
        tvProfilePassword = (TextView) findViewById(R.id.tv_profileNewPassword);
        tvEmail = (TextView) findViewById(R.id.tv_profileActivityEmail);
        tvPhone = (TextView) findViewById(R.id.tv_profileActvitiyPhone);
        tvFacebook = (TextView) findViewById(R.id.tv_profileFacebook);
        tvWebpage = (TextView) findViewById(R.id.tv_profileActvitiyWebpage);
        createComp = (Button) findViewById(R.id.btn_createCompany);

        // Must run after every findViewById above, because the handlers it installs use tvEmail,
        // tvPhone, tvWebpage, tvFacebook, createComp and tvProfilePassword.
        initListeners();
        ibProfile.setImageResource(R.mipmap.ic_profile_dark);
        tvTitle.setText(R.string.profile);

        Intent intent = getIntent();
        // Each missing extra defaults to false, so a launch with no extras is treated as a user
        // with no company and no advert, and the create-company button is shown.
        hasCompany = intent.getBooleanExtra("hasCompany", false);
        hasAdvert = intent.getBooleanExtra("hasAdvert", false);
        hasPendingCompany = intent.getBooleanExtra("hasPendingCompany", false);
        hasPendingAdvert = intent.getBooleanExtra("hasPendingAdvert", false);
        firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // The uid is cached here and used as the child key when the UserName snapshot is read in
        // onStart.
        id = firebaseUser.getUid();
        dbUsers = FirebaseDatabase.getInstance().getReference("UserName");

        Log.d(TAG, "#### status hasCompany ####: " + hasCompany);
        Log.d(TAG, "#### status hasPendingCompany ####: " + hasPendingCompany);
        Log.d(TAG, "#### status hasAdvert ####: " + hasAdvert);
        Log.d(TAG, "#### status hasPendingAdvert ####: " + hasPendingAdvert);

        // Example outcomes: with no company and none pending the button is visible; with a pending
        // company it is hidden; with a company it gets the new-ad label and keeps its layout
        // visibility. The check below then hides it whenever an advert exists or is pending,
        // overriding these branches, so hasCompany true with hasPendingAdvert true ends hidden.
        if (!hasCompany) {
            if (hasPendingCompany){
                createComp.setVisibility(View.GONE);
            } else { createComp.setVisibility(View.VISIBLE); }


        } else {
            createComp.setText(R.string.new_ad);
        }
        if (hasAdvert || hasPendingAdvert) {
            createComp.setVisibility(View.GONE);
    }

    }

    private void initListeners() {


        openEmailIntent();
        openDialerIntent();
        openWebIntent();
        openFacebookIntent();


        createComp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiClickPreventer.preventMultiClick(view);
                // The branches are tested in order: no company opens the company form, otherwise
                // no advert opens the ad form, and otherwise only a toast is shown.
                if (!hasCompany) {
                    startActivityForResult(new Intent(getApplicationContext(), NewCompanyActivity.class), 1);
                    overridePendingTransition(0, 0);
                } else if (!hasAdvert && hasCompany) {
                    startActivityForResult(new Intent(getApplicationContext(), NewAdActivity.class), 1);
                    overridePendingTransition(0, 0);
                } else if (hasAdvert && hasCompany) {
                    Toast.makeText(ProfileActivity.this, R.string.active_advert_toast, Toast.LENGTH_SHORT).show();
                }

            }
        });

        tvProfilePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MultiClickPreventer.preventMultiClick(view);
                addNewPasswordDialog();
            }
        });

    }

    private void addNewPasswordDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Inflated with no parent, because the AlertDialog takes ownership of the view through
        // setView.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_new_password, null);
        builder.setView(dialogView);

        builder.setTitle(R.string.add_new_password_title);
        // A null listener still creates the button; the negative button then only dismisses the
        // dialog.
        builder.setPositiveButton(R.string.ok, null);
        builder.setNegativeButton(R.string.cancel, null);

       final AlertDialog passwordDialog = builder.create();
        passwordDialog.show();

        EditText edtEmail = (EditText) dialogView.findViewById(R.id.edt_changePassEmail);
        EditText edtOldPassword = (EditText) dialogView.findViewById(R.id.edt_oldPassword);
        EditText edtNewPassword = (EditText) dialogView.findViewById(R.id.edt_newPassword);
        EditText edtNewPassVerification = (EditText) dialogView.findViewById(R.id.edt_newPasswordVerification);

        // Listener is set after show() so the dialog stays open on validation errors
        passwordDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = edtEmail.getText().toString();
                String oldPassword = edtOldPassword.getText().toString();
                String newPassword = edtNewPassword.getText().toString();
                String passConf = edtNewPassVerification.getText().toString();

                // Only the first failing check sets an error. For example, "abc" entered twice
                // matches, but it fails the length check (3 < 6), so the error appears on the
                // new-password field.
                if (!isValidPassword(newPassword)) {
                    edtNewPassword.setError(getString(R.string.password_validation));
                } else if (!isPasswordMatch(newPassword, passConf)) {
                    edtNewPassVerification.setError(getString(R.string.passwords_not_match));
                } else {
                    // The dialog is passed down so that it is dismissed only after the password
                    // update succeeds.
                    reAuthUser(email, oldPassword, newPassword, passwordDialog);
                }
            }
        });

    }

    /**
     * The credential is built from the email typed in the dialog, not from the account's stored
     * email. On failure a toast is shown and the dialog stays open for another try.
     */
    private void reAuthUser(String email, String oldPassword, final String newPassword, final AlertDialog dialog) {

        AuthCredential credential = EmailAuthProvider.getCredential(email, oldPassword);

        firebaseUser.reauthenticate(credential)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            changePassword(newPassword, dialog);
                        } else {
                            Toast.makeText(ProfileActivity.this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });


    }

    /**
     * Only a successful update dismisses the dialog and shows a toast; on failure nothing runs and
     * the dialog stays open.
     */
    private void changePassword(String newPassword, final AlertDialog dialog) {

        firebaseUser.updatePassword(newPassword)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            dialog.dismiss();
                            Toast.makeText(ProfileActivity.this, R.string.password_changed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

    }

    private boolean isPasswordMatch(String password, String passConf) {

        // An exact, case-sensitive comparison. Both arguments come from getText().toString(), so
        // neither is null.
        return password.equals(passConf);
    }


    /**
     * Only the length counts: "12345" is rejected and "123456" is accepted. A null password is
     * rejected.
     */
    private boolean isValidPassword(String password) {
        return (password != null && password.length() >= 6);
    }


    @Override
    protected void onStart() {
        super.onStart();

        // "UserName" maps each uid to a display name. The labels stay unchanged until a child for
        // this uid exists. The email comes from the auth account, not the database. The listener
        // lives from onStart to onStop.
        userNameListener = dbUsers.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The listener watches the whole UserName node, so a change to any user's entry
                // re-runs this, but only this uid's child is read.
                if (dataSnapshot.hasChild(id)) {
                    // getValue().toString() displays the stored value whatever type it was saved
                    // as.
                    tvProfileName.setText((dataSnapshot.child(id).getValue().toString()));
                    tvProfileEmail.setText(firebaseUser.getEmail());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onStop() {
        // Detaching here stops updates while the screen is not visible; onStart attaches a fresh
        // listener on return, which refreshes the labels.
        dbUsers.removeEventListener(userNameListener);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        exitOnBackPressed();
    }

    /**
     * The Uri is aimed at one native app through setPackage. resolveActivity returns null when no
     * installed activity can handle it, and then the web address opens instead.
     */
    public void openFacebookIntent() {
        tvFacebook.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                Uri uri = Uri.parse("fb://facewebmodal/f?href=https://www.facebook.com/examplepage");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setPackage("com.facebook.katana");
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Uri uriWeb = Uri.parse("https://www.facebook.com/examplepage");
                    Intent intentWeb = new Intent(Intent.ACTION_VIEW, uriWeb);
                    startActivity(intentWeb);
                }
            }
        });
    }

    public void openWebIntent() {
        tvWebpage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                String linkPrefix = "http://";
                String url = linkPrefix + (getString(R.string.contact_webpage));

                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    public void openDialerIntent() {
        tvPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so it needs no call permission.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:" + getString(R.string.contact_phone)));
                startActivity(intent);
            }
        });
    }


    private void openEmailIntent() {
        tvEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                // ACTION_SENDTO with a mailto Uri is matched only by email apps. The address is
                // taken from the TextView's displayed text, so mail goes to whatever the view
                // shows.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(Uri.parse("mailto:" + tvEmail.getText().toString()));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.title));
                startActivity(intent);
            }
        });
    }

}
