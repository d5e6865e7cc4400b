/*
 * Shows the companies the signed-in user marked as favourites, and opens a company's profile when
 * its row is tapped. A persistent listener on the Favourite node reads the user's list of company
 * ids. Each change re-attaches a listener on the Company node, which filters every company down to
 * those ids, writes the list back when it no longer matches, and rebuilds the adapter. onDestroy
 * removes both listeners. The adapter and the click handler share companiesList, so a row position
 * maps straight to an entry in it.
 */
package com.dratelin.weddingapp.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.dratelin.weddingapp.Objects.Adapters.FavouriteAdapter;
import com.dratelin.weddingapp.Objects.Model.Companies;
import com.dratelin.weddingapp.Objects.UI.MultiClickPreventer;
import com.dratelin.weddingapp.R;

import java.util.ArrayList;
import java.util.List;

public class FavoritesActivity extends BaseActivity {


    // ui elements
    private ListView lvFavourites;
    private TextView textView;
    private ImageButton favButton;

    // Log tag
    private static final String TAG = "FavoritesActivity";

    // Database references
    private DatabaseReference dbCompanies;
    private DatabaseReference dbFavourite;

    // User data
    private FirebaseUser user;
    private String id;

    // Favourites and companies container
    private List<Companies> companiesList;
    private List<String> companiesId;
    private List<String> favList;

    // The continuing listeners, removed in onDestroy
    private ValueEventListener favouritesListener;
    private ValueEventListener companiesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorits);

        textView = (TextView) findViewById(R.id.toolbar_text);
        favButton = (ImageButton) findViewById(R.id.btn_favs);
        favButton.setImageResource(R.mipmap.ic_favs_dark);
        favButton.setClickable(false);

        textView.setText(R.string.favorits);

        lvFavourites = (ListView) findViewById(R.id.lv_favourites);
        dbCompanies = FirebaseDatabase.getInstance().getReference("Company");
        dbFavourite = FirebaseDatabase.getInstance().getReference("Favourite");

        user = FirebaseAuth.getInstance().getCurrentUser();

        // The uid keys this user's entry under Favourite; the screen needs a signed-in user,
        // because there is no null check before this call.
        id = user.getUid();

        companiesList = new ArrayList<>();
        companiesId = new ArrayList<>();
        favList = new ArrayList<>();

        checkFavourites();
        openFavouriteProfile();
    }

    private void checkFavourites()
    {
        favouritesListener = dbFavourite.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // A user with no entry gets an empty list, so every company is filtered out and
                // the list shows nothing.
                if(dataSnapshot.hasChild(id)) {
                    favList = (List<String>) dataSnapshot.child(id).getValue();
                }
                else
                {
                    favList.clear();
                }

                Log.e(TAG, "#### FAVLIST ####: " + String.valueOf(favList));
                retrieveFavourites();
            }



            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void retrieveFavourites()
    {
        // Each favourites change calls this again, so the earlier companies listener is replaced.
        if (companiesListener != null) {
            // Without this removal, each favourites update would add another Company listener, and
            // all of them would keep rebuilding the list.
            dbCompanies.removeEventListener(companiesListener);
        }
        companiesListener = dbCompanies.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Cleared first because this callback fires again whenever any company changes;
                // otherwise entries would pile up.
                companiesList.clear();
                Companies company;
                for(DataSnapshot companySnapshot : dataSnapshot.getChildren())
                {
                    company = companySnapshot.getValue(Companies.class);
                    // Matches keep the order of the Company children, not the order of favList.
                    if(favList.contains(company.getCompanyId()))
                    {
                        companiesList.add(company);
                    }

                }

                // drop favourites whose company no longer exists
                if(favList.size() != companiesList.size())
                {
                    List<String> modifiedFavList = new ArrayList<String>();
                    for(Companies c : companiesList)
                    {
                        modifiedFavList.add(c.getCompanyId());
                    }
                    dbFavourite.child(id).setValue(modifiedFavList);
                }



                // getUserMeta is inherited and gets the filtered list before the adapter is built;
                // companyMetaMap and userFavourites, used on tap, are inherited fields too.
                getUserMeta(companiesList);
                FavouriteAdapter adapter = new FavouriteAdapter(getApplicationContext(), R.layout.adapter_favourites, companiesList);
                lvFavourites.setAdapter(adapter);

            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    private void openFavouriteProfile()
    {
        lvFavourites.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowId) {
                MultiClickPreventer.preventMultiClick(adapterView);
                MultiClickPreventer.preventMultiClick(view);
                // position indexes companiesList directly, because the adapter was built from that
                // same list; is_favourite is always true, since every row here is a favourite.
                Intent intent = putExtraInIntent(companyMetaMap, userFavourites, companiesList.get(position));
                intent.putExtra("is_favourite", true);

                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Both persistent listeners are detached so the database stops calling into this activity;
        // the companies listener is still null if the favourites data never arrived.
        dbFavourite.removeEventListener(favouritesListener);
        if (companiesListener != null) {
            dbCompanies.removeEventListener(companiesListener);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        exitOnBackPressed();
    }
}
