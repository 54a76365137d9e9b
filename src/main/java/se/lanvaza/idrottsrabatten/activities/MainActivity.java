/*
 * Runs the app's main tabbed screen: a ViewPager2 page follows a TabLayout of three tabs, or four
 * when the user is logged in, and header buttons add overlay fragments to frame_root. onCreate
 * reads the launch extras (city, login state, booklet guid, start tab, signup and verification
 * flags), then wires the tabs and buttons, registers the push broadcast receiver, picks a
 * messaging topic, starts view-model loads and remote fetches, and asks for the location
 * permission. Location fixes flow from the fused provider into latitiude/longitude and on to the
 * nearest fragment. Verification state flows from the server check into isEmailVerified, the
 * verify banner and the add-booklet button. Fragments register themselves through setters so the
 * activity can call back into them, and they drive tab and city changes through the public
 * methods.
 */
package se.lanvaza.idrottsrabatten.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;
import java.util.List;

import net.yslibrary.android.keyboardvisibilityevent.util.UIUtil;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.adapter.HomePagerAdapter;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.api.CallBackListner;
import se.lanvaza.idrottsrabatten.application.ApplicationController;
import se.lanvaza.idrottsrabatten.datamodel.Booklet;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.datamodel.EmailVerifiedResponse;
import se.lanvaza.idrottsrabatten.datamodel.MyCustomerBooklets;
import se.lanvaza.idrottsrabatten.datamodel.Setting;
import se.lanvaza.idrottsrabatten.datamodel.TokenResponse;
import se.lanvaza.idrottsrabatten.datamodel.UserSettings;
import se.lanvaza.idrottsrabatten.datamodel.events.SettingsEvent;
import se.lanvaza.idrottsrabatten.fragments.ActivateAccountInfoFragment;
import se.lanvaza.idrottsrabatten.fragments.AreaOffersFragment;
import se.lanvaza.idrottsrabatten.fragments.CategoryOffersFragment;
import se.lanvaza.idrottsrabatten.fragments.CitiesFragment;
import se.lanvaza.idrottsrabatten.fragments.DialogFragment;
import se.lanvaza.idrottsrabatten.fragments.DibsFragment;
import se.lanvaza.idrottsrabatten.fragments.ForgotDialogFragment;
import se.lanvaza.idrottsrabatten.fragments.InformationFragment;
import se.lanvaza.idrottsrabatten.fragments.LaggHafteFragment;
import se.lanvaza.idrottsrabatten.fragments.MyDetailsFragment;
import se.lanvaza.idrottsrabatten.fragments.NearestFragment;
import se.lanvaza.idrottsrabatten.fragments.OfferDetailFragment;
import se.lanvaza.idrottsrabatten.fragments.OfferSubDetailFragment;
import se.lanvaza.idrottsrabatten.fragments.PopularFragment;
import se.lanvaza.idrottsrabatten.fragments.ProfileFragment;
import se.lanvaza.idrottsrabatten.fragments.SelectLocationFragment;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.utilitiesfonts.CustomTypefaceSpan;
import se.lanvaza.idrottsrabatten.viewmodels.DataViewModel;

public class MainActivity extends BaseActivity {

    /**
     * Tab positions are fixed when the tabs are added in onCreate. Position 3 is the profile tab,
     * and setHeader and makeLayoutVisibleInvisible both test for it.
     */
    private TabLayout tabLayout;
    private LinearLayout btnAddBooklet, btnSelectCity, btnSettings, btnInfo, btnBack;
    private TextView txtAddBooklet, txtHeading;

    /**
     * 0 on both axes means no fix yet. The location callback stores only pairs where both values
     * are nonzero. The values are reset to 0 whenever a logged-in user has location turned off.
     */
    public double latitiude = 0;
    public double longitude = 0;
    /**
     * Decides whether the fourth tab exists. When it is false myProfile stays null, so every use
     * of myProfile is guarded by this flag.
     */
    public boolean isLoggedIn = false;
    /**
     * Start tab from the extras, used only for logged-in users. It must be a valid position for
     * the tabs that were added, because getTabAt returns null for any other index and select() is
     * called on the result straight away.
     */
    private int tabIndex;
    /**
     * Current City. It can be null until it is set by the extras, the saved city, setCity or
     * setCityFromBooklets. setFirstTab and its sibling methods dereference it without a check.
     */
    private City cityObj;

    /**
     * Created once in onCreate. setIcons tells them apart by reference, so they must not be
     * replaced.
     */
    private TabLayout.Tab popular, offers, search, myProfile;

    private LinearLayout layoutVerify;
    private TextView txtActivationInfo, txtLasmer, txtActivationHeader;
    /**
     * Null until the cities LiveData first emits, then replaced by a fresh copy on every emission.
     * setCityFromBooklets builds a minimal City when the list is null or empty.
     */
    private List<City> cityList;

    /**
     * An empty string means no booklet is chosen. It is sent with the city guid to
     * onCityBookletSelection and is persisted by setCityFromBooklets.
     */
    public String BOOKLET_GUID = "";
    /**
     * Gates the add-booklet action and the verify banner for logged-in users. Within this class it
     * is only set from the extras and set to true by a successful server check.
     */
    public boolean isEmailVerified = false;

    private ViewPager2 viewPager = null;
    private HomePagerAdapter adapter = null;
    /**
     * City name shown in the header on tabs 0 to 2. setCity and setCityFromBooklets update it.
     */
    private String city = "";
    private RelativeLayout progressBar;

    private FusedLocationProviderClient fusedLocationProviderClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Request code passed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Cleared once setFirstTabFromCity has shown the registration dialog, so that dialog appears
     * only once.
     */
    private boolean isSignup = false;
    private boolean showPurchaseDialog = false;
    private IntentFilter mIntentFilter;
    /**
     * Action of the in-app broadcast that carries push payloads in its "notification" extra.
     */
    public static final String mBroadcastStringActionFcm = "se.lanvaza.idrottsrabatten.fcm";

    /**
     * Reacts only to that exact text. It does not mark the user verified itself; it starts a
     * server check through isEmailVerified(), which updates the state only if the server confirms.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("notification");
            if (data != null && data.equals("Din e-post har verifierats")) {
                isEmailVerified();
            }
        }
    };

    /**
     * Called by DibsFragment right before it queues a PDF with DownloadManager. Tells the user
     * when a download of this app completes, then unregisters itself from the application context
     * it was registered on.
     */
    public void setDownloaderListener() {
        // Each call registers a new receiver, so two calls before a download finishes give two
        // toasts for the next completion broadcast.
        BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Toast.makeText(getApplicationContext(), "Nedladdningen är klar!", Toast.LENGTH_SHORT).show();
                try {
                    // Unregistering after the first broadcast means the toast is shown once per
                    // registration. The catch logs the case where the receiver is already gone.
                    getApplicationContext().unregisterReceiver(this);
                } catch (IllegalArgumentException e) {
                    Log.d("reciever", e.toString());
                }
            }
        };
        // Exported: the completion broadcast comes from the system's download provider.
        ContextCompat.registerReceiver(getApplicationContext(), downloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED);
    }

    /**
     * Scoped to this activity's ViewModelStore, so it outlives configuration changes while the
     * activity's views are rebuilt.
     */
    private DataViewModel dataViewModel;
    /**
     * Only element 0 is read, for the location and push flags.
     */
    private UserSettings[] userSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        tabLayout = findViewById(R.id.tab_layout);
        btnAddBooklet = findViewById(R.id.btnAddBooklet);
        btnSelectCity = findViewById(R.id.btnSelectCity);
        btnSettings = findViewById(R.id.btnSettings);
        btnInfo = findViewById(R.id.btnInfo);
        btnBack = findViewById(R.id.btnBack);
        txtAddBooklet = findViewById(R.id.txtAddBooklet);
        txtHeading = findViewById(R.id.txtHeading);
        layoutVerify = findViewById(R.id.layoutVerify);
        txtActivationInfo = findViewById(R.id.txtActivationInfo);
        txtLasmer = findViewById(R.id.txtLasmer);
        txtActivationHeader = findViewById(R.id.txtActivationHeader);
        progressBar = findViewById(R.id.progressBar);

        // High-accuracy updates every 10 s, never faster than every 5 s. Updates start in
        // startLocationService and stop after the first nonzero fix.
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(5000);

        dataViewModel = new ViewModelProvider(this).get(DataViewModel.class);
        // With no extras everything keeps its default: a guest user, an empty heading, tab 0 and
        // no booklet.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            city = bundle.getString("city");
            isLoggedIn = bundle.getBoolean("isLoggedIn");
            // "bookletId" is read first with "" as its default, and a non-empty "BOOKLET_GUID"
            // extra overrides it. For example, bookletId "A" with BOOKLET_GUID "B" gives B, while
            // BOOKLET_GUID "" keeps A.
            BOOKLET_GUID = bundle.getString("bookletId", "");
            cityObj = (City) bundle.getSerializable("city_object");
            tabIndex = bundle.getInt("tab");
            isSignup = bundle.getBoolean("isSignup");
            showPurchaseDialog = bundle.getBoolean("showPurchaseDialog");
            isEmailVerified = bundle.getBoolean("isEmailVerified");
            if (bundle.getString("BOOKLET_GUID") != null && !bundle.getString("BOOKLET_GUID").equals("")) {
                BOOKLET_GUID = bundle.getString("BOOKLET_GUID");
            }
            txtHeading.setText(city);
            // The add-booklet click handler checks for this exact label. For guests it returns
            // them to SplashActivity instead of opening the booklet form.
            if (!isLoggedIn)
                txtAddBooklet.setText("Hem");
        }

        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction(mBroadcastStringActionFcm);
        // Registered here and again in every onResume. onPause and onDestroy unregister it from the
        // same application context and log the IllegalArgumentException thrown when it is not registered.
        ContextCompat.registerReceiver(getApplicationContext(), mReceiver, mIntentFilter, ContextCompat.RECEIVER_EXPORTED);

        // The profile tab is only created for logged-in users, which gives a tab count of 3 or 4.
        popular = tabLayout.newTab();
        offers = tabLayout.newTab();
        search = tabLayout.newTab();
        if (isLoggedIn)
            myProfile = tabLayout.newTab();

        tabLayout.addTab(popular, 0);
        tabLayout.addTab(offers, 1);
        tabLayout.addTab(search, 2);
        if (isLoggedIn)
            tabLayout.addTab(myProfile, 3);

        // Draws the first icons with tab 0 highlighted. Any later select() fires the listener,
        // which redraws them.
        setIcons(tabLayout.getTabAt(0));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = findViewById(R.id.pager);
        // The adapter gets the tab count, so the pager has exactly as many pages as there are
        // tabs.
        adapter = new HomePagerAdapter(this, tabLayout.getTabCount());
        viewPager.setAdapter(adapter);
        // Swiping is off, so pages change only through tab selection. setSaveEnabled(false) keeps
        // the pager from restoring its own page over the tab chosen in onCreate.
        viewPager.setUserInputEnabled(false);
        viewPager.setSaveEnabled(false);
        // Each callback redraws all tab icons with the given tab highlighted and resets the
        // header. setHeader also clears the overlay back stack, so changing or re-tapping a tab
        // drops any open overlay.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition(), false);
                setIcons(tab);
                setHeader(tab);

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                setIcons(tab);
                setHeader(tab);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                setIcons(tab);
                setHeader(tab);
            }
        });

        // Does nothing for a logged-in user who is not yet verified. Otherwise the "Hem" label
        // restarts SplashActivity and finishes this activity, and any other label adds the booklet
        // form over the tabs.
        btnAddBooklet.setOnClickListener(v -> {
            if (isEmailVerified || !isLoggedIn) {
                if (txtAddBooklet.getText().toString().equals("Hem")) {
                    Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    LaggHafteFragment fragment = new LaggHafteFragment();
                    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                    transaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
                    transaction.add(R.id.frame_root, fragment);
                    transaction.addToBackStack(fragment.getClass().toString());
                    // commitAllowingStateLoss avoids an exception when the tap lands after the
                    // state was saved, at the cost of losing the transaction if the activity is
                    // then recreated.
                    transaction.commitAllowingStateLoss();
                }
            }
        });

        // Opens the city picker with its close cross shown, so the user can back out without
        // choosing.
        btnSelectCity.setOnClickListener(v -> {
            Bundle bundle1 = new Bundle();
            bundle1.putBoolean("isLoggedIn", true);
            bundle1.putBoolean("showCross", true);
            showCityFragment(bundle1);
        });

        // Pops only the top overlay, and does so synchronously.
        btnBack.setOnClickListener(v -> getSupportFragmentManager().popBackStackImmediate());

        // The result comes back in mStartSettingsForResult.
        btnSettings.setOnClickListener(v -> startSettingsActivity(false));

        btnInfo.setOnClickListener(v -> {
            InformationFragment fragment = new InformationFragment();
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
            transaction.add(R.id.frame_root, fragment);
            transaction.addToBackStack(fragment.getClass().toString());
            transaction.commitAllowingStateLoss();
        });

        // select() fires the tab listener, which moves the pager and sets the header for tabIndex.
        if (isLoggedIn) {
            TabLayout.Tab tab = tabLayout.getTabAt(tabIndex);
            tab.select();
            City city = Config.getCity();
            // Right after signup with no saved city, the picker opens 300 ms later on the main
            // looper with no cross, so the user has to choose a city.
            if (isSignup && city == null) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        Bundle bundle1 = new Bundle();
                        bundle1.putBoolean("isLoggedIn", true);
                        bundle1.putBoolean("showCross", false);

                        showCityFragment(bundle1);

                    }
                }, 300);
            }
        }

        // setFirstTab dereferences getCity(), so a launch that asks for the purchase dialog must
        // also provide a city object.
        if (showPurchaseDialog)
            setFirstTab();

        // This only greys out the label. The click guard in the btnAddBooklet listener is what
        // blocks the action.
        if (!isEmailVerified && isLoggedIn)
            txtAddBooklet.setEnabled(false);

        // Gson returns null for a null string, so a missing login response skips the topic and
        // settings block below.
        String userDetails = Config.loadPreferences("login_response");
        Gson gson = new Gson();
        TokenResponse login_response = gson.fromJson(userDetails, TokenResponse.class);

        if (isLoggedIn && login_response != null) {
            // Logged-in users move from the shared topic to a topic named after their customer
            // guid; guests subscribe to the shared topic.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/IR");
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/" + login_response.getCustomerGuid());

            // Cached settings are applied first so the location check below sees them. An empty
            // array or bad JSON is logged, and both flags stay false.
            String jsonUserSettings = Config.loadPreferences("user_settings");
            if (jsonUserSettings != null && !jsonUserSettings.equals("")) {
                try {
                    userSettings = gson.fromJson(jsonUserSettings, UserSettings[].class);
                    isLocationEnabled = userSettings[0].getHasPlatformServices();
                    isNotificationEnabled = userSettings[0].getHasPushNotifications();
                } catch (Exception e) {
                    Log.d("MainActivity", e.toString());
                }
            }
            // Returns early when settings are already cached, so the network fetch runs only when
            // nothing is stored.
            getUserSettings();
        } else {
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/IR");
        }

        // When overlays pop, the fragment in mainFrame gets its headers reapplied.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        popBackStackManagement();
                    }
                });

        // The banner opens the account-activation info overlay, added under the tag
        // "OfferDetailFragment".
        layoutVerify.setOnClickListener(v -> {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
            ActivateAccountInfoFragment fragment = new ActivateAccountInfoFragment();
            transaction.add(R.id.frame_root, fragment, "OfferDetailFragment");
            transaction.addToBackStack(fragment.getClass().toString());
            transaction.commitAllowingStateLoss();
        });

        makeLayoutVisibleInvisible();

        // These two fetches store HTML pages in preferences for other screens to read.
        getInformation();
        getRegistrationInformation();

        UIUtil.hideKeyboard(this);

        // Each location in the batch is checked. The first nonzero fix stops updates, but later
        // nonzero entries in the same batch still overwrite the stored pair. A visible nearest
        // fragment is asked to reload with the new position.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        double lat = location.getLatitude();
                        double longitude = location.getLongitude();
                        // A fix that is exactly 0 on either axis counts as no fix.
                        if (lat != 0 && longitude != 0) {
                            latitiude = lat;
                            MainActivity.this.longitude = longitude;

                            stopLocationService();

                            if (nearestFragment != null && nearestFragment.isVisible())
                                nearestFragment.getNearest();
                        }
                    }
                }
            }
        };

        // Logged-in users are asked for permission only when their settings allow location; guests
        // are always asked. A grant leads to startLocationService.
        if (isLoggedIn) {
            if (isLocationEnabled) {
                Dexter.withContext(getApplicationContext())
                        .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        .withListener(permissionListener).check();
            }
        }

        if (!isLoggedIn) {
            Dexter.withContext(getApplicationContext())
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(permissionListener).check();
        }

        // The progress bar is hidden once the popular list arrives.
        dataViewModel.getPopularActorResponse().observe(this, actorResponses -> {
            showProgressBar(false);
        });

        dataViewModel.getAreasResponse().observe(this, areasResponses -> {
        });

        // When a booklet guid is set, the first customer booklet with that guid sets the city.
        // Entries whose booklets are null are skipped.
        dataViewModel.getMyCustomerBooklets().observe(this, myCustomerBooklets -> {

            if (BOOKLET_GUID != null && !BOOKLET_GUID.equals("")) {
                for (MyCustomerBooklets myCustomerBooklet : myCustomerBooklets) {
                    if (myCustomerBooklet.getBooklets() != null) {
                        if (myCustomerBooklet.getBooklets().getBookletGuid().equals(BOOKLET_GUID)) {
                            setCityFromBooklets(myCustomerBooklet.getCityGuid(), myCustomerBooklet.getName(), myCustomerBooklet.getBooklets().getBookletGuid());
                            break;
                        }
                    }
                }
            }
        });

        dataViewModel.getAllCustomerBooklets().observe(this, customerBooklets -> {

        });

        dataViewModel.getRedeemHistoryResponse().observe(this, redeemHistoryResponses -> {

        });

        // Kept as a copy for setCityFromBooklets lookups.
        dataViewModel.getCitiesMutableLiveData().observe(this, cities -> {
            cityList = new ArrayList<>();
            cityList.addAll(cities);
        });

        dataViewModel.getShowProgress().observe(this, show -> showProgressBar(show));
        // The city from the extras wins, and the saved city is the fallback. With neither, no city
        // or booklet selection is sent.
        if (getCity() != null)
            dataViewModel.onCityBookletSelection(getCity().getCityGuid(), BOOKLET_GUID);
        else {
            cityObj = Config.getCity();
            if (cityObj != null)
                dataViewModel.onCityBookletSelection(cityObj.getCityGuid(), BOOKLET_GUID);
        }
        dataViewModel.getCities();
        // The booklet, history and settings loads need a stored token. getSettings itself sends
        // none.
        if (!Config.getToken().isEmpty()) {
            dataViewModel.getCustomerBooklets();
            dataViewModel.getRedeemHistory();
            getSettings();
        }
    }

    /**
     * The picker is added over the current content of frame_root, with a back-stack entry named
     * after its class.
     */
    private void showCityFragment(Bundle bundle) {
        CitiesFragment fragment = new CitiesFragment();
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
        transaction.add(R.id.frame_root, fragment);
        transaction.addToBackStack(fragment.getClass().toString());
        transaction.commitAllowingStateLoss();
    }


    /**
     * The banner shows only for a logged-in, unverified user who is not on the profile tab. Its
     * text is the header in the medium font followed by the body in the regular font. For example,
     * header "ABC" and body "def" give "ABC def", with the medium span over 0 to 3 and the regular
     * span over 3 to 7. The profile fragment is then told to refresh its own copy.
     */
    public void makeLayoutVisibleInvisible() {
        if (!isEmailVerified && isLoggedIn && tabLayout.getSelectedTabPosition() != 3) {
            layoutVerify.setVisibility(View.VISIBLE);
            String userDetails = Config.loadPreferences("login_response");
            Gson gson = new Gson();
            TokenResponse login_response = gson.fromJson(userDetails, TokenResponse.class);
            if (login_response != null) {
                // The fonts are loaded from assets on every call that shows the banner.
                Typeface medium = Typeface.createFromAsset(this.getAssets(), "font/demi.ttf");
                Typeface regular = Typeface.createFromAsset(this.getAssets(), "font/book.ttf");
                String text = login_response.getAndroidEmailConfirmationHeader() + " " + login_response.getEmailConfirmatioBody();
                SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(text);
                spannableStringBuilder.setSpan(new CustomTypefaceSpan("", medium), 0, login_response.getAndroidEmailConfirmationHeader().length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannableStringBuilder.setSpan(new CustomTypefaceSpan("", regular), login_response.getAndroidEmailConfirmationHeader().length(),
                        text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                txtActivationInfo.setText(spannableStringBuilder);
                txtLasmer.setText(login_response.getEmailConfirmationFooter());
                txtLasmer.setPaintFlags(txtLasmer.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            }
        } else {
            layoutVerify.setVisibility(View.GONE);
        }

        if (getProfileFragment() != null) {
            getProfileFragment().makeLayoutVisibleInvisible();
        }
    }

    public void enableBookletButton() {
        txtAddBooklet.setEnabled(true);
    }

    /**
     * Two synchronous pops remove the two overlays under the dialog. With fewer entries,
     * popBackStackImmediate returns false and the extra pop does nothing.
     */
    public void showForgotDialog(String mail) {
        getSupportFragmentManager().popBackStackImmediate();
        getSupportFragmentManager().popBackStackImmediate();
        Bundle bundle = new Bundle();
        bundle.putString("text", mail);
        ForgotDialogFragment dialogFragment = new ForgotDialogFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        dialogFragment.setArguments(bundle);
        transaction.add(R.id.frame_root, dialogFragment);
        transaction.addToBackStack(dialogFragment.getClass().toString());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Replaces the top overlay with a DialogFragment that gets the given heading and text as
     * arguments.
     */
    public void showDialog(String head, String text) {
        getSupportFragmentManager().popBackStackImmediate();
        Bundle bundle = new Bundle();
        bundle.putString("text", text);
        bundle.putString("head", head);
        DialogFragment dialogFragment = new DialogFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        dialogFragment.setArguments(bundle);
        transaction.add(R.id.frame_root, dialogFragment);
        transaction.addToBackStack(dialogFragment.getClass().toString());
        transaction.commitAllowingStateLoss();
    }

    /**
     * onResume registers the receiver again and restarts location. The catch logs the case where
     * the receiver is not registered.
     */
    @Override
    protected void onPause() {
        stopLocationService();
        UIUtil.hideKeyboard(this);
        try {
            getApplicationContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("reciever", e.toString());
        }
        super.onPause();
    }

    /**
     * Set by the payment fragment through setDibsFragment. Only its isPaymentInProgress flag is
     * read here.
     */
    private DibsFragment dibsFragment;

    @Override
    public void onBackPressed() {
        // Back is blocked while a payment is running
        if (dibsFragment != null && dibsFragment.isPaymentInProgress)
            return;
        super.onBackPressed();
    }

    /**
     * Looks only at mainFrame, the tab content. Overlays in frame_root are not touched.
     */
    private void popBackStackManagement() {
        Fragment fragment =
                getSupportFragmentManager().findFragmentById(R.id.mainFrame);
        if (fragment instanceof CategoryOffersFragment && fragment.isVisible()) {
            ((CategoryOffersFragment) fragment).setHeaders();
        }
        if (fragment instanceof AreaOffersFragment && fragment.isVisible()) {
            ((AreaOffersFragment) fragment).setHeaders();
        }
    }

    /**
     * Position 3 acts only for logged-in users. It shows the settings and info buttons, hides the
     * booklet and city buttons and the banner, and sets a fixed heading. Positions 0 to 2 restore
     * the city heading and buttons and recompute the banner. Both cases clear the overlay stack.
     */
    void setHeader(TabLayout.Tab tab) {
        int position = tab.getPosition();
        switch (position) {
            case 3:
                if (isLoggedIn) {
                    if (isEmailVerified) {
                        if (getProfileFragment() != null)
                            getProfileFragment().makeLayoutVisibleInvisible();
                    }
                    layoutVerify.setVisibility(View.GONE);
                    txtHeading.setText("MIN PROFIL");
                    btnAddBooklet.setVisibility(View.GONE);
                    btnSelectCity.setVisibility(View.GONE);
                    btnSettings.setVisibility(View.VISIBLE);
                    btnInfo.setVisibility(View.VISIBLE);
                    clearStack();
                }
                break;
            case 0:
            case 1:
            case 2:
                txtHeading.setText(city);
                btnAddBooklet.setVisibility(View.VISIBLE);
                btnSelectCity.setVisibility(View.VISIBLE);
                btnSettings.setVisibility(View.GONE);
                btnInfo.setVisibility(View.GONE);
                makeLayoutVisibleInvisible();
                clearStack();
                break;

        }
    }

    /**
     * The settings screen gets fromLocation and hands it back in its result, which decides whether
     * location is requested again.
     */
    public void startSettingsActivity(boolean fromLocation) {
        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
        intent.putExtra("fromLocation", fromLocation);
        mStartSettingsForResult.launch(intent);
    }


    /**
     * Called from onPause, from onDestroy and after the first usable fix.
     */
    public void stopLocationService() {
        fusedLocationProviderClient.removeLocationUpdates(locationCallback);
    }

    /**
     * Cached settings are read again on every call, so a toggle saved elsewhere takes effect. A
     * logged-in user with location off gets 0/0 and no updates, while guests are not gated. On API
     * 23 and above it returns quietly unless fine or coarse permission is granted. The null looper
     * delivers callbacks on the calling thread's looper.
     */
    @SuppressLint("MissingPermission")
    public void startLocationService() {
        String jsonUserSettings = Config.loadPreferences("user_settings");
        if (jsonUserSettings != null && !jsonUserSettings.equals("")) {
            try {
                Gson gson = new Gson();
                userSettings = gson.fromJson(jsonUserSettings, UserSettings[].class);
                isLocationEnabled = userSettings[0].getHasPlatformServices();
                isNotificationEnabled = userSettings[0].getHasPushNotifications();
            } catch (Exception e) {
                Log.d("MainActivity", e.toString());
            }
        }

        if (isLoggedIn && !isLocationEnabled) {
            longitude = 0;
            latitiude = 0;
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
        fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);
    }

    /**
     * Shown after a permanent denial. OK opens this app's system settings page, and Cancel only
     * closes the dialog.
     */
    public void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.text_permissions_enable));
        builder.setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> {
            openSettings();
        });
        builder.setNegativeButton(getString(R.string.Cancel), (dialog, which) -> {
        });
        builder.show();
    }

    /**
     * Goes through the permission check rather than straight to startLocationService, so a denied
     * permission still leads to the settings dialog.
     */
    public void getLocationFromGps() {
        if (isLoggedIn && !isLocationEnabled) {
            longitude = 0;
            latitiude = 0;
            return;
        } else {
            Dexter.withContext(getApplicationContext())
                    .withPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    .withListener(permissionListener).check();
        }
    }

    /**
     * Re-registers the push receiver, checks verification again while a logged-in user is still
     * unverified, warns when Play services are missing, and restarts location updates.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mReceiver != null && mIntentFilter != null)
            ContextCompat.registerReceiver(getApplicationContext(), mReceiver, mIntentFilter, ContextCompat.RECEIVER_EXPORTED);
        if (isLoggedIn && !isEmailVerified)
            isEmailVerified();
        if (!checkPlayServices()) {
            Toast.makeText(getApplicationContext(), "Din telefon stöds inte! Google Play-tjänster krävs. Installera Google Play Services.", Toast.LENGTH_SHORT).show();
        }

        startLocationService();
    }

    /**
     * Returns false whenever Play services are unavailable. A resolvable error shows the system
     * dialog; any other error finishes the activity. In both cases onResume also shows the toast.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Builds the app-details URI from a literal package name instead of reading it from the
     * context.
     */
    private void openSettings() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", "se.lanvaza.idrottsrabatten", null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * setIntent makes later getIntent() calls see the new extras. Only a "message" extra with the
     * exact verification text starts a server check.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String message = bundle.getString("message");
            if (message != null)
                if (!message.equals("")) {
                    if (message.equals("Din e-post har verifierats")) {
                        isEmailVerified();
                    }
                }
        }
    }

    public double getLatitiude() {
        return latitiude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Unregistering again covers a destroy without a pause. When onPause already did it, the
     * thrown IllegalArgumentException is logged.
     */
    @Override
    protected void onDestroy() {
        stopLocationService();
        UIUtil.hideKeyboard(this);
        try {
            getApplicationContext().unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("reciever", e.toString());
        }
        super.onDestroy();
    }

    // Rebuilds the custom views of all tabs, highlighting the given one
    void setIcons(TabLayout.Tab tab) {

        // Every custom view is cleared first, then rebuilt from freshly inflated layouts. A tab
        // that matches none of the four branches leaves all four without a custom view.
        popular.setCustomView(null);
        offers.setCustomView(null);
        search.setCustomView(null);
        if (isLoggedIn)
            myProfile.setCustomView(null);

        View home = null;
        View offersView = null;
        View searchView = null;
        View profile = null;

        // The selected tab gets its orange icon and the primary text colour; the others get white
        // icons. The profile view is only built when that tab exists.
        if (tab == popular) {
            home = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageView = home.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.ic_tab1_orange);

            TextView textView = home.findViewById(R.id.txtName);
            textView.setText("Erbjudanden");
            textView.setTextColor(getResources().getColor(R.color.colorPrimary));


            offersView = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageViewOffers = offersView.findViewById(R.id.imageView);
            imageViewOffers.setImageResource(R.drawable.ic_tab2_white);

            TextView textViewOffers = offersView.findViewById(R.id.txtName);
            textViewOffers.setText("Filtrera");


            searchView = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageViewSearch = searchView.findViewById(R.id.imageView);
            imageViewSearch.setImageResource(R.drawable.ic_tab3_white);

            TextView textViewSearch = searchView.findViewById(R.id.txtName);
            textViewSearch.setText("Sök");

            if (isLoggedIn) {
                profile = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
                ImageView imageViewProfile = profile.findViewById(R.id.imageView);
                imageViewProfile.setImageResource(R.drawable.ic_my_booklet);
                TextView textViewProfile = profile.findViewById(R.id.txtName);
                textViewProfile.setText("Mina häften");
            }
        } else if (tab == offers) {
            home = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageView = home.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.ic_tab1_white);

            TextView textView = home.findViewById(R.id.txtName);
            textView.setText("Erbjudanden");


            offersView = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageViewOffers = offersView.findViewById(R.id.imageView);
            imageViewOffers.setImageResource(R.drawable.ic_tab2_orange);

            TextView textViewOffers = offersView.findViewById(R.id.txtName);
            textViewOffers.setText("Filtrera");
            textViewOffers.setTextColor(getResources().getColor(R.color.colorPrimary));

            searchView = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageViewSearch = searchView.findViewById(R.id.imageView);
            imageViewSearch.setImageResource(R.drawable.ic_tab3_white);

            TextView textViewSearch = searchView.findViewById(R.id.txtName);
            textViewSearch.setText("Sök");

            if (isLoggedIn) {
                profile = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
                ImageView imageViewProfile = profile.findViewById(R.id.imageView);
                imageViewProfile.setImageResource(R.drawable.ic_my_booklet);
                TextView textViewProfile = profile.findViewById(R.id.txtName);
                textViewProfile.setText("Mina häften");
            }
        } else if (tab == search) {
            home = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageView = home.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.ic_tab1_white);

            TextView textView = home.findViewById(R.id.txtName);
            textView.setText("Erbjudanden");

            offersView = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageViewOffers = offersView.findViewById(R.id.imageView);
            imageViewOffers.setImageResource(R.drawable.ic_tab2_white);

            TextView textViewOffers = offersView.findViewById(R.id.txtName);
            textViewOffers.setText("Filtrera");

            searchView = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageViewSearch = searchView.findViewById(R.id.imageView);
            imageViewSearch.setImageResource(R.drawable.ic_tab3_orange);

            TextView textViewSearch = searchView.findViewById(R.id.txtName);
            textViewSearch.setText("Sök");
            textViewSearch.setTextColor(getResources().getColor(R.color.colorPrimary));

            if (isLoggedIn) {
                profile = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
                ImageView imageViewProfile = profile.findViewById(R.id.imageView);
                imageViewProfile.setImageResource(R.drawable.ic_my_booklet);
                TextView textViewProfile = profile.findViewById(R.id.txtName);
                textViewProfile.setText("Mina häften");
            }
        } else if (tab == myProfile) {
            home = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageView = home.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.ic_tab1_white);

            TextView textView = home.findViewById(R.id.txtName);
            textView.setText("Erbjudanden");

            offersView = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageViewOffers = offersView.findViewById(R.id.imageView);
            imageViewOffers.setImageResource(R.drawable.ic_tab2_white);

            TextView textViewOffers = offersView.findViewById(R.id.txtName);
            textViewOffers.setText("Filtrera");

            searchView = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
            ImageView imageViewSearch = searchView.findViewById(R.id.imageView);
            imageViewSearch.setImageResource(R.drawable.ic_tab3_white);

            TextView textViewSearch = searchView.findViewById(R.id.txtName);
            textViewSearch.setText("Sök");

            if (isLoggedIn) {
                profile = getLayoutInflater().inflate(R.layout.tab_icon_custom_view, null);
                ImageView imageViewProfile = profile.findViewById(R.id.imageView);
                imageViewProfile.setImageResource(R.drawable.ic_my_booklet_selected);
                TextView textViewProfile = profile.findViewById(R.id.txtName);
                textViewProfile.setText("Mina häften");
                textViewProfile.setTextColor(getResources().getColor(R.color.colorPrimary));
            }

            popular.setCustomView(null);
            offers.setCustomView(null);
            search.setCustomView(null);
            if (isLoggedIn)
                myProfile.setCustomView(null);
        }

        popular.setCustomView(home);
        offers.setCustomView(offersView);
        search.setCustomView(searchView);
        if (isLoggedIn)
            myProfile.setCustomView(profile);
    }


    /**
     * TabLayout returns -1 when no tab is selected.
     */
    public int getCurrentTab() {
        return tabLayout.getSelectedTabPosition();
    }

    /**
     * Needs a non-null city. The City is posted on the default EventBus for its subscribers.
     */
    public void setFirstTabAndCallPopular() {
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.select();
        showProgressBar(true);
        dataViewModel.onCityBookletSelection(getCity().getCityGuid(), BOOKLET_GUID);
        EventBus.getDefault().post(getCity());
    }

    public City getCity() {
        return cityObj;
    }

    /**
     * cityObj must not be null; the name feeds both the stored heading and the header view.
     */
    public void setCity(City cityObj) {
        this.cityObj = cityObj;
        city = cityObj.getName();
        txtHeading.setText(cityObj.getName());
    }

    /**
     * Opens the picker without a close cross, for callers that need a city to be chosen.
     */
    public void openCityFragment() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLoggedIn", true);
        bundle.putBoolean("showCross", false);
        showCityFragment(bundle);
    }

    public void setHeader(String heading) {
        txtHeading.setText(heading);
    }

    public void hideTabs() {
        tabLayout.setVisibility(View.GONE);
    }

    public void showTabs() {
        tabLayout.setVisibility(View.VISIBLE);
    }

    public void hideBackButton() {
        btnBack.setVisibility(View.GONE);
    }

    public void showBackButton() {
        btnBack.setVisibility(View.VISIBLE);
    }

    public void showBooklet() {
        btnAddBooklet.setVisibility(View.VISIBLE);
    }

    public void hideBooklet() {
        btnAddBooklet.setVisibility(View.GONE);
    }

    public void showCityButton() {
        btnSelectCity.setVisibility(View.VISIBLE);
    }

    public void hideCityButton() {
        btnSelectCity.setVisibility(View.GONE);
    }

    /**
     * These pops are queued, unlike the immediate pops used elsewhere, so they run when the
     * fragment manager next executes pending operations.
     */
    public void popBackStackTwice() {
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().popBackStack();
    }

    public void clearStack() {
        // Posting to the handler runs the pops after the current callback, such as a tab
        // selection, has returned.
        Handler handler = new Handler();
        handler.post(popAllBackStackRunnable);
    }

    // Pops the whole back stack unless the app is in the background
    private Runnable popAllBackStackRunnable = new Runnable() {
        @Override
        public void run() {
            if (!ApplicationController.isBackground) {
                FragmentManager fm = getSupportFragmentManager();
                if (fm.getBackStackEntryCount() > 0) {
                    // The count is taken once before the loop. A pop that throws is ignored and
                    // the loop goes on.
                    int count = fm.getBackStackEntryCount();
                    for (int i = 0; i < count; i++) {
                        try {
                            fm.popBackStackImmediate();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        }
    };

    /**
     * Each fragment field holds the last instance that registered through its setter, or null if
     * none did. nearestFragment is read by the location callback.
     */
    private PopularFragment popularFragment;

    public PopularFragment getPopularFragment() {
        return popularFragment;
    }

    public void setPopularFragment(PopularFragment popularFragment) {
        this.popularFragment = popularFragment;
    }

    private NearestFragment nearestFragment;

    public NearestFragment getNearestFragment() {
        return nearestFragment;
    }

    public void setNearestFragment(NearestFragment nearestFragment) {
        this.nearestFragment = nearestFragment;
    }

    private MyDetailsFragment myDetailsFragment;

    public MyDetailsFragment getMyDetailsFragment() {
        return myDetailsFragment;
    }

    public void setMyDetailsFragment(MyDetailsFragment myDetailsFragment) {
        this.myDetailsFragment = myDetailsFragment;
    }

    private OfferDetailFragment offerDetailFragment;

    public OfferDetailFragment getOfferDetailFragment() {
        return offerDetailFragment;
    }

    public void setOfferDetailFragment(OfferDetailFragment offerDetailFragment) {
        this.offerDetailFragment = offerDetailFragment;
    }

    private OfferSubDetailFragment offerSubDetailFragment;

    public OfferSubDetailFragment getOfferSubDetailFragment() {
        return offerSubDetailFragment;
    }

    public void setOfferSubDetailFragment(OfferSubDetailFragment offerSubDetailFragment) {
        this.offerSubDetailFragment = offerSubDetailFragment;
    }

    private SelectLocationFragment selectLocationFragment;

    public SelectLocationFragment getSelectLocationFragment() {
        return selectLocationFragment;
    }

    public void setSelectLocationFragment(SelectLocationFragment selectLocationFragment) {
        this.selectLocationFragment = selectLocationFragment;
    }

    public DibsFragment getDibsFragment() {
        return dibsFragment;
    }

    public void setDibsFragment(DibsFragment dibsFragment) {
        this.dibsFragment = dibsFragment;
    }

    /**
     * Runs after a city is chosen. It closes the picker, returns to tab 0, shows the registration
     * dialog once for a new unverified signup, then reloads offers for the city and posts it on
     * the EventBus. getCity() must not be null.
     */
    public void setFirstTabFromCity() {
        getSupportFragmentManager().popBackStackImmediate();
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.select();
        if (isLoggedIn)
            if (isSignup)
                if (!isEmailVerified) {
                    showDialog(getApplicationContext().getResources().getString(R.string.registered), getApplicationContext().getResources().getString(R.string.registered_message));
                    isSignup = false;
                }
        showProgressBar(true);
        dataViewModel.onCityBookletSelection(getCity().getCityGuid(), BOOKLET_GUID);
        setHeader(getCity().getName());
        EventBus.getDefault().post(getCity());
    }

    /**
     * Selects tab 0, reloads offers for the current city and booklet, and shows the booklet-added
     * dialog.
     */
    public void setFirstTab() {
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.select();
        showProgressBar(true);
        dataViewModel.onCityBookletSelection(getCity().getCityGuid(), BOOKLET_GUID);
        showDialog("DITT HÄFTE HAR LAGTS TILL!", "Du kan se dina häften under min profil. Där kan du även lägga till eller köpa ytterligare häften.");
    }

    /**
     * Also reloads the customer booklets and redeem history so other screens see the new booklet,
     * then shows the same dialog.
     */
    public void popBackAndSetFirstTab() {
        getSupportFragmentManager().popBackStackImmediate();
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.select();
        showProgressBar(true);
        dataViewModel.onCityBookletSelection(getCity().getCityGuid(), BOOKLET_GUID);
        dataViewModel.getCustomerBooklets();
        dataViewModel.getRedeemHistory();
        EventBus.getDefault().post(getCity());
        showDialog("DITT HÄFTE HAR LAGTS TILL!", "Du kan se dina häften under min profil. Där kan du även lägga till eller köpa ytterligare häften.");
    }

    /**
     * Runs popBackAndSetFirstTab 300 ms later on the main looper.
     */
    public void popBackAndSetFirstTabAfterDelay() {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                popBackAndSetFirstTab();
            }
        }, 300);
    }

    /**
     * Asks the server whether the stored e-mail address is verified. If "user_cred" has no
     * "email", email stays null and String.format writes the text "null" into the URL.
     */
    void isEmailVerified() {
        API api = new API();
        String email = null;
        String jsonCredentials = Config.loadPreferences("user_cred");
        try {
            JSONObject obj = new JSONObject(jsonCredentials);
            email = obj.getString("email");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String url = String.format(Constants.CHECK_EMAIL_VERIFIED_API, email, "AKTIVERA_DITT_KONTO");

        // The request body is an empty JSON object; the email travels in the URL. Only element 0
        // of the response is read. A true value sets the flag, refreshes both banners, enables the
        // label and shows the success dialog. A false value changes nothing.
        api.postUrlOnlyParameter(url, Config.getToken(), this, true, new JsonObject(), new CallBackListner() {
            @Override
            public void callBack(String response, boolean flag) {
                if (flag) {
                    Gson gson = new Gson();
                    try {
                        EmailVerifiedResponse[] emailVerifiedResponse = gson.fromJson(response, EmailVerifiedResponse[].class);
                        boolean isVerified = emailVerifiedResponse[0].getIsEmailVerified();
                        if (isVerified) {
                            isEmailVerified = true;
                            if (getProfileFragment() != null)
                                getProfileFragment().makeLayoutVisibleInvisible();
                            makeLayoutVisibleInvisible();
                            txtAddBooklet.setEnabled(true);
                            showEmailVerifiedDialog();
                        }
                    } catch (Exception e) {
                        // Parse failures, including an empty array, are logged with the URL and
                        // the raw response, and leave the state unchanged.
                        Logger.log(url + " " + response + " " + e.toString());
                    }
                } else Toast.makeText(getApplicationContext(), "Server down", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Added on top of the back stack without popping anything first, unlike showDialog.
     */
    private void showEmailVerifiedDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("head", "NU KAN DU LÄGGA TILL HÄFTEN!");
        bundle.putString("text", "Klicka på ”Lägg till häfte” högst upp i vänstra hörnet. Fyll sedan i din värdekod.");
        DialogFragment dialogFragment = new DialogFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        dialogFragment.setArguments(bundle);
        transaction.add(R.id.frame_root, dialogFragment);
        transaction.addToBackStack(dialogFragment.getClass().toString());
        transaction.commitAllowingStateLoss();
    }

    /**
     * Reuses the full City from cityList when the guids match. Otherwise it builds a City holding
     * only the guid and name. The city and booklet are stored in the fields and persisted, and the
     * header is set 100 ms later on the main looper. The header uses the cityName argument even
     * when the matched City has another name.
     */
    public void setCityFromBooklets(String cityGuid, String cityName, String bookletGuid) {

        City city = null;
        if (cityList != null && cityList.size() > 0) {

            boolean exists = false;
            for (City city1 : cityList) {
                if (city1.getCityGuid().equals(cityGuid)) {
                    exists = true;
                    city = city1;
                    break;
                }
            }

            if (!exists) {
                city = new City();
                city.setCityGuid(cityGuid);
                city.setName(cityName);
            }
        } else {
            city = new City();
            city.setCityGuid(cityGuid);
            city.setName(cityName);
        }

        this.cityObj = city;
        this.city = city.getName();
        BOOKLET_GUID = bookletGuid;
        Config.saveBooklet(bookletGuid);
        Config.saveCity(city);
        String finalCityName = cityName;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                setHeader(finalCityName);
            }
        }, 100);
    }

    /**
     * Same lookup and persistence as the overload above, but the delayed header shows the
     * booklet's own name rather than the city name.
     */
    public void setCityFromBooklets(Booklet booklet) {
        City city = null;
        if (cityList != null && cityList.size() > 0) {

            boolean exists = false;
            for (City city1 : cityList) {
                if (city1.getCityGuid().equals(booklet.getCityGuid())) {
                    exists = true;
                    city = city1;
                    break;
                }
            }

            if (!exists) {
                city = new City();
                city.setCityGuid(booklet.getCityGuid());
                city.setName(booklet.getCityName());
            }
        } else {
            city = new City();
            city.setCityGuid(booklet.getCityGuid());
            city.setName(booklet.getCityName());
        }

        BOOKLET_GUID = booklet.getBookletGuid();
        this.cityObj = city;
        this.city = city.getName();
        Config.saveBooklet(BOOKLET_GUID);

        Config.saveCity(city);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                setHeader(booklet.getName());
            }
        }, 100);
    }

    private ProfileFragment profileFragment;

    public ProfileFragment getProfileFragment() {
        return profileFragment;
    }

    public void setProfileFragment(ProfileFragment profileFragment) {
        this.profileFragment = profileFragment;
    }

    /**
     * A grant starts location updates. A permanent denial opens the settings dialog, while any
     * other denial does nothing. A rationale request continues the system prompt without showing
     * an explanation first.
     */
    private final PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            startLocationService();
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {

            if (response != null && response.isPermanentlyDenied())
                showDialog();
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
            token.continuePermissionRequest();
        }
    };

    /**
     * Only RESULT_OK with data is handled. "finishMain" restarts SplashActivity and finishes this
     * activity. Otherwise the push and location toggles, which default to false when absent,
     * replace the flags and are posted as a SettingsEvent. Location is requested again only when
     * the user came from the location screen and turned it on.
     */
    private final ActivityResultLauncher<Intent> mStartSettingsForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        if (data != null) {
                            if (data.getBooleanExtra("finishMain", false)) {
                                Intent intent = new Intent(MainActivity.this, SplashActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(intent);
                                finish();
                            } else {
                                isNotificationEnabled = data.getBooleanExtra("togglePush", false);
                                isLocationEnabled = data.getBooleanExtra("toggleLocation", false);
                                boolean fromLocation = data.getBooleanExtra("fromLocation", false);
                                SettingsEvent settingsEvent = new SettingsEvent();
                                settingsEvent.showNotification = isNotificationEnabled;
                                settingsEvent.showLocation = isLocationEnabled;
                                settingsEvent.fromLocationFragment = fromLocation;

                                EventBus.getDefault().post(settingsEvent);
                                if (fromLocation && isLocationEnabled) {
                                    getLocationFromGps();
                                }


                            }
                        }
                    }
                }
            });

    /**
     * Both default to false, and the start of onCreate, startLocationService, getUserSettings and
     * the settings result set them.
     */
    private boolean isNotificationEnabled = false;
    private boolean isLocationEnabled = false;


    /**
     * Skipped when settings are already stored. Any response containing "error" is ignored.
     * Otherwise the raw array is saved under "user_settings", element 0 sets the flags, and an
     * empty SettingsEvent tells listeners to reread them.
     */
    void getUserSettings() {
        if (!Config.loadPreferences("user_settings").isEmpty())
            return;
        API api = new API();
        String url = String.format(Constants.LOAD_USER_SETTINGS, "Main");

        api.getAllGetRequest(url, Config.getToken(), MainActivity.this, false, new CallBackListner() {
            @Override
            public void callBack(String response, boolean flag) {
                if (flag) {
                    if (!response.contains("error")) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_settings", response);

                            Config.savePreferences(jsonObject);
                            Gson gson = new Gson();
                            userSettings = gson.fromJson(response, UserSettings[].class);
                            isLocationEnabled = userSettings[0].getHasPlatformServices();
                            isNotificationEnabled = userSettings[0].getHasPushNotifications();
                            EventBus.getDefault().post(new SettingsEvent());
                        } catch (Exception e) {
                            HelperClass.logException(e);
                            Logger.log(url + " " + response + " " + e.toString());
                        }
                    }
                } else Toast.makeText(getApplicationContext(), "Server down", Toast.LENGTH_SHORT).show();

            }
        });
    }

    /**
     * Fire and forget: the response is ignored, and only a failed call shows a toast.
     */
    public void callOfferViewedApi(String offerApiUrl) {
        API api = new API();
        api.getAllGetRequest(offerApiUrl, Config.getToken(), MainActivity.this, false, new CallBackListner() {
            @Override
            public void callBack(String response, boolean flag) {
                if (!flag) {
                    Toast.makeText(getApplicationContext(), "Server down", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Fetched without a token. A failed fetch saves nothing, so any earlier stored page stays.
     */
    void getInformation() {
        API api = new API();
        String url = "https://admin.example/IRInfo/InformationAndroid.html";
        api.getHtml(url, "", this, false, new CallBackListner() {
            @Override
            public void callBack(String response, boolean flag) {
                if (flag) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("information", response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Config.savePreferences(jsonObject);
                }
            }
        });
    }

    /**
     * Same as getInformation, stored under "registration_information".
     */
    void getRegistrationInformation() {
        API api = new API();
        String url = "https://admin.example/IRInfo/RegistrationInformationAndroid.html";
        api.getHtml(url, "", this, false, new CallBackListner() {
            @Override
            public void callBack(String response, boolean flag) {
                if (flag) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("registration_information", response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    Config.savePreferences(jsonObject);
                }
            }
        });
    }

    public boolean isNotificationEnabled() {
        return isNotificationEnabled;
    }

    public boolean isLocationEnabled() {
        return isLocationEnabled;
    }

    /**
     * Fetched without a token. Key 1 is parsed as an int and saved as the timer, and a non-numeric
     * value is skipped. Keys 201 and 202 are saved as links only when non-empty. Any other key is
     * ignored. An empty or unparsable body is logged with the URL and changes nothing.
     */
    private void getSettings() {
        API api = new API();
        String url = "https://api.example/api/v1/IR/GetSettings";
        api.getAllGetRequest(url, "", this, false, new CallBackListner() {
            @Override
            public void callBack(String response, boolean flag) {
                if (flag) {
                    try {
                        Gson gson = new Gson();
                        Setting[] settings = gson.fromJson(response, Setting[].class);
                        for (Setting setting : settings) {
                            switch (setting.getKey()) {
                                case 1:
                                    try {
                                        int timer = Integer.parseInt(setting.getValue());
                                        Config.saveTimer(timer);
                                    } catch (Exception ignored) {
                                    }
                                    break;
                                case 201:
                                    if (setting.getValue() != null && !setting.getValue().equals("")) {
                                        Config.saveFacebookLink(setting.getValue());
                                    }
                                    break;
                                case 202:
                                    if (setting.getValue() != null && !setting.getValue().equals("")) {
                                        Config.saveWebLink(setting.getValue());
                                    }
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        Logger.log(url + " " + response + " " + e.toString());
                    }
                }
            }
        });
    }

    /**
     * Called by the view model's progress LiveData and before each city reload. The popular-list
     * observer hides it again.
     */
    public void showProgressBar(boolean show) {
        if (show)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }
}
