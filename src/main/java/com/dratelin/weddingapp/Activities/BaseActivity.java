/*
 * Base screen shared by the app's activities, built on Firebase, Volley and a chat SDK. onCreate
 * binds the Firebase database and storage references and takes the signed-in user's id, then
 * checks for a node under "UserName". If that node is missing, it runs a chain of reads that
 * deletes the user's company, advert, favourites and to-do data, then deletes the account and
 * signs out. setContentView wires the bottom bar, where each button replaces this screen with
 * another, and onCreateOptionsMenu runs four reads that set the ownership flags and reveal menu
 * items. Subclasses use getUserMeta and getFavourites to fill companyMetaMap and userFavourites
 * before putExtraInIntent, and must call initVolley before getLocationFromAddressViaGoogleMaps.
 */
package com.dratelin.weddingapp.Activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Cache;
import com.android.volley.Network;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.backendless.geo.GeoPoint;
import com.braunster.chatsdk.Utils.helper.ChatSDKUiHelper;
import com.braunster.chatsdk.network.AbstractNetworkAdapter;
import com.braunster.chatsdk.network.BNetworkManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.dratelin.weddingapp.FirebasePlugin.BChatcatNetworkAdapter;
import com.dratelin.weddingapp.Objects.Model.Adverts;
import com.dratelin.weddingapp.Objects.Model.Companies;
import com.dratelin.weddingapp.Objects.Model.GoogleMapsResponse.GetLocationListener;
import com.dratelin.weddingapp.Objects.Model.GoogleMapsResponse.GoogleMapsResponse;
import com.dratelin.weddingapp.Objects.Results.GeoPointResult;
import com.dratelin.weddingapp.R;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener {


    private static final String TAG = "BaseActivity";

    private static final boolean USE_NOTIFICATIONS = false;

    // Bottom toolbar buttons
    private ImageButton searchButton;
    private ImageButton messageButton;
    private ImageButton todoButton;
    private ImageButton profileButton;
    private ImageButton favsButton;
    private ImageView ivBack;

    // Toolbar
    protected Toolbar toolbar;
    private Toolbar toolbarDown;

    // Firebase reference
    protected DatabaseReference dbUsers;
    protected DatabaseReference dbCompanies;
    protected DatabaseReference dbAdvert;
    protected DatabaseReference dbFavourite;
    protected DatabaseReference dbTodo;
    protected DatabaseReference dbPendingCompanies;
    protected DatabaseReference dbPendingAdverts;
    protected DatabaseReference dbChatUser;

    protected StorageReference stAdvertImages;
    protected StorageReference stCompanyImages;

    protected FirebaseUser user;
    protected String id;

    protected Companies currentCompany;
    /**
     * Armed by the first back press in exitOnBackPressed and reset by a delayed task, so only a
     * second press inside that window finishes the screen.
     */
    private boolean exit;

    /**
     * The four ownership flags start false and are set true only by the reads in
     * onCreateOptionsMenu; the profile button forwards their current values, which are still false
     * if those reads have not returned.
     */
    protected boolean hasPendingCompany;
    protected boolean hasPendingAdvert;
    protected boolean hasCompany;
    protected boolean hasAdvert;

    protected ChatSDKUiHelper chatSDKUiHelper;

    //Map to check if a company has chat user meta
    protected Map<String, Boolean> companyMetaMap;

    protected List<String> userFavourites;

    /** Volley request queue for HTTP GET */
    protected RequestQueue mRequestQueue;

    /**
     * Starts as an unsuccessful result and is replaced only when a geocoding response has at least
     * one match.
     */
    protected GeoPointResult result = new GeoPointResult(false);


    protected StringRequest request;
    protected ProgressDialog progressDialog;

    private DatabaseReference companyReference;
    private ValueEventListener userMetaListener;
    private ValueEventListener favouritesListener;
    private DatabaseReference advertsRef;
    protected GoogleMapsResponse googleMapsResponse;


    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // Keeps the window from resizing or panning when the soft keyboard opens, so the bottom
        // toolbar stays where the layout puts it.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        // Connect to DB
        dbUsers = FirebaseDatabase.getInstance().getReference("UserName");
        dbCompanies = FirebaseDatabase.getInstance().getReference("Company");
        dbAdvert = FirebaseDatabase.getInstance().getReference("Advert");
        dbFavourite = FirebaseDatabase.getInstance().getReference("Favourite");
        dbTodo = FirebaseDatabase.getInstance().getReference("TODO");
        // Root of the chat SDK's user records; getUserMeta watches it and updateChatUsername
        // writes meta entries below it.
        dbChatUser = FirebaseDatabase.getInstance().getReference("MessengerTestRoot").child("users").getRef();
        dbPendingCompanies = FirebaseDatabase.getInstance().getReference("Pending").child("Companies").getRef();
        dbPendingAdverts = FirebaseDatabase.getInstance().getReference("Pending").child("Adverts").getRef();

        //storage childs
        stAdvertImages = FirebaseStorage.getInstance().getReference("AdvertImages");
        stCompanyImages = FirebaseStorage.getInstance().getReference("CompanyImages");

        // Get user from FAuth
        user = FirebaseAuth.getInstance().getCurrentUser();
        // Requires a signed-in user: getUid is called on the current user with no null check, and
        // every per-user path in this class is built from this id.
        id = user.getUid();
        exit = false;


        // initialize HashMap to store the companies meta data if they have any
        companyMetaMap = new HashMap<>();
        userFavourites = new ArrayList<>();


        // Starts the chain of asynchronous removals; onCreate returns at once, and the deletion
        // work runs later in database callbacks.
        validateUser();


        //Registered the user to get Chat Notifications
        subscribeToChatNotification();

    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the two continuing listeners are kept in fields; the single-value reads end on
        // their own after one callback, so they need no removal here.
        if (userMetaListener != null) {
            dbChatUser.removeEventListener(userMetaListener);
        }
        if (favouritesListener != null) {
            dbFavourite.child(id).removeEventListener(favouritesListener);
        }
    }


    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // Views are looked up only after the layout is inflated; a layout without these ids leaves
        // the fields null.
        super.setContentView(layoutResID);

        // Assign views
        toolbar = (Toolbar) findViewById(R.id.include_toolbar_up);
        toolbarDown = (Toolbar) findViewById(R.id.include_toolbar_down);
        searchButton = (ImageButton) findViewById(R.id.btn_search);
        messageButton = (ImageButton) findViewById(R.id.btn_messages);
        todoButton = (ImageButton) findViewById(R.id.btn_todo);
        profileButton = (ImageButton) findViewById(R.id.btn_profile);
        favsButton = (ImageButton) findViewById(R.id.btn_favs);

        // A layout without the top toolbar keeps the default action bar, so onCreateOptionsMenu
        // still has a bar to attach the menu to.
        if(null != toolbar) {
            setSupportActionBar(toolbar);
        }

        // The bottom buttons get listeners only when the layout includes the bottom toolbar;
        // without it they are never registered with this class.
        if(null != toolbarDown){
            searchButton.setOnClickListener(this);
            messageButton.setOnClickListener(this);
            todoButton.setOnClickListener(this);
            profileButton.setOnClickListener(this);
            favsButton.setOnClickListener(this);
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                // Each bottom-bar target starts with no transition animation and this screen
                // finishes, so switching tabs replaces the current screen instead of stacking
                // screens on the back stack.
                startActivity(new Intent(getApplicationContext(), SearchActivity.class));
                overridePendingTransition(0, 0);
                finish();
                break;
            case R.id.btn_messages:
                startActivity(new Intent(getApplicationContext(), ConversationsActivity.class));
                overridePendingTransition(0, 0);
                finish();
                break;
            case R.id.btn_todo:
                startActivity(new Intent(getApplicationContext(), TodoActivity.class));
                overridePendingTransition(0, 0);
                finish();
                break;
            case R.id.btn_profile:
                Intent profileIntent = new Intent(getApplicationContext(), ProfileActivity.class);
                // The profile screen gets the four ownership flags from whatever the menu reads
                // have set so far.
                profileIntent.putExtra("hasCompany", hasCompany);
                profileIntent.putExtra("hasAdvert", hasAdvert);
                profileIntent.putExtra("hasPendingCompany", hasPendingCompany);
                profileIntent.putExtra("hasPendingAdvert", hasPendingAdvert);

                startActivity(profileIntent);
                overridePendingTransition(0, 0);
                finish();
                break;

            case R.id.btn_favs:
                startActivity(new Intent(getApplicationContext(), FavoritesActivity.class));
                overridePendingTransition(0, 0);
                finish();
                break;


        }
    }


    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {


        // Registered before the menu is inflated; the callbacks run later and index menu items 0
        // and 1, so they rely on inflation being done by then. Item 0 is shown for a pending or
        // approved company, and item 1 for a pending or approved advert.
        dbPendingCompanies.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(dataSnapshot.hasChild(id)){
                    hasPendingCompany = true;
                    menu.getItem(0).setVisible(true);
                    menu.getItem(0).setEnabled(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        dbCompanies.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if(dataSnapshot.hasChild(id)){
                    // The loaded company is also pushed to its chat record, so the chat name and
                    // picture match the company data each time the menu is built.
                    currentCompany = dataSnapshot.child(id).getValue(Companies.class);

                    if (currentCompany != null){
                        updateChatUsername(currentCompany);
                    }

                    hasCompany = true;
                    menu.getItem(0).setVisible(true);
                    menu.getItem(0).setEnabled(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        dbPendingAdverts.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(id)){
                    hasPendingAdvert =true;
                    menu.getItem(1).setVisible(true);
                    menu.getItem(1).setEnabled(true);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

        dbAdvert.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                if (dataSnapshot.hasChild(id)){
                    hasAdvert =true;
                    menu.getItem(1).setVisible(true);
                    menu.getItem(1).setEnabled(true);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });


        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // This local id is the menu item id and shadows the user id field inside this method.
        int id = item.getItemId();

        switch (id) {
            case R.id.mnu_company:
                // Unlike the bottom-bar buttons, menu targets open without finishing this screen,
                // so back returns here.
                startActivity(new Intent(getApplicationContext(), NewCompanyActivity.class));
                overridePendingTransition(0, 0);
                break;
            case R.id.mnu_advert:
                startActivity(new Intent(getApplicationContext(), NewAdActivity.class));
                overridePendingTransition(0, 0);
                break;
            case R.id.mnu_contact:
                startActivity(new Intent(getApplicationContext(), ContactActivity.class));
                overridePendingTransition(0, 0);
                break;
            case R.id.mnu_logOut:
                signOut();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    protected void signOut() {
        // Signs out before opening the login screen and finishing, so the login screen sees no
        // current user.
        FirebaseAuth.getInstance().signOut();
        Toast.makeText(this, R.string.mnu_logOut, Toast.LENGTH_SHORT).show();
        startActivity(new Intent(getApplicationContext(), LoginActivity.class));
        overridePendingTransition(0, 0);
        finish();
    }

    public void exitOnBackPressed() {

        if (exit) {
            finish();
        } else {
            Toast.makeText(getApplicationContext(), R.string.toast_exit, Toast.LENGTH_LONG).show();
            exit = true;
            // Clears the flag after 3 * 1000 = 3000 ms; for example, a second press at 2 seconds
            // exits, while one at 4 seconds shows the toast again.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    exit = false;
                }
            }, 3 * 1000);
        }

    }

    /*<------------------------------------------------------------------------------------------------->*/
    /* Network and BChatSDK Methods*/
    /*<------------------------------------------------------------------------------------------------->*/

    public AbstractNetworkAdapter getNetworkAdapter(){
        // Returns whatever adapter is set on the shared manager, so initChatSDK must have run
        // first.
        return BNetworkManager.sharedManager().getNetworkAdapter();
    }

    protected void initChatSDK() {

        // The manager is initialized before the adapter is attached, and the UI helper is created
        // last.
        BNetworkManager.init(getApplicationContext());

        BChatcatNetworkAdapter adapter = new BChatcatNetworkAdapter(getApplicationContext());
        BNetworkManager.sharedManager().setNetworkAdapter(adapter);


        initUiHelper();
    }

    protected void initUiHelper(){
        chatSDKUiHelper = ChatSDKUiHelper.initDefault();
    }

    protected void initChatSDKUserWithAuthentication() {
        // Needs the adapter set by initChatSDK, which is why initializeBUserAndUpdate calls it
        // after that method.
        getNetworkAdapter().checkUserAuthenticated();
    }

    protected void initializeBUserAndUpdate(){
        // The UI helper is initialized here and again inside initChatSDK through initUiHelper, and
        // the last call's result is kept in chatSDKUiHelper.
        ChatSDKUiHelper.initDefault();
        initChatSDK();
        initChatSDKUserWithAuthentication();
    }

    protected void subscribeToChatNotification() {
    }

    protected void unsubscribeFromChatNotification() {
        // The topic name is the user id prefixed with "/topics/".
        FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/" + id);
    }


    /*<------------------------------------------------------------------------------------------------->*/
    /* Progress Dialog*/
    /*<------------------------------------------------------------------------------------------------->*/


    protected void initAndShowProgressDialog(String message) {
        // Each call makes a new dialog and overwrites the field, so dismissProgressDialog closes
        // only the newest one.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(message);
        // Not cancelable, so the user cannot dismiss it; it stays until code calls
        // dismissProgressDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    protected void dismissProgressDialog() {
        // Safe to call before any dialog exists; this happens in both geocoding callbacks and can
        // repeat in the success path.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    /*<------------------------------------------------------------------------------------------------->*/
    /* DB no UUID User handler*/
    /*<------------------------------------------------------------------------------------------------->*/
    private void validateUser(){
        // A user who is authenticated but has no child under "UserName" is treated as removed and
        // has all their data deleted.
        dbUsers.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {

                if (!dataSnapshot.hasChild(id)){
                    deleteUserCompany();
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    private void deleteUserCompany(){
        // Each deletion step starts the next only inside its own onDataChange, so the order is
        // company, advert, favourites, to-do, account; if a read is cancelled, the chain stops
        // there.
        dbCompanies.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "#1# deleteUserComapny ");
                if (dataSnapshot.hasChild(id)){
                    Companies company = dataSnapshot.child(id).getValue(Companies.class);
                    dbCompanies.child(id).removeValue();

                    // Delete Images from company
                    stCompanyImages.child(id).child(company.getCompanyImageId()).delete();
                }
                // Runs whether or not the user had a company, so users with no company still reach
                // the later steps.
                deleteUserAdvert();

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    private void deleteUserAdvert(){
        dbAdvert.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "#1# deleteUserAdvert ");
                if (dataSnapshot.hasChild(id)){
                    Adverts advert = dataSnapshot.child(id).getValue(Adverts.class);
                    dbAdvert.child(id).removeValue();

                    // Delete Images from advert
                    stAdvertImages.child(id).child(advert.getAdvertsImgId()).delete();
                }
                deleteUserFavourite();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    private void deleteUserFavourite(){
        dbFavourite.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "#1# deleteUserFavourite ");
                if (dataSnapshot.hasChild(id)){
                    dbFavourite.child(id).removeValue();
                }
                deleteUserTodo();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }
    private void deleteUserTodo(){
        dbTodo.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "#1# deleteUserTodo ");
                if (dataSnapshot.hasChild(id)){
                    dbTodo.child(id).removeValue();
                }
                // Last step: the auth account is deleted, then signOut opens the login screen and
                // finishes this one, and the toast explains the removal.
                user.delete();
                signOut();
                Toast.makeText(BaseActivity.this, R.string.user_is_removed_by_the_admin, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /*<------------------------------------------------------------------------------------------------->*/
    /* Favourites and startActivity for other Activities*/
    /*<------------------------------------------------------------------------------------------------->*/

    /**
     * This method accepts a company, checks the given map of companies that have user meta to see if the company has it
     * and checks if this company is in the user favourites list.
     * Sets the intent for the activity with the company with the 2 parameters that could be true
     * @param companyMetaMap
     * @param userFavourites
     * @param company
     * @return  Intent to start an Activity
     */
    protected Intent putExtraInIntent(Map<String, Boolean> companyMetaMap, List<String> userFavourites, Companies company) {
        // The returned intent always targets CompanyActivity and carries the company itself plus
        // two booleans under the keys below.
        Intent intent = new Intent(getApplicationContext(), CompanyActivity.class);
        // The map value is a Boolean unboxed into a primitive, so the company id must already be
        // in the map, which getUserMeta fills for the companies it was given.
        boolean hasMeta = companyMetaMap.get(company.getCompanyId());
        // A plain list lookup on the company id; an empty list, as set by getFavourites when the
        // user has none, gives false.
        boolean isFavourite = userFavourites.contains(company.getCompanyId());
        intent.putExtra("company_to_new_activity", company);
        intent.putExtra("company_user_meta_data", hasMeta);
        intent.putExtra("is_favourite", isFavourite);

        Log.d("ExtrasPUT", "hasMeta: " + hasMeta + "       isFavourite:" + isFavourite + "         companyName: " + company.getCompanyName());

        return intent;
    }

    /**
     * This method accepts a list of companies and checks in the ChatSDK users branch
     * whether each company has the node meta.
     * Populates the internal map to check out if a company has user meta
     * @param companiesList
     */
    protected void getUserMeta(final List<Companies> companiesList) {

        // This is a continuing listener, not a single read. The map entries for the given list are
        // rewritten on every change under the users branch. A new call replaces the earlier
        // listener, and the last one is removed in onDestroy.
        if (userMetaListener != null) {
            // Removing the earlier listener first keeps one active listener, so a second call with
            // a new list does not leave the old list's listener running too.
            dbChatUser.removeEventListener(userMetaListener);
        }
        userMetaListener = dbChatUser.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (Companies c : companiesList) {
                    // A company counts as having meta when users/<company id>/meta exists; for
                    // example, with companies A and B where only A has meta, the map becomes
                    // A=true, B=false.
                    boolean hasMeta = dataSnapshot.child(c.getCompanyId()).child("meta").exists();
                    // Entries are only added or overwritten; ids from an earlier list stay in the
                    // map with their last values.
                    companyMetaMap.put(c.getCompanyId(), hasMeta);
                }

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Listens to the user's favourites in the db and keeps userFavourites up to date. A new call
     * replaces the earlier listener, and the last one is removed in onDestroy.
     */
    protected void getFavourites() {

        if (favouritesListener != null) {
            // Removed from the same child path it was added to, which must match for the removal
            // to reach it.
            dbFavourite.child(id).removeEventListener(favouritesListener);
        }
        favouritesListener = dbFavourite.child(id).addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // The value stored under Favourite/<user id> is cast to a list of company ids and
                // replaces the whole field on each change.
                userFavourites = (List<String>) dataSnapshot.getValue();
                // No favourites node gives a null value; it is swapped for an empty list so
                // contains in putExtraInIntent still works.
                if (userFavourites == null) {
                    userFavourites = new ArrayList<>();
                    userFavourites.clear();
                }

                Log.d("favourites", "snapshot: " + dataSnapshot.toString() + " " + dataSnapshot);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    protected void initVolley() {




        /**     Volley code implementation    */
        Cache cache = new DiskBasedCache(getCacheDir(), 1024 * 1024); // 1MB cap
        // Set up the network to use HttpURLConnection as the HTTP client.
        Network network = new BasicNetwork(new HurlStack());
        // Instantiate the RequestQueue with the cache and network.
        mRequestQueue = new RequestQueue(cache, network);
        // Start the queue
        mRequestQueue.start();
    }

    protected void getLocationFromAddressViaGoogleMaps(String strAddress, final AlertDialog locationDialog, final GetLocationListener listener) {

        // The address is URL-encoded, so spaces become plus signs; String.valueOf turns a null
        // address into the text "null" instead of throwing.
        String url = "http://maps.google.com/maps/api/geocode/json?address="
                + URLEncoder.encode(String.valueOf(strAddress)) + "&ka&sensor=false";

        // Kept in a field, so only the latest request is held here, though each one is still added
        // to the queue.
        request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // The progress dialog is closed as soon as any response arrives, before parsing,
                // so it also closes when there are no matches.
                dismissProgressDialog();

                // The JSON is mapped with Gson onto GoogleMapsResponse, and the code reads
                // getResults on it with no null check.
                googleMapsResponse = new Gson().fromJson(response, GoogleMapsResponse.class);
                if (googleMapsResponse.getResults().size() != 0) {
                    // Only the first match is used; later results are ignored.
                    double lat = googleMapsResponse.getResults().get(0).getGeometry().getLocation().getLat();
                    double lng = googleMapsResponse.getResults().get(0).getGeometry().getLocation().getLng();

                    // Set latitude and Longitude
                    result = new GeoPointResult(true, new GeoPoint(lat, lng));
                    dismissProgressDialog();
                    // Close dialog
                    if (locationDialog != null) {
                        locationDialog.dismiss();
                    }

                    // launch callback passing the geopoint response
                    if (listener != null) {
                        listener.getLocationFinished(result);
                    } else {
                        Log.w("Listener", "Not added, getLocation in NewCompany");
                    }


                    Log.d(TAG, "#### maps ####: " + lat + " " + lng);
                } else {
                    // With no matches the location dialog stays open and the listener is not
                    // called, so the user can enter another address.
                    Toast.makeText(BaseActivity.this, getString(R.string.toast_invalid_address), Toast.LENGTH_SHORT).show();
                    Log.e("GoogleMapsResponse", "RESULT OF THE REQUEST IS A NULL LIST");
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or HTTP error both dialogs close and only a log entry is written;
                // the listener is not called.
                dismissProgressDialog();

                if (locationDialog != null) {
                    locationDialog.dismiss();
                }
                Log.e("Volley ERROR", " REQUEST ERROR: " + error);
            }
        });
        // Add the request to the RequestQueue.
        mRequestQueue.add(request);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Turns off the transition animation on back, matching the zero animations used when
        // screens are opened.
        overridePendingTransition(0, 0);
    }


    protected void updateChatUsername(Companies currentCompany) {
        if (currentCompany != null) {
            // Writes under the company id, not the signed-in user id, setting name, pictureURL and
            // pictureURLThumbnail; both pictures get the same company image URL.
            FirebaseDatabase.getInstance().getReference("MessengerTestRoot").child("users").child(currentCompany.getCompanyId()).child("meta").child("name").setValue(currentCompany.getCompanyName());
            FirebaseDatabase.getInstance().getReference("MessengerTestRoot").child("users").child(currentCompany.getCompanyId()).child("meta").child("pictureURL").setValue(currentCompany.getCompanyImageUrl());
            FirebaseDatabase.getInstance().getReference("MessengerTestRoot").child("users").child(currentCompany.getCompanyId()).child("meta").child("pictureURLThumbnail").setValue(currentCompany.getCompanyImageUrl());
        } else Log.e("ERROR", "UPDATE ERROR, COMPANY IS NULL");

    }

    protected void updateChatUsername(String userName) {
        if (userName != null) {
            // Sets the chat name for the signed-in user and removes both picture entries, leaving
            // the chat profile with a name only; a null name writes nothing.
            FirebaseDatabase.getInstance().getReference("MessengerTestRoot").child("users").child(id).child("meta").child("name").setValue(userName);
            FirebaseDatabase.getInstance().getReference("MessengerTestRoot").child("users").child(id).child("meta").child("pictureURLThumbnail").removeValue();
            FirebaseDatabase.getInstance().getReference("MessengerTestRoot").child("users").child(id).child("meta").child("pictureURL").removeValue();
        }

    }

    protected void updateChatUsername(String userName, String imageURL) {
        if (userName != null) {
            // Like the single-argument version, but stores the same image URL as both picture and
            // thumbnail instead of removing them.
            FirebaseDatabase.getInstance().getReference("MessengerTestRoot").child("users").child(id).child("meta").child("name").setValue(userName);
            FirebaseDatabase.getInstance().getReference("MessengerTestRoot").child("users").child(id).child("meta").child("pictureURLThumbnail").setValue(imageURL);
            FirebaseDatabase.getInstance().getReference("MessengerTestRoot").child("users").child(id).child("meta").child("pictureURL").setValue(imageURL);
        }

    }

}
