/*
 * Shows a searchable list of companies read from a Firebase database, narrowed by one category, a
 * set of services and a set of locations chosen in dialogs, with a random advert banner above it.
 * Each change to the companies data clears and rebuilds companiesList, the category → location →
 * service index filterMap and the allLocations set, then reruns listCompanies with whatever
 * filters are active. The category dialog resets the service and location filters and rebuilds
 * both option arrays; the service dialog resets the location filter and narrows the location
 * options. The "nearby" button sends the single ticked city to
 * getLocationFromAddressViaGoogleMaps, and filtering resumes in getLocationFinished once that
 * lookup reports back. The dialogs write their choices into the filter lists, and listCompanies
 * reads those lists to pick its filtering branch.
 */
package com.dratelin.weddingapp.Activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.backendless.geo.GeoPoint;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.dratelin.weddingapp.Objects.Adapters.SearchAdapter;
import com.dratelin.weddingapp.Objects.Listeners.OnCompanySelectedListener;
import com.dratelin.weddingapp.Objects.Model.Adverts;
import com.dratelin.weddingapp.Objects.Model.Companies;
import com.dratelin.weddingapp.Objects.Model.GoogleMapsResponse.GetLocationListener;
import com.dratelin.weddingapp.Objects.Results.GeoPointResult;
import com.dratelin.weddingapp.Objects.UI.MultiClickPreventer;
import com.dratelin.weddingapp.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Acts as the row-click listener for SearchAdapter and as the callback target of the geocoding
 * lookup used by the nearby search.
 */
public class SearchActivity extends BaseActivity implements OnCompanySelectedListener, GetLocationListener{
    private static final String TAG = "SearchActivity";
    private ImageButton searchButton;
    private RecyclerView lvCompanies;
    private List<Companies> companiesList;
    private List<Companies> filteredCompanies;

    /**
     * Active filters: each list holds display strings equal to entries of the matching option
     * array. An empty list means that filter is off; categoryFiltExp holds one entry at most,
     * because the category dialog adds only one.
     */
    private List<String> locationFiltExp;
    private List<String> serviceFiltExp;
    private List<String> categoryFiltExp;

    private TextView tvCat, tvServ;
    String selectedCategory;

    /**
     * Option arrays for the three dialogs. The locations array and the services array are rebuilt
     * whenever the category or the service choice changes.
     */
    private String[] categories;
    private String[] locations;
    private String[] services;

    /**
     * Tick states that the Android multi-choice dialog writes into in place. They must keep the
     * same length as locations and services, and the OK handlers read them by index.
     */
    private boolean[] checkedLocations;
    private boolean[] checkedServices;

    private TextView tvLoc;
    /**
     * Set of every address label across all companies (the value is always 1). It supplies
     * location options when no category is chosen.
     */
    private Map<String, Integer> allLocations;
    /**
     * Index of category → address label → service → 1, used to offer only those locations and
     * services that some loaded company actually has.
     */
    private Map<String, Map<String, Map<String, Integer>>> filterMap;

    private LinearLayout locationLayout;
    private LinearLayout categoryLayout;
    private LinearLayout serviceLayout;

    private TextView tvTitle;
    private TextView tvNoCompany;
    /**
     * True only while the shown list comes from the nearby search; every other dialog action sets
     * it back to false.
     */
    private boolean isNearby;
    /**
     * Icon the search button takes when this screen leaves the foreground, in onPause and
     * onDestroy.
     */
    private Integer lightResource;

    private ConstraintLayout advertLayout;
    private List<Adverts> advertsList;
    /**
     * Index into advertsList of the advert currently shown in the banner, so a banner click opens
     * the same advert's company.
     */
    int advertIdx;
    /**
     * Kept so onDestroy can detach both database listeners; otherwise callbacks would keep
     * touching this screen's views after it is gone.
     */
    private ValueEventListener advertListener;
    private ValueEventListener companiesListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        getSupportActionBar().setTitle(R.string.search);
        lightResource = R.mipmap.ic_search_light;
        Log.e("SEARCH", "onCreate");

        searchButton = (ImageButton) findViewById(R.id.btn_search);
        // The search button stands for this very screen, so it is shown dark and takes no clicks
        // here.
        searchButton.setClickable(false);
        searchButton.setImageDrawable(getResources().getDrawable(  R.mipmap.ic_search_dark ) );
        tvTitle = (TextView) findViewById(R.id.toolbar_text);
        tvTitle.setText(R.string.search);
        tvNoCompany = (TextView) findViewById(R.id.tv_no_company_available);
        tvNoCompany.setVisibility(View.GONE);

        // Obtain a reference to the recycler view
        lvCompanies = (RecyclerView) findViewById(R.id.lv_searchCompanies);

        // Specify the layout type
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        lvCompanies.setLayoutManager(layoutManager);

        tvCat = (TextView) findViewById(R.id.service_title);
        tvServ = (TextView) findViewById(R.id.selected_service);
        advertLayout = (ConstraintLayout)findViewById(R.id.advertLayout);
        advertLayout.setVisibility(View.GONE);

        companiesList = new ArrayList<>();
        filteredCompanies = new ArrayList<>();
        locationFiltExp = new ArrayList<>();
        serviceFiltExp = new ArrayList<>();
        categoryFiltExp = new ArrayList<>();
        advertsList = new ArrayList<>();

        filterMap = new HashMap<>();
        allLocations = new HashMap<>();
        tvLoc = (TextView) findViewById(R.id.selected_location);
        locationLayout = (LinearLayout) findViewById(R.id.location_layout);
        categoryLayout = (LinearLayout) findViewById(R.id.category_layout);
        serviceLayout = (LinearLayout) findViewById(R.id.service_layout);

        categoryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                buildSingleDialog();
            }
        });

        locationLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                buildMultiDialog();
            }
        });

        serviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                buildServicePicDialog();
            }
        });
        advertLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MultiClickPreventer.preventMultiClick(v);
                openAdvertCompanyProfile();
            }
        });

        // Order matters: the companies listener fills categories and filterMap asynchronously, and
        // the category dialog reads categories, so both are only usable after the first data
        // snapshot has arrived.
        retrieveDataFromDatabase();
        initializeBUserAndUpdate();
        loadAdvert();
        initVolley();
    }

    /**
     * Looks for the company whose id equals the shown advert's id. It opens the profile for the
     * first match only, and does nothing when no loaded company matches.
     */
    private void openAdvertCompanyProfile(){
        // advertIdx is only set once adverts have loaded, and the banner is only visible when
        // advertsList is non-empty, so a click reaches here only with a valid index.
        Adverts currentAdvert = advertsList.get(advertIdx);
        for(Companies company : companiesList){
            if(company.getCompanyId().equals(currentAdvert.getAdvertsId())){
                startActivity(putExtraInIntent(companyMetaMap, userFavourites, company));
                overridePendingTransition(0,0);
                break;
            }
        }
    }

    private void loadAdvert() {
        final ImageView ivAdImage = (ImageView) findViewById(R.id.iv_adImage);
        final TextView tvAdTitle = (TextView) findViewById(R.id.tv_adTitle);
        final TextView tvAdDetails = (TextView) findViewById(R.id.tv_adDetails);

        // Runs on every change of the advert data, so the list is cleared first, and the shown
        // advert is picked again at random each time; with no advert left the banner is hidden.
        advertListener = dbAdvert.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                advertsList.clear();
                for (DataSnapshot adSnapshot : dataSnapshot.getChildren()) {
                    Adverts adverts = adSnapshot.getValue(Adverts.class);
                    advertsList.add(adverts);
                }
                if(advertsList.size() > 0) {
                    advertLayout.setVisibility(View.VISIBLE);
                    // A fresh random pick on every data change. For example, with 3 adverts
                    // nextInt(3) yields 0, 1 or 2.
                    advertIdx = new Random().nextInt(advertsList.size());
                    Log.d(TAG, "RANDOM IDX: " + advertIdx);

                    Picasso.with(getApplicationContext())
                            .load(advertsList.get(advertIdx).getAdvertsImgUrl())
                            .placeholder(R.mipmap.placeholder)
                            .error(R.mipmap.placeholder)
                            .into(ivAdImage);

                    tvAdTitle.setText(advertsList.get(advertIdx).getAdvertsTitle());
                    tvAdDetails.setText(advertsList.get(advertIdx).getAdvertsDetails());
                } else {
                    advertLayout.setVisibility(View.GONE);
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        searchButton.setImageResource(R.mipmap.ic_search_dark);
    }

    /**
     * Registers a persistent listener: the body runs on the first load and again on every later
     * change, with the loading dialog shown only once beforehand.
     */
    private void retrieveDataFromDatabase() {
        initAndShowProgressDialog(getString(R.string.companeis_loading));
        companiesListener = dbCompanies.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // All derived structures are cleared before the rebuild, so repeated snapshots do
                // not accumulate duplicate companies, locations or services.
                companiesList.clear();
                allLocations.clear();
                filterMap.clear();
                for (DataSnapshot companySnapshot : dataSnapshot.getChildren()) {
                    Companies companies = companySnapshot.getValue(Companies.class);
                    companiesList.add(companies);
                    addValuesToFilterMap(companies);
                    addValuesToAllLocationsMap(companies);
                }

                // Shuffling happens before listCompanies, so unfiltered results appear in a new
                // random order on every load; filtered results keep that shuffled order too.
                Collections.shuffle(companiesList);
                listCompanies();
                // The category array is rebuilt from the fresh filterMap. Location and service
                // arrays are left as they are until the user picks a category again.
                initSingleDialogArrays();
                getFavourites();
                getUserMeta(companiesList);
                dismissProgressDialog();
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                dismissProgressDialog();
            }
        });
    }

    /**
     * Adds the company's services under its category and address label. For example, type "Photo"
     * at label "Szeged" with services [A, B] leaves filterMap.get("Photo").get("Szeged") holding
     * keys A and B, plus any services that other companies at that label already added.
     */
    private void addValuesToFilterMap(Companies company) {
        Map<String, Map<String, Integer>> tmpLocationMap;

        if (!filterMap.containsKey(company.getCompanyType())) {
            tmpLocationMap = new HashMap<>();
            filterMap.put(company.getCompanyType(), tmpLocationMap);
        } else {
            tmpLocationMap = filterMap.get(company.getCompanyType());
        }
        Map<String, Integer> tmpServiceMap;

        if (!filterMap.get(company.getCompanyType()).containsKey(getAddress(company))) {
            tmpServiceMap = new HashMap<>();
            filterMap.get(company.getCompanyType()).put(getAddress(company), tmpServiceMap);
        } else {
            tmpServiceMap = filterMap.get(company.getCompanyType()).get(getAddress(company));
        }

        // Services are merged per label, so a label offers the union of its companies' services,
        // not the services of any single company.
        for (String service : company.getCompanyServices()) {
            tmpServiceMap.put(service, 1);
        }
        tmpLocationMap.put(getAddress(company), tmpServiceMap);
        filterMap.put(company.getCompanyType(), tmpLocationMap);
    }

    private void addValuesToAllLocationsMap(Companies company) {
        allLocations.put(getAddress(company), 1);
    }

    /**
     * Builds the location label used as a key and shown in the dialog. Addresses in Budapest get a
     * district suffix; other cities stay plain. For example, an address starting "Budapest, 1113"
     * gives "Budapest, 11. kerület", while "Szeged, 6720" gives "Szeged".
     */
    private String getAddress(Companies company) {
        String address = company.getCompanyAddress();
        return getCity(address).equalsIgnoreCase("budapest") ? getCity(address) + ", " + getDistrict(address) + ". kerület" : getCity(address);
    }

    private String getCity(String address) {
        // Expects the city as the text before the first comma. With no comma, the whole trimmed
        // address becomes the city.
        String city = address.split(",")[0];
        return city.trim();
    }

    /**
     * Expects a second comma-separated part that starts with a postal code. Characters 1 and 2 of
     * that code are taken and a leading zero is dropped, so "1052" gives "05" and then "5".
     */
    private String getDistrict(String address) {
        String zipCode = address.split(",")[1];
        String district = zipCode.trim().substring(1, 3);
        if (district.startsWith("0")) {
            district = district.substring(1);
        }
        return district;
    }

    /**
     * Category options are the filterMap keys in the HashMap's iteration order, with the "all
     * categories" entry always placed last. The category dialog relies on that last position as
     * its default and as its "no category filter" choice.
     */
    private void initSingleDialogArrays() {
        categories = new String[filterMap.size() + 1];
        for (int i = 0; i < categories.length - 1; i++) {
            categories[i] = filterMap.keySet().toArray()[i].toString();
        }
        categories[categories.length - 1] = getString(R.string.all_categories);
    }

    /**
     * For a named category, gathers the distinct services offered at any of its locations, sorted
     * ignoring case. For "all categories" the list stays empty, so services becomes null and the
     * service dialog shows only its message.
     */
    private void initServiceDialogArrays(String category) {
        //Service array
        List<String> serviceList = new ArrayList<>();
        Map<String, Integer> serviceMap = new HashMap<>();   //it will be unique
        if (!category.equals(getString(R.string.all_categories))) {
            for (String loc : filterMap.get(category).keySet()) {
                for (String serv : filterMap.get(category).get(loc).keySet()) {
                    serviceMap.put(serv, 1);
                }
            }
            serviceList.addAll(serviceMap.keySet());
        }
        Collections.sort(serviceList, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });
        //Create array from list
        if (serviceList.size() > 0) {
            // A fresh tick array, so earlier service ticks are dropped whenever the category
            // changes.
            checkedServices = new boolean[serviceList.size()];
            services = new String[serviceList.size()];

            for (int i = 0; i < services.length; i++) {
                services[i] = serviceList.get(i);
            }
        } else {
            checkedServices = null;
            services = null;
        }
    }

    /**
     * With services given, keeps only the locations whose merged service set contains every
     * selected service; this branch needs a named category, since it looks the category up in
     * filterMap. Without services, offers all locations of the category, or every location for
     * "all categories". Sorting ignores case and the tick states restart unticked.
     */
    private void initMultiDialogArrays(String category, @Nullable List<String> selectedServices) {
        List<String> locationList = new ArrayList<>();
        if (selectedServices != null) {
            for (String loc : filterMap.get(category).keySet()) {
                // A location qualifies when its merged services, taken across all its companies,
                // cover the selection, even if no single company there covers it; listCompanies
                // then checks each company on its own.
                if (filterMap.get(category).get(loc).keySet().containsAll(selectedServices)) {
                    locationList.add(loc);
                }
            }
        } else {
            if (!category.equals(getString(R.string.all_categories))) {
                locationList.addAll(filterMap.get(category).keySet());
            } else  {
                locationList.addAll(allLocations.keySet());
            }
        }
        //Create array from list
        Collections.sort(locationList, new Comparator<String>() {
            public int compare(String o1, String o2) {
                return o1.compareToIgnoreCase(o2);
            }
        });

        checkedLocations = new boolean[locationList.size()];
        locations = new String[locationList.size()];
        for (int i = 0; i < locations.length; i++) {
            locations[i] = locationList.get(i);
        }

    }

    /**
     * Builds the location options from every known location, but only while no category choice has
     * set them yet. After that, the arrays and their ticks are kept between openings of the
     * dialog.
     */
    private void initMultiDialogArraysFirstTime() {
        List<String> locationList = new ArrayList<>();
        if (locations == null && checkedLocations == null) {
            locationList.addAll(allLocations.keySet());
            //Create array from list
            Log.d(TAG, "#### LOCATION LIST BEFORE SORT #### " + locationList);
            Collections.sort(locationList, new Comparator<String>() {
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            });
            Log.d(TAG, "#### LOCATION LIST AFTER SORT #### " + locationList);
            checkedLocations = new boolean[locationList.size()];
            locations = new String[locationList.size()];

            for (int i = 0; i < locations.length; i++) {
                locations[i] = locationList.get(i);
            }
        }

    }

    /**
     * Rebuilds filteredCompanies from companiesList according to which of the three filter lists
     * are non-empty, and gives the list view a new adapter over the result.
     */
    private void listCompanies() {
        filteredCompanies.clear();

        if (isNearby) {
            // The emptied list is shown at once, so a failed lookup leaves no stale rows to tap.
            lvCompanies.getAdapter().notifyDataSetChanged();
            //get near by companies
            getLocationFromAddressViaGoogleMaps(locationFiltExp.get(0).split(",")[0], null, this);
            //see getLocationFinished
        } else {

            // Service filters are only filled from services built for a named category, so no
            // branch covers services set without a category.
            if(!categoryFiltExp.isEmpty() && !serviceFiltExp.isEmpty() && !locationFiltExp.isEmpty()) {
                for (Companies companies : companiesList) {
                    String city = getCity(companies.getCompanyAddress());
                    String district = getDistrict(companies.getCompanyAddress());
                    for (String location : locationFiltExp) {
                        for (String category : categoryFiltExp) {
                            if (companies.getCompanyType().equals(category)
                                    && companies.getCompanyServices().containsAll(serviceFiltExp)) {
                                filterByLocation(companies, city, district, location);
                            }
                        }
                    }
                }
                Log.d(TAG, "#### szűrés 1 ####");
                SearchAdapter searchAdapter = new SearchAdapter(getApplicationContext(), R.layout.adapter_search, filteredCompanies, this);
                lvCompanies.setAdapter(searchAdapter);
            } else if(!categoryFiltExp.isEmpty() && !serviceFiltExp.isEmpty() && locationFiltExp.isEmpty()) {
                for (Companies companies : companiesList) {
                    for (String category : categoryFiltExp) {
                        if (companies.getCompanyType().equals(category)
                                && companies.getCompanyServices().containsAll(serviceFiltExp)) {
                            filteredCompanies.add(companies);
                        }
                    }
                }
                Log.d(TAG, "#### szűrés 2 ####");
                SearchAdapter searchAdapter = new SearchAdapter(getApplicationContext(), R.layout.adapter_search, filteredCompanies, this);
                lvCompanies.setAdapter(searchAdapter);
            } else if(!categoryFiltExp.isEmpty() && serviceFiltExp.isEmpty() && !locationFiltExp.isEmpty()) {
                for (Companies companies : companiesList) {
                    String city = getCity(companies.getCompanyAddress());
                    String district = getDistrict(companies.getCompanyAddress());
                    for (String location : locationFiltExp) {
                        for (String category : categoryFiltExp) {
                            if (companies.getCompanyType().equals(category)) {
                                filterByLocation(companies, city, district, location);
                            }
                        }
                    }
                }
                Log.d(TAG, "#### szűrés 3 ####");
                SearchAdapter searchAdapter = new SearchAdapter(getApplicationContext(), R.layout.adapter_search, filteredCompanies, this);
                lvCompanies.setAdapter(searchAdapter);
            } else if(categoryFiltExp.isEmpty() && serviceFiltExp.isEmpty() && !locationFiltExp.isEmpty()) {
                for (Companies companies : companiesList) {
                    String city = getCity(companies.getCompanyAddress());
                    String district = getDistrict(companies.getCompanyAddress());
                    for (String location : locationFiltExp) {
                        filterByLocation(companies, city, district, location);
                    }
                }
                Log.d(TAG, "#### szűrés 4 ####");
                SearchAdapter searchAdapter = new SearchAdapter(getApplicationContext(), R.layout.adapter_search, filteredCompanies, this);
                lvCompanies.setAdapter(searchAdapter);
            } else if(!categoryFiltExp.isEmpty() && serviceFiltExp.isEmpty() && locationFiltExp.isEmpty()) {
                for (Companies companies : companiesList) {
                    for (String category : categoryFiltExp) {
                        if (companies.getCompanyType().equals(category)) {
                            filteredCompanies.add(companies);
                        }
                    }
                }
                Log.d(TAG, "#### szűrés 5 ####");
                SearchAdapter searchAdapter = new SearchAdapter(getApplicationContext(), R.layout.adapter_search, filteredCompanies, this);
                lvCompanies.setAdapter(searchAdapter);
            } else if(categoryFiltExp.isEmpty() && serviceFiltExp.isEmpty() && locationFiltExp.isEmpty()) {
                Log.d(TAG, "#### szűrés 6 ####");
                // A copy rather than the same list, so the clear() at the start of the next call
                // empties only the filtered list and never companiesList.
                filteredCompanies = new ArrayList<>(companiesList);
                SearchAdapter searchAdapter = new SearchAdapter(getApplicationContext(), R.layout.adapter_search, filteredCompanies, this);
                lvCompanies.setAdapter(searchAdapter);
            }
            // Run only on the synchronous branches; the nearby path sets the empty-list text in
            // getLocationFinished instead.
            setNoCompanyTv();
        }
        Log.d(TAG, "#### FILTERED COMPANES ####: " + filteredCompanies);
    }

    private void setNoCompanyTv() {
        if (filteredCompanies.isEmpty()) {
            tvNoCompany.setVisibility(View.VISIBLE);
        } else {
            tvNoCompany.setVisibility(View.GONE);
        }
    }

    /**
     * Compares a company against one location label. A label containing ", " is split into city
     * and district; for example "Budapest, 5. kerület" gives city "Budapest" and district "5",
     * which must match the company's city and getDistrict value. A label without ", " matches on
     * city alone, ignoring case.
     */
    private void filterByLocation(Companies company, String companyCity, String companyDistrict, String filteredLocation) {
        if (filteredLocation.split(", ").length > 1) {
            String filteredCity = filteredLocation.split(", ")[0];
            String filteredDistrict = filteredLocation.split(", ")[1].split("\\. ")[0];
            if (companyCity.equalsIgnoreCase(filteredCity) && companyDistrict.equalsIgnoreCase(filteredDistrict)) {
                filteredCompanies.add(company);
            }
        } else {
            String filteredCity = filteredLocation.split(", ")[0];
            if (companyCity.equalsIgnoreCase(filteredCity)) {
                filteredCompanies.add(company);
            }
        }
    }

    /**
     * Per-click scratch state for the nearby button: how many locations are ticked and the index
     * of the last ticked one. resetDialogVariables sets both back after every click, so counts do
     * not build up across clicks.
     */
    int isTrueCounterInDialog = 0;
    int indexOfCheckedLocationFromDialog = -1;

    @Override
    protected void onPause() {
        searchButton.setImageResource(lightResource);
        Log.e("SEARCH", "onPause");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        searchButton.setImageResource(lightResource);
        // Both listeners were registered in onCreate; detaching them here stops snapshot callbacks
        // from reaching this destroyed screen.
        dbAdvert.removeEventListener(advertListener);
        dbCompanies.removeEventListener(companiesListener);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        searchButton.setImageDrawable(getResources().getDrawable(  R.mipmap.ic_search_dark ) );
        Log.e("SEARCH", "onResume");
        super.onResume();
    }

    /**
     * Offers the services of the chosen category. After OK, the location filter and its options
     * are reset to match the chosen services, and the list is refiltered.
     */
    private void buildServicePicDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.dialog_services);
        // Services are null when no named category is chosen. The dialog then shows only a
        // message, and OK changes nothing because of the null check below.
        if(services == null) {
            builder.setMessage(R.string.dialog_services_message);
        }
        builder.setMultiChoiceItems(services, checkedServices, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The location filter is always dropped here, because the previous location ticks
                // may no longer be among the narrowed location options.
                serviceFiltExp.clear();
                locationFiltExp.clear();
                String serviceLabel = "";
                isNearby = false;
                if (services != null) {
                    // Builds both the comma-joined label and the filter list in one pass; for
                    // example, ticks on A and C give the label "A, C" and the filter [A, C].
                    for (int i = 0; i < services.length; i++) {
                        if (checkedServices[i]) {
                            // Current value is checked.
                            if (serviceLabel.equals("")) {
                                serviceLabel += services[i];
                            } else {
                                serviceLabel = serviceLabel + ", " + services[i];
                            }
                            serviceFiltExp.add(services[i]);

                        }
                    }

                    if (!serviceFiltExp.isEmpty()) {
                        tvServ.setText(serviceLabel);
                        // selectedCategory is set by the category dialog, and services exist only
                        // after a named category was chosen there, so it is a valid filterMap key
                        // here.
                        initMultiDialogArrays(selectedCategory, serviceFiltExp);
                    } else {
                        tvServ.setText(R.string.service_pic);
                        locationFiltExp.clear();
                        initMultiDialogArrays(selectedCategory, null);
                    }

                    tvLoc.setText(R.string.current_location);
                    listCompanies();


                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Intentionally empty
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Location picker with three buttons: OK applies the ticked locations as an
     * exact-city/district filter, Cancel keeps the filters, and "nearby" searches around a single
     * ticked city.
     */
    protected void buildMultiDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.locations);
        initMultiDialogArraysFirstTime();
        if (locations.length == 0) {
            builder.setMessage(R.string.no_city_available);
        }
        builder.setMultiChoiceItems(locations, checkedLocations, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {

            }
        });

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With nothing ticked the filter list stays empty and the label stays "", so the
                // label falls back to the current-location text and the list is shown without a
                // location filter.
                String multipleLoc = "";
                isNearby = false;
                locationFiltExp.clear();
                for (int i = 0; i < locations.length; i++) {
                    if (checkedLocations[i]) {
                        // Current value is checked.
                        if (multipleLoc.equals("")) {
                            multipleLoc += locations[i];
                        } else {
                            multipleLoc += ", " + locations[i];
                        }
                        locationFiltExp.add(locations[i]);
                        Log.d(TAG, "#### locations ####: " + locations[i]);

                    }
                }
                updateLocationExpressionTextView(tvLoc, multipleLoc, false);
                listCompanies();
                resetDialogVariables();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                resetDialogVariables();
            }
        });

        // The neutral listener is attached only after show() through getButton, so pressing it
        // does not close the dialog on its own; the dialog stays open when the toast asks for
        // exactly one location.
        builder.setNeutralButton(R.string.nearby, null);
        final AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Counts the ticks the dialog has written into checkedLocations; the nearby search
                // needs exactly one, so zero or two or more only show the toast.
                for(int k = 0; k < checkedLocations.length; k++) {
                    if(checkedLocations[k]) {
                        isTrueCounterInDialog++;
                        indexOfCheckedLocationFromDialog = k;
                    }
                }
                if(!(isTrueCounterInDialog == 1)) {
                    Toast.makeText(SearchActivity.this, R.string.toast_nearby, Toast.LENGTH_SHORT).show();
                } else {
                    isNearby = true;
                    locationFiltExp.clear();
                    locationFiltExp.add(locations[indexOfCheckedLocationFromDialog]);
                    updateLocationExpressionTextView(tvLoc, locations[indexOfCheckedLocationFromDialog], true);
                    dialog.dismiss();
                    // This progress dialog is dismissed at the end of getLocationFinished, once
                    // the geocoding result has been filtered.
                    initAndShowProgressDialog(getString(R.string.searching));
                    listCompanies();
                }
                resetDialogVariables();
            }
        });
    }

    private void resetDialogVariables() {
        isTrueCounterInDialog = 0;
        indexOfCheckedLocationFromDialog = -1;
    }

    /**
     * With a label and nearby set, the label gets the nearby suffix; with a label alone it is
     * shown as is; otherwise the current-location text is shown.
     */
    private void updateLocationExpressionTextView(TextView tvLoc, String multipleLoc, boolean isNearby) {
        if(multipleLoc != "" && isNearby) {
            String nearby = getString(R.string.nearby_of_expression_city);
            tvLoc.setText(multipleLoc + " " + nearby);
        } else if (multipleLoc != "" && !isNearby) {
            tvLoc.setText(multipleLoc);
        } else {
            tvLoc.setText(R.string.current_location);
        }
    }

    /**
     * Adds the company when the geocoded base point reports the company's stored coordinates as in
     * range; otherwise it only logs the outcome.
     */
    private void calculateNearbyFromCompany(GeoPointResult base, Companies company) {
        GeoPointResult target = new GeoPointResult(true,
                new GeoPoint(company.getCompanyLatitude(), company.getCompanyLongitude()));

        if (target.isDone() && base.inRange(this, target.getPoint())) {
            Log.e("calculateNearby", "SUCCESS, " + company.getCompanyName() + " was in range!");
            filteredCompanies.add(company);
        } else if (target.isDone() && !base.inRange(this, target.getPoint())){
            Log.e("calculateNearby", "FAILED, not in Range (" + company.getCompanyName() + ")");
        } else {
            Log.e("calculateNearby", "FAILED, note done: " + company.getCompanyAddress());
        }
    }

    /**
     * Single-choice category picker. OK resets the service and location filters, rebuilds their
     * option arrays for the chosen category and refilters the list.
     */
    protected void buildSingleDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.categories);

        // Defaults to "all categories" (the last entry) and moves the default to the entry whose
        // text equals the current category label.
        int defaultSelected = categories.length - 1;
        if (!tvCat.getText().toString().isEmpty() && categories.length > 0) {
            for (int i = 0; i < categories.length; i++) {
                if (categories[i].equals(tvCat.getText().toString())) {
                    defaultSelected = i;
                }
            }
        }
        builder.setSingleChoiceItems(categories, defaultSelected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedCategory = categories[which];
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                categoryFiltExp.clear();
                // Reads the list's checked position instead of relying on the item listener, so
                // pressing OK without touching the list still gives the preselected default.
                int selectedPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                selectedCategory = categories[selectedPosition];
                tvCat.setText(categories[selectedPosition]);
                initMultiDialogArrays(categories[selectedPosition], null);
                initServiceDialogArrays(categories[selectedPosition]);
                locationFiltExp.clear();
                tvLoc.setText(R.string.current_location);
                serviceFiltExp.clear();
                tvServ.setText(R.string.service_pic);
                isNearby = false;
                // Picking the last entry ("all categories") leaves categoryFiltExp empty, so
                // listCompanies takes an unfiltered-by-category branch.
                if (selectedPosition != categories.length - 1) {
                    categoryFiltExp.add(categories[selectedPosition]);
                    listCompanies();
                } else {
                    listCompanies();
                }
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

    @Override
    public void onSelectCompany(Companies selectedCompany, int position) {
        // The position is used to index filteredCompanies, which is the list the current adapter
        // was built over, so row positions line up with that list.
        startActivity(putExtraInIntent(companyMetaMap, userFavourites, filteredCompanies.get(position)));
        overridePendingTransition(0,0);
    }

    /*
    Called when the location of the selected city has been resolved for the nearby search.
     */
    @Override
    public void getLocationFinished(GeoPointResult base) {

        // Each branch requires exactly one location, the single city set by the nearby button.
        // Which branch runs depends on whether a category and services are set, matching the
        // synchronous branches of listCompanies.
        if(!categoryFiltExp.isEmpty() && !serviceFiltExp.isEmpty() && !locationFiltExp.isEmpty()
                && locationFiltExp.size() == 1) {
            if (base.isDone()) {
                for (Companies companies : companiesList) {
                    for (String category : categoryFiltExp) {
                        if (companies.getCompanyType().equals(category)
                                && companies.getCompanyServices().containsAll(serviceFiltExp)) {
                            calculateNearbyFromCompany(base, companies);
                        }
                    }
                }
                SearchAdapter searchAdapter = new SearchAdapter(getApplicationContext(), R.layout.adapter_search,
                        filteredCompanies, this);
                lvCompanies.setAdapter(searchAdapter);
            }
        } else if(!categoryFiltExp.isEmpty() && serviceFiltExp.isEmpty() && !locationFiltExp.isEmpty()
                && locationFiltExp.size() == 1) {
            for (Companies companies : companiesList) {
                for (String category : categoryFiltExp) {
                    if (companies.getCompanyType().equals(category)) {
                        calculateNearbyFromCompany(base,companies);
                    }
                }
            }
            SearchAdapter searchAdapter = new SearchAdapter(getApplicationContext(), R.layout.adapter_search, filteredCompanies, this);
            lvCompanies.setAdapter(searchAdapter);

        } else if(categoryFiltExp.isEmpty() && serviceFiltExp.isEmpty() && !locationFiltExp.isEmpty()
                && locationFiltExp.size() == 1) {
            // With no category filter, every loaded company is tested against the base point.
            for (Companies companies : companiesList) {
                // Add all "nearby" companies to the new list
                calculateNearbyFromCompany(base,companies);
            }
            SearchAdapter searchAdapter = new SearchAdapter(getApplicationContext(), R.layout.adapter_search, filteredCompanies, this);
            lvCompanies.setAdapter(searchAdapter);
        }
        // Sets the empty-list text for the nearby result and closes the progress dialog opened by
        // the nearby button.
        setNoCompanyTv();
        dismissProgressDialog();
    }

    @Override
    public void onBackPressed() {
        exitOnBackPressed();
    }
}
