/*
 * Lets the signed-in user create or edit one company listing stored in Firebase under their uid,
 * and delete it. onCreate wires the views and listeners and then starts three asynchronous reads
 * whose callbacks may arrive in any order. checkPendingStatus picks the pending or first-time
 * dialog, fillWithExistingParameters loads a saved record into the form and switches the button to
 * save mode, and checkCategories keeps a live category-to-services map. The address, hours,
 * social, category and service dialogs write into shared fields, and the main button validates
 * them and then either uploads the image and writes a pending record, or rewrites the live record.
 */
package com.dratelin.weddingapp.Activities;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.backendless.geo.GeoPoint;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.dratelin.weddingapp.Objects.Model.Adverts;
import com.dratelin.weddingapp.Objects.Model.Companies;
import com.dratelin.weddingapp.Objects.Results.GeoPointResult;
import com.dratelin.weddingapp.Objects.SessionManager;
import com.dratelin.weddingapp.Objects.UI.MultiClickPreventer;
import com.dratelin.weddingapp.R;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import org.apache.commons.lang3.text.WordUtils;

/**
 * Screen for the signed-in user's company. The user's uid keys the company record, the pending
 * record, the image folder and any advert that this screen reads or removes.
 */
public class NewCompanyActivity extends BaseActivity {

    private static final String TAG = "NewCompanyActivity";

    /**
     * Request code that onActivityResult compares against, so that only the gallery pick is
     * handled there; it is only read in this class.
     */
    private static int IMAGE_FROM_GALLERY = 1;

    private ImageView btnChangeImage;
    private Button addButton;
    private TextView tvTitle;
    private EditText addName;
    private EditText addAddress;
    private EditText addWeb;
    private EditText addPhone;
    private EditText addDescription;
    private EditText addContactName;
    private EditText addEmail;
    private EditText addSocialMedia;
    private EditText addOpen;
    private TextView tvCat;
    private TextView tvServices;

    /**
     * Stays null until fillWithExistingParameters finds a saved record. updateCompany and
     * deleteCompany read its image id and URL, so both depend on that load having finished; the
     * delete icon and the save label only appear after it has.
     */
    private Companies currentCompany;
    private DatabaseReference databaseReference;
    private StorageReference mStorage;
    /**
     * The signed-in user's uid. It is used as the key under Company and the pending node, as the
     * storage folder under CompanyImages, and, after a gallery pick, as the image file name as
     * well.
     */
    private String id;

    /**
     * Category names shown by the single-choice dialog. initSingleDialogArrays rebuilds it from
     * the categoryMap keys on every category update, and buildSingleDialog replaces it with a
     * sorted copy.
     */
    private String[] typeList;
    /**
     * Sorted service names of the chosen category. They are aligned index for index with
     * checkedServices, so services[i] is ticked exactly when checkedServices[i] is true.
     */
    private String[] services; // cat services
    private boolean[] checkedServices;
    /**
     * Mirror of the Categories node, mapping each category name to its list of service names. It
     * is cleared and refilled on every change to that node.
     */
    private Map<String, List<String>> categoryMap;
    /**
     * Services chosen for the company, which are saved with the record. It is rebuilt from
     * checkedServices when the services dialog is confirmed, and it is cleared when the category
     * changes.
     */
    private List<String> serviceList;

    private FirebaseUser user;
    private String name;
    private String address;
    private String web;
    private String phone;
    /**
     * Maps a day label's text to a list of [from, until, closed-or-open marker], as built by
     * storeTime and as read back by setOpenHoursDialogViews.
     */
    private Map<String,List<String>> openHours;
    /**
     * Null until an image is picked or a saved record is loaded. isImageAdded blocks submission
     * while it is null, and it also serves as the file name for the storage upload.
     */
    private String imageId;
    private String category;
    private String description;
    private String contactName;
    private String email;
    /**
     * Validated social links. Null means the link was not given; they are set only by the
     * isValid*Input methods or copied from the loaded record.
     */
    private String companyFacebook, companyInstagram, companyYoutube, companyVimeo;
    /**
     * Rating map that is carried unchanged from the loaded record into updates. createCompany adds
     * a zero default entry to it for new companies.
     */
    private Map<String, Double> rating;

    /**
     * Set to true by a successful gallery pick. updateCompany uploads a new image only when this
     * is true, and otherwise reuses the stored image URL.
     */
    private boolean isImageChanged = false;
    /**
     * The live listener on Categories is kept here so that onDestroy can detach the same instance.
     */
    private ValueEventListener categoriesListener;
    /**
     * Full-size bitmap from the last gallery pick. Both the on-screen thumbnail and the uploaded
     * JPEG are derived from it through getThumbnailImage.
     */
    private Bitmap companyImage;
    private ImageView ivDelCompany;
    private ImageView ivBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_company);

        // Needs a signed-in user: getCurrentUser returns null when nobody is signed in, and the
        // getUid call below would then throw.
        user= FirebaseAuth.getInstance().getCurrentUser();
        mStorage= FirebaseStorage.getInstance().getReference("CompanyImages");
        databaseReference= FirebaseDatabase.getInstance().getReference("Company");
        id=user.getUid();

        // initViews must run before initListeners because the listeners attach to the view fields.
        // initCompanyVariables must run before the reads are started because their callbacks write
        // into categoryMap, serviceList and openHours.
        initViews();
        initListeners();
        initCompanyVariables();
        // The three reads finish in no fixed order. This is why fillWithExistingParameters only
        // builds the service arrays once the category is already known, and why
        // initMultiDialogArrays does nothing until a category text is present.
        checkPendingStatus();
        fillWithExistingParameters();
        checkCategories();
        initVolley();
    }

    @Override
    protected void onDestroy() {
        // Detaches the live Categories listener, so that later changes no longer rebuild arrays or
        // read views of a destroyed screen.
        FirebaseDatabase.getInstance().getReference("Categories").removeEventListener(categoriesListener);
        super.onDestroy();
    }

    /**
     * Gives the shared collections empty starting values, so that callbacks and dialogs that run
     * before any data arrives work on empty collections and not on null.
     */
    private void initCompanyVariables() {
        rating = new HashMap<>();
        openHours=new HashMap<>();
        categoryMap=new HashMap<>();
        serviceList = new ArrayList<>();
        // Empty until checkCategories fills it, so the category dialog can open before that.
        typeList = new String[0];
    }

    /**
     * Copies the text fields into the fields that the Companies constructor reads. web and the
     * social links are not copied here: isWebSetCorrectly and the social dialog validators set
     * those fields.
     */
    private void setCompanyVariables() {
        name=addName.getText().toString();
        address=addAddress.getText().toString();
        phone=addPhone.getText().toString();
        description=addDescription.getText().toString();
        category=tvCat.getText().toString();
        contactName = addContactName.getText().toString();
        email = addEmail.getText().toString();
    }

    /**
     * Each dialog-opening click first passes its view to MultiClickPreventer.preventMultiClick
     * before opening its dialog.
     */
    private void initListeners() {
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label selects the mode. fillWithExistingParameters changes it to the
                // save text when a record exists, so any other label leads to the update path;
                // both paths validate the same way and differ only in the confirmation dialog.
                if(addButton.getText().toString().equals(getString(R.string.create))) {
                    setCompanyVariables();
                    // Because && short-circuits, isWebSetCorrectly only runs once the required
                    // fields pass. Since it is also what sets web, web is never updated by a press
                    // that fails the required checks.
                    if (isProvideRequestedField()
                            && isWebSetCorrectly()) {
                        showContractDialog();
                    }
                }else {
                    setCompanyVariables();
                    if (isProvideRequestedField()
                            && isWebSetCorrectly()) {
                        showUpdateDialogConfirm();
                    }
                }
            }
        });

        tvCat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                buildSingleDialog();
            }
        });

        btnChangeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                openGallery();
            }
        });

        addOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                showOpenHoursDialog();
            }
        });

        addDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                showDescriptionDialog();
            }
        });

        addAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                showLocationDialog();
            }
        });

        tvServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                buildMultiDialog();
            }
        });

        addSocialMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                showAddSocialMediaDialog();
            }
        });

        ivDelCompany.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                showDeleteCompanyDialog();
            }
        });

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                onBackPressed();
            }
        });
    }

    /**
     * Agreement dialog shown before creation. Only its positive button leads on to createCompany;
     * the link text opens an external page through an ACTION_VIEW intent.
     */
    private void showContractDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);

        View dialogView=getLayoutInflater().inflate(R.layout.dialog_contract,null);
        builder.setView(dialogView);

        builder.setTitle(R.string.title_contract_dialog);
        TextView tvContractLink = (TextView) dialogView.findViewById(R.id.tv_contract_dialog_1);
        tvContractLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                Uri webUri = Uri.parse("http://vendors.example/#/aszf");
                Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
                startActivity(webIntent);
            }
        });

        builder.setPositiveButton(R.string.positive_btn_contract_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createCompany();
            }
        });
        builder.setNegativeButton(R.string.negative_btn_contract_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    /**
     * Asks for confirmation before deleting. OK starts deleteCompany and deleteAdvert one after
     * the other, and each of them then waits on its own asynchronous read.
     */
    private void showDeleteCompanyDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_company_title);
        builder.setMessage(R.string.delete_company_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCompany();
                deleteAdvert();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    /**
     * Reads the user's node, passes its value as a string to updateChatUsername, and then removes
     * the company record and its stored image before leaving the screen. currentCompany is set by
     * this point because the delete icon only becomes visible once a record has loaded.
     */
    private void deleteCompany() {
        dbUsers.child(id).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String name = dataSnapshot.getValue().toString();
                SessionManager.getInstance();
                updateChatUsername(name);

                databaseReference.child(id).removeValue();
                mStorage.child(id).child(currentCompany.getCompanyImageId()).delete();

                // The screen is left as soon as the removals have been issued; it does not wait
                // for them to complete.
                NewCompanyActivity.this.onBackPressed();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Reads the whole Advert node. Only when an entry keyed by the uid exists does it remove that
     * entry and its image, which is stored under AdvertImages at the path uid plus the advert's
     * image id.
     */
    private void deleteAdvert() {
        final DatabaseReference dbAdvert= FirebaseDatabase.getInstance().getReference("Advert");
        final StorageReference storeAdvert=FirebaseStorage.getInstance().getReference("AdvertImages");
        dbAdvert.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(id)){
                    Adverts currentAdvert=dataSnapshot.child(id).getValue(Adverts.class);
                    dbAdvert.child(id).removeValue();
                    storeAdvert.child(id).child(currentAdvert.getAdvertsImgId()).delete();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * The OK button gets its listener only after show(), because getButton returns the button only
     * once the dialog is shown. Replacing the builder's null listener in this way keeps the dialog
     * open whenever a link fails validation.
     */
    private void showAddSocialMediaDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);

        View dialogView= getLayoutInflater().inflate(R.layout.dialog_add_social_media,null);
        builder.setView(dialogView);

        builder.setTitle(R.string.add_socialMedia);

        builder.setPositiveButton(R.string.ok,null);
        builder.setNegativeButton(R.string.cancel,null);

        final AlertDialog dialog= builder.create();
        dialog.show();

        final EditText addFacebook=(EditText)dialogView.findViewById(R.id.edt_dialogAddFacebook);
        final EditText addInstagram=(EditText)dialogView.findViewById(R.id.edt_dialogAddInstagram);
        final EditText addYoutube=(EditText)dialogView.findViewById(R.id.edt_dialogAddYoutube);
        final EditText addVimeo=(EditText)dialogView.findViewById(R.id.edt_dialogAddVimeo);

        // Prefills each box with the link accepted earlier, or with the one loaded from the
        // record, so that reopening the dialog shows the current values.
        if (companyFacebook!=null){
            addFacebook.setText(companyFacebook);
        }
        if (companyInstagram!=null){
            addInstagram.setText(companyInstagram);
        }
        if (companyYoutube!=null){
            addYoutube.setText(companyYoutube);
        }
        if (companyVimeo!=null){
            addVimeo.setText(companyVimeo);
        }

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each validator stores its link as a side effect. Because of the short-circuit, a
                // bad Facebook link stops the chain, so the Instagram, YouTube and Vimeo values
                // are left as they were and are not flagged.
                if (
                        isValidFacebookInput(addFacebook) &&
                        isValidInstagramInput(addInstagram) &&
                        isValidYoutubeInput(addYoutube) &&
                        isValidVimeoInput(addVimeo)
                        ){
                    // All four links are null only when every box was left empty, because an empty
                    // box resets its link to null inside its validator.
                    if (companyFacebook==null && companyInstagram==null && companyYoutube==null && companyVimeo==null){
                        addSocialMedia.setText(""); // needed to set hint
                        addSocialMedia.setHint(R.string.add_socialMedia);
                    }else{
                        addSocialMedia.setText(R.string.social_media);
                    }
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * An empty box clears the link and counts as valid. Otherwise the first prefix is tested on
     * the lowercased text and the mobile prefix on the text as typed; the stored value is
     * lowercased, so a link typed in capitals with the www prefix is saved in lowercase.
     */
    private boolean isValidFacebookInput(EditText addFacebook) {
        boolean valid=true;
        if (!addFacebook.getText().toString().isEmpty()){
            if (addFacebook.getText().toString().toLowerCase().startsWith("https://www.facebook.com/")
                    || addFacebook.getText().toString().startsWith("https://m.facebook.com/")
                    ) {
                companyFacebook=addFacebook.getText().toString().toLowerCase();
            }else{
                addFacebook.setError(getString(R.string.not_valid_Url));
                valid=false;
            }
        }else {
            companyFacebook=null;
        }
        return valid;
    }

    /**
     * The prefix is tested on the lowercased text, and the stored link is lowercased as well. An
     * empty box sets the link to null and is valid.
     */
    private boolean isValidInstagramInput(EditText addInstagram) {
        boolean valid=true;
        if (!addInstagram.getText().toString().isEmpty()){
            if (addInstagram.getText().toString().toLowerCase().startsWith("https://www.instagram.com/")
                    ){
                companyInstagram=addInstagram.getText().toString().toLowerCase();
            }else {
                addInstagram.setError(getString(R.string.not_valid_Url));
                valid=false;
            }
        }else {
            companyInstagram=null;
        }
        return valid;
    }

    /**
     * Three prefixes are accepted: the short-link form, the www form and the mobile form. The test
     * is case-sensitive and the link is stored exactly as typed; an empty box clears the link to
     * null.
     */
    private boolean isValidYoutubeInput(EditText addYoutube) {
        boolean valid=true;
        if (!addYoutube.getText().toString().isEmpty()){
            if (addYoutube.getText().toString().startsWith("https://youtu.be/")
                    || addYoutube.getText().toString().startsWith("https://www.youtube.com/")
                    || addYoutube.getText().toString().startsWith("https://m.youtube.com/")){
                companyYoutube=addYoutube.getText().toString();
            }else {
                addYoutube.setError(getString(R.string.not_valid_Url));
                valid=false;
            }
        }else {
            companyYoutube=null;
        }
        return valid;
    }

    /**
     * Only the single https vimeo prefix is accepted, tested case-sensitively, and the link is
     * stored as typed. An empty box clears the link and is valid.
     */
    private boolean isValidVimeoInput(EditText addVimeo) {
        boolean valid=true;
        if (!addVimeo.getText().toString().isEmpty()){
            if (addVimeo.getText().toString().startsWith("https://vimeo.com/")){
                companyVimeo=addVimeo.getText().toString();
            }else {
                addVimeo.setError(getString(R.string.not_valid_Url));
                valid=false;
            }
        }else {
            companyVimeo = null;
        }
        return valid;
    }

    /**
     * The selection change is posted so that it runs after the EditText has placed the cursor for
     * this touch. Returning false leaves normal touch handling in place.
     */
    private void setCursorAtTheEnd(final EditText editText) {
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                    editText.post(new Runnable() {
                        @Override
                        public void run() {
                            editText.setSelection(editText.getText().length());
                        }
                    });
                }
                return false;
            }
        });
    }

    private void initViews() {
        tvTitle = (TextView)findViewById(R.id.toolbar_text);
        addButton=(Button)findViewById(R.id.btn_create_fake);
        btnChangeImage=(ImageView)findViewById(R.id.iv_companyImage);
        addName=(EditText)findViewById(R.id.edit_text_add_name);
        addAddress=(EditText)findViewById(R.id.edit_text_add_address);
        addPhone=(EditText)findViewById(R.id.edit_text_add_phone);
        addOpen=(EditText)findViewById(R.id.edit_text_add_opening);
        addWeb=(EditText)findViewById(R.id.edit_text_add_webpage);
        addDescription=(EditText)findViewById(R.id.edit_text_add_description);
        addContactName=(EditText)findViewById(R.id.edit_text_add_contactName);
        addEmail=(EditText)findViewById(R.id.edit_text_add_email);
        addSocialMedia=(EditText)findViewById(R.id.edit_text_add_socialMedia);
        tvCat =(TextView)findViewById(R.id.edit_text_add_type);
        tvServices=(TextView)findViewById(R.id.tv_addServices);
        ivDelCompany=(ImageView)findViewById(R.id.iv_deleteCompany);
        // The back arrow is looked up inside the inherited toolbar view and not in the activity
        // layout.
        ivBack=(ImageView)toolbar.findViewById(R.id.toolbar_action_bar_back);

        // The delete icon stays hidden until fillWithExistingParameters finds a saved record and
        // shows it.
        ivDelCompany.setVisibility(View.GONE);
        tvTitle.setText(R.string.companies);
    }


    /**
     * Checks the pending node first. A pending entry shows the pending dialog, which always leaves
     * the screen. Otherwise the live node is read: if it has no entry either, the first-time
     * dialog is shown, and if it does, nothing is shown because the loaded record switches the
     * form to edit mode.
     */
    private void checkPendingStatus() {
        dbPendingCompanies.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(id)){
                    showPendingStatusDialog();
                }else {
                    dbCompanies.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            if (!dataSnapshot.hasChild(id)){
                                showCompanyCreationDialog();
                            }
                        }

                        @Override
                        public void onCancelled(DatabaseError databaseError) {

                        }
                    });
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    /**
     * Both buttons leave the screen. setCancelable(false) blocks the back key and outside touches,
     * so the user cannot stay on the form while a submission is pending.
     */
    private void showPendingStatusDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.pending_status_title);
        builder.setMessage(R.string.pending_status_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewCompanyActivity.this.onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewCompanyActivity.this.onBackPressed();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Reads the whole Company node and acts only when it contains the uid. It fills the form,
     * copies every field the update constructor needs, and makes the delete icon visible; when
     * there is no record, the form stays empty and in create mode.
     */
    private void fillWithExistingParameters() {
        databaseReference.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if(dataSnapshot.hasChild(id)){

                    addButton.setText(R.string.save);
                    currentCompany=dataSnapshot.child(id).getValue(Companies.class);
                    addName.setText(currentCompany.getCompanyName());
                    addAddress.setText(currentCompany.getCompanyAddress());
                    // result is rebuilt from the stored coordinates, so a save that never reopens
                    // the address dialog still passes the stored location to the Companies
                    // constructor.
                    result = new GeoPointResult(true, new GeoPoint(currentCompany.getCompanyLatitude(), currentCompany.getCompanyLongitude()));
                    addPhone.setText(currentCompany.getCompanyPhone());
                    addDescription.setText(currentCompany.getCompanyDetails());
                    tvCat.setText(currentCompany.getCompanyType());
                    Picasso.with(getApplicationContext())
                            .load(currentCompany.getCompanyImageUrl())
                            .placeholder(R.mipmap.placeholder)
                            .error(R.mipmap.placeholder)
                            .into(btnChangeImage);
                    // The non-empty text is the signal that initMultiDialogArrays checks before it
                    // ticks the saved services.
                    tvServices.setText("Szolgáltatások...");
                    serviceList = currentCompany.getCompanyServices();
                    // Categories that arrived before the company get its service arrays built here.
                    if (categoryMap.containsKey(currentCompany.getCompanyType())) {
                        initMultiDialogArrays();
                    }
                    addContactName.setText(currentCompany.getCompanyContactName());
                    addEmail.setText(currentCompany.getCompanyEmail());

                    // Carrying over the stored image id keeps isImageAdded true for edits where no
                    // new picture is picked.
                    imageId=currentCompany.getCompanyImageId();
                    companyFacebook=currentCompany.getCompanyFacebook();
                    companyInstagram=currentCompany.getCompanyInstagram();
                    companyYoutube=currentCompany.getCompanyYoutube();
                    companyVimeo=currentCompany.getCompanyVimeo();
                    // The stored rating is kept because setValue in updateCompany replaces the
                    // whole node, so leaving it out would drop the rating.
                    rating = currentCompany.getCompanyRating();

                    if (currentCompany.getCompanyWeb()!=null){
                        addWeb.setText(currentCompany.getCompanyWeb());
                    }
                    if (currentCompany.getCompanyFacebook()!=null || currentCompany.getCompanyInstagram()!=null || currentCompany.getCompanyYoutube()!=null || currentCompany.getCompanyVimeo()!=null) {
                        addSocialMedia.setText(R.string.social_media);
                    }
                    // Uses the saved map, or starts a fresh empty one when the record has no
                    // hours. In both cases, edits in the hours dialog go into the map that will be
                    // saved.
                    if (currentCompany.getCompanyOpenHours()!=null){
                        addOpen.setText(getString(R.string.open_hours));
                        openHours=currentCompany.getCompanyOpenHours();
                    }else{
                        openHours = new HashMap<>();
                    }
                    ivDelCompany.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * First-time notice. OK only closes it so that the user can fill in the form, Cancel leaves
     * the screen, and the dialog cannot be dismissed in any other way.
     */
    private void showCompanyCreationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.company_creation_title);
        builder.setMessage(R.string.company_creation_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewCompanyActivity.this.onBackPressed();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }


    /**
     * Unlike the single-value reads, addValueEventListener fires once at the start and then again
     * on every change. Each call clears and refills categoryMap and rebuilds both dialog arrays.
     * Every category value is cast to a list of strings.
     */
    private void checkCategories() {
        DatabaseReference catRef= FirebaseDatabase.getInstance().getReference("Categories");
        categoriesListener = catRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                categoryMap.clear();
                //fills up categoryMap map
                for(DataSnapshot cat: dataSnapshot.getChildren()){
                    categoryMap.put(cat.getKey(),(List<String>) cat.getValue());
                }
                initSingleDialogArrays();
                initMultiDialogArrays();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * Copies the map keys in HashMap iteration order, so the result is unsorted. buildSingleDialog
     * sorts the array before showing it.
     */
    private void initSingleDialogArrays() {
        // For SINGLE dialog all the categories
        typeList=new String[categoryMap.size()];
        for (int i = 0; i < categoryMap.keySet().size(); i++) {
            typeList[i]= categoryMap.keySet().toArray()[i].toString();
        }
    }

    /**
     * Does nothing until a category is shown in tvCat, and that text must then be a key of
     * categoryMap. Both arrays get the size of that category's list, and the ticks are matched by
     * name after sorting.
     */
    private void initMultiDialogArrays() {
        // For MULTI dialog all the services
        if (!tvCat.getText().toString().isEmpty()){
            String categoryKey = tvCat.getText().toString();
            services=new String[categoryMap.get(categoryKey).size()];
            checkedServices=new boolean[categoryMap.get(categoryKey).size()];

            //if it's a new company creation, it initiates all false
            for (int i = 0; i < categoryMap.get(categoryKey).size(); i++) {
                services[i]= categoryMap.get(categoryKey).get(i);
            }
            // The ticks are set only after sorting, so checkedServices indexes the sorted order.
            // For example, a category list of [b, a] and a saved serviceList of [b] give services
            // [a, b] and checkedServices [false, true].
            services = sortByAlphabet(services); //Sorts the services in ascending order, before they are ticked

            // An empty service text means the category was just changed, because buildSingleDialog
            // clears it, so every entry stays false. A non-empty text means the saved serviceList
            // is ticked.
            if (!tvServices.getText().toString().isEmpty()){
                for (int i = 0; i < services.length ; i++) {
                    for (String serviceItem:
                            serviceList) {
                        if (services[i].equals(serviceItem)){
                            checkedServices[i]=true;
                        }
                    }
                }
            }
        }
    }


    /**
     * Collects the city, postal code, street and house number, joins them into the address field,
     * and hands the text and this dialog to the location lookup. The OK listener is set after
     * show() so that the dialog stays open when a part is missing.
     */
    private void showLocationDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_location, null);
        builder.setView(dialogView);

        builder.setTitle(R.string.Add_location_dialog_title);
        builder.setPositiveButton(R.string.ok, null);

        builder.setNegativeButton(R.string.cancel, null);
        final AlertDialog locationDialog = builder.create();
        locationDialog.show();

        final EditText edtCity = (EditText) dialogView.findViewById(R.id.edt_city);
        final EditText edtPostalCode= (EditText) dialogView.findViewById(R.id.edt_postalCode);
        final EditText edtStreet= (EditText) dialogView.findViewById(R.id.edt_street);
        final EditText edtHouseNumber= (EditText)dialogView.findViewById(R.id.edt_houseNumber);

        //if we click "Modify" button after creating an address

        if (!addAddress.getText().toString().equals("")){
            // The existing text is split on comma-space into four parts, the format that
            // setStringAddress writes. This relies on the field holding exactly that format,
            // because index 3 must exist.
            String city = addAddress.getText().toString().trim().split(", ")[0];
            String postalCode= addAddress.getText().toString().trim().split(", ")[1];
            String street = addAddress.getText().toString().trim().split(", ")[2];
            String houseNumber = addAddress.getText().toString().trim().split(", ")[3];

            edtCity.setText(city);
            edtPostalCode.setText(postalCode);
            edtStreet.setText(street);
            edtHouseNumber.setText(houseNumber);
        }

        locationDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The text is lowercased and then WordUtils capitalizes each word, so "nEW tOWN"
                // becomes "New Town". The postal code and house number are kept as typed.
                String city = WordUtils.capitalize(edtCity.getText().toString().toLowerCase());
                String postalCode = edtPostalCode.getText().toString();
                String street = WordUtils.capitalize(edtStreet.getText().toString().toLowerCase());
                String houseNumber = edtHouseNumber.getText().toString();

                        if (!city.isEmpty()
                                && !postalCode.isEmpty()
                                && !street.isEmpty()
                                && !houseNumber.isEmpty()) {

                            // The progress dialog is opened before the lookup and the address
                            // field is filled with the joined text before the lookup starts.
                            initAndShowProgressDialog(getString(R.string.progress_dialog_checking_address));

                            String strAddress = setStringAddress(new String[]{city, postalCode, street, houseNumber});
                            Log.d("space", "strAddress:" + strAddress);
                            addAddress.setText("" + strAddress);
                            getLocationFromAddressViaGoogleMaps(strAddress, locationDialog, null);

                        } else {
                            Toast.makeText(NewCompanyActivity.this, R.string.all_filed_are_required, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * Expects at least one part, and the caller always passes four non-empty ones. Each part ends
     * with comma-space after removeSpace, and the last two characters are then cut off: [Town,
     * 1234, Main St, 5] becomes "Town, 1234, Main St, 5".
     */
    private String setStringAddress(String[] stringArray) {
        //removes if more than 1 space is at the end or it removes nothing if only one space is there
        String strAddress="";
        for (String currentString: stringArray) {
            strAddress+=removeSpace(currentString);
        }
        return strAddress.substring(0,strAddress.length()-2);
    }

    /**
     * Removes one trailing space per recursive call until none is left, then appends comma-space.
     * For example, "Main St  " becomes "Main St " and then "Main St", and it returns "Main St, ".
     * Leading spaces are kept.
     */
    private String removeSpace(String s) {
        String joined;
        if (s.endsWith(" ")){
            Log.d("Space", "'"+s+"'");
            String trimmed=s.substring(0,s.length()-1);
            Log.d("Space", "'"+trimmed+"'");
            joined =removeSpace(trimmed);
        }else {
            joined=s+=", ";
            Log.d("space","returned:"+joined);
        }
        return joined;
    }

    private void showUpdateDialogConfirm() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.save);
        builder.setMessage(R.string.update_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateCompany();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    /**
     * Rewrites the live record under Company/uid. After a new pick, it uploads the thumbnail JPEG
     * first and builds the record with the new download URL; otherwise it reuses the stored URL
     * and writes at once. Both paths then reload the form through fillWithExistingParameters.
     */
    private void updateCompany() {
        initAndShowProgressDialog(getString(R.string.update_company_in_progress));
        if (isImageChanged) {
            Log.d(TAG, "##### Image Id: ##### "+imageId);
            // The old image is deleted once the new one is uploaded, and only when it lies under
            // another name; an upload to the same name has already replaced it.
            final StorageReference deleteImage = mStorage.child(id).child(currentCompany.getCompanyImageId());

            //compressed data
            byte[] data = compressImage();

            //store image to Firebase
            StorageReference filepath = mStorage.child(id).child(imageId);
            // The upload is asynchronous, and the record is written only in the success branch. A
            // failed upload therefore leaves the stored record unchanged and only shows a toast.
            filepath.putBytes(data).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                    if (task.isSuccessful()) {
                        Log.d(TAG, "##### Image Id: ##### "+imageId);
                        dismissProgressDialog();
                        // After a gallery pick imageId equals the uid (see onActivityResult), so
                        // the old file is deleted only when the stored image id was some other
                        // name.
                        if (!imageId.equals(currentCompany.getCompanyImageId())) {
                            deleteImage.delete();
                        }
                        String imageUrl = task.getResult().getDownloadUrl().toString(); //Life long url

                        //Creates a Companies object with the current attributes
                        Companies company = new Companies(id, name, category, web, description, address, phone, openHours, imageId
                                , imageUrl, rating, serviceList, contactName, email, companyFacebook,companyInstagram,companyYoutube, companyVimeo, result);

                        // setValue replaces the whole node, which is why rating, openHours, the
                        // social links and result are all carried into the constructor.
                        databaseReference.child(id).setValue(company);//Store company under unique ID
                        Toast.makeText(NewCompanyActivity.this, R.string.update_company_successfully, Toast.LENGTH_SHORT).show();
                        // Refresh the view
                        fillWithExistingParameters();
                        initializeBUserAndUpdate();
                        updateChatUsername(company);

                    } else {
                        dismissProgressDialog();
                        Toast.makeText(NewCompanyActivity.this, R.string.image_upload_fail, Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            Log.d(TAG, "##### Image Id: ##### "+imageId);
            dismissProgressDialog();
            // No upload happens on this path, so the record keeps the URL of the image that is
            // already stored.
            String imageUrl = currentCompany.getCompanyImageUrl(); //Life long url
            //Creates a Companies object with the current attributes
            Companies company = new Companies(id, name, category, web, description, address, phone, openHours, imageId
                    , imageUrl, rating, serviceList, contactName, email, companyFacebook, companyInstagram, companyYoutube, companyVimeo, result);

            databaseReference.child(id).setValue(company);//Store company under unique ID
            Toast.makeText(NewCompanyActivity.this, R.string.update_company_successfully, Toast.LENGTH_SHORT).show();
            isImageChanged = false;

            // Refresh the view
            fillWithExistingParameters();
            initializeBUserAndUpdate();
            updateChatUsername(company);
        }
    }

    /**
     * Edits the description in a larger dialog. OK copies the text back into the form field, and
     * Cancel leaves the field unchanged.
     */
    private void showDescriptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_company_description, null);
        builder.setView(dialogView);

        builder.setTitle(R.string.add_description);
        final EditText companyDescription = (EditText) dialogView.findViewById(R.id.edt_newDesc);
        if (addDescription.getText() != null) {
            companyDescription.setText(addDescription.getText().toString());
        }

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addDescription.setText(companyDescription.getText().toString());
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds four lists of seven views in Monday-to-Sunday order, so index i means the same day in
     * every list. OK stores all seven days into openHours, and Restore clears the map and the
     * field.
     */
    private void showOpenHoursDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_openhours, null);
        builder.setView(dialogView);
        builder.setTitle(R.string.add_open_hours_dialog_title);

        // labels
        final List<View> checkViewId = new ArrayList<>();
        final List<View> fromViewId = new ArrayList<>();
        final List<View> untilViewId = new ArrayList<>();
        final List<View> labelViewId = new ArrayList<>();

        //check box
        checkViewId.add(dialogView.findViewById(R.id.chb_monday));
        checkViewId.add(dialogView.findViewById(R.id.chb_tuesday));
        checkViewId.add(dialogView.findViewById(R.id.chb_wednesday));
        checkViewId.add(dialogView.findViewById(R.id.chb_thursday));
        checkViewId.add(dialogView.findViewById(R.id.chb_friday));
        checkViewId.add(dialogView.findViewById(R.id.chb_saturday));
        checkViewId.add(dialogView.findViewById(R.id.chb_sunday));

        //day labels
        labelViewId.add(dialogView.findViewById(R.id.tv_monday));
        labelViewId.add(dialogView.findViewById(R.id.tv_tuesday));
        labelViewId.add(dialogView.findViewById(R.id.tv_wednesday));
        labelViewId.add(dialogView.findViewById(R.id.tv_thursday));
        labelViewId.add(dialogView.findViewById(R.id.tv_friday));
        labelViewId.add(dialogView.findViewById(R.id.tv_saturday));
        labelViewId.add(dialogView.findViewById(R.id.tv_sunday));
        //open hours user interface
        fromViewId.add(dialogView.findViewById(R.id.tv_mondayFrom));
        fromViewId.add(dialogView.findViewById(R.id.tv_tuesdayFrom));
        fromViewId.add(dialogView.findViewById(R.id.tv_wednesdayFrom));
        fromViewId.add(dialogView.findViewById(R.id.tv_thursdayFrom));
        fromViewId.add(dialogView.findViewById(R.id.tv_fridayFrom));
        fromViewId.add(dialogView.findViewById(R.id.tv_saturdayFrom));
        fromViewId.add(dialogView.findViewById(R.id.tv_sundayFrom));

        untilViewId.add(dialogView.findViewById(R.id.tv_mondayUntil));
        untilViewId.add(dialogView.findViewById(R.id.tv_tuesdayUntil));
        untilViewId.add(dialogView.findViewById(R.id.tv_wednesdayUntil));
        untilViewId.add(dialogView.findViewById(R.id.tv_thursdayUntil));
        untilViewId.add(dialogView.findViewById(R.id.tv_fridayUntil));
        untilViewId.add(dialogView.findViewById(R.id.tv_saturdayUntil));
        untilViewId.add(dialogView.findViewById(R.id.tv_sundayUntil));

        // Initialize time UI
        initOpenHoursDialogViews(checkViewId,fromViewId,untilViewId,labelViewId);
        initTimeTvListener(checkViewId,fromViewId,untilViewId);
        //set checkbox listener
        setCheckBoxListener(checkViewId,fromViewId,untilViewId);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Every day is stored, including days that were never touched. Their from and
                // until values are whatever text their views hold at that moment.
                for (int i = 0; i < fromViewId.size(); i++) {
                    storeTime(labelViewId.get(i), fromViewId.get(i), untilViewId.get(i),checkViewId.get(i));
                }
                Log.d(TAG, "MAP: "+String.valueOf(openHours));
                addOpen.setText(getString(R.string.open_hours));
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNeutralButton(R.string.restore, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clears the shared map in place. On the next opening no saved key matches a
                // label, so the views keep the layout's text.
                openHours.clear();
                addOpen.setText("");
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    /**
     * Skips restoring when openHours is null. Otherwise it passes each day's four views to
     * setOpenHoursDialogViews.
     */
    private void initOpenHoursDialogViews(List<View> checkViewId, List<View> fromViewId, List<View> untilViewId, List<View> labelViewId) {
        if(openHours!=null){
            for (int i = 0; i < fromViewId.size(); i++) {
                TextView label = (TextView) labelViewId.get(i);
                TextView open = (TextView) fromViewId.get(i);
                TextView close = (TextView) untilViewId.get(i);
                CheckBox closeBox=(CheckBox)checkViewId.get(i);
                setOpenHoursDialogViews(label,open,close,closeBox);
            }
        }
    }

    /**
     * A day is restored only when a saved key equals its label's text, because storeTime keys the
     * map by that text. Index 2 holds the marker that storeTime writes for a ticked box, and that
     * marker decides the checkbox state.
     */
    private void setOpenHoursDialogViews(TextView label, TextView open, TextView close,CheckBox closeBox){
        for (String day: openHours.keySet()) {
            if(day.equals(label.getText().toString())){
                open.setText(openHours.get(day).get(0));
                close.setText(openHours.get(day).get(1));
                if(openHours.get(day).get(2).equals("zárva")){
                    closeBox.setChecked(true);
                }else {
                    closeBox.setChecked(false);
                }
            }
        }
    }

    /**
     * A ticked box marks a closed day, so its from and until views lose their picker and bold
     * style; unticking restores both. Each listener only acts on its own index, which is captured
     * in idx.
     */
    private void setCheckBoxListener(final List<View> checkViewId, final List<View> fromViewId, final List<View> untilViewId ) {
        for (int i = 0; i < checkViewId.size(); i++) {
            final CheckBox box=(CheckBox)checkViewId.get(i);
            final int idx = i;
            box.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0; j < fromViewId.size(); j++) {
                        if(j==idx){
                            if(!box.isChecked()){
                                setTimeTvListener(fromViewId.get(j));
                                setTimeTvListener(untilViewId.get(j));
                            }else{
                                removeTimeTvListener(fromViewId.get(j));
                                removeTimeTvListener(untilViewId.get(j));
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds the list [from, until, marker], with the marker chosen by the checkbox, and puts it
     * under the label text, replacing any earlier entry for that day. For example, Monday set to
     * 09:00 and 17:00 and left unticked stores its two times followed by the open marker.
     */
    private void storeTime( View labelView, View fromView, View untilView,View closedView) {
        List<String> hours = new ArrayList<>();
        TextView labelText = (TextView) labelView;
        TextView fromText = (TextView) fromView;
        TextView untilText = (TextView) untilView;
        CheckBox closedBox=(CheckBox)closedView;

        hours.add(fromText.getText().toString());
        hours.add(untilText.getText().toString());
        if(closedBox.isChecked()){
            hours.add("zárva");
        }else{
            hours.add("nyitva");
        }
            openHours.put(labelText.getText().toString(), hours);


    }

    /**
     * Only the days that are not ticked as closed get clickable time views, so closed days cannot
     * be edited until they are unticked.
     */
    private void initTimeTvListener(List<View> checkViewId, List<View> fromViewId, List<View> untilViewId) {
        for (int i = 0; i < checkViewId.size(); i++) {
            final CheckBox box=(CheckBox) checkViewId.get(i);
            if(!box.isChecked()) {
                // enable time on click
                setTimeTvListener(fromViewId.get(i));
                setTimeTvListener(untilViewId.get(i));
            }
        }

    }

    /**
     * Bold marks a time view as editable, and a click opens the time picker for that view.
     */
    private void setTimeTvListener(View view) {
        final TextView timeView=(TextView)view;

        timeView.setTypeface(null, Typeface.BOLD);
        // When the time textView is clicked set time
        timeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setTime((TextView) v);
            }
        });
    }

    /**
     * Plain style and a null listener make the time view read-only again.
     */
    private void removeTimeTvListener(View view) {
        final TextView timeView=(TextView)view;
        timeView.setTypeface(null, Typeface.NORMAL);
        timeView.setOnClickListener(null);
    }

    /**
     * The picker opens at 00:00 in 12-hour display; the hour is zero-padded, e.g. 9 becomes "09",
     * and so is the minute, e.g. 5 becomes "05".
     */
    private void setTime(final TextView tv) {
        TimePickerDialog timePickerDialog = new TimePickerDialog(NewCompanyActivity.this, new  TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                String stringHour;
                if (hourOfDay<10){
                    stringHour="0"+hourOfDay;
                }else {
                    stringHour=Integer.toString(hourOfDay);
                }
                // hourOfDay arrives in 0-23 form even though the picker shows 12-hour time, so
                // 2:07 PM is written as "14:07".
                if (minute < 10) {
                    tv.setText(stringHour + ":" + "0" + minute);
                } else {
                    tv.setText(stringHour + ":" + minute);
                }
            }
        }, 0, 0, false);
        timePickerDialog.show();
    }

    /**
     * Opens the system picker for images in external storage; the chosen image arrives in
     * onActivityResult under IMAGE_FROM_GALLERY.
     */
    private void openGallery() {
        Intent galleryIntent=new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent,IMAGE_FROM_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful pick for this request code is handled. A cancelled pick leaves the
        // image, imageId and isImageChanged unchanged.
        if (requestCode==IMAGE_FROM_GALLERY && resultCode==RESULT_OK){
            Uri uri=data.getData();
            try {
                companyImage= MediaStore.Images.Media.getBitmap(getContentResolver(),uri);
                btnChangeImage.setImageBitmap(getThumbnailImage());
                // The uid becomes the image name, so each new pick is stored under the same path
                // made of the uid twice.
                imageId = id;
                isImageChanged = true;
                Log.d(TAG, "##### Image Id: ##### " +imageId);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Uploads the thumbnail under CompanyImages at the path uid plus imageId. Only after a
     * successful upload does it write the company to the pending node and restart at
     * SearchActivity; on failure it shows a toast and stays on this screen.
     */
    private void createCompany() {
        setCompanyVariables();
        initAndShowProgressDialog(getString(R.string.upload_in_progress));
        // New companies start with a single zero rating entry under this key.
        rating.put("Default Rating", 0.);
        //compressed data
        byte[] data = compressImage();
        //store image to Firebase
        StorageReference filepath = mStorage.child(id).child(imageId);
        filepath.putBytes(data).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                if (task.isSuccessful()) {
                    dismissProgressDialog();
                    String imageUrl = task.getResult().getDownloadUrl().toString(); //Life long url
                    //Creates a Companies object with the current attributes
                    Companies company = new Companies(id, name, category, web, description, address, phone, openHours, imageId, imageUrl, rating, serviceList, contactName, email,companyFacebook,companyInstagram, companyYoutube, companyVimeo, result);

                    // The record goes to the pending node and not to Company. On the next visit,
                    // checkPendingStatus therefore finds it and shows the pending dialog.
                    dbPendingCompanies.child(id).setValue(company);
                    Toast.makeText(NewCompanyActivity.this, R.string.company_created, Toast.LENGTH_LONG).show();

                    //go back to the search screen
                    Intent intent = new Intent(getApplicationContext(), SearchActivity.class);
                    // Together, NEW_TASK and CLEAR_TASK empty the back stack, so pressing back
                    // from the search screen cannot return to this form. The zero transition below
                    // removes the animation.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    overridePendingTransition(0,0);
                    finish();
                } else {
                    dismissProgressDialog();
                    Toast.makeText(NewCompanyActivity.this, R.string.image_upload_fail, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * extractThumbnail scales and center-crops companyImage to a 400 by 400 square. A new
     * thumbnail is made on every call, both for display and for upload.
     */
    private Bitmap getThumbnailImage() {
        int THUMBSIZE = 400;
        Bitmap thumbnailImage = ThumbnailUtils.extractThumbnail(companyImage, THUMBSIZE, THUMBSIZE);
        return thumbnailImage;
    }

    /**
     * The 400-pixel thumbnail is encoded as JPEG at quality 100, so the uploaded image is the
     * cropped thumbnail and not the full picture.
     */
    private byte[] compressImage() {
        ByteArrayOutputStream outputStream=new ByteArrayOutputStream();
        getThumbnailImage().compress(Bitmap.CompressFormat.JPEG,100,outputStream);
        byte[] data=outputStream.toByteArray();
        return data;
    }

    private void buildSingleDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle("Kategóriák");

        // A value of -1 means no row is preselected. This stays so when tvCat is empty or no
        // category has loaded yet.
        int defaultSelected = -1;

        // The sorted copy replaces typeList, so the checked position read on OK indexes the same
        // order the user sees. typeList stays empty until checkCategories fills it.
        typeList = sortByAlphabet(typeList); //Sorts the categories in ascending order

        if (!tvCat.getText().toString().isEmpty() && typeList.length>0){
            for (int i = 0; i < typeList.length; i++) {
                if (typeList[i].equals(tvCat.getText().toString())){
                    defaultSelected=i;
                }
            }
        }

        // The list keeps track of the checked row itself, and the choice is applied only when OK
        // reads getCheckedItemPosition, so Cancel discards it.
        builder.setSingleChoiceItems(typeList, defaultSelected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //---------------!Keep it empty!---------------
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                if (selectedPosition != -1) {
                    tvCat.setText(typeList[selectedPosition]);
                    // Clearing the service text and list before the rebuild makes
                    // initMultiDialogArrays leave every service of the new category unticked.
                    tvServices.setText("");
                    serviceList.clear();
                    initMultiDialogArrays();
                }
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    /**
     * services and checkedServices stay null until a category is chosen and the categories have
     * loaded; in that case the explanatory message is set. When items are present, the dialog
     * writes each toggle directly into checkedServices.
     */
    private void buildMultiDialog() {
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(R.string.add_services);

        if(checkedServices==null){
            builder.setMessage(R.string.dialog_services_message);
        }

        builder.setMultiChoiceItems(services, checkedServices, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                //---------------!Keep it empty!---------------
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Rebuilds serviceList from the ticked flags. For example, services [a, b, c] with
                // flags [true, false, true] give [a, c]. The non-empty text below is what later
                // runs of initMultiDialogArrays use as the signal to tick.
                serviceList.clear();
                if(checkedServices!=null){
                    for (int i = 0; i < checkedServices.length; i++) {
                        if(checkedServices[i]){
                            serviceList.add(services[i]);
                        }
                    }
                    tvServices.setText("Szolgáltatások...");
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    /**
     * The required checks are chained with &&, so the first failure stops the rest and a single
     * generic toast appears. The image is checked only after all of them pass, and it has its own
     * toast. The opening hours are not among these checks.
     */
    private boolean isProvideRequestedField(){
        boolean valid=false;
        if (isEmailAdded() && isNameAdded() && isContactNameAdded() && isPhoneAdded() && isAddressAdded() && isDescAdded() && isCategoryAdded() && isServicesAdded()) {
            if (isImageAdded()){
                valid=true;
            }else{
                Toast.makeText(this, R.string.add_image, Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, R.string.fill_fileds_denoted_by_asterisk, Toast.LENGTH_SHORT).show();
        }
        return valid;
    }

    /**
     * This check and the similar ones below read the view text directly, so they reflect the form
     * even if the fields copied by setCompanyVariables are out of date.
     */
    private boolean isNameAdded() {
        boolean valid=true;
        if (addName.getText().toString().isEmpty()){
            Log.d(TAG, "isNameAdded:");
            valid=false;
        }
        return valid;
    }

    /**
     * In edit mode this passes even without a new pick, because the loaded record sets imageId.
     */
    private boolean isImageAdded() {
        boolean valid=true;
        if (imageId==null){
            Log.d(TAG, "isImageAdded: ");
            valid=false;
        }
        return valid;
    }

    private boolean isContactNameAdded() {
        boolean valid=true;
        if(addContactName.getText().toString().isEmpty()){
            Log.d(TAG, "isContactNameAdded: ");
            valid=false;
        }
        return valid;
    }

    private boolean isPhoneAdded() {
        boolean valid=true;
        if(addPhone.getText().toString().isEmpty()){
            Log.d(TAG, "isPhoneAdded: false "+phone);
            valid=false;
        }
        return valid;
    }

    /**
     * An empty box fails without an error mark. Otherwise the email field copied by
     * setCompanyVariables is tested, so that method must run before this one, as it does in the
     * button handler.
     */
    private boolean isEmailAdded() {
        boolean valid=false;
        if(!addEmail.getText().toString().isEmpty()){
            if (isValidEmail(email)){
                valid=true;
            }else {
                addEmail.setError(getString(R.string.invalid_email));
                addEmail.requestFocus();
            }
        }else {
            Log.d(TAG, "isEmailAdded: ");
        }
        return valid;
    }

    /**
     * TextUtils.isEmpty covers both null and empty text before the platform email pattern has to
     * match the whole input.
     */
    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    /**
     * True as soon as openHours holds at least one day.
     */
    private boolean isOpenHoursAdded() {
        boolean valid=true;
        if(openHours.isEmpty()){
            Log.d(TAG, "isOpenHoursAdded: ");
            valid=false;
        }
        return valid;
    }

    private boolean isAddressAdded() {
        boolean valid=true;
        if(addAddress.getText().toString().isEmpty()){
            Log.d(TAG, "isAddressAdded: ");
            valid=false;
        }
        return valid;
    }

    private boolean isDescAdded() {
        boolean valid=true;
        if(addDescription.getText().toString().isEmpty()){
            Log.d(TAG, "isDescAdded: ");
            valid=false;
        }
        return valid;
    }

    private boolean isCategoryAdded() {
        boolean valid=true;
        if(tvCat.getText().toString().isEmpty()){
            Log.d(TAG, "isCategoryAdded: ");
            valid=false;
        }
        return valid;
    }

    /**
     * Tests serviceList and not the service text, so only services confirmed in the multi-choice
     * dialog count.
     */
    private boolean isServicesAdded() {
        boolean valid=true;
        if(serviceList.isEmpty()){
            Log.d(TAG, "isServicesAdded: ");
            valid=false;
        }
        return valid;
    }

    private boolean isWebSetCorrectly(){
        boolean valid=true;
        if (!addWeb.getText().toString().isEmpty()){
            if (android.util.Patterns.WEB_URL.matcher(addWeb.getText().toString()).matches()
                    && (addWeb.getText().toString().startsWith("https://") || addWeb.getText().toString().startsWith("http://"))) {
                web = addWeb.getText().toString();

            }else if (addWeb.getText().toString().toLowerCase().startsWith("www.")){
                web="http://"+addWeb.getText().toString();
            } else {
                addWeb.setError( getString(R.string.not_valid_Url));
                addWeb.requestFocus();
                valid=false;
            }
        }else {
            web = null;
        }
        return valid;
    }

    /**
     * The local id shadows the uid field, so this record gets a random key instead of the user's.
     * It uploads the given bytes, then writes a sample company straight to the inherited
     * dbCompanies reference with fixed sample values.
     */
    private void addDummyData(int idx, byte[] data){

        final String id=UUID.randomUUID().toString();
        final String name ="New Vállalat " + idx;

        // nextDouble returns a value in [0, 1), so the latitude falls in [47, 48) and the
        // longitude in [19.2, 20.2).
        final double latitude = 47+1*new Random().nextDouble();
        final double longitude= 19.2+1*new Random().nextDouble();

        String dummyImageId = UUID.randomUUID().toString();

        StorageReference storageRef = FirebaseStorage.getInstance().getReference("CompanyImages");
        storageRef.child(id).child(dummyImageId).putBytes(data).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                List<String> services = new ArrayList<String>();
                Map<String,Double> companyRating = new HashMap<String, Double>();
                companyRating.put("defaultRating",0.);
                services.add("heh");
                services.add("wow");
                String imageUrl = task.getResult().getDownloadUrl().toString();
                Companies dummyCompany=new Companies(id,name,"Zenekar","https://www.sample-vendor.example"
                        ,"Vállalat rövid leírása, bemutatkozása...","Budapest, 1000, Sample street, 1."
                        ,"0000000000",null,null,imageUrl,companyRating,services,null,"sample@vendor.example",null,null,null,null,new GeoPointResult(true,new GeoPoint(latitude,longitude)));
                // The coordinates are set on the object itself as well as being passed in the
                // GeoPointResult.
                dummyCompany.setCompanyLatitude(latitude);
                dummyCompany.setCompanyLongitude(longitude);
                dbCompanies.child(id).setValue(dummyCompany);
            }
        });

    }
    /**
     * Sorts a copy without regard to case and returns a new array, leaving the input array
     * untouched. For example, [b, A, c] becomes [A, b, c], and an empty array comes back empty.
     */
    private String[] sortByAlphabet(String[] array) {
        List<String> list=new ArrayList<>(Arrays.asList(array));
        Collections.sort(list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        String[] sorted=new String[list.size()];
        // The target array is sized to the list, so toArray fills it and returns that same array.
        array=list.toArray(sorted);
        return array;
    }
}
