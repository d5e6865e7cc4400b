/*
 * Lets a user sign in or create an account with email and password through FirebaseAuth, and sends
 * every success to openSearch, which starts SearchActivity and finishes this screen. onCreate
 * checks for a user who is still signed in before inflating any views, so in that case no field is
 * ever bound. Each button briefly disables itself through MultiClickPreventer and then calls
 * signIn or signUp. Those methods check the input locally and then wait on the auth task's
 * completion listener. A new account also has its name written to two database paths before the
 * search screen opens.
 */
package com.dratelin.weddingapp.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.dratelin.weddingapp.Objects.Defines;
import com.dratelin.weddingapp.Objects.UI.MultiClickPreventer;
import com.dratelin.weddingapp.R;

/**
 * The launcher. It signs a user in or up and then opens the search screen. It does not extend
 * BaseActivity, which needs a signed-in user.
 */
public class LoginActivity extends AppCompatActivity {

    private static final String TAG = "LoginActivity";

    private EditText edtName;
    private EditText edtEmail;
    private EditText edtPassword;
    private Button btnSignIn;
    private Button btnSignUp;

    private FirebaseAuth auth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        auth = FirebaseAuth.getInstance();

        // A user who is still signed in goes straight on.
        if (auth.getCurrentUser() != null) {
            // Returning before setContentView leaves every view field null; nothing reads them on
            // this path because openSearch finishes the activity.
            openSearch();
            return;
        }

        setContentView(R.layout.activity_login);
        edtName = (EditText) findViewById(R.id.edt_name);
        edtEmail = (EditText) findViewById(R.id.edt_email);
        edtPassword = (EditText) findViewById(R.id.edt_password);
        btnSignIn = (Button) findViewById(R.id.btn_sign_in);
        btnSignUp = (Button) findViewById(R.id.btn_sign_up);

        btnSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button before the request starts keeps a quick second tap from
                // sending a second sign-in during the preventer's delay.
                MultiClickPreventer.preventMultiClick(v);
                signIn();
            }
        });

        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                signUp();
            }
        });
    }

    private void signIn() {
        // Only the email is trimmed; the password is taken exactly as typed, so leading or
        // trailing spaces are part of it.
        String email = edtEmail.getText().toString().trim();
        String password = edtPassword.getText().toString();
        // An email of only spaces trims to empty and is refused here with a toast, but a password
        // made of spaces passes this check.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.all_filed_are_required, Toast.LENGTH_SHORT).show();
            return;
        }

        auth.signInWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            openSearch();
                        } else {
                            // Every kind of failure ends in the same auth_failed toast; the
                            // exception only goes to the log.
                            Log.w(TAG, "signIn failed", task.getException());
                            Toast.makeText(LoginActivity.this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    /**
     * The name is written under UserName/<uid>: an account without that entry is removed by
     * BaseActivity.validateUser. It is also the user's chat name.
     */
    private void signUp() {
        final String name = edtName.getText().toString().trim();
        String email = edtEmail.getText().toString().trim();
        String password = edtPassword.getText().toString();
        if (name.isEmpty() || email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.all_filed_are_required, Toast.LENGTH_SHORT).show();
            return;
        }
        // Six characters is the minimum checked before any request: a five-character password sets
        // an error on the field and sends nothing.
        if (password.length() < 6) {
            edtPassword.setError(getString(R.string.password_validation));
            return;
        }

        auth.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // getResult is read only after isSuccessful, because on a failed task
                            // it throws instead of returning.
                            String uid = task.getResult().getUser().getUid();
                            // Neither database write is awaited; openSearch runs as soon as both
                            // have been issued.
                            FirebaseDatabase.getInstance().getReference(Defines.DatabaseReferences.USERNAME_REF)
                                    .child(uid).setValue(name);
                            // The same name is the user's name in the chat.
                            FirebaseDatabase.getInstance().getReference(Defines.DatabaseReferences.MESSENGER_REF)
                                    .child(Defines.DatabaseReferences.MESSENGER_USERS_REF).child(uid)
                                    .child(Defines.DatabaseReferences.MESSENGER_USER_META_REF)
                                    .child(Defines.DatabaseReferences.MESSENGER_USER_META_NAME_REF).setValue(name);
                            openSearch();
                        } else {
                            Log.w(TAG, "signUp failed", task.getException());
                            Toast.makeText(LoginActivity.this, R.string.auth_failed, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    private void openSearch() {
        startActivity(new Intent(getApplicationContext(), SearchActivity.class));
        // Zero enter and exit animations make the switch to search instant, and finish takes the
        // login screen off the back stack, so Back does not return to it.
        overridePendingTransition(0, 0);
        finish();
    }
}
