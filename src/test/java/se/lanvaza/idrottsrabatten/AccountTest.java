/*
 * Robolectric tests that drive the splash, main and settings screens through whole account flows
 * against a backend reached over HTTP. After each step they check views, saved preferences and
 * server state. Most tests seed saved log-in data, start SplashActivity, follow the activity it
 * starts into MainActivity, then click views and wait with idleUntil or settle. Direct OkHttp
 * calls act as a browser or as the app to register accounts, follow mailed links and read
 * server-side settings. The results of SettingsActivity are handed back to MainActivity through
 * returnResult.
 */
package se.lanvaza.idrottsrabatten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.activities.SettingsActivity;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.fragments.ActivateAccountInfoFragment;
import se.lanvaza.idrottsrabatten.fragments.ChangeEmailFragment;
import se.lanvaza.idrottsrabatten.fragments.CitiesFragment;
import se.lanvaza.idrottsrabatten.fragments.InformationFragment;
import se.lanvaza.idrottsrabatten.fragments.LaggHafteFragment;
import se.lanvaza.idrottsrabatten.fragments.NearestFragment;
import se.lanvaza.idrottsrabatten.fragments.ProfileFragment;
import se.lanvaza.idrottsrabatten.fragments.RegisterationInfoFragment;
import se.lanvaza.idrottsrabatten.fragments.SignupFragment;
import se.lanvaza.idrottsrabatten.fragments.TermsFragment;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;

/**
 * Account jobs: e-mail verification (banner, activation screen, send again, the check on
 * resume and the push broadcast), the information pages, guest browsing, settings and log out.
 */
public class AccountTest extends AppTestCase {

    /**
     * The push text that makes MainActivity check verification again; the push test shows that
     * another text does not.
     */
    private static final String VERIFIED = "Din e-post har verifierats";
    /**
     * One shared client for all direct HTTP calls, since an OkHttpClient is meant to be reused
     * across calls.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    // ---------------------------------------------------------------- e-mail verification

    @Test
    public void emailIsVerifiedByTheMailedLinkAndTheCheckOnResume() throws Exception {
        // Registers over HTTP first, so the account already exists, unverified, before the app
        // logs in with it.
        register("cecilia@example.com", "cecilia1");
        ActivityController<MainActivity> controller = startMain("cecilia@example.com", "cecilia1");
        MainActivity main = controller.get();
        View banner = main.findViewById(R.id.layoutVerify);
        TextView addBooklet = main.findViewById(R.id.txtAddBooklet);
        // While unverified, the main banner shows and adding a booklet is disabled, both on the
        // main screen and on the profile tab.
        assertTrue(banner.isShown());
        assertTrue(((TextView) main.findViewById(R.id.txtActivationInfo)).getText().toString()
                .startsWith("BEKRÄFTA DIN E-POST. Vi har skickat"));
        assertFalse(addBooklet.isEnabled());
        assertTrue("the profile tab's banner", profileBannerShown(main));
        // The button is clicked, not the disabled text view, so this checks that the click itself
        // opens no LaggHafteFragment while the account is unverified.
        click(main.findViewById(R.id.btnAddBooklet));
        assertNull("unverified: add booklet does nothing", visibleFragment(main, LaggHafteFragment.class));

        click(banner);
        assertTrue(idleUntil(() -> visibleFragment(main, ActivateAccountInfoFragment.class) != null));
        assertTrue(shows(main, "AKTIVERA DITT KONTO"));
        assertTrue(shows(main, "cecilia@example.com"));
        // Outbox size before the resend, so the new mail is found at this index once the count
        // grows by one.
        int mails = backend.outbox.size();
        click(textViews(main.getWindow().getDecorView(), "Skicka mejlet igen").get(0));
        assertTrue("send again mails a new link", idleUntil(() -> backend.outbox.size() == mails + 1));
        String mail = backend.outbox.get(mails);
        assertTrue(mail, mail.startsWith("MAIL to:cecilia@example.com subject:Aktivera ditt konto"));
        // Gives the activation screen time to react; with the account still unverified, it must
        // stay open.
        settle(300);
        assertNotNull("still unverified: the screen stays", visibleFragment(main, ActivateAccountInfoFragment.class));
        click(visibleFragment(main, ActivateAccountInfoFragment.class).requireView().findViewById(R.id.btnCross));
        assertFalse(main.isEmailVerified);

        // Follows the mailed link as a browser would, with no token. This verifies the account on
        // the server only, and the app does not know it yet.
        assertTrue(get(link(mail), "").contains("har verifierats"));
        // Pausing and resuming runs the check that MainActivity makes on resume, and that check
        // must pick up the verification.
        controller.pause().resume();
        assertTrue("the check on resume sees the verification", idleUntil(() -> main.isEmailVerified));
        assertFalse(banner.isShown());
        assertTrue(addBooklet.isEnabled());
        assertTrue(idleUntil(() -> shows(main, "NU KAN DU LÄGGA TILL HÄFTEN!")));
        assertFalse(profileBannerShown(main));
        // Now that the account is verified, the same click opens the add-booklet screen.
        click(main.findViewById(R.id.btnAddBooklet));
        assertTrue(idleUntil(() -> visibleFragment(main, LaggHafteFragment.class) != null));
    }

    @Test
    public void pushBroadcastRechecksOnlyForItsTextAndStopsWithTheActivity() throws Exception {
        register("cecilia@example.com", "cecilia1");
        ActivityController<MainActivity> controller = startMain("cecilia@example.com", "cecilia1");
        MainActivity main = controller.get();
        Application app = RuntimeEnvironment.getApplication();
        // Verifies the account on the server straight away through the newest mail's link, so only
        // the broadcast decides whether the app notices.
        assertTrue(get(link(backend.outbox.get(backend.outbox.size() - 1)), "").contains("har verifierats"));

        // A broadcast with another notification text: a second later the app must still count the
        // account as unverified.
        app.sendBroadcast(new Intent(MainActivity.mBroadcastStringActionFcm).putExtra("notification", "Nytt erbjudande"));
        settle(1000);
        assertFalse("another text triggers no check", main.isEmailVerified);
        assertTrue(main.findViewById(R.id.layoutVerify).isShown());

        app.sendBroadcast(new Intent(MainActivity.mBroadcastStringActionFcm).putExtra("notification", VERIFIED));
        assertTrue(idleUntil(() -> main.isEmailVerified));
        assertFalse(main.findViewById(R.id.layoutVerify).isShown());
        assertTrue(main.findViewById(R.id.txtAddBooklet).isEnabled());

        // The receiver is registered on the application context, so it is looked up there, and it
        // must be gone after destroy.
        assertTrue(fcmReceiverRegistered(app));
        controller.pause().stop().destroy();
        assertFalse("unregistered from the application context", fcmReceiverRegistered(app));
    }

    @Test
    public void activationScreenClosedBeforeItsCheckFailsLeavesTheBanner() throws Exception {
        register("cecilia@example.com", "cecilia1");
        MainActivity main = startMain("cecilia@example.com", "cecilia1").get();
        // Sets EmailToVerify as the failing request. The activation screen then opens and closes
        // before failHeldAnswer runs, so the failed answer can only reach a closed screen.
        failing = "EmailToVerify";
        click(main.findViewById(R.id.layoutVerify));
        assertTrue(idleUntil(() -> visibleFragment(main, ActivateAccountInfoFragment.class) != null));
        click(visibleFragment(main, ActivateAccountInfoFragment.class).requireView().findViewById(R.id.btnCross));
        failHeldAnswer();

        // Nothing may reopen the screen or change the flag, and the banner stays as it was.
        assertNull(visibleFragment(main, ActivateAccountInfoFragment.class));
        assertFalse(main.isEmailVerified);
        assertTrue(main.findViewById(R.id.layoutVerify).isShown());
    }

    // ---------------------------------------------------------------- change of e-mail

    @Test
    public void changeEmailClosedBeforeItsRequestFailsKeepsTheSavedEmail() throws Exception {
        MainActivity main = startMain("anna@example.com", "anna1234").get();
        selectTab(main, 3);
        // The profile tab's third sub-tab leads to the details screen that holds the e-mail field.
        click(ProfileFragment.tabLayout.getTabAt(2).view);
        assertTrue(idleUntil(() -> main.getMyDetailsFragment() != null && main.getMyDetailsFragment().isVisible()));
        click(main.getMyDetailsFragment().requireView().findViewById(R.id.layoutEmail));
        View form = visibleFragment(main, ChangeEmailFragment.class).requireView();
        ((TextView) form.findViewById(R.id.txtEmail)).setText("anna.ny@example.com");
        ((TextView) form.findViewById(R.id.txtPassword)).setText("anna1234");
        // Same order as the activation test: UpdateEmail2 fails only after the form has been
        // closed.
        failing = "UpdateEmail2";
        click(form.findViewById(R.id.btnChange));
        click(form.findViewById(R.id.btnCross));
        failHeldAnswer();

        assertNull(visibleFragment(main, ChangeEmailFragment.class));
        // Both the saved credentials and the shown detail keep the old address after the late
        // failure.
        assertTrue(Config.loadPreferences("user_cred").contains("anna@example.com"));
        assertEquals("anna@example.com", ((TextView) main.getMyDetailsFragment().requireView().findViewById(R.id.txtEmail)).getText().toString());
    }

    // ---------------------------------------------------------------- information pages

    @Test
    public void informationPagesAreCachedAndShown() throws Exception {
        SplashActivity splash = startSplash().get();
        // Starting the splash screen alone fetches both pages and caches them under their
        // preference keys.
        assertTrue(idleUntil(() -> Config.loadPreferences("registration_information").contains("<h2>Registrering</h2>")
                && Config.loadPreferences("information").contains("<h2>Om appen</h2>")));
        // A letter outside ASCII must come through intact, so the page text has to be decoded with
        // the charset that the message names.
        assertTrue("read as ISO-8859-1", Config.loadPreferences("information").contains("Välj stad"));

        click(splash.findViewById(R.id.imgInfo));
        RegisterationInfoFragment regInfo = visibleFragment(splash, RegisterationInfoFragment.class);
        assertNotNull(regInfo);
        // The fragment shows the cached HTML unchanged, compared here with what its WebView last
        // loaded.
        assertEquals(Config.loadPreferences("registration_information"), shownHtml(regInfo));
        click(regInfo.requireView().findViewById(R.id.btnCross));
        assertNull(visibleFragment(splash, RegisterationInfoFragment.class));

        click(splash.findViewById(R.id.btnSignup));
        SignupFragment signup = visibleFragment(splash, SignupFragment.class);
        // The privacy link on the sign-up form opens the terms page.
        click(signup.requireView().findViewById(R.id.txtPrivacy));
        assertNotNull(visibleFragment(splash, TermsFragment.class));
        assertTrue(shows(splash, "ANVÄNDARVILLKOR"));

        // The main screen fetches the page again on every start, over an old cache.
        Config.savePreferences(new JSONObject().put("information", "<p>gammal</p>"));
        MainActivity main = startMain("anna@example.com", "anna1234").get();
        assertTrue(idleUntil(() -> Config.loadPreferences("information").contains("<h2>Om appen</h2>")));
        selectTab(main, 3);
        click(main.findViewById(R.id.btnInfo));
        InformationFragment info = visibleFragment(main, InformationFragment.class);
        assertNotNull(info);
        assertEquals(Config.loadPreferences("information"), shownHtml(info));
    }

    // ---------------------------------------------------------------- guest browsing

    @Test
    public void guestChoosesACityBrowsesWithoutProfileAndGoesHome() {
        SplashActivity splash = startSplash().get();
        // The "here" link lets a visitor pick a city without logging in.
        click(splash.findViewById(R.id.txtHere));
        assertTrue(idleUntil(() -> visibleFragment(splash, CitiesFragment.class) != null && shows(splash, "Göteborg")));
        tap(visibleFragment(splash, CitiesFragment.class).requireView(), "Göteborg");
        // Picking a city finishes the splash screen and starts the main screen.
        assertTrue(idleUntil(splash::isFinishing));

        MainActivity main = nextStart(splash, MainActivity.class).setup().get();
        assertFalse(main.isLoggedIn);
        assertEquals("", Config.getToken());
        // As a guest there are three tabs, so index 3, which is the profile tab in the other
        // tests, does not exist.
        assertEquals(3, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        assertEquals("Göteborg", ((TextView) main.findViewById(R.id.txtHeading)).getText().toString());
        assertFalse(main.findViewById(R.id.layoutVerify).isShown());
        assertTrue("the city's offers", idleUntil(() -> shows(main, "Kafé Kompassen")));

        TextView home = main.findViewById(R.id.txtAddBooklet);
        // For a guest the add-booklet text reads "Hem", and its button finishes the main screen
        // and starts the splash screen again.
        assertEquals("Hem", home.getText().toString());
        click(main.findViewById(R.id.btnAddBooklet));
        assertTrue(main.isFinishing());
        assertNotNull(nextStart(main, SplashActivity.class));
    }

    // ---------------------------------------------------------------- settings and log out

    @Test
    public void settingsSwitchesAreSavedAndMainActsOnThem() throws Exception {
        // Grants fine location and gives the location manager a set position, so a position can be
        // taken once location is on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(57.7089);
        here.setLongitude(11.9746);
        here.setTime(System.currentTimeMillis());
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).simulateLocation(here);
        ActivityController<MainActivity> controller = startMain("anna@example.com", "anna1234");
        MainActivity main = controller.get();
        // Waits until the main screen has fetched and cached the user settings, which the settings
        // screen reads later.
        assertTrue(idleUntil(() -> !Config.loadPreferences("user_settings").isEmpty()));
        controller.pause().resume();
        // With location allowed, pausing and resuming makes the main screen take a position; a
        // latitude other than 0 shows that it did.
        assertTrue("location on: a fix is taken on resume", idleUntil(() -> main.getLatitiude() != 0));

        // From the profile tab's settings button: both switches off.
        selectTab(main, 3);
        click(main.findViewById(R.id.btnSettings));
        // The test pauses the main screen itself, as the system would when the settings screen
        // covers it.
        controller.pause();
        SettingsActivity settings = settingsStarted(main);
        // Both switches start on, taken from the cached settings that SettingsActivity reads in
        // onCreate.
        assertTrue(switchOn(settings, R.id.switchPush));
        assertTrue(switchOn(settings, R.id.switchLocation));
        click(settings.findViewById(R.id.switchPush));
        click(settings.findViewById(R.id.switchLocation));
        // Each switch change is also sent to the server. The setting is read back over HTTP with
        // the app's token and compared as raw JSON text, so the check depends on the server
        // writing HasPushNotifications before HasPlatformServices.
        assertTrue(idleUntil(() -> loadUserSetting().contains("\"HasPushNotifications\":false,\"HasPlatformServices\":false")));
        click(settings.findViewById(R.id.btnBack));
        // btnBack only finishes, because the result was already set on every change; returnResult
        // then hands that result to MainActivity.
        returnResult(main, settings);
        controller.resume();
        assertFalse(main.isNotificationEnabled());
        assertFalse(main.isLocationEnabled());
        assertEquals("location off: no position", 0.0, main.getLatitiude(), 0);

        // From the nearest tab's reminder, shown while location is off: location on again.
        selectTab(main, 1);
        TabLayout offerTabs = main.findViewById(R.id.tab_layout_search);
        // The nearest-offers list is the third of the offer tabs.
        click(offerTabs.getTabAt(2).view);
        assertTrue(idleUntil(() -> visibleFragment(main, NearestFragment.class) != null));
        View reminder = visibleFragment(main, NearestFragment.class).requireView().findViewById(R.id.layoutLocationReminder);
        assertTrue(reminder.isShown());
        click(reminder);
        controller.pause();
        settings = settingsStarted(main);
        assertFalse(switchOn(settings, R.id.switchPush));
        assertFalse(switchOn(settings, R.id.switchLocation));
        click(settings.findViewById(R.id.switchLocation));
        assertTrue(idleUntil(() -> loadUserSetting().contains("\"HasPushNotifications\":false,\"HasPlatformServices\":true")));
        // Leaving by system back instead of btnBack must deliver the result just the same.
        settings.onBackPressed();
        returnResult(main, settings);
        controller.resume();
        assertTrue(main.isLocationEnabled());
        assertFalse(reminder.isShown());
        // Turning location on again makes the main screen take a new position on resume.
        assertTrue("location asked for again", idleUntil(() -> main.getLatitiude() != 0));
    }

    @Test
    public void logOutReturnsToTheSplashAndTheNextStartDoesNotLogIn() throws Exception {
        MainActivity main = startMain("anna@example.com", "anna1234").get();
        selectTab(main, 3);
        click(main.findViewById(R.id.btnSettings));
        SettingsActivity settings = settingsStarted(main);
        // Log out clears the saved log-in preferences and sets a result that tells MainActivity to
        // finish.
        click(settings.findViewById(R.id.btnLogout));
        assertTrue(settings.isFinishing());
        returnResult(main, settings);
        assertTrue(main.isFinishing());
        assertEquals("", Config.getToken());
        // The cleared preferences read back as empty strings, not as null.
        assertEquals("", Config.loadPreferences("user_cred"));

        SplashActivity splash = nextStart(main, SplashActivity.class).setup().get();
        // Waits long enough for any automatic log-in, which must not happen: the sign-in button
        // shows, no city list opens and no activity is started.
        settle(1500);
        assertTrue(splash.findViewById(R.id.btnSignin).isShown());
        assertNull(visibleFragment(splash, CitiesFragment.class));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertEquals("", Config.getToken());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in at start with saved credentials, a saved city and booklet: the main screen on the offers tab. */
    private static ActivityController<MainActivity> startMain(String email, String password) throws Exception {
        saveLogin(email, password, "c0000000-0000-0000-0000-000000000001", "Göteborg", "b0000000-0000-0000-0000-000000000011");
        SplashActivity splash = startSplash().get();
        // The splash screen finishing marks a completed automatic log-in; only then is the
        // MainActivity it started set up.
        assertTrue(idleUntil(splash::isFinishing));
        ActivityController<MainActivity> controller = nextStart(splash, MainActivity.class).setup();
        // A short settle lets the main screen's first requests answer before the caller asserts.
        settle(500);
        return controller;
    }

    private static SettingsActivity settingsStarted(MainActivity main) {
        // Builds the SettingsActivity from the intent MainActivity started it with, so its extras,
        // such as fromLocation, are the real ones.
        SettingsActivity settings = nextStart(main, SettingsActivity.class).setup().get();
        settle(200);
        return settings;
    }

    /** Hands the finished SettingsActivity's result back to MainActivity, as the system does. */
    private static void returnResult(MainActivity main, SettingsActivity settings) {
        // Only a finished activity holds its final result. The original intent is passed as the
        // request, because receiveResult matches the result to the request by that intent.
        assertTrue(settings.isFinishing());
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        settle(300);
    }

    private static boolean switchOn(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private static void selectTab(MainActivity main, int position) {
        // Clicks the tab's own view, so the selection runs through the same listener that a user's
        // tap does.
        click(((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).view);
        settle(300);
    }

    /** Looks at the profile tab: its verification banner shown and its "add booklet" disabled, or neither. */
    private static boolean profileBannerShown(MainActivity main) {
        selectTab(main, 3);
        // The main screen's banner must be hidden on the profile tab; the check then uses the
        // profile's own banner.
        assertFalse(main.findViewById(R.id.layoutVerify).isShown());
        View profile = visibleFragment(main, ProfileFragment.class).requireView();
        boolean shown = profile.findViewById(R.id.layoutVerify).isShown();
        assertEquals(shown, !profile.findViewById(R.id.btnLagTillHafte).isEnabled());
        // Goes back to tab 0, where startMain leaves the main screen, so the caller's view lookups
        // still match.
        selectTab(main, 0);
        return shown;
    }

    private static boolean fcmReceiverRegistered(Application app) {
        // Looks through every receiver the application has registered for one whose filter holds
        // the push action.
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.intentFilter.hasAction(MainActivity.mBroadcastStringActionFcm));
    }

    private static String shownHtml(Fragment fragment) {
        WebView webView = fragment.requireView().findViewById(R.id.webView);
        // Reads the data string exactly as the WebView last received it through
        // loadDataWithBaseURL.
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    /** The verification link in a mail from the stand-in's outbox. */
    private static String link(String mail) {
        return mail.substring(mail.indexOf("https://"));
    }

    private static String loadUserSetting() {
        // Reads the server's user settings with the app's current token; the settings checks
        // compare the raw JSON this returns.
        return get(String.format(Constants.LOAD_USER_SETTINGS, "Main"), Config.getToken());
    }

    /** An account registered earlier (on the web): e-mail unverified, no mobile number. */
    private static void register(String email, String password) throws Exception {
        // Posts the sign-up JSON straight to the server and expects Status 0 in the answer, so the
        // account exists before any screen runs.
        String json = new JSONObject().put("email", email).put("password", password).toString();
        Request request = new Request.Builder().url(Constants.SIGNUP_URL)
                .post(RequestBody.create(json, MediaType.get("application/json"))).build();
        try (Response response = HTTP.newCall(request).execute()) {
            assertTrue(response.body().string().contains("\"Status\":0"));
        }
    }

    /** A GET as a browser (or, with a token, the app) makes it. */
    private static String get(String url, String token) {
        Request.Builder request = new Request.Builder().url(url);
        // An empty token sends no Authorization header, as a browser following a mailed link
        // would.
        if (!token.isEmpty()) {
            request.header("Authorization", "Bearer " + token);
        }
        try (Response response = HTTP.newCall(request.build()).execute()) {
            return response.body().string();
        } catch (java.io.IOException e) {
            // A network failure becomes an AssertionError that carries the URL, so the test fails
            // at the call without needing a checked exception.
            throw new AssertionError(url, e);
        }
    }
}
