/*
 * Lets the signed-in user create, edit or delete one advert, keyed everywhere by their user id. On
 * start two single reads run: a pending entry blocks the screen with a dialog, a live record in
 * "Advert" fills the form and switches the button to save mode, and finding neither shows a
 * creation prompt. Picking a gallery image stores the full bitmap plus a fresh random id. On
 * submit the image is cropped to 400x400, JPEG-encoded and uploaded under
 * AdvertImages/uid/imageId. The record then goes to the pending list for a new advert, or straight
 * to "Advert" for an edit.
 */
package com.dratelin.weddingapp.Activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.dratelin.weddingapp.R;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;

public class NewAdActivity extends BaseActivity {

    /**
     * Request code sent with the gallery intent and matched in onActivityResult, so other results
     * are ignored.
     */
    private static int IMAGE_FROM_GALLERY = 1;
    private static final String TAG = "NewAdActivity";

    private EditText adTitle;
    private EditText adText;
    private ImageView ivAdImage;
    private ImageView ivDelAdvert;
    private Button btnAddAdvert;
    private String title;
    private String text;
    /**
     * Full-size bitmap from the last gallery pick and the only source for the thumbnail and upload
     * bytes. It stays null until a pick, which is why updateAdvert only compresses when imageId
     * has changed.
     */
    private Bitmap companyImage;
    /**
     * Null until a live advert loads or an image is picked. isImageAdded treats non-null as "an
     * image is present", and updateAdvert compares it with the stored id to detect a new picture.
     */
    private String imageId;
    /**
     * The user's uid, used as the child key in both database nodes and as the first folder of the
     * storage path.
     */
    private String id;
    private FirebaseUser user;
    private TextView tvTitle;
    private StorageReference mStorage;
    private DatabaseReference adRef;
    private ProgressDialog uploadDialog;
    /**
     * Set only when "Advert" holds a record under this uid. Delete and update read it, and the
     * delete icon is only made visible in that case.
     */
    private Adverts currentAdvert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_ad);

        //------------------------------------------>>views
        tvTitle = (TextView) findViewById(R.id.toolbar_text);
        adTitle = (EditText) findViewById(R.id.edit_text_add_adtitle);
        adText = (EditText) findViewById(R.id.edit_text_add_adtext);
        ivAdImage = (ImageView) findViewById(R.id.iv_adImg);
        btnAddAdvert = (Button) findViewById(R.id.btn_start_ad);
        ivDelAdvert = (ImageView) findViewById(R.id.iv_delAdvert);

        ivDelAdvert.setVisibility(View.GONE);
        tvTitle.setText(R.string.ad_title);

        uploadDialog = new ProgressDialog(this);
        uploadDialog.setCancelable(false);
        mStorage = FirebaseStorage.getInstance().getReference("AdvertImages");
        adRef = FirebaseDatabase.getInstance().getReference("Advert");
        user = FirebaseAuth.getInstance().getCurrentUser();
        id = user.getUid();

        //---------------------------------------------->>on click image
        ivAdImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        //---------------------------------------------->>on click start a ad or save
        btnAddAdvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label picks the path. It reads start_ad unless checkAdvertExistence
                // has found a live advert and relabelled it save.
                if (btnAddAdvert.getText().toString().equals(getString(R.string.start_ad))) {
                    createNewAdvert();
                } else {
                    // Edit path: the fields are read and validated before asking for confirmation,
                    // and nothing is written until the user confirms.
                    setAdVariables();
                    if (isProvideRequestedFields()) {
                        showUpdateDialogConfirm();

                    }
                }
            }
        });

        //---------------------------------------->>on click del
        ivDelAdvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeleteAdvertDialog();
            }
        });
        //---------------------------------------->>back arrow
        ImageView ivBack = (ImageView)toolbar.findViewById(R.id.toolbar_action_bar_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });
        // The two checks run independently and their callbacks arrive asynchronously in either
        // order. Each one only shows a dialog or fills the form for its own case.
        checkPendingStatus();
        checkAdvertExistence();
    }

    //---------------------------------------->>check pending list
    private void checkPendingStatus(){

        dbPendingAdverts.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A pending entry takes priority, and the live "Advert" node is only queried when
                // the user has nothing pending.
                if (dataSnapshot.hasChild(id)){
                    showPendingStatusDialog();

                }else{
                    dbAdvert.addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(DataSnapshot dataSnapshot) {
                            // A uid with a live advert gets no prompt here, because
                            // checkAdvertExistence fills the form for that case.
                            if (!dataSnapshot.hasChild(id)){
                                showAdvertCreationDialog();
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


    //---------------------------------------->>pending status dialog
    private void showPendingStatusDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.pending_status_title);
        builder.setMessage(R.string.pending_advert_status_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both buttons leave the screen, and the dialog is made non-cancelable below, so a
                // user with a pending advert cannot stay to edit.
                onBackPressed();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    //------------------------------------->>delete advert dialog
    private void showDeleteAdvertDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.delete_advert_title);
        builder.setMessage(R.string.delete_advert_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteAdvert();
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
    //---------------------------------------------->>delete advert
    private void deleteAdvert() {
        // Removes the record and the stored image and leaves at once, without waiting for either
        // removal to finish.
        adRef.child(id).removeValue();
        // Same uid/imageId path the upload used, so the stored id locates the file.
        mStorage.child(id).child(currentAdvert.getAdvertsImgId()).delete();
        onBackPressed();
    }

    //---------------------------------------------->>check advert exist
private void checkAdvertExistence(){
    adRef.addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            if (dataSnapshot.hasChild(id)){
                // Maps the child into Adverts and mirrors its fields into the form, switching the
                // screen into save mode.
                currentAdvert = dataSnapshot.child(id).getValue(Adverts.class);
                btnAddAdvert.setText(R.string.save);
                adTitle.setText(currentAdvert.getAdvertsTitle());
                adText.setText(currentAdvert.getAdvertsDetails());
                // Seeding imageId with the stored id lets isImageAdded pass without a new pick. It
                // also makes updateAdvert see "unchanged" until the user picks another picture.
                imageId = currentAdvert.getAdvertsImgId();
                // Shows the stored image from its URL, using the placeholder both while loading
                // and if loading fails.
                Picasso.with(getApplicationContext())
                        .load(currentAdvert.getAdvertsImgUrl())
                        .placeholder(R.mipmap.placeholder)
                        .error(R.mipmap.placeholder)
                        .into(ivAdImage);
                ivDelAdvert.setVisibility(View.VISIBLE);

            }
        }
        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    });
}

    //---------------------------------------->>advert creation dialog
    private void showAdvertCreationDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.advert_creation_title);
        builder.setMessage(R.string.advert_creation_message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            // An empty handler: the dialog just closes and the user stays to fill the form.
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               onBackPressed();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

    }

    //------------------------------------->>open gallery
    private void openGallery(){
        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(galleryIntent, IMAGE_FROM_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick fails this check and leaves the previous bitmap and id untouched.
        if (requestCode == IMAGE_FROM_GALLERY && resultCode == RESULT_OK) {
            Uri uri = data.getData();
            try {
                companyImage = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                ivAdImage.setImageBitmap(getThumbnailImage());
                // A new random id on every pick means an upload never overwrites the old file. For
                // example, a stored id "a" followed by a pick gives a UUID that differs from "a",
                // so updateAdvert takes the upload branch.
                imageId = UUID.randomUUID().toString();

            } catch (IOException e) {
                // If getBitmap throws, companyImage is not reassigned and imageId is not replaced,
                // so validation still sees the earlier state.
                e.printStackTrace();
            }
        }
    }

    //--------------------------------------------->>get thumbnail image
    private Bitmap getThumbnailImage(){
        int THUMBSIZE = 400;
        // Scales and centre-crops to a 400x400 square whatever the source aspect. For example,
        // 1200x800 is scaled to 600x400 and the middle 400 columns are kept.
        Bitmap thumbnailImage = ThumbnailUtils.extractThumbnail(companyImage, THUMBSIZE, THUMBSIZE);
        return thumbnailImage;
    }

    //--------------------------------------------->>compress image
    private byte[] compressImage(){
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Rebuilds the thumbnail from companyImage on every call and encodes it at quality 100.
        // The upload is the cropped square, not the original picture.
        getThumbnailImage().compress(Bitmap.CompressFormat.JPEG,100, byteArrayOutputStream);
        byte[] data = byteArrayOutputStream.toByteArray();
        return data;
    }

    //--------------------------------------------->>create new advert
    private void createNewAdvert() {
        setAdVariables();

        // Validation shows its own toasts, so a failed check simply returns with no dialog shown.
        if (isProvideRequestedFields()) {
            uploadDialog.setMessage(getResources().getString(R.string.upload_advert_in_progress));
            uploadDialog.show();

            // The bytes are taken once and marked final for use inside the listener.
            final byte[] data = compressImage();
            StorageReference filepath = mStorage.child(id).child(imageId);
            filepath.putBytes(data).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                    if (task.isSuccessful()) {
                        uploadDialog.dismiss();
                        // The download URL comes from the finished upload snapshot and is stored
                        // in the record so viewers can load the image directly.
                        String imageUrl = task.getResult().getDownloadUrl().toString();
                        Adverts advert = new Adverts(id, title, text, imageId, imageUrl);

                        // New adverts are written under the pending list, not "Advert". That is
                        // why checkPendingStatus blocks later visits until the entry leaves that
                        // list.
                        dbPendingAdverts.child(id).setValue(advert);
                        Toast.makeText(NewAdActivity.this, R.string.ad_created, Toast.LENGTH_LONG).show();
                        Intent nextAct = new Intent(getApplicationContext(), SearchActivity.class);
                        // Clearing the task makes SearchActivity the new root, so Back cannot
                        // return to this form.
                        nextAct.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(nextAct);
                        overridePendingTransition(0, 0);
                        finish();
                    } else {
                        uploadDialog.dismiss();
                        Toast.makeText(NewAdActivity.this, R.string.image_upload_fail, Toast.LENGTH_LONG).show();

                    }
                }
            });
        }
    }

    //--------------------------------------------->>update confirm
    private void showUpdateDialogConfirm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.save);
        builder.setMessage(R.string.update_confirm);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateAdvert();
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

    //--------------------------------------------->>save new edits
    private void updateAdvert() {

        uploadDialog.setMessage(getResources().getString(R.string.upload_advert_in_progress));
        uploadDialog.show();

        // Check if the image changes and also update the image url
        if (!imageId.equals(currentAdvert.getAdvertsImgId())){

            // The old image is deleted once the new one is uploaded, so a failed upload keeps it.
            final StorageReference deleteImage = mStorage.child(id).child(currentAdvert.getAdvertsImgId());

            // This branch is only reached when imageId differs from the stored one, which happens
            // only after a pick, so companyImage is set here.
            final byte[] data = compressImage();
            StorageReference filepath = mStorage.child(id).child(imageId);
            filepath.putBytes(data).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                    if (task.isSuccessful()) {
                        uploadDialog.dismiss();
                        // The old file is removed only after the new upload succeeded, and the
                        // code does not wait for the delete to finish.
                        deleteImage.delete();
                        String imageUrl = task.getResult().getDownloadUrl().toString();
                        Adverts advert = new Adverts(id, title, text, imageId, imageUrl);

                        // Edits write straight to "Advert", replacing the whole record and
                        // bypassing the pending list.
                        adRef.child(id).setValue(advert);
                        Toast.makeText(NewAdActivity.this, R.string.update_advert_successfully, Toast.LENGTH_SHORT).show();
                        // Reloading refreshes currentAdvert, so a second save compares against the
                        // newly uploaded image id instead of the old one.
                        checkAdvertExistence();
                    } else {
                        uploadDialog.dismiss();
                        Toast.makeText(NewAdActivity.this, R.string.image_upload_fail, Toast.LENGTH_LONG).show();

                    }
                }
            });
        }else {

            // The image is unchanged, so there is no upload and the stored download URL is reused.
            uploadDialog.dismiss();
            String imageUrl = currentAdvert.getAdvertsImgUrl();
            Adverts advert = new Adverts(id, title, text, imageId, imageUrl);

            adRef.child(id).setValue(advert);
            Toast.makeText(NewAdActivity.this, R.string.update_advert_successfully, Toast.LENGTH_SHORT).show();
            checkAdvertExistence();
        }

    }

    //---------------------------------------------->>set ad variables
    private void setAdVariables() {
        // Raw text, not trimmed, so a title of only spaces counts as provided.
        title = adTitle.getText().toString();
        text = adText.getText().toString();
    }

    //--------------------------------------------->>is requested field provided
    private boolean isProvideRequestedFields() {
        boolean result = false;
        // && stops at the first failing check. An empty title gives only the general toast, while
        // a title and text without an image give both the add_image toast and the general one.
        if (isTitleAdded() && isTextAdded() && isImageAdded()) {
            result = true;
        } else {
            Toast.makeText(NewAdActivity.this, R.string.all_filed_are_required, Toast.LENGTH_SHORT).show();
        }
        return result;

    }

    //--------------------------------------------->>is image added
    private boolean isImageAdded() {
        boolean result = false;
        if (imageId != null) {
            result = true;
        } else {
            Toast.makeText(NewAdActivity.this, R.string.add_image, Toast.LENGTH_SHORT).show();
        }

        return result;
    }

    //--------------------------------------------->>is title added
    private boolean isTitleAdded() {
        // Reads the EditText directly instead of the title field, so the result matches what is on
        // screen even if setAdVariables was not called.
        return !adTitle.getText().toString().isEmpty();

    }

    //--------------------------------------------->>is ad text added
    private boolean isTextAdded() {
        return !adText.getText().toString().isEmpty();
    }


}
