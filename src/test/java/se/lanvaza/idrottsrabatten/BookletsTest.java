/*
 * Drives the booklet and profile screens of the app under Robolectric: buying a booklet through
 * the payment web page, adding one by value code, the customer's booklets and purchases, and
 * changes to e-mail, password and mobile number. Each test starts the app from the splash with
 * saved preferences, works the fragments by clicks and typing, then checks the fragments shown,
 * the toasts, the saved Config values and the Backend's own answers. The Backend comes from
 * newBackend, which reads the running test's name, so a payment passes only in tests whose name
 * starts with "paid". The shared OkHttp client plays the payment browser and also asks the Backend
 * how many of a booklet the customer holds.
 */
package se.lanvaza.idrottsrabatten;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.datamodel.Booklet;
import se.lanvaza.idrottsrabatten.fragments.*;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import standin.Backend;

/**
 * Booklet and profile jobs: buy a booklet, add one by value code, my booklets, my purchases and a receipt, my details and their changes.
 * On a phone-sized screen: the default 320x470 dp leaves the profile's lists almost no room.
 */
@org.robolectric.annotation.Config(qualifiers = "w411dp-h891dp")
public class BookletsTest extends AppTestCase {

    /**
     * City GUIDs saved at start; assertSwitchedTo expects GBG after any switch to a Göteborg
     * booklet.
     */
    private static final String GBG = "c0000000-0000-0000-0000-000000000001", MALMO = "c0000000-0000-0000-0000-000000000002";
    /**
     * GBG_BOOKLET is the booklet bought or added in the tests; MALMO_BOOKLET is the booklet the
     * value-code tests start with, and it must still be current when a code adds nothing.
     */
    private static final String GBG_BOOKLET = "b0000000-0000-0000-0000-000000000011", MALMO_BOOKLET = "b0000000-0000-0000-0000-000000000021";
    /**
     * The banner that the tests wait for after a successful purchase or value code; its absence
     * proves nothing was added.
     */
    private static final String ADDED = "DITT HÄFTE HAR LAGTS TILL!";
    /**
     * Text of the my-booklets page for a customer who holds no booklet; the pager test waits for
     * it as proof that the page has loaded.
     */
    private static final String NO_BOOKLETS = "Du har inga häften ännu. Köp ett häfte eller lägg till ett med en värdekod.";
    /**
     * Redirects are off so that payOn sees the 303 status and its Location header itself and can
     * hand that URL to the WebView; the same client also reads owned counts.
     */
    private static final OkHttpClient BROWSER = new OkHttpClient.Builder().followRedirects(false).build();

    /**
     * Read by newBackend to choose the payment outcome from the method name.
     */
    @Rule
    public final TestName testName = new TestName();

    /** The billing service pays only in the tests whose name says so. */
    @Override
    protected Backend newBackend() {
        // Computed once and captured by the anonymous Backend, e.g.
        // "paidPurchaseAddsTheBookletAndDownloadsItsReceipt" gives true and "declinedPayment..."
        // gives false.
        boolean paid = testName.getMethodName().startsWith("paid");
        return new Backend() {
            @Override
            protected boolean paymentAccepted() {
                return paid;
            }

            // Passes each request's method and path to the base class's answering hook before the
            // Backend replies.
            @Override
            protected void beforeAnswer(String method, String path) {
                answering(method, path);
            }
        };
    }

    @Test
    public void paidPurchaseAddsTheBookletAndDownloadsItsReceipt() throws Exception {
        // The receipt is downloaded through DownloadManager, so the storage permission is granted
        // before the app starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = startAnnaOnProfile();
        // An organisation is picked here, so the start URL below carries the customer's id and
        // that association's id next to the booklet.
        WebView web = openPayment(main, "Göteborgshäftet", "IK Kometen");
        String start = shadowOf(web).getLastLoadedUrl();
        assertEquals("https://pay.backend-host.example/dibs/initialize?bookletId=" + GBG_BOOKLET
                + "&customerId=d0000000-0000-0000-0000-000000000001&associationId=0a000000-0000-0000-0000-000000000011", start);
        // payOn returns the redirect target, which browse fetches again; index 2 is the page body,
        // whose links are read below.
        String receipt = browse(payOn(web, start, "/dibs/receipt?"), null)[2];
        assertTrue(receipt.contains("Tack för ditt köp!"));
        WebViewClient client = shadowOf(web).getWebViewClient();
        String pdf = link(receipt, "Ladda ner kvitto (PDF)");
        // A true return means the app handles the PDF link itself by queueing a download, instead
        // of letting the WebView load it.
        assertTrue(client.shouldOverrideUrlLoading(web, pdf));
        settle(200);
        ShadowDownloadManager downloads = shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE));
        // Exactly one request proves the link was queued once.
        assertEquals(1, downloads.getRequestCount());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals(pdf, request.getUri().toString());
        assertEquals("application/pdf", request.getMimeType().toString());
        // The title is the booklet name without diacritics plus a yyyy-MM-dd date and ".pdf".
        assertTrue(request.getTitle().toString().matches("Goteborgshaftet-\\d{4}-\\d\\d-\\d\\d\\.pdf"));
        assertEquals("Nedladdning pågår!", ShadowToast.getTextOfLatestToast());
        // The completion broadcast is sent by hand. The app's receiver must answer it with the
        // finished toast checked below.
        main.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        settle(100);
        assertEquals("Nedladdningen är klar!", ShadowToast.getTextOfLatestToast());
        // The continue link closes the payment. Both sheets must be gone, the activity's payment
        // fragment reference must be cleared, and the app must switch to the bought booklet.
        assertTrue(client.shouldOverrideUrlLoading(web, link(receipt, "Fortsätt")));
        assertTrue(idleUntil(() -> shows(main, ADDED)));
        assertNull(visibleFragment(main, DibsFragment.class));
        assertNull(visibleFragment(main, KopHafteFragment.class));
        assertNull(main.getDibsFragment());
        assertSwitchedTo(main, GBG_BOOKLET);
        // Asked of the Backend directly, so the count reflects the server and not the app's view
        // of it.
        assertEquals(1, owned(GBG_BOOKLET));
    }

    @Test
    public void declinedPaymentAddsNothingAndCancelClosesThePaymentPage() throws Exception {
        MainActivity main = startAnnaOnProfile();
        // Pay pressed with no booklet picked: only the required-field toast appears and no payment
        // page opens.
        click(main.findViewById(R.id.btnKopHafte));
        click(visibleFragment(main, KopHafteFragment.class).requireView().findViewById(R.id.btnPayment));
        assertEquals("a booklet is required", "DETTA FÄLTET ÄR OBLIGATORISKT", ShadowToast.getTextOfLatestToast());
        assertNull(visibleFragment(main, DibsFragment.class));
        // No organisation is passed, so the association field keeps its none-picked default.
        WebView web = openPayment(main, "Göteborg Junior", null);
        String start = shadowOf(web).getLastLoadedUrl();
        assertTrue(start.endsWith("&associationId=00000000-0000-0000-0000-000000000000"));
        // The method name does not start with "paid", so the Backend refuses the payment and the
        // form's redirect leads to the declined page.
        String declined = browse(payOn(web, start, "/dibs/declined?"), null)[2];
        assertTrue(declined.contains("Betalningen godkändes inte"));
        // A declined payment leaves the payment page open, so the customer can cancel from it.
        assertNotNull("the declined page stays", visibleFragment(main, DibsFragment.class));
        assertFalse(shows(main, ADDED));
        // This GUID is the second booklet picked above; a refused payment must not add it.
        assertEquals(0, owned("b0000000-0000-0000-0000-000000000012"));
        // The cancel link is handled by the app. It drops the payment page and returns to the buy
        // sheet on the profile tab, index 3.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(declined, "Avbryt")));
        settle(200);
        assertNull(visibleFragment(main, DibsFragment.class));
        assertNotNull("back on the booklet sheet", visibleFragment(main, KopHafteFragment.class));
        assertEquals(3, main.getCurrentTab());
    }

    @Test
    public void buySheetClosedBeforeItsBookletsFailToLoadLeavesTheProfile() throws Exception {
        MainActivity main = startAnnaOnProfile();
        // The booklet list request of the buy sheet is set to fail. The sheet is closed with its
        // cross, and only then is failHeldAnswer called, so the failure arrives with no sheet
        // shown.
        failing = "GetAllBookletWithCity";
        click(main.findViewById(R.id.btnKopHafte));
        click(visibleFragment(main, KopHafteFragment.class).requireView().findViewById(R.id.btnCross));
        failHeldAnswer();
        // The late failure must neither reopen the sheet nor leave the profile.
        assertNull(visibleFragment(main, KopHafteFragment.class));
        assertNotNull(visibleFragment(main, ProfileFragment.class));
    }

    @Test
    public void valueCodeAddsTheBookletAndSwitchesToIt() throws Exception {
        // This customer already holds the Malmö booklet and needs no SMS code, so the start lands
        // on the offers and not on the profile.
        MainActivity main = start("anna@example.com", "anna1234", MALMO, "Malmö", MALMO_BOOKLET, null);
        LaggHafteFragment sheet = openAddBooklet(main);
        AutoCompleteTextView associations = typeCode(sheet, "GBG10001");
        // A valid code fills the organisation list (three entries) but leaves the none-picked
        // default in the field.
        assertEquals("-Ingen Vald", associations.getText().toString());
        assertEquals(3, associations.getAdapter().getCount());
        pick(associations, "IK Kometen");
        click(sheet.requireView().findViewById(R.id.btnLagHafte));
        assertTrue(idleUntil(() -> shows(main, ADDED)));
        assertNull(visibleFragment(main, LaggHafteFragment.class));
        // The code's booklet belongs to Göteborg, so adding it also moves the app to that city.
        assertSwitchedTo(main, GBG_BOOKLET);
        assertEquals(1, owned(GBG_BOOKLET));
    }

    @Test
    public void emptyUsedAndUnknownCodesAddNothing() throws Exception {
        MainActivity main = start("anna@example.com", "anna1234", MALMO, "Malmö", MALMO_BOOKLET, null);
        LaggHafteFragment sheet = openAddBooklet(main);
        View add = sheet.requireView().findViewById(R.id.btnLagHafte);
        // Loader dialogs are counted before the click; an unchanged count proves the empty code
        // sent no request.
        int loaders = ShadowDialog.getShownDialogs().size();
        click(add);
        settle(300);
        assertEquals("an empty code is not sent (no loader)", loaders, ShadowDialog.getShownDialogs().size());
        typeCode(sheet, "GBG10002");
        click(add);
        // A code the Backend already counts as used gives this toast and adds nothing.
        assertTrue(idleUntil(() -> "Koden är redan använd!".equals(ShadowToast.getTextOfLatestToast())));
        AutoCompleteTextView associations = typeCode(sheet, "OKAND999");
        // An unknown code yields an empty organisation list.
        assertEquals(0, associations.getAdapter().getCount());
        int sent = ShadowDialog.getShownDialogs().size();
        click(add);
        // The add request is still sent, as shown by the new loader dialog.
        assertTrue(idleUntil(() -> ShadowDialog.getShownDialogs().size() > sent));
        // Time for the refused answer to arrive. The sheet stays open and the current booklet
        // stays the Malmö one.
        settle(500);
        assertNotNull(visibleFragment(main, LaggHafteFragment.class));
        assertFalse(shows(main, ADDED));
        assertEquals(MALMO_BOOKLET, main.BOOKLET_GUID);
        assertEquals(0, owned(GBG_BOOKLET));
    }

    @Test
    public void aNewCodeAfterAUsedOneIsSentWithoutTheOrganisationPickedBefore() throws Exception {
        MainActivity main = start("anna@example.com", "anna1234", MALMO, "Malmö", MALMO_BOOKLET, null);
        LaggHafteFragment sheet = openAddBooklet(main);
        View add = sheet.requireView().findViewById(R.id.btnLagHafte);
        // An organisation is picked with the used code, so its id would be sent with the next code
        // unless the app clears it.
        pick(typeCode(sheet, "GBG10002"), "IK Kometen");
        click(add);
        assertTrue(idleUntil(() -> "Koden är redan använd!".equals(ShadowToast.getTextOfLatestToast())));
        // The organisation is not picked again for the new code.
        typeCode(sheet, "GBG10001");
        click(add);
        assertTrue(idleUntil(() -> shows(main, ADDED)));
        // asked holds the requested paths in order; reduce keeps the last add request, and get
        // fails the test if none was sent.
        String sent = asked.stream().filter(path -> path.contains("/AddCustomerBooklet/")).reduce((a, b) -> b).get();
        // The organisation part of the path must be EMPTY_BOOKLET_GUID, proving that the earlier
        // pick was dropped when the code changed.
        assertTrue(sent, sent.contains("/AddCustomerBooklet/GBG10001/" + Constants.EMPTY_BOOKLET_GUID + "/"));
    }

    @Test
    public void myBookletsListsTheCustomersBookletsAndATapSwitchesToIt() throws Exception {
        // No saved booklet sends the start to the profile on tab 3. The code "4711" answers the
        // SMS screen that this customer is shown at log-in.
        MainActivity main = start("bengt@example.com", "bengt1234", MALMO, "Malmö", "", "4711");
        assertEquals(3, main.getCurrentTab());
        assertTrue(idleUntil(() -> shows(main, "1 häfte")));
        View list = page(main, MyBookletsFragment.class).requireView();
        // txtInfo is both the empty-list text of the page and a row's validity line; this lookup
        // on the page finds the page's one.
        assertEquals("the empty-list text is gone", View.GONE, list.findViewById(R.id.txtInfo).getVisibility());
        View row = onlyRow(list);
        assertEquals("Göteborg", text(row, R.id.txtTitle));
        assertEquals("Giltig t.o.m. 2027-03-31", text(row, R.id.txtInfo));
        // A tap on the row switches the booklet, moves to the first tab and sets the heading to
        // the booklet's city.
        click(row);
        assertTrue(idleUntil(() -> main.getCurrentTab() == 0));
        settle(300);
        assertSwitchedTo(main, GBG_BOOKLET);
        assertEquals("Göteborg", text(main.getWindow().getDecorView(), R.id.txtHeading));
    }

    @Test
    public void theProfilesPagesGoWithItWhenThePagerDropsItAndComeBackWithIt() throws Exception {
        MainActivity main = startAnnaOnProfile();
        // The first page of the profile has loaded once it shows the no-booklets text.
        assertTrue(idleUntil(() -> shows(main, NO_BOOKLETS)));
        ProfileFragment first = visibleFragment(main, ProfileFragment.class);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Stepping through tabs 0 to 2 moves the main pager far enough from the profile for it to
        // drop the profile fragment.
        for (int tab = 0; tab < 3; tab++) {
            click(tabs.getTabAt(tab).view);
            settle(300);
        }
        assertFalse("the pager dropped the profile", first.isAdded());
        // count also searches child managers, so a MyBookletsFragment left under any fragment
        // would make this 1 or more.
        assertEquals("no page outlives its profile", 0, count(main.getSupportFragmentManager(), MyBookletsFragment.class));

        click(tabs.getTabAt(3).view);
        assertTrue(idleUntil(() -> shows(main, NO_BOOKLETS)));
        // Back on the profile, its pages are built again, with exactly one MyBookletsFragment.
        assertEquals(1, count(main.getSupportFragmentManager(), MyBookletsFragment.class));
    }

    @Test
    public void myPurchasesListsTheReceiptsAndATapShowsOne() throws Exception {
        MainActivity main = start("bengt@example.com", "bengt1234", GBG, "Göteborg", "", "4711");
        // ProfileFragment.tabLayout is a static reference to the profile's inner tabs; tab 1 is
        // the purchases page.
        click(ProfileFragment.tabLayout.getTabAt(1).view);
        assertTrue(idleUntil(() -> page(main, MyPurchasesFragment.class) != null && shows(main, "Se kvitto")));
        View row = onlyRow(page(main, MyPurchasesFragment.class).requireView());
        assertEquals("Göteborg", text(row, R.id.txtTitle));
        assertEquals("Göteborgshäftet", text(row, R.id.txtDetail));
        click(row);
        // A tap on the receipt row opens its detail with the booklet count, price, service gift,
        // validity, buyer and the seller's organisation and VAT numbers.
        View v = visibleFragment(main, MyDetailSubDetailFragment.class).requireView();
        assertEquals("1", text(v, R.id.txtAcceptedBooklets));
        assertEquals("Göteborgshäftet", text(v, R.id.txtDetail));
        assertEquals("250.0:-", text(v, R.id.txtAmount));
        assertEquals("10:-", text(v, R.id.txtServiceGift));
        assertEquals("Giltig t.o.m. 2027-03-31", text(v, R.id.txtValidity));
        assertEquals("bengt@example.com", text(v, R.id.txtName));
        assertEquals("556000-0001", text(v, R.id.txtOrgNr));
        assertEquals("SE556000000101", text(v, R.id.txtVatReg));
    }

    @Test
    public void changedEmailIsShownAndLogsIn() throws Exception {
        MainActivity main = startAnnaOnProfile();
        MyDetailsFragment details = openMyDetails(main);
        assertEquals("anna@example.com", text(details.requireView(), R.id.txtEmail));
        click(details.requireView().findViewById(R.id.layoutEmail));
        View form = visibleFragment(main, ChangeEmailFragment.class).requireView();
        type(form, R.id.txtEmail, "Anna.Ny@Example.com");
        // The field rewrites its text to lower case as it changes, so the new address is sent in
        // lower case.
        assertEquals("lower-cased while typing", "anna.ny@example.com", text(form, R.id.txtEmail));
        type(form, R.id.txtPassword, "anna1234");
        click(form.findViewById(R.id.btnChange));
        assertTrue(idleUntil(() -> shows(main, "DIN E-POSTADRESS HAR ÄNDRATS!")));
        assertNull(visibleFragment(main, ChangeEmailFragment.class));
        assertEquals("anna.ny@example.com", text(details.requireView(), R.id.txtEmail));
        // A changed address counts as unverified, so the flag is cleared and the verify banner of
        // the profile shows again.
        assertFalse(main.isEmailVerified);
        assertTrue("the verify banner is back",
                visibleFragment(main, ProfileFragment.class).requireView().findViewById(R.id.layoutVerify).isShown());
        // A new start must log in with the new address that the app saved.
        assertLogsInAgain();
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        MainActivity main = startAnnaOnProfile();
        click(openMyDetails(main).requireView().findViewById(R.id.layoutPassword));
        View form = visibleFragment(main, ChangePasswordFragment.class).requireView();
        type(form, R.id.txtOldPassword, "anna1234");
        type(form, R.id.txtNewPassword, "nytt5678");
        click(form.findViewById(R.id.btnChange));
        assertTrue(idleUntil(() -> shows(main, "DIN LÖSENORD HAR ÄNDRATS!")));
        assertNull(visibleFragment(main, ChangePasswordFragment.class));
        // The new password is written into the saved credentials, which the next start's log-in
        // uses.
        assertTrue(Config.loadPreferences("user_cred").contains("nytt5678"));
        assertLogsInAgain();
    }

    @Test
    public void emailAndPasswordChangesRefuseEmptyWrongAndTakenInput() throws Exception {
        MainActivity main = startAnnaOnProfile();
        MyDetailsFragment details = openMyDetails(main);
        click(details.requireView().findViewById(R.id.layoutEmail));
        View email = visibleFragment(main, ChangeEmailFragment.class).requireView();
        View change = email.findViewById(R.id.btnChange);
        click(change);
        // An empty address is refused before any request is sent.
        assertEquals("*DETTA FÄLTET ÄR OBLIGATORISKT", ShadowToast.getTextOfLatestToast());
        type(email, R.id.txtEmail, "anna.ny");
        click(change);
        assertEquals("ANGE GILTIGT E-POSTMEDDELANDE!", ShadowToast.getTextOfLatestToast());
        type(email, R.id.txtEmail, "anna.ny@example.com");
        // The toast is reset because the expected text is the same as the earlier one; without the
        // reset, that stale toast would pass the check.
        ShadowToast.reset();
        click(change);
        assertEquals("*DETTA FÄLTET ÄR OBLIGATORISKT", ShadowToast.getTextOfLatestToast());
        type(email, R.id.txtPassword, "fel");
        // A wrong password gives the same toast as an address that is taken.
        expectToast("E-post finns redan!", change);
        type(email, R.id.txtEmail, "bengt@example.com");
        type(email, R.id.txtPassword, "anna1234");
        expectToast("E-post finns redan!", change);
        // After both refusals the saved credentials still hold the old address.
        assertTrue(Config.loadPreferences("user_cred").contains("anna@example.com"));
        // The cross closes the e-mail form before the password form is opened from the same
        // details page.
        click(email.findViewById(R.id.btnCross));
        click(details.requireView().findViewById(R.id.layoutPassword));
        View password = visibleFragment(main, ChangePasswordFragment.class).requireView();
        change = password.findViewById(R.id.btnChange);
        click(change);
        // The old password is checked for first, then the new one, each with its own toast.
        assertEquals("ANGE NUVARANDE LÖSENORD TACK!", ShadowToast.getTextOfLatestToast());
        type(password, R.id.txtOldPassword, "fel");
        click(change);
        assertEquals("ANGE NYTT LÖSENORD TACK!", ShadowToast.getTextOfLatestToast());
        type(password, R.id.txtNewPassword, "nytt5678");
        expectToast("Felaktigt gammalt lösenord!", change);
        // A wrong old password keeps the form open and leaves the saved password as it was.
        assertNotNull(visibleFragment(main, ChangePasswordFragment.class));
        assertTrue(Config.loadPreferences("user_cred").contains("anna1234"));
    }

    @Test
    public void myDetailsOpensTheMobileNumberChangeWhichSendsAnSmsCode() throws Exception {
        MainActivity main = startAnnaOnProfile();
        click(openMyDetails(main).requireView().findViewById(R.id.layoutPhone));
        View phone = visibleFragment(main, ChangePhoneFragment.class).requireView();
        View change = phone.findViewById(R.id.btnChange);
        click(change);
        assertEquals("TELEFONNUMMER ÄR OBLIGATORISKT!", ShadowToast.getTextOfLatestToast());
        // A missing number gives only the toast; no SMS reaches the Backend's outbox.
        assertTrue(backend.outbox.isEmpty());
        type(phone, R.id.txtPhone, "0705551234");
        click(change);
        assertTrue(idleUntil(() -> visibleFragment(main, SmsCodeFragment.class) != null));
        assertEquals(1, backend.outbox.size());
        // The outbox entry names the number and a four-digit code; the code is captured and typed
        // back into the SMS screen.
        Matcher sms = Pattern.compile("SMS to:0705551234 code:(\\d{4})").matcher(backend.outbox.get(0));
        assertTrue(backend.outbox.get(0), sms.matches());
        // The new number is saved in the credentials before the code is confirmed.
        assertTrue(Config.loadPreferences("user_cred").contains("0705551234"));
        View code = visibleFragment(main, SmsCodeFragment.class).requireView();
        type(code, R.id.txtCode, sms.group(1));
        click(code.findViewById(R.id.btnConfirm));
        assertTrue(idleUntil(() -> shows(main, "DITT MOBILNUMMER HAR ÄNDRATS!")));
        assertNull(visibleFragment(main, SmsCodeFragment.class));
        // A confirmed code closes both the SMS screen and the phone form.
        assertNull(visibleFragment(main, ChangePhoneFragment.class));
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in from the splash with saved credentials, city and booklet, answering the SMS screen when asked. */
    private MainActivity start(String email, String password, String cityGuid, String cityName, String booklet,
                               String smsCode) throws Exception {
        // The preferences are saved before the splash starts, because the splash reads them to log
        // in and choose a city and booklet.
        saveLogin(email, password, cityGuid, cityName, booklet);
        SplashActivity splash = startSplash().get();
        // A null code means the customer is verified and no SMS screen is expected.
        if (smsCode != null) {
            assertTrue(idleUntil(() -> visibleFragment(splash, SmsCodeFragment.class) != null));
            View sms = visibleFragment(splash, SmsCodeFragment.class).requireView();
            type(sms, R.id.txtCode, smsCode);
            click(sms.findViewById(R.id.btnConfirm));
        }
        // The finishing splash has started the next activity, which followStart builds and
        // returns.
        assertTrue(idleUntil(splash::isFinishing));
        MainActivity main = followStart(splash, MainActivity.class);
        assertNotNull(main);
        return main;
    }

    /** Anna, verified and without a booklet: the start opens her profile. */
    private MainActivity startAnnaOnProfile() throws Exception {
        MainActivity main = start("anna@example.com", "anna1234", GBG, "Göteborg", "", null);
        // Without a booklet the start opens the profile, where the buy button must be enabled.
        assertTrue(idleUntil(() -> visibleFragment(main, ProfileFragment.class) != null));
        assertTrue(main.findViewById(R.id.btnKopHafte).isEnabled());
        return main;
    }

    /** Buy booklet: picks the booklet (and the organisation, when given) and goes on to the payment page. */
    private WebView openPayment(MainActivity main, String booklet, String organisation) throws Exception {
        // The buy sheet may already be open, as in the declined-payment test, which opens it to
        // test the empty pick.
        if (visibleFragment(main, KopHafteFragment.class) == null) {
            click(main.findViewById(R.id.btnKopHafte));
        }
        View sheet = visibleFragment(main, KopHafteFragment.class).requireView();
        AutoCompleteTextView booklets = sheet.findViewById(R.id.txtPlace);
        // The Göteborg city offers two booklets; the test waits until both are loaded before
        // picking one.
        assertTrue(idleUntil(() -> booklets.getAdapter().getCount() == 2));
        pick(booklets, booklet);
        AutoCompleteTextView organisations = sheet.findViewById(R.id.txtForening);
        // The organisation field starts at the none-picked entry.
        assertEquals("-Ingen Vald", organisations.getText().toString());
        if (organisation != null) {
            pick(organisations, organisation);
        }
        click(sheet.findViewById(R.id.btnPayment));
        DibsFragment dibs = visibleFragment(main, DibsFragment.class);
        // The activity keeps its own reference to the shown payment fragment, which the purchase
        // test later expects to be cleared.
        assertEquals(dibs, main.getDibsFragment());
        return dibs.requireView().findViewById(R.id.webView);
    }

    /**
     * The browser's part: fetches the payment page, posts its form, follows the answer's redirect (which the app's
     * WebViewClient does not see) and reports the page loaded to the app's WebChromeClient.
     */
    private static String payOn(WebView web, String pageUrl, String expected) throws Exception {
        // Index 2 of browse's answer is the body of the payment page.
        String page = browse(pageUrl, null)[2];
        // Reads the form action and the orderId value. Without DOTALL, "." skips line breaks, so
        // both must stand on one line of the page.
        Matcher form = Pattern.compile("<form method=\"post\" action=\"([^\"]+)\">.*name=\"orderId\" value=\"([^\"]+)\"").matcher(page);
        assertTrue(page, form.find());
        String[] answer = browse(form.group(1), "orderId=" + form.group(2));
        // Posting the form must answer 303, and its Location (index 1) must contain the expected
        // path, e.g. "/dibs/receipt?" for a paid test.
        assertEquals("303", answer[0]);
        assertTrue(answer[1], answer[1].contains(expected));
        // Under Robolectric loadUrl only records the URL, so reaching 100 percent progress is
        // reported to the app's chrome client by hand.
        web.loadUrl(answer[1]);
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        settle(200);
        return answer[1];
    }

    /**
     * Answers an array of status code, Location header ("" when missing) and body. A non-null form
     * turns the request into a form-encoded POST.
     */
    private static String[] browse(String url, String form) throws IOException {
        Request.Builder request = new Request.Builder().url(url);
        if (form != null) {
            request.post(RequestBody.create(form, MediaType.get("application/x-www-form-urlencoded")));
        }
        // try-with-resources closes the response once the body has been read.
        try (Response response = BROWSER.newCall(request.build()).execute()) {
            return new String[]{String.valueOf(response.code()), response.header("Location", ""), response.body().string()};
        }
    }

    /**
     * The label is quoted, so the parentheses in "Ladda ner kvitto (PDF)" match literally; the
     * first matching link wins.
     */
    private static String link(String page, String label) {
        Matcher a = Pattern.compile("<a href=\"([^\"]+)\">" + Pattern.quote(label) + "</a>").matcher(page);
        assertTrue(label + " in " + page, a.find());
        return a.group(1);
    }

    /** How many of the booklet the logged-in customer holds, as the stand-in tells the app. */
    private static int owned(String bookletGuid) throws IOException {
        // The logged-in customer's booklets, read with the token that the app saved.
        Request request = new Request.Builder().url("https://api.example/api/v1/IR/GetCustomerBooklet/ANDROID/test/35/MINA_HAFTEN")
                .header("Authorization", "Bearer " + Config.getToken()).build();
        try (Response response = BROWSER.newCall(request).execute()) {
            // Lazily finds the first Count after that BookletGuid within the same object, e.g.
            // "BookletGuid":"b0000000-0000-0000-0000-000000000011","Count":1 gives 1; a missing
            // booklet fails the assertion.
            Matcher count = Pattern.compile("\"BookletGuid\":\"" + bookletGuid + "\"[^}]*?\"Count\":(\\d+)").matcher(response.body().string());
            assertTrue(count.find());
            return Integer.parseInt(count.group(1));
        }
    }

    private static LaggHafteFragment openAddBooklet(MainActivity main) {
        // The add button must be shown before it is tapped.
        assertTrue(main.findViewById(R.id.btnAddBooklet).isShown());
        click(main.findViewById(R.id.btnAddBooklet));
        return visibleFragment(main, LaggHafteFragment.class);
    }

    /** Types the code and waits for its associations (looked up half a second after the eighth character). */
    private static AutoCompleteTextView typeCode(LaggHafteFragment sheet, String code) {
        AutoCompleteTextView associations = sheet.requireView().findViewById(R.id.txtForening);
        // The current adapter is kept so the wait below can tell when the lookup has set a new
        // one.
        ListAdapter before = associations.getAdapter();
        type(sheet.requireView(), R.id.txtCode, code);
        assertTrue(idleUntil(() -> associations.getAdapter() != before));
        // Extra time after the new adapter is set, before the caller reads or opens the list.
        settle(300);
        return associations;
    }

    private static MyDetailsFragment openMyDetails(MainActivity main) {
        // Tab 2 of the profile's inner tabs is the my-details page.
        click(ProfileFragment.tabLayout.getTabAt(2).view);
        assertTrue(idleUntil(() -> page(main, MyDetailsFragment.class) != null));
        return page(main, MyDetailsFragment.class);
    }

    /** A new start of the app logs in (POST /token) with the credentials the app saved. */
    private static void assertLogsInAgain() {
        // An unchanged token would mean the new start did not log in again.
        String before = Config.getToken();
        SplashActivity splash = startSplash().get();
        assertTrue(idleUntil(splash::isFinishing));
        assertNotNull(followStart(splash, MainActivity.class));
        assertNotEquals(before, Config.getToken());
    }

    /** On the first tab with the booklet and its city (Göteborg), kept for the next start. */
    private static void assertSwitchedTo(MainActivity main, String booklet) {
        // The switch must show both in the activity's fields and in the saved Config, which the
        // next start reads.
        assertEquals(0, main.getCurrentTab());
        assertEquals(booklet, main.BOOKLET_GUID);
        assertEquals(booklet, Config.getBookletId());
        assertEquals(GBG, main.getCity().getCityGuid());
        assertEquals(GBG, Config.getCity().getCityGuid());
    }

    /** The profile's shown page of that type. */
    private static <T extends Fragment> T page(MainActivity main, Class<T> type) {
        // The profile's child manager may hold neighbouring pages of its pager, so only the
        // visible one is returned, or null when none matches.
        for (Fragment fragment : visibleFragment(main, ProfileFragment.class).getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** How many fragments of that type the manager holds, its fragments' own managers included. */
    private static int count(FragmentManager manager, Class<? extends Fragment> type) {
        int count = 0;
        for (Fragment fragment : manager.getFragments()) {
            // Adds one for a match plus the matches in the fragment's own child manager, e.g. a
            // profile whose pager holds one MyBookletsFragment counts 1 from the activity's
            // manager.
            count += (type.isInstance(fragment) ? 1 : 0) + count(fragment.getChildFragmentManager(), type);
        }
        return count;
    }

    private static View onlyRow(View list) {
        RecyclerView recycler = list.findViewById(R.id.recycler);
        // Exactly one item is expected; child 0 is the first row laid out.
        assertEquals(1, recycler.getAdapter().getItemCount());
        return recycler.getChildAt(0);
    }

    private static void expectToast(String text, View button) {
        // Reset first, so a toast left from an earlier step cannot satisfy the wait.
        ShadowToast.reset();
        click(button);
        assertTrue(text, idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast())));
    }

    /** A tap on the field, then on the entry of its drop-down list that shows the label. */
    private static void pick(AutoCompleteTextView field, String label) throws Exception {
        click(field);
        settle(200);
        // The drop-down must be open, because the click goes through its list.
        assertTrue("drop-down shown", field.isPopupShowing());
        // The popup is read through the private mPopup field of AutoCompleteTextView, so the item
        // click reaches the field's own listener.
        Field popupField = AutoCompleteTextView.class.getDeclaredField("mPopup");
        popupField.setAccessible(true);
        ListView list = ((ListPopupWindow) popupField.get(field)).getListView();
        ListAdapter adapter = field.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            // Booklet entries are matched by name and any other entry by its string form.
            if (label.equals(item instanceof Booklet ? ((Booklet) item).getName() : String.valueOf(item))) {
                // A fresh row view is passed with the position and id, as the platform does for a
                // tap.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                settle(200);
                return;
            }
        }
        // Reached only when no entry shows the label.
        fail(label + " not in the list");
    }

    private static void type(View root, int id, String text) {
        // The field takes focus before its text changes, as when a user types in it.
        root.findViewById(id).requestFocus();
        ((TextView) root.findViewById(id)).setText(text);
        settle(50);
    }

}
