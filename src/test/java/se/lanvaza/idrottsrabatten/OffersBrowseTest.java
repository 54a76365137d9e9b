/*
 * Drives the app under Robolectric to check offer browsing from start to finish: choosing a city
 * on the splash screen or from the main header, choosing between two booklets held in one city,
 * opening popular, area and category offers, and falling back to stored lists when the phone has
 * no network. Each test starts an activity and then polls with idleUntil until the expected views
 * hold data before it taps the next one, because the answers arrive asynchronously. Config carries
 * the chosen city, booklet and token between screens, and the tests check it next to the
 * activity's own fields. The private helpers at the end find fragments and collect visible texts
 * by walking the view tree.
 */
package se.lanvaza.idrottsrabatten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.fragments.AreaOffersFragment;
import se.lanvaza.idrottsrabatten.fragments.AreasFragment;
import se.lanvaza.idrottsrabatten.fragments.CategoriesFragment;
import se.lanvaza.idrottsrabatten.fragments.CategoryOffersFragment;
import se.lanvaza.idrottsrabatten.fragments.CitiesFragment;
import se.lanvaza.idrottsrabatten.fragments.OfferDetailFragment;
import se.lanvaza.idrottsrabatten.fragments.OffersFragment;
import se.lanvaza.idrottsrabatten.fragments.PopularFragment;
import se.lanvaza.idrottsrabatten.fragments.SelectBookletFragment;
import se.lanvaza.idrottsrabatten.fragments.SelectLocationFragment;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import standin.Backend;

/**
 * Offer jobs: choose or change the city (and the booklet), popular offers, categories and
 * areas with their offers, and the local cache that the lists fall back on without network.
 */
public class OffersBrowseTest extends AppTestCase {

    /**
     * These ids are compared with main.BOOKLET_GUID and Config.getBookletId(). Each booklet id
     * must equal what the server reports for that booklet, or the equality checks fail.
     */
    private static final String GBG = "c0000000-0000-0000-0000-000000000001";
    private static final String B_GBG = "b0000000-0000-0000-0000-000000000011";
    /**
     * This is a second booklet in the same city as B_GBG. Holding both is what makes the main
     * screen's city change open the booklet picker.
     */
    private static final String B_GBG_JUNIOR = "b0000000-0000-0000-0000-000000000012";
    private static final String B_MALMO = "b0000000-0000-0000-0000-000000000021";
    private static final String B_UMEA = "b0000000-0000-0000-0000-000000000031";

    @Test
    public void choosingACityFromSplashAndChangingItInTheMainScreenLoadsItsOffers() throws Exception {
        // The credentials are saved without a city or booklet, so the splash stops at the city
        // picker instead of finishing. startMain saves a city and booklet with the login and gets
        // the opposite result.
        saveCredentials("anna@example.com", "anna1234");
        SplashActivity splash = startSplash().get();
        // Both conditions are polled together because the fragment can be attached before its list
        // arrives. Checking only for the fragment would let the next assertions race the data.
        assertTrue(idleUntil(() -> visibleFragment(splash, CitiesFragment.class) != null && shows(splash, "Umeå")));
        assertTrue(shows(splash, "Göteborg") && shows(splash, "Malmö"));
        // The names are drawn on the picker's white panel, so they must not be white.
        assertNotEquals(Color.WHITE, textViews(splash.getWindow().getDecorView(), "Malmö").get(0).getCurrentTextColor());

        // Tapping a city finishes the splash. followStart then gives back the MainActivity that
        // the splash started.
        tap(splash.getWindow().getDecorView(), "Malmö");
        assertTrue(idleUntil(splash::isFinishing));
        MainActivity main = followStart(splash, MainActivity.class);
        assertNotNull(main);
        assertEquals("Malmö", heading(main));
        // Checking both the activity field and Config catches a choice that updates one copy of
        // the booklet id but not the other.
        assertEquals(B_MALMO, main.BOOKLET_GUID);
        assertEquals(B_MALMO, Config.getBookletId());
        // The first name is awaited and the second is checked at once, because both come in the
        // same popular list.
        assertTrue(idleUntil(() -> popularNames(main).contains("Padelcenter Öst")));
        assertTrue(popularNames(main).contains("Pizzeria Pinocchio"));

        // From another tab, the header's city button changes the city and returns to tab 0.
        click(tab(main, 2));
        // The city button is pressed while tab 2 is showing, so the test covers the case where the
        // change has to move the pager back.
        click(main.findViewById(R.id.btnSelectCity));
        assertTrue(idleUntil(() -> visibleFragment(main, CitiesFragment.class) != null && shows(main, "Umeå")));
        tap(visibleFragment(main, CitiesFragment.class).requireView(), "Umeå");
        // Waiting for Grillbaren and then confirming Pizzeria Pinocchio is gone shows that the
        // popular list was replaced, not added to.
        assertTrue(idleUntil(() -> popularNames(main).contains("Grillbaren")));
        assertFalse(popularNames(main).contains("Pizzeria Pinocchio"));
        assertEquals(0, main.getCurrentTab());
        assertEquals("Umeå", heading(main));
        assertEquals(B_UMEA, main.BOOKLET_GUID);
        assertEquals("Umeå", Config.getCity().getName());
        // The picker must close on its own after the choice. Otherwise a stale CitiesFragment
        // would stay over the offers.
        assertTrue(idleUntil(() -> visibleFragment(main, CitiesFragment.class) == null));
        // The areas were asked for with the city's id.
        click(tab(main, 1));
        // Ersboda is expected only for Umeå, so seeing it proves that the area request used the
        // new city's id and not Malmö's.
        assertTrue(idleUntil(() -> texts(fragment(main, AreasFragment.class), R.id.txtTitle).contains("Ersboda")));
    }

    @Test
    public void aCityHoldingTwoOfTheCustomersBookletsLetsHerPickTheBooklet() throws Exception {
        saveCredentials("anna@example.com", "anna1234");
        SplashActivity splash = startSplash().get();
        assertTrue(idleUntil(() -> visibleFragment(splash, CitiesFragment.class) != null && shows(splash, "Göteborg")));
        // The booklets are added while the splash waits at the picker, using the token Config
        // holds after the login. Each call fails the test unless the server confirms it.
        addBookletWithCode("GBG10001");
        addBookletWithCode("GBJ30001");

        // The splash's picker takes the city's first booklet; only the main screen offers the choice.
        tap(splash.getWindow().getDecorView(), "Göteborg");
        assertNull(visibleFragment(splash, SelectBookletFragment.class));
        assertTrue(idleUntil(splash::isFinishing));
        MainActivity main = followStart(splash, MainActivity.class);
        assertNotNull(main);
        // With both booklets held, the splash picks B_GBG, the booklet added first with code
        // GBG10001.
        assertEquals(B_GBG, main.BOOKLET_GUID);
        assertTrue(idleUntil(() -> popularNames(main).contains("Sporthuset")));

        click(main.findViewById(R.id.btnSelectCity));
        assertTrue(idleUntil(() -> visibleFragment(main, CitiesFragment.class) != null && shows(main, "Malmö")));
        tap(visibleFragment(main, CitiesFragment.class).requireView(), "Göteborg");
        // Choosing a city where the customer holds two booklets opens SelectBookletFragment
        // instead of loading offers straight away.
        assertTrue(idleUntil(() -> visibleFragment(main, SelectBookletFragment.class) != null));
        View booklets = visibleFragment(main, SelectBookletFragment.class).requireView();
        // Exactly two titles are expected, one for each booklet held in Göteborg.
        assertTrue(idleUntil(() -> texts(booklets, R.id.txtTitle).size() == 2));
        assertTrue(texts(booklets, R.id.txtTitle).contains("Göteborgshäftet"));

        tap(booklets, "Göteborg Junior");
        // The test waits for Sporthuset to vanish because Bowlinghallen appears in the B_GBG list
        // too. Seeing Bowlinghallen alone would not prove that the list was reloaded.
        assertTrue(idleUntil(() -> !popularNames(main).contains("Sporthuset")));
        assertTrue(popularNames(main).contains("Bowlinghallen"));
        assertEquals(B_GBG_JUNIOR, main.BOOKLET_GUID);
        assertEquals(B_GBG_JUNIOR, Config.getBookletId());
        assertEquals(0, main.getCurrentTab());
        assertEquals("Göteborg", heading(main));
        // Both pickers must be gone, since the booklet picker is reached through the city picker.
        assertTrue(idleUntil(() -> visibleFragment(main, SelectBookletFragment.class) == null
                && visibleFragment(main, CitiesFragment.class) == null));
    }

    @Test
    public void popularOffersOpenTheActorsStoreOrTheStorePicker() throws Exception {
        MainActivity main = startMain();
        // The saved login lands on Göteborg's popular offers. All three names are awaited before
        // the grid is inspected.
        assertTrue(idleUntil(() -> popularNames(main).containsAll(List.of("Kafé Kompassen", "Bowlinghallen", "Sporthuset"))));
        RecyclerView grid = fragment(main, PopularFragment.class).requireView().findViewById(R.id.recycler);
        // The popular grid lays its offers out two to a row.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // One store: its detail.
        tap(fragment(main, PopularFragment.class).requireView(), "Bowlinghallen");
        // Bowlinghallen has a single store, so the tap goes straight to its detail and the heading
        // changes to the actor's name.
        assertTrue(idleUntil(() -> visibleFragment(main, OfferDetailFragment.class) != null));
        View detail = visibleFragment(main, OfferDetailFragment.class).requireView();
        assertEquals("Bowlinghallen", heading(main));
        assertEquals("Wieselgrensplatsen 5", text(detail, R.id.txtAddress));
        assertEquals("Göteborg", text(detail, R.id.txtCity));
        // Back removes the detail, and the heading returns to the city name.
        click(main.findViewById(R.id.btnBack));
        assertTrue(idleUntil(() -> visibleFragment(main, OfferDetailFragment.class) == null));
        assertEquals("Göteborg", heading(main));

        // Several stores: the store picker lists their addresses, and a store opens its detail.
        tap(fragment(main, PopularFragment.class).requireView(), "Kafé Kompassen");
        // Kafé Kompassen has two stores, so SelectLocationFragment comes first and titles each row
        // with its store's address.
        assertTrue(idleUntil(() -> visibleFragment(main, SelectLocationFragment.class) != null));
        View stores = visibleFragment(main, SelectLocationFragment.class).requireView();
        assertTrue(idleUntil(() -> texts(stores, R.id.txtTitle).containsAll(List.of("Kungsportsavenyen 10", "Lindholmsplatsen 2"))));
        tap(stores, "Lindholmsplatsen 2");
        assertTrue(idleUntil(() -> visibleFragment(main, OfferDetailFragment.class) != null));
        assertEquals("Kafé Kompassen", heading(main));
        // The detail must show the address of the store that was tapped, not the first store's
        // address.
        assertEquals("Lindholmsplatsen 2", text(visibleFragment(main, OfferDetailFragment.class).requireView(), R.id.txtAddress));
    }

    /**
     * The phone-sized qualifiers give the inner tabs a real layout at xxhdpi density, so
     * assertInnerTabsEquallyHigh compares actual pixel heights.
     */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp-xxhdpi") // a phone-sized screen
    public void areasAndCategoriesListTheirOffersAndASecondVisitReadsTheCache() throws Exception {
        MainActivity main = startMain();
        click(tab(main, 1));
        assertTrue(idleUntil(() -> texts(fragment(main, AreasFragment.class), R.id.txtTitle).containsAll(List.of("Centrum", "Hisingen"))));

        tap(fragment(main, AreasFragment.class).requireView(), "Hisingen");
        assertTrue(idleUntil(() -> visibleFragment(main, AreaOffersFragment.class) != null
                && offerNames(fragment(main, AreaOffersFragment.class)).contains("Bowlinghallen")));
        // Comparing whole lists also fixes the order and rules out any extra offers in Hisingen.
        assertEquals(List.of("Kafé Kompassen", "Bowlinghallen"), offerNames(fragment(main, AreaOffersFragment.class)));
        assertEquals("Hisingen", heading(main));
        // The back button must be visible while an area's offers are open.
        assertTrue(main.findViewById(R.id.btnBack).isShown());
        click(main.findViewById(R.id.btnBack));
        assertTrue(idleUntil(() -> visibleFragment(main, AreaOffersFragment.class) == null));
        assertEquals("Göteborg", heading(main));

        TabLayout inner = fragment(main, OffersFragment.class).requireView().findViewById(R.id.tab_layout_search);
        // Heights are checked before and after selecting tab 1, so a selection change that resizes
        // any tab view is caught. settle(100) gives the click time to lay the tabs out again.
        assertInnerTabsEquallyHigh(inner);
        click(inner.getTabAt(1).view);
        settle(100);
        assertInnerTabsEquallyHigh(inner);
        assertTrue(idleUntil(() -> texts(fragment(main, CategoriesFragment.class), R.id.txtTitle)
                .containsAll(List.of("Mat & Dryck", "Sport", "Nöje"))));
        tap(fragment(main, CategoriesFragment.class).requireView(), "Nöje");
        assertTrue(idleUntil(() -> visibleFragment(main, CategoryOffersFragment.class) != null
                && !offerNames(fragment(main, CategoryOffersFragment.class)).isEmpty()));
        // Nöje holds only Bowlinghallen.
        assertEquals(List.of("Bowlinghallen"), offerNames(fragment(main, CategoryOffersFragment.class)));
        assertEquals("Nöje", heading(main));
        click(main.findViewById(R.id.btnBack));
        assertTrue(idleUntil(() -> visibleFragment(main, CategoryOffersFragment.class) == null));

        // Second visit without network: the category's offers come from the stored answer.
        phoneOffline();
        tap(fragment(main, CategoriesFragment.class).requireView(), "Nöje");
        assertTrue(idleUntil(() -> visibleFragment(main, CategoryOffersFragment.class) != null
                && !offerNames(fragment(main, CategoryOffersFragment.class)).isEmpty()));
        assertEquals(List.of("Bowlinghallen"), offerNames(fragment(main, CategoryOffersFragment.class)));
        assertEquals("Nöje", heading(main));
        // No toast means the cached path did not reach the "Internet connection required" branch.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAreaAnswerFailingAfterTheUserWentBackCrashesNothing() throws Exception {
        // The area request is made to fail, and letGo is counted down only after the area screen
        // is closed. That way the failure arrives after its fragment has gone.
        failing = "GetActorsByArea";
        MainActivity main = startMain();
        click(tab(main, 1));
        assertTrue(idleUntil(() -> texts(fragment(main, AreasFragment.class), R.id.txtTitle).contains("Hisingen")));
        tap(fragment(main, AreasFragment.class).requireView(), "Hisingen");
        assertTrue(idleUntil(() -> visibleFragment(main, AreaOffersFragment.class) != null));
        click(main.findViewById(R.id.btnBack));
        assertTrue(idleUntil(() -> visibleFragment(main, AreaOffersFragment.class) == null));
        letGo.countDown();
        // After settling, the heading must still show the city and no toast may have appeared, so
        // the late failure was dropped quietly.
        settle(500);
        assertEquals("Göteborg", heading(main));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void turningThePhoneJustAfterATabTapCrashesNothing() throws Exception {
        MainActivity main = startMain();
        click(tab(main, 1));
        TabLayout inner = fragment(main, OffersFragment.class).requireView().findViewById(R.id.tab_layout_search);
        // The click is not followed by any wait, and recreate comes at once, so any work the tab
        // started meets a destroyed activity. The test passes if settling throws nothing and the
        // old instance reports itself destroyed.
        inner.getTabAt(1).view.performClick();
        main.recreate();
        settle(300);
        assertTrue(main.isDestroyed());
    }

    @Test
    public void withoutNetworkTheListsShowWhatWasLastFetched() throws Exception {
        // The online pass loads the popular offers, the areas and Hisingen's offers, which the
        // offline main screen reads back later. settle(500) lets pending work finish before the
        // network goes.
        MainActivity online = startMain();
        assertTrue(idleUntil(() -> popularNames(online).contains("Sporthuset")));
        click(tab(online, 1));
        tap(fragment(online, AreasFragment.class).requireView(), "Hisingen");
        assertTrue(idleUntil(() -> visibleFragment(online, AreaOffersFragment.class) != null
                && offerNames(fragment(online, AreaOffersFragment.class)).contains("Bowlinghallen")));
        settle(500);

        // No network, and no server within reach: a new main screen reads the stored lists.
        phoneOffline();
        // With the server stopped as well, nothing shown after this point can come from a fresh
        // answer.
        Backend.serve(null);
        // The intent is built by hand because the splash is not used here. city_object is taken
        // from Config as it stood after the online pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("city", "Göteborg").putExtra("city_object", Config.getCity()).putExtra("isLoggedIn", true)
                .putExtra("bookletId", B_GBG).putExtra("isEmailVerified", true).putExtra("tab", 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertTrue(idleUntil(() -> popularNames(main).containsAll(List.of("Kafé Kompassen", "Bowlinghallen", "Sporthuset"))));

        // The city list must also come from storage: all three cities appear with no server
        // running.
        click(main.findViewById(R.id.btnSelectCity));
        assertTrue(idleUntil(() -> visibleFragment(main, CitiesFragment.class) != null
                && shows(main, "Göteborg") && shows(main, "Malmö") && shows(main, "Umeå")));
        // btnCross closes the picker without changing the city.
        click(visibleFragment(main, CitiesFragment.class).requireView().findViewById(R.id.btnCross));
        assertTrue(idleUntil(() -> visibleFragment(main, CitiesFragment.class) == null));

        click(tab(main, 1));
        assertTrue(idleUntil(() -> texts(fragment(main, AreasFragment.class), R.id.txtTitle).containsAll(List.of("Centrum", "Hisingen"))));
        tap(fragment(main, AreasFragment.class).requireView(), "Hisingen");
        assertTrue(idleUntil(() -> visibleFragment(main, AreaOffersFragment.class) != null
                && offerNames(fragment(main, AreaOffersFragment.class)).contains("Bowlinghallen")));
        click(main.findViewById(R.id.btnBack));
        assertTrue(idleUntil(() -> visibleFragment(main, AreaOffersFragment.class) == null));

        // An area never fetched has nothing stored: the code asks for a connection.
        tap(fragment(main, AreasFragment.class).requireView(), "Centrum");
        assertTrue(idleUntil(() -> visibleFragment(main, AreaOffersFragment.class) != null));
        // Centrum was never opened online, so nothing is stored for it. Its screen still opens,
        // stays empty and shows the toast.
        assertEquals("Internet connection required", ShadowToast.getTextOfLatestToast());
        assertTrue(offerNames(fragment(main, AreaOffersFragment.class)).isEmpty());
        click(main.findViewById(R.id.btnBack));

        TabLayout inner = fragment(main, OffersFragment.class).requireView().findViewById(R.id.tab_layout_search);
        // This test never opened the categories tab while online, yet its titles must appear with
        // no server running.
        click(inner.getTabAt(1).view);
        assertTrue(idleUntil(() -> texts(fragment(main, CategoriesFragment.class), R.id.txtTitle)
                .containsAll(List.of("Mat & Dryck", "Sport", "Nöje"))));
    }

    // ---------------------------------------------------------------- helpers

    /** Anna, logged in with Göteborg and its booklet saved: the splash opens the main screen. */
    private MainActivity startMain() throws Exception {
        // Saving a city and a booklet together with the login lets the splash skip the city picker
        // and finish.
        saveLogin("anna@example.com", "anna1234", GBG, "Göteborg", B_GBG);
        SplashActivity splash = startSplash().get();
        assertTrue(idleUntil(splash::isFinishing));
        MainActivity main = followStart(splash, MainActivity.class);
        assertNotNull(main);
        return main;
    }

    /** Gives the logged-in customer a booklet by value code, through the stand-in's own API. */
    private static void addBookletWithCode(String code) {
        // 0 means no answer has come yet, 1 means a confirmed add and 2 means any failure. Polling
        // on 0 waits for the asynchronous callback.
        AtomicInteger answered = new AtomicInteger();
        // The answer must both succeed and contain "Booklet added". A successful call with any
        // other message counts as a failure.
        new API().getRequest(String.format(Constants.ADD_CUSTOMER_BOOKLET, code, Constants.EMPTY_BOOKLET_GUID, "LAGG_HAFTE"),
                Config.getToken(), (response, ok) -> answered.set(ok && response.contains("Booklet added") ? 1 : 2));
        assertTrue(idleUntil(() -> answered.get() != 0));
        assertEquals(1, answered.get());
    }

    private static void phoneOffline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the shadow's active network info makes the app's connectivity checks report no
        // network, while the server is left untouched.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    private static TabLayout.TabView tab(MainActivity main, int position) {
        // getTabAt returns null for a position out of range, and reading .view from it would then
        // throw.
        return ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(position).view;
    }

    private static String heading(MainActivity main) {
        // The heading is read from the whole window, so it works whichever fragment is on top.
        return text(main.getWindow().getDecorView(), R.id.txtHeading);
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // The loop returns the first fragment of the type that still has a view, and skips
        // instances whose view is gone. It searches only the activity's own fragment manager and
        // returns null when nothing matches.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static List<String> popularNames(MainActivity main) {
        return offerNames(fragment(main, PopularFragment.class));
    }

    /** The actor names shown in an offers grid (OffersAdapter rows). */
    private static List<String> offerNames(Fragment fragment) {
        return texts(fragment, R.id.textView);
    }

    private static List<String> texts(Fragment fragment, int id) {
        // A missing fragment yields an empty list, so idleUntil conditions can poll before the
        // fragment exists.
        return fragment == null ? List.of() : texts(fragment.requireView(), id);
    }

    /** The texts of the shown TextViews with that id under root, in layout order. */
    private static List<String> texts(View root, int id) {
        List<String> found = new ArrayList<>();
        // isShown is false when this view or any ancestor is hidden or detached, so a hidden
        // subtree adds nothing to the result.
        if (!root.isShown()) {
            return found;
        }
        if (root.getId() == id && root instanceof TextView) {
            found.add(((TextView) root).getText().toString());
        }
        // The walk is depth-first and visits children in index order, so the texts come back in
        // that order. A matching TextView that is also a ViewGroup still has its children
        // searched.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(texts(((ViewGroup) root).getChildAt(i), id));
            }
        }
        return found;
    }

    /** The left tab hides its divider, yet all three tab views are as high as a full tab. */
    private static void assertInnerTabsEquallyHigh(TabLayout inner) {
        // At the xxhdpi qualifier used by the area test, density is 3, so expected is round(40 ×
        // 3) = 120 px.
        int expected = Math.round(40 * inner.getResources().getDisplayMetrics().density);
        // Only tabs 0 to 2 are checked, and each must have a custom view, or getHeight throws on
        // null.
        for (int i = 0; i < 3; i++) {
            assertEquals("tab " + i, expected, inner.getTabAt(i).getCustomView().getHeight());
        }
    }
}
