/*
 * Holds one process-wide session for the signed-in Firebase user: the app's User record, whether
 * that user owns a company, and the company itself. The three values live in static fields, so
 * every instance shares them and they survive replacement of the singleton. update() clears them
 * and rebuilds the instance from the current Firebase user. The private loaders fill these fields
 * asynchronously from the "User" and "Company" nodes.
 */
package com.dratelin.weddingapp.Objects;

import android.util.Log;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dratelin.weddingapp.Objects.Model.Companies;
import com.dratelin.weddingapp.Objects.Model.User;

public class SessionManager {

    private static final String TAG = "SessionManager";
    private static SessionManager instance;

    /**
     * Creates the singleton on the first call, from FirebaseAuth's current user, and returns that
     * same instance after that.
     */
    public static SessionManager getInstance(){
        if(instance==null){
            instance = new SessionManager(FirebaseAuth.getInstance().getCurrentUser());
        }
        return instance;
    }

    /**
     * The constructor calls getUid on the user it is given, so a signed-in user is required
     * whenever an instance is built.
     */
    private SessionManager (FirebaseUser fbUser){
        createLoginSession(fbUser);
    }

    private void createLoginSession(FirebaseUser fbUser){
        fbUser.getUid();
    }

    /**
     * Call this after the signed-in user changes. It resets the cached user and company before it
     * builds a new instance for whoever is signed in now.
     */
    public void update(){
        instance = null;
        user=null;
        hasCompany=false;
        company=null;
        instance = new SessionManager(FirebaseAuth.getInstance().getCurrentUser());
        Log.e(TAG,"SessionManager updated");
    }

    private void getUserFromDatabase(String uid){
        FirebaseDatabase.getInstance().getReference("User").child(uid).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // This runs later, in the listener callback, so getUser can still return null or
                // an older value until the read completes.
                user = dataSnapshot.getValue(User.class);
                Log.d("user", "saved user: " + user.getUserId());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG,databaseError.toString());
            }
        });
    }

    private void getCompanyFromDatabase(){
        FirebaseDatabase.getInstance().getReference("Company").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Companies are keyed by owner user id, so the user must already be loaded. If the
                // child is absent, hasCompany becomes false, but any earlier company value stays
                // in place.
                if (dataSnapshot.child(user.getUserId()).exists()){
                    hasCompany = true;
                    company = dataSnapshot.child(user.getUserId()).getValue(Companies.class);
                    Log.d(TAG, "company retrieved " + company.getCompanyName());
                } else {
                    hasCompany = false;
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.e(TAG,databaseError.toString());
            }
        });
    }

    public boolean getHasCompany() {
        return hasCompany;
    }

    public void setHasCompany(boolean hasCompany) {
        // The setters write the shared static fields, so a change is visible through any instance
        // until update clears it.
        SessionManager.hasCompany = hasCompany;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        SessionManager.user = user;
    }

    public Companies getCompany() {
        return company;
    }

    public void setCompany(Companies company) {
        SessionManager.company = company;
    }

    protected static User user;
    protected static boolean hasCompany;
    protected static Companies company;

}
