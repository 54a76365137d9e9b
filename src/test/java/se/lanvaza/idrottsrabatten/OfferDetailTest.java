/*
 * Drives the offer screens of the app under Robolectric: nearest offers with a simulated location
 * and the map's markers, search, an actor's store detail with its offers, and redeeming an offer
 * against its countdown. Each test starts the app from the splash as a guest or with saved
 * credentials, city and booklet, and then works tabs, list rows and dialogs. Several tests set
 * failing to an endpoint name and release that answer with letGo only after the screen has been
 * turned or left, to check that the late answer breaks nothing. Rows are reached by scrolling each
 * RecyclerView item into view; maps are read through getMapAsync.
 */
package se.lanvaza.idrottsrabatten;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.tabs.TabLayout;
import com.karumi.dexter.DexterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.activities.SettingsActivity;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.fragments.NearestFragment;
import se.lanvaza.idrottsrabatten.fragments.OfferAcceptFragment;
import se.lanvaza.idrottsrabatten.fragments.OfferDetailFragment;
import se.lanvaza.idrottsrabatten.fragments.OfferSubDetailFragment;
import se.lanvaza.idrottsrabatten.fragments.OffersFragment;
import se.lanvaza.idrottsrabatten.fragments.PopularFragment;
import se.lanvaza.idrottsrabatten.fragments.SearchFragment;
import se.lanvaza.idrottsrabatten.fragments.SelectLocationFragment;
import se.lanvaza.idrottsrabatten.fragments.SmsCodeFragment;
import se.lanvaza.idrottsrabatten.helper.Config;

/** The offer jobs: nearest offers with location and map, search, an offer's store detail, redeeming an offer. */
public class OfferDetailTest extends AppTestCase {

    @Test
    public void nearestOffersAreListedNearestFirstAndMarkedOnTheMap() {
        // phoneAt must run before the app starts, so the nearest page finds the permission granted
        // and a GPS fix.
        phoneAt(57.7190, 11.9410);     // beside the bowling hall on Hisingen
        MainActivity main = guest();
        View nearest = openNearest(main);

        RecyclerView list = nearest.findViewById(R.id.recycler);
        // Three offers lie around the fix; they are listed by distance, the closest first.
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 3));
        assertEquals(List.of("Bowlinghallen", "Kafé Kompassen", "Sporthuset"), names(list));
        List<String> titles = new ArrayList<>();
        Marker user = null;
        // The user's marker is found by its title; the markers are expected in list order with the
        // user's marker last.
        for (Marker marker : mapOf(nearest).getMarkers()) {
            titles.add(marker.getTitle());
            user = marker.getTitle().equals("Du är här!") ? marker : user;
        }
        assertEquals(List.of("Bowlinghallen", "Kafé Kompassen", "Sporthuset", "Du är här!"), titles);
        // The user's marker sits exactly on the simulated fix.
        assertEquals(57.7190, user.getPosition().latitude, 1e-9);
        assertEquals(11.9410, user.getPosition().longitude, 1e-9);
        assertEquals("Göteborg", ((TextView) main.findViewById(R.id.txtHeading)).getText().toString());

        // tap takes the row and the text to tap on within it.
        tap(row(list, "Bowlinghallen"), "Bowlinghallen");
        assertTrue(idleUntil(() -> visibleFragment(main, OfferDetailFragment.class) != null));
    }

    @Test
    public void withoutAPositionTheMapCentresOnTheOnlyOffer() throws Exception {
        // Umeå has one offer; the phone has not found where it is.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The Umeå city and its booklet are saved so the start opens that city's offers.
        saveLogin("anna@example.com", "anna1234", "c0000000-0000-0000-0000-000000000003", "Umeå", "b0000000-0000-0000-0000-000000000031");
        SplashActivity splash = startSplash().get();
        assertTrue(idleUntil(splash::isFinishing));
        View nearest = openNearest(followStart(splash, MainActivity.class));

        RecyclerView list = nearest.findViewById(R.id.recycler);
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() == 1));
        GoogleMap map = mapOf(nearest);
        // Only the offer's marker is drawn, since the phone has no position to mark.
        assertEquals(1, map.getMarkers().size());
        assertEquals("Grillbaren", map.getMarkers().get(0).getTitle());
        // The camera goes to the single offer's coordinates.
        assertEquals(63.826, map.getCameraUpdate().getTarget().latitude, 1e-9);
        assertEquals(20.26, map.getCameraUpdate().getTarget().longitude, 1e-9);
    }

    @Test
    public void aNearestAnswerFailingAfterThePhoneTurnedCrashesNothing() {
        // The nearest request is set to fail; the activity is recreated while that answer is held,
        // then letGo releases it.
        failing = "GetNearByActors";
        MainActivity main = guest();
        openNearest(main);
        main.recreate();
        settle(300);
        letGo.countDown();
        settle(500);
        // The recreated activity is the destroyed one; the late failure must reach it without
        // crashing the test.
        assertTrue(main.isDestroyed());
    }

    @Test
    public void withoutLocationTheReminderOrTheDialogsShow() throws Exception {
        // Location switched off in the user's own settings (Bengt's): the reminder leads to the settings screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        MainActivity bengt = verifiedBengt();
        // The reminder appears because the customer's own settings have location off, though the
        // phone's permission is granted.
        View reminder = openNearest(bengt).findViewById(R.id.layoutLocationReminder);
        assertTrue(idleUntil(reminder::isShown));
        click(reminder);
        Intent settings = shadowOf(bengt).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The extra tells SettingsActivity that it was opened from the location reminder.
        assertTrue(settings.getBooleanExtra("fromLocation", false));

        // A guest who denies the permission gets the app's dialog, whose OK opens the app's system settings.
        Config.removeItemPreferences("user_cred");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        MainActivity guest = guest();
        // The permission request starts the permission library's DexterActivity, which the test
        // builds itself from the same intent.
        Intent ask = shadowOf(guest).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        // The request code is read from the shadow so the denied result answers the request that
        // was made.
        int requestCode = shadowOf(dexter).getLastRequestedPermission().requestCode;
        dexter.onRequestPermissionsResult(requestCode, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        settle(300);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(guest.getString(R.string.text_permissions_enable), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button; it opens the system settings of the app's own
        // package.
        click(dialog.findViewById(android.R.id.button1));
        Intent appSettings = shadowOf(guest).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, appSettings.getAction());
        assertEquals("package:se.lanvaza.idrottsrabatten", appSettings.getDataString());

        // Location switched off on the phone: the nearest page asks to open the location settings.
        shadowOf(locationManager()).setLocationEnabled(false);
        openNearest(guest);
        // Waits for a dialog newer than the permission dialog, which is the location-off dialog of
        // the nearest page.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing()));
        Dialog off = ShadowDialog.getLatestDialog();
        assertEquals(guest.getString(R.string.gps_network_not_enabled), ((TextView) off.findViewById(android.R.id.message)).getText().toString());
        // The positive button leads to the phone's location settings.
        click(off.findViewById(android.R.id.button1));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(guest).getNextStartedActivity().getAction());
    }

    @Test
    public void searchListsTheMatchingActorsAndTheCrossClearsIt() throws Exception {
        MainActivity main = login("anna@example.com", "anna1234");
        View search = openSearch(main);
        TextView field = search.findViewById(R.id.txtSearch);
        RecyclerView list = search.findViewById(R.id.recycler);
        View cross = search.findViewById(R.id.imgCross);

        // Setting the text starts a search; the cross shows once a search has run.
        field.setText("kompass");
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() > 0 && cross.isShown()));
        assertEquals(List.of("Kafé Kompassen"), names(list));

        // The cross empties the field and the list and then hides itself.
        click(cross);
        assertEquals("", field.getText().toString());
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(cross.isShown());

        // A second search after the clear must still list results and open the actor's detail.
        field.setText("bowl");
        assertTrue(idleUntil(() -> list.getAdapter().getItemCount() > 0));
        tap(row(list, "Bowlinghallen"), "Bowlinghallen");
        assertTrue(idleUntil(() -> visibleFragment(main, OfferDetailFragment.class) != null));
    }

    @Test
    public void searchFindingNothingListsNothing() throws Exception {
        MainActivity main = login("anna@example.com", "anna1234");
        View search = openSearch(main);
        RecyclerView list = search.findViewById(R.id.recycler);
        ((TextView) search.findViewById(R.id.txtSearch)).setText("pizza");   // a Malmö actor, not in Göteborg
        assertTrue(idleUntil(() -> search.findViewById(R.id.imgCross).isShown()));
        // The spinner is hidden again after an empty answer.
        assertFalse(search.findViewById(R.id.progressBar).isShown());
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aFailedSearchHidesTheSpinnerAndShowsTheCross() throws Exception {
        // The search request is set to fail, and letGo is released up front so its answer is not
        // held back.
        failing = "SearchActorsPost";
        letGo.countDown();
        MainActivity main = login("anna@example.com", "anna1234");
        View search = openSearch(main);
        ((TextView) search.findViewById(R.id.txtSearch)).setText("kompass");
        assertTrue(idleUntil(() -> search.findViewById(R.id.imgCross).isShown()));
        // After the failure the spinner is gone and the cross is shown, so the user can clear the
        // field.
        assertFalse(search.findViewById(R.id.progressBar).isShown());
    }

    @Test
    public void turningThePhoneJustAfterOpeningSearchCrashesNothing() throws Exception {
        MainActivity main = login("anna@example.com", "anna1234");
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(visibleFragment(main, SearchFragment.class).isResumed());
        main.recreate();
        settle(500);
        // The recreated activity must be destroyed cleanly.
        assertTrue(main.isDestroyed());
    }

    @Test
    public void offerDetailShowsTheStoreItsOffersAndItsMarker() throws Exception {
        MainActivity main = login("anna@example.com", "anna1234");
        tapActor(main, "Kafé Kompassen");                             // two stores: the store picker
        assertTrue(idleUntil(() -> visibleFragment(main, SelectLocationFragment.class) != null));
        // Tapping the second store's address opens the detail, and the picker must then be closed.
        tap(visibleFragment(main, SelectLocationFragment.class).requireView(), "Lindholmsplatsen 2");
        assertTrue(idleUntil(() -> visibleFragment(main, OfferDetailFragment.class) != null
                && visibleFragment(main, SelectLocationFragment.class) == null));

        View detail = visibleFragment(main, OfferDetailFragment.class).requireView();
        // The heading shows the actor's name.
        assertEquals("Kafé Kompassen", ((TextView) main.findViewById(R.id.txtHeading)).getText().toString());
        assertEquals("Lindholmsplatsen 2", text(detail, R.id.txtAddress));
        assertEquals("031-123-46", text(detail, R.id.txtPhone));
        assertEquals("Göteborg", text(detail, R.id.txtCity));
        assertEquals("www.kompassen.example", text(detail, R.id.txtWebsite));
        Spanned website = (Spanned) ((TextView) detail.findViewById(R.id.txtWebsite)).getText();
        assertEquals("http://www.kompassen.example", website.getSpans(0, website.length(), URLSpan.class)[0].getURL());
        // The log-in hint stays hidden for a logged-in customer, unlike for a guest.
        assertFalse(detail.findViewById(R.id.txtInfo).isShown());
        // The first marker of the detail map is the chosen store, with its info window open.
        Marker marker = mapOf(detail).getMarkers().get(0);
        assertEquals("Kafé Kompassen Lindholmen", marker.getTitle());
        assertEquals(57.7066, marker.getPosition().latitude, 1e-9);
        assertEquals(11.9380, marker.getPosition().longitude, 1e-9);
        assertTrue(marker.isInfoWindowShown());

        tap(row(detail.findViewById(R.id.recycler), "2 kaffe för 1"), "2 kaffe för 1");
        assertTrue(idleUntil(() -> visibleFragment(main, OfferSubDetailFragment.class) != null));
        View sub = visibleFragment(main, OfferSubDetailFragment.class).requireView();
        assertEquals("2 kaffe för 1", text(sub, R.id.txtTitle));
        // The offer shows how many redeems are left.
        assertEquals("2 kvar", text(sub, R.id.txtInfo));
        assertEquals("Lindholmsplatsen 2", text(sub, R.id.txtAddress));
    }

    @Test
    public void redeemingShowsTheAcceptedOfferWithItsCodeAndCountdown() throws Exception {
        MainActivity main = verifiedBengt();
        View sub = openOffer(main, "Sporthuset", "20% på löparskor");
        // The customer can redeem this offer three times before the redeem.
        assertEquals("3 kvar", text(sub, R.id.txtInfo));
        click(sub.findViewById(R.id.btnProceed));
        assertTrue(idleUntil(() -> visibleFragment(main, OfferAcceptFragment.class) != null));

        View accepted = visibleFragment(main, OfferAcceptFragment.class).requireView();
        assertEquals("ERBJUDANDE INLÖST", ((TextView) main.findViewById(R.id.txtHeading)).getText().toString());
        assertEquals("20% på löparskor", text(accepted, R.id.txtTitle));
        assertEquals("SPRINT20", text(accepted, R.id.txtOfferCode));
        assertEquals("Rabattkod", text(accepted, R.id.txtOfferCodeText));
        assertTrue(text(accepted, R.id.txtOfferTimer).matches("02:00|01:5\\d"));   // the stand-in's timer setting: 120 s
        // The redeem also updates the screen below it, from three left to two.
        assertEquals("2 kvar", text(sub, R.id.txtInfo));

        // At 100 s of the 120 s countdown the accepted offer is still shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(100));
        assertNotNull(visibleFragment(main, OfferAcceptFragment.class));
        // 21 s more takes the countdown past 120 s; the accept and redeem screens close, leaving
        // the actor's detail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        settle(200);
        assertNull(visibleFragment(main, OfferAcceptFragment.class));
        assertNull(visibleFragment(main, OfferSubDetailFragment.class));
        assertNotNull(visibleFragment(main, OfferDetailFragment.class));
    }

    @Test
    public void aRedeemFailingAfterTheUserWentBackCrashesNothing() throws Exception {
        MainActivity main = verifiedBengt();
        View sub = openOffer(main, "Sporthuset", "20% på löparskor");
        // The redeem request is set to fail, and the screen is left by cancel before letGo
        // releases the answer.
        failing = "CustomerContentRedeem";
        click(sub.findViewById(R.id.btnProceed));
        click(sub.findViewById(R.id.btnCancel));
        assertTrue(idleUntil(() -> visibleFragment(main, OfferSubDetailFragment.class) == null));
        letGo.countDown();
        settle(500);
        assertNotNull(visibleFragment(main, OfferDetailFragment.class));
        // The late failure neither reopens the accept screen nor removes the detail.
        assertNull(visibleFragment(main, OfferAcceptFragment.class));
    }

    @Test
    public void aRedeemIsRefusedOnceUsedAndAGuestIsAskedToLogIn() throws Exception {
        // Bengt opens the bowling offer (one redeem), then redeems it in a second run of the app ...
        MainActivity first = verifiedBengt();
        View stale = openOffer(first, "Bowlinghallen", "En gratis serie");
        // The bowling offer has one redeem left when it is first opened.
        assertEquals("1 kvar", text(stale, R.id.txtInfo));
        // login() reuses the credentials that verifiedBengt saved, as a second run of the app.
        MainActivity second = login();
        click(openOffer(second, "Bowlinghallen", "En gratis serie").findViewById(R.id.btnProceed));
        assertTrue(idleUntil(() -> visibleFragment(second, OfferAcceptFragment.class) != null));
        // ... so the first screen's redeem is refused with the stand-in's message.
        click(stale.findViewById(R.id.btnProceed));
        assertTrue(idleUntil(() -> "Erbjudandet är redan inlöst".equals(ShadowToast.getTextOfLatestToast())));
        // The refused redeem opens no accept screen on the first activity.
        assertNull(visibleFragment(first, OfferAcceptFragment.class));

        // A guest sees the log-in hint, and the offers open nothing.
        Config.removeItemPreferences("user_cred");
        MainActivity guest = guest();
        tapActor(guest, "Bowlinghallen");
        assertTrue(idleUntil(() -> visibleFragment(guest, OfferDetailFragment.class) != null));
        View detail = visibleFragment(guest, OfferDetailFragment.class).requireView();
        assertEquals("Logga in för att lösa in erbjudandena.", text(detail, R.id.txtInfo));
        assertTrue(detail.findViewById(R.id.txtInfo).isShown());
        // Without a log-in the offer rows show no arrow, and a tap on one opens nothing.
        assertFalse(detail.findViewById(R.id.imgArrow).isShown());
        tap(row(detail.findViewById(R.id.recycler), "En gratis serie"), "En gratis serie");
        assertNull(visibleFragment(guest, OfferSubDetailFragment.class));
    }

    // ---------------------------------------------------------------- helpers

    private static final String GOTEBORG = "c0000000-0000-0000-0000-000000000001";
    /**
     * The saved city and booklet of every login() start; the booklet is one of that city's.
     */
    private static final String GOTEBORGSHAFTET = "b0000000-0000-0000-0000-000000000011";

    /** Logs in with the saved e-mail and password, Göteborg and its booklet, as a returning user's start does. */
    private static MainActivity login(String email, String password) throws Exception {
        // The credentials are saved before login() starts the splash, which reads them.
        saveCredentials(email, password);
        return login();
    }

    private static MainActivity login() {
        // City and booklet are saved before the splash so that it goes straight to MainActivity
        // with them.
        City city = new City();
        city.setCityGuid(GOTEBORG);
        city.setName("Göteborg");
        Config.saveCity(city);
        Config.saveBooklet(GOTEBORGSHAFTET);
        SplashActivity splash = startSplash().get();
        assertTrue(idleUntil(splash::isFinishing));
        MainActivity main = followStart(splash, MainActivity.class);
        assertNotNull(main);
        return main;
    }

    /** Bengt holds Göteborgshäftet; his mobile is unverified, so his first log-in verifies it with the seed's SMS code. */
    private static MainActivity verifiedBengt() throws Exception {
        saveCredentials("bengt@example.com", "bengt1234");
        SplashActivity splash = startSplash().get();
        assertTrue(idleUntil(() -> visibleFragment(splash, SmsCodeFragment.class) != null));
        ((TextView) splash.findViewById(R.id.txtCode)).setText("4711");
        click(splash.findViewById(R.id.btnConfirm));
        assertTrue(idleUntil(splash::isFinishing));
        shadowOf(splash).getNextStartedActivity();   // the sign-up landing; the next start is an ordinary one
        return login();
    }

    /** A guest: "browse here" on the splash, then Göteborg in the city grid. */
    private static MainActivity guest() {
        SplashActivity splash = startSplash().get();
        // The "here" link starts guest browsing and shows the city grid.
        click(splash.findViewById(R.id.txtHere));
        assertTrue(idleUntil(() -> shows(splash, "Göteborg")));
        GridView grid = splash.findViewById(R.id.gridView);
        // The test takes the first cell of the grid, which it expects to be Göteborg, once that
        // name is shown.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(idleUntil(splash::isFinishing));
        MainActivity main = followStart(splash, MainActivity.class);
        assertNotNull(main);
        return main;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** The phone grants the location permission and its GPS knows where it is. */
    private static void phoneAt(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        // The fix is stamped with the current time and its provider is enabled, so the app can
        // take it as a fresh GPS location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager()).simulateLocation(here);
    }

    private static void selectTab(TabLayout tabs, int position) {
        click(tabs.getTabAt(position).view);
        // The pause lets the pager finish switching before the caller looks for the new page.
        settle(300);
    }

    /** Tab "Filtrera", then its page "NÄRA MIG". */
    private static View openNearest(MainActivity main) {
        // Tab 1 of the main tabs holds the offers, and its own tab 2 is the nearest page.
        selectTab(main.findViewById(R.id.tab_layout), 1);
        assertTrue(idleUntil(() -> visibleFragment(main, OffersFragment.class) != null));
        selectTab(visibleFragment(main, OffersFragment.class).requireView().findViewById(R.id.tab_layout_search), 2);
        return page(main, NearestFragment.class);
    }

    private static View openSearch(MainActivity main) {
        selectTab(main.findViewById(R.id.tab_layout), 2);
        return page(main, SearchFragment.class);
    }

    /**
     * Waits for a visible fragment of the type and returns its view; the first-match rule is
     * visibleFragment's.
     */
    private static View page(MainActivity main, Class<? extends Fragment> type) {
        assertTrue(idleUntil(() -> visibleFragment(main, type) != null));
        return visibleFragment(main, type).requireView();
    }

    /** From the popular grid: the actor (one store), then the offer; returns the redeem screen. */
    private static View openOffer(MainActivity main, String actor, String offer) {
        tapActor(main, actor);
        // The offer list of the actor's detail.
        RecyclerView offers = page(main, OfferDetailFragment.class).findViewById(R.id.recycler);
        tap(row(offers, offer), offer);
        return page(main, OfferSubDetailFragment.class);
    }

    private static void tapActor(MainActivity main, String actor) {
        RecyclerView popular = page(main, PopularFragment.class).findViewById(R.id.recycler);
        // The popular grid fills from a request, so the test waits for at least one item.
        assertTrue(idleUntil(() -> popular.getAdapter().getItemCount() > 0));
        tap(row(popular, actor), actor);
    }

    /** Scrolls the list to each row in turn, as a thumb would, up to the row that shows the text. */
    private static View row(RecyclerView list, String text) {
        // Each row is scrolled to in order; the first whose text views show the text is returned,
        // and none found fails the test.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View item = rowAt(list, i);
            if (!textViews(item, text).isEmpty()) {
                return item;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    private static View rowAt(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list is scrolled to it and given time first.
        list.scrollToPosition(position);
        settle(60);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row's R.id.textView holds the name, read in adapter order.
            names.add(text(rowAt(list, i), R.id.textView));
        }
        return names;
    }

    private static GoogleMap mapOf(View screen) {
        // A one-item array holds the map, because the lambda can only set a captured effectively
        // final variable.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) screen.findViewById(R.id.mapView)).getMapAsync(ready -> map[0] = ready);
        settle(100);
        // The callback runs during settle; the result is null if the map was not ready by then.
        return map[0];
    }
}
