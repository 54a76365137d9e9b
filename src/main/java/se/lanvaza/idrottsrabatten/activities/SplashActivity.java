/*
 * Splash screen that decides where a launched user goes next. On every resume it queries a remote
 * version endpoint. An OK mode, a failed request or an empty parse continues to loginUser, while
 * any other mode shows a VersionDialogFragment whose buttons can continue, close the app or open a
 * link. loginUser reads saved credentials and either requests a fresh token online or replays the
 * cached login response offline, and loginResponse then routes to SMS verification, the city
 * picker or MainActivity. Fragments stack into R.id.splash_main, and the public launch methods let
 * those fragments hand control back to this activity.
 */
package se.lanvaza.idrottsrabatten.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.datamodel.TokenResponse;
import se.lanvaza.idrottsrabatten.datamodel.VersionInfo;
import se.lanvaza.idrottsrabatten.fragments.CitiesFragment;
import se.lanvaza.idrottsrabatten.fragments.ForgotDialogFragment;
import se.lanvaza.idrottsrabatten.fragments.LoginFragment;
import se.lanvaza.idrottsrabatten.fragments.RegisterationInfoFragment;
import se.lanvaza.idrottsrabatten.fragments.SignupFragment;
import se.lanvaza.idrottsrabatten.fragments.SmsCodeFragment;
import se.lanvaza.idrottsrabatten.fragments.VersionDialogFragment;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;
import se.lanvaza.idrottsrabatten.helper.Logger;
import se.lanvaza.idrottsrabatten.helper.db.DataSources;
import se.lanvaza.idrottsrabatten.viewmodels.DataViewModel;

public class SplashActivity extends BaseActivity {
    /**
     * Holds the "message" extra from the launching intent; loadMainActivity compares it with one
     * specific text to decide whether to forward it to MainActivity.
     */
    private String action;
    private ProgressDialog progressDialog;
    /**
     * Set only by loginResponse from the token's string flag; stays at its previous value,
     * initially false, when the flag is null or any other text.
     */
    private boolean isEmailVerified = false;
    /**
     * Last parsed token response; loadCityFragment reads its access token, so that method must
     * only run after loginResponse has assigned it.
     */
    private TokenResponse tokenResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so these calls come before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // When this activity is launched on top of an existing task rather than as its root, it
        // closes at once so a second splash does not stack over the running app.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        final Button btnSignin = findViewById(R.id.btnSignin);
        final Button btnSignup = findViewById(R.id.btnSignup);
        TextView txtHere = findViewById(R.id.txtHere);
        ImageView imgInfo = findViewById(R.id.imgInfo);

        // Shown while the version check runs and dismissed in its callback, in onPause and in
        // onDestroy.
        progressDialog = new ProgressDialog(this, R.style.MyThemeDialog);
        progressDialog.setOwnerActivity(this);

        // Both HTML info pages are fetched only while the "information" preference is empty, so a
        // failed fetch is retried on the next launch; the "registration_information" key is not
        // checked here.
        if (Config.loadPreferences("information").isEmpty()) {
            getInformation();
            getRegistrationInformation();
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            action = extras.getString("message");
        }

        // keypadEnabled is inherited from BaseActivity. Each button adds its fragment over the
        // splash layout and pushes it to the back stack so Back removes it;
        // commitAllowingStateLoss lets the commit go through even after the state has been saved.
        btnSignup.setOnClickListener(v -> {
            keypadEnabled = false;
            Fragment signupFragment = new SignupFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
            fragmentTransaction.add(R.id.splash_main, signupFragment);
            fragmentTransaction.addToBackStack(signupFragment.getClass().toString());
            fragmentTransaction.commitAllowingStateLoss();
        });

        btnSignin.setOnClickListener(v -> {
            keypadEnabled = false;
            Fragment loginFragment = new LoginFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
            fragmentTransaction.add(R.id.splash_main, loginFragment);
            fragmentTransaction.addToBackStack(loginFragment.getClass().toString());
            fragmentTransaction.commitAllowingStateLoss();
        });

        // The guest city picker opens when either a network connection or a locally stored city
        // list is available; only when both are missing does a toast appear instead.
        txtHere.setOnClickListener(v -> {
            DataSources dataSources = new DataSources();
            String cities = dataSources.getCities();
            if (!HelperClass.isNetAvailable(getApplicationContext()) && (cities == null || cities.isEmpty())) {
                Toast.makeText(this, "Internet Connection Required", Toast.LENGTH_SHORT).show();
            } else {
                Bundle bundle = new Bundle();
                bundle.putBoolean("isLoggedIn", false);
                bundle.putBoolean("showCross", true);
                showCityFragment(bundle);
            }
        });
        imgInfo.setOnClickListener(v -> {
            Fragment regInfoFragment = new RegisterationInfoFragment();
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
            fragmentTransaction.add(R.id.splash_main, regInfoFragment);
            fragmentTransaction.addToBackStack(regInfoFragment.getClass().toString());
            fragmentTransaction.commitAllowingStateLoss();
        });

        // Asks the activity-scoped view model to load cities as soon as the splash is created.
        DataViewModel dataViewModel = new ViewModelProvider(this).get(DataViewModel.class);
        dataViewModel.getCities();
        dataViewModel.getCitiesMutableLiveData().observe(this, cities -> {

        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on create, so returning from a link opened by the version
        // dialog repeats the check.
        versionCheck();
    }

    /**
     * This is to check any remote updates required
     */
    private void versionCheck() {
        // Scanning the current fragments prevents a second version dialog and a second request
        // when onResume fires while a dialog is already showing.
        List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
        boolean isVersionDialogShown = false;
        for (Fragment fragment : fragmentList
        ) {
            if (fragment instanceof VersionDialogFragment) {
                isVersionDialogShown = true;
                break;
            }
        }
        if (isVersionDialogShown) {
            return;
        }
        API api = new API();
        // The query sends the app code, the version string written literally in the URL, and the
        // platform.
        String url = "https://monitor.vendor.example/api/apps/Version?app=IR&ver=" + "1.32" + "&device=android";
        progressDialog.show();
        api.getAllGetRequest(url, "", this, false, (response, success) -> {
            progressDialog.dismiss();
            if (success) {
                Gson gson = new Gson();
                VersionInfo versionInfo = gson.fromJson(response, VersionInfo.class);
                if (versionInfo != null) {
                    if (versionInfo.getMode() == Constants.OK) {
                        loginUser();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("VersionInfo", versionInfo);
                        // Both buttons follow the same rules. "CloseDialog" pops the dialog and
                        // continues to login for MessageWithContinue, or finishes the activity for
                        // MessageWithBlock. "Link" pops the dialog and opens the link externally,
                        // and any other action text does nothing. For example, in block mode a
                        // "Link" button opens the browser; on return onResume no longer finds the
                        // dialog, so the check runs again and shows it anew.
                        VersionDialogFragment versionDialogFragment = new VersionDialogFragment((button1Clicked, button2Clicked) -> {
                            if (button1Clicked) {
                                if (versionInfo.getButton1Action().equals("CloseDialog")) {
                                    if (versionInfo.getMode() == Constants.MessageWithContinue) {
                                        getSupportFragmentManager().popBackStack();
                                        loginUser();
                                    } else if (versionInfo.getMode() == Constants.MessageWithBlock) {
                                        finish();
                                    }
                                } else if (versionInfo.getButton1Action().equals("Link")) {
                                    getSupportFragmentManager().popBackStack();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.getButton1Link()));
                                    startActivity(intent);
                                }
                            }
                            if (button2Clicked) {
                                if (versionInfo.getButton2Action().equals("CloseDialog")) {
                                    if (versionInfo.getMode() == Constants.MessageWithContinue) {
                                        getSupportFragmentManager().popBackStack();
                                        loginUser();
                                    } else if (versionInfo.getMode() == Constants.MessageWithBlock) {
                                        finish();
                                    }
                                } else if (versionInfo.getButton2Action().equals("Link")) {
                                    getSupportFragmentManager().popBackStack();
                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(versionInfo.getButton2Link()));
                                    startActivity(intent);
                                }
                            }
                        });
                        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        // The dialog reads the serialized VersionInfo from these arguments to
                        // render its message and buttons.
                        versionDialogFragment.setArguments(bundle);
                        fragmentTransaction.add(R.id.splash_main, versionDialogFragment);
                        fragmentTransaction.addToBackStack(versionDialogFragment.getClass().toString());
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                } else {
                    loginUser();
                }
            } else {
                loginUser();
            }
        });
    }

    /**
     * Credentials are stored as JSON with "email" and "password". Online, a fresh token is
     * requested. Offline, the cached raw login response is replayed; without one nothing happens
     * and the splash buttons stay. A malformed JSON string or a missing key throws a
     * JSONException, which is swallowed with the same result.
     */
    private void loginUser() {
        String credStr = Config.loadPreferences("user_cred");
        if (!credStr.isEmpty()) {
            try {
                JSONObject jsonObject = new JSONObject(credStr);
                String email = jsonObject.getString("email");
                String password = jsonObject.getString("password");
                String loginResponse = Config.loadPreferences("login_response");
                if (!email.isEmpty() && !password.isEmpty()) {
                    if (HelperClass.isNetAvailable(getApplicationContext())) {
                        login(email, password);
                    } else {
                        if (!loginResponse.isEmpty()) {
                            loginResponse(loginResponse);
                        }
                    }
                }
            } catch (JSONException ignored) {
            }
        }

    }

    /**
     * On success the HTML is stored under "information", the key onCreate checks; on failure
     * nothing is saved.
     */
    void getInformation() {
        API api = new API();
        api.getHtml("https://admin.vendor.example/IRInfo/InformationAndroid.html", "", this, true, (response, success) -> {
            if (success) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("information", response);
                } catch (JSONException ignored) {

                }
                Config.savePreferences(jsonObject);
            }
        });
    }

    /**
     * Same pattern as getInformation, storing the page under "registration_information".
     */
    void getRegistrationInformation() {
        API api = new API();
        api.getHtml("https://admin.vendor.example/IRInfo/RegistrationInformationAndroid.html", "", this, true, (response, success) -> {
            if (success) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("registration_information", response);
                } catch (JSONException ignored) {

                }
                Config.savePreferences(jsonObject);
            }
        });
    }

    /**
     * @param message A message string that to be used inside the dialog
     */
    public void showForgotDialog(String message) {
        // Pops the top two back-stack entries synchronously before adding the dialog, so it takes
        // their place instead of stacking above them; a pop with nothing left on the stack does
        // nothing.
        getSupportFragmentManager().popBackStackImmediate();
        getSupportFragmentManager().popBackStackImmediate();
        Bundle args = new Bundle();
        args.putString("text", message);
        Fragment forgotFragment = new ForgotDialogFragment();
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        forgotFragment.setArguments(args);
        fragmentTransaction.add(R.id.splash_main, forgotFragment);
        fragmentTransaction.addToBackStack(forgotFragment.getClass().toString());
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * @param email     The user email address
     * @param password  The user password
     */
    private void login(final String email, final String password) {
        // On success the raw response is saved under "login_response" before processing it, so a
        // later offline launch can replay it. Exceptions from saving or parsing are logged
        // together with the URL and the response.
        String LOGIN_URL = "https://api.vendor.example/Token";
        API api = new API();
        api.getToken(LOGIN_URL, email, password, this, true, (response, success) -> {
            if (success) {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("login_response", response);
                    Config.savePreferences(jsonObject);
                    loginResponse(response);
                } catch (Exception e) {
                    HelperClass.logException(e);
                    Logger.login(LOGIN_URL + " " + response + " " + e);
                }
            } else {
                // Only the exact failure text "Bad Request" produces the invalid-credentials
                // toast; any other failure is silent.
                if (response.equals("Bad Request")) {
                    Toast.makeText(SplashActivity.this, "Ogiltigt användarnamn eller lösenord", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * If the parsed response has an error, the failure dialog is shown and routing stops.
     * Otherwise the token and an expiry time computed from the expires field are saved. A mobile
     * flag of "false" diverts to SMS verification, and exceptions in this block are logged while
     * routing continues below.
     */
    void loginResponse(String response) {
        Gson gson = new Gson();
        tokenResponse = gson.fromJson(response, TokenResponse.class);
        if (tokenResponse.getError() == null) {
            try {
                Config.saveToken(tokenResponse.getAccessToken());
                Config.saveExpiryTime(HelperClass.getTimeFromExpiry(tokenResponse.getExpires()));
                // The flags are strings, so only the exact texts "true" and "false" change
                // isEmailVerified.
                if (tokenResponse.getIsEmailVerified() != null && tokenResponse.getIsEmailVerified().equals("false")) {
                    isEmailVerified = false;
                }
                if (tokenResponse.getIsEmailVerified() != null && tokenResponse.getIsEmailVerified().equals("true")) {
                    isEmailVerified = true;
                }
                if (tokenResponse.getIsMobileVerified() != null && tokenResponse.getIsMobileVerified().equals("false")) {
                    startSmsCodeFragment(tokenResponse.getAccessToken());
                    return;
                }
            } catch (Exception e) {
                HelperClass.logException(e);
            }
        } else {
            HelperClass.showFailedDialog(this, tokenResponse.getErrorDescription(), "Idrottsrabatten");
            return;
        }

        // Routing example: with a saved city and booklet id "", the call becomes
        // loadMainActivity(name, EMPTY_BOOKLET_GUID, city, 3), and tab 3 also sets isSignup. With
        // a saved booklet id it opens tab 0, and with no saved city the logged-in city picker
        // opens.
        City city = Config.getCity();
        if (city != null) {
            String bookletId = Config.getBookletId();
            if (!bookletId.isEmpty()) {
                loadMainActivity(city.getName(), bookletId, city, 0);
            } else {
                loadMainActivity(city.getName(), Constants.EMPTY_BOOKLET_GUID, city, 3);
            }
        } else {
            loadCityFragment();
        }

    }

    /**
     * Uses replace rather than add, so fragments already in the container are removed; the
     * back-stack entry has no name.
     */
    private void startSmsCodeFragment(String token) {
        Bundle args = new Bundle();
        args.putString("token", token);
        args.putBoolean("fromSplash", true);
        Fragment smsCodeFragment = new SmsCodeFragment();
        smsCodeFragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.splash_main, smsCodeFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Opens the picker in logged-in mode, passing the token and the email flag; this depends on
     * tokenResponse having been set by loginResponse.
     */
    void loadCityFragment() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("isLoggedIn", true);
        bundle.putBoolean("showCross", true);
        bundle.putString("token", tokenResponse.getAccessToken());
        bundle.putBoolean("isEmailVerified", isEmailVerified);
        showCityFragment(bundle);

    }

    /**
     * Both branches build nearly the same intent and finish the splash. When action matches the
     * verification message, the intent also carries that message, forces isEmailVerified to true
     * and adds FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an existing MainActivity in the task
     * forward instead of creating another.
     */
    private void loadMainActivity(String cityName, String bookletId, City city, int tabValue) {
        if (action != null && !action.isEmpty() && action.equals("Din e-post har verifierats")) {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("city", cityName);
            i.putExtra("city_object", city);
            i.putExtra("isLoggedIn", true);
            i.putExtra("bookletId", bookletId);
            i.putExtra("message", action);
            i.putExtra("isEmailVerified", true);
            i.putExtra("tab", tabValue);
            if (tabValue == 3)
                i.putExtra("isSignup", true);
            i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(i);
            finish();
        } else {
            Intent i = new Intent(this, MainActivity.class);
            i.putExtra("city", cityName);
            i.putExtra("city_object", city);
            i.putExtra("isLoggedIn", true);
            i.putExtra("bookletId", bookletId);
            i.putExtra("isEmailVerified", isEmailVerified);
            i.putExtra("tab", tabValue);
            if (tabValue == 3)
                i.putExtra("isSignup", true);
            startActivity(i);
            finish();
        }
    }

    /**
     * Pops the top fragment immediately, then waits 300 ms so the pop and its animation play
     * before MainActivity starts. The token is read from Config only when the delayed task runs,
     * and the booklet goes under "BOOKLET_GUID" rather than the "bookletId" key used by
     * loadMainActivity.
     */
    public void launchMainActivityAfterCitySelection(String cityName, City city, boolean isLoggedIn, int tabValue, String bookletId, boolean isEmailVerified) {
        getSupportFragmentManager().popBackStackImmediate();
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Intent i = new Intent(SplashActivity.this, MainActivity.class);
            i.putExtra("city", cityName);
            i.putExtra("city_object", city);
            i.putExtra("isLoggedIn", isLoggedIn);
            i.putExtra("token", Config.getToken());
            i.putExtra("tab", tabValue);
            i.putExtra("BOOKLET_GUID", bookletId);
            i.putExtra("isEmailVerified", isEmailVerified);
            startActivity(i);
            finish();
        }, 300L);
    }

    /**
     * Same pop-then-delay pattern, ending in the SMS code screen, which replaces whatever remains
     * in the container.
     */
    public void launchSmsCode(String token) {
        getSupportFragmentManager().popBackStackImmediate();
        Handler handler = new Handler();
        handler.postDelayed(() -> startSmsCodeFragment(token), 300L);
    }


    /**
     * Same pop-then-delay pattern; fromSplash is set here and again in showCityFragment.
     */
    public void launchCitiesFragment(boolean isLoggedIn, boolean showCross, boolean isEmailVerified, String token) {
        getSupportFragmentManager().popBackStackImmediate();
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            Bundle bundle = new Bundle();
            bundle.putBoolean("isLoggedIn", isLoggedIn);
            bundle.putBoolean("showCross", showCross);
            bundle.putBoolean("isEmailVerified", isEmailVerified);
            bundle.putString("token", token);
            bundle.putBoolean("fromSplash", true);
            showCityFragment(bundle);
        }, 300L);
    }

    /**
     * Every path to the city picker passes through here, so each picker opened by this activity
     * has fromSplash set to true.
     */
    private void showCityFragment(Bundle bundle) {
        bundle.putBoolean("fromSplash", true);
        Fragment cityFragment = new CitiesFragment();
        cityFragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.animate_in, R.anim.animate_in, R.anim.animate_out, R.anim.animate_out);
        fragmentTransaction.add(R.id.splash_main, cityFragment);
        fragmentTransaction.addToBackStack(cityFragment.getClass().toString());
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        // Dismissing on a pause that is not a finish keeps the dialog from lingering over other
        // screens, and the next resume may show it again through versionCheck; when the activity
        // is finishing, onDestroy handles the dismissal.
        if (progressDialog != null && progressDialog.isShowing() && !isFinishing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Dismissing before destruction keeps the dialog's window from outliving this activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
