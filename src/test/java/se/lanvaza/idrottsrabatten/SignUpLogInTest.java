/*
 * Drives the splash screen's account flows through its real views, and checks what each flow
 * leaves behind. Each test clicks a splash control to open a form, types into the fields and
 * clicks a button. It then waits with idleUntil for the resulting fragment, toast, saved Config
 * value or backend outbox entry. Checks that fail on the client read the toast the click shows at
 * once, through submit. A server outcome is awaited, and where a test asserts that something did
 * not happen, settle runs first so that a late reply would have shown. Success paths follow the
 * splash's started activity into MainActivity and check the tab and booklet it opens on.
 */
package se.lanvaza.idrottsrabatten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.fragments.CitiesFragment;
import se.lanvaza.idrottsrabatten.fragments.ForgotDialogFragment;
import se.lanvaza.idrottsrabatten.fragments.ForgotFragment;
import se.lanvaza.idrottsrabatten.fragments.LoginFragment;
import se.lanvaza.idrottsrabatten.fragments.SignupFragment;
import se.lanvaza.idrottsrabatten.fragments.SmsCodeFragment;
import se.lanvaza.idrottsrabatten.helper.Config;

/** The account jobs sign up, log in, forgot password and the SMS code, from the splash's own controls. */
public class SignUpLogInTest extends AppTestCase {

    /**
     * These texts are compared exactly, so any wording change in the app's messages breaks every
     * test that uses them.
     */
    private static final String REQUIRED = "*DETTA FÄLTET ÄR OBLIGATORISKT";
    private static final String INVALID_EMAIL = "ANGE GILTIGT E-POSTMEDDELANDE!";

    @Test
    public void signUpRegistersSavesTheTokenAndOpensTheProfileWithTheCityPicker() {
        SplashActivity splash = startSplash().get();
        SignupFragment signup = open(splash, R.id.btnSignup, SignupFragment.class);
        fillSignup(signup, "Cecilia@Example.com", "cecilia@example.com", "cecilia1234", true);
        click(signup.requireView().findViewById(R.id.btnSignup));

        // The splash finishing marks the hand-over to the next screen; idleUntil returns false if
        // the condition never came true.
        assertTrue(idleUntil(splash::isFinishing));
        assertTrue(Config.getToken().length() > 0);
        // The token has to appear inside the raw saved login response, not just in Config's
        // getter.
        assertTrue(Config.loadPreferences("login_response").contains(Config.getToken()));
        assertTrue(Config.getExpiryTime() > System.currentTimeMillis());
        assertTrue(Config.loadPreferences("user_cred").contains("cecilia@example.com"));
        // Outbox entries are plain strings; the activation mail is identified by its recipient and
        // subject prefix.
        assertTrue(backend.outbox.stream().anyMatch(m -> m.startsWith("MAIL to:cecilia@example.com subject:Aktivera")));

        MainActivity main = followStart(splash, MainActivity.class);
        assertNotNull(main);
        // A new account has no city yet, so the main screen opens on tab 3 with an empty booklet
        // id.
        assertEquals(3, main.getCurrentTab());
        assertEquals("", main.BOOKLET_GUID);
        assertTrue(idleUntil(() -> visibleFragment(main, CitiesFragment.class) != null));
        CitiesFragment picker = visibleFragment(main, CitiesFragment.class);
        // A hidden close button means this picker cannot be dismissed without choosing a city.
        assertEquals("forced: no close button", View.GONE, picker.requireView().findViewById(R.id.btnCross).getVisibility());
        assertTrue(idleUntil(() -> shows(main, "Göteborg")));
    }

    @Test
    public void signUpRefusesIncompleteFormsAndATakenEmail() {
        SplashActivity splash = startSplash().get();
        SignupFragment signup = open(splash, R.id.btnSignup, SignupFragment.class);

        // Each row fixes only the field the previous row complained about, which pins the order of
        // checks: email empty, email format, confirmation empty, confirmation format, match,
        // password, terms. For example, "cecilia" with an empty confirmation gets INVALID_EMAIL,
        // not REQUIRED, so the email format is checked before the confirmation.
        assertEquals(REQUIRED, submitSignup(signup, "", "", "", false));
        assertEquals(INVALID_EMAIL, submitSignup(signup, "cecilia", "", "", false));
        assertEquals(REQUIRED, submitSignup(signup, "cecilia@example.com", "", "", false));
        assertEquals("ANGE GILTIGT E-POSTADRESSERNA!", submitSignup(signup, "cecilia@example.com", "cecilia", "", false));
        assertEquals("E-POSTADRESSERNA MATCHAR INTE!", submitSignup(signup, "cecilia@example.com", "cissi@example.com", "", false));
        assertEquals(REQUIRED, submitSignup(signup, "cecilia@example.com", "cecilia@example.com", "", false));
        assertEquals("Vänligen acceptera användarvillkor!",
                submitSignup(signup, "cecilia@example.com", "cecilia@example.com", "cecilia1234", false));
        // None of the rejected forms may produce mail.
        assertTrue("nothing was sent", backend.outbox.isEmpty());

        // This address already has an account (the log-in test uses it), so the server refuses it;
        // the refusal is asynchronous, so the returned toast is ignored.
        submitSignup(signup, "anna@example.com", "anna@example.com", "whatever1", true);
        assertTrue(idleUntil(() -> "Redan registrerad med denna e-post / telefon.".equals(ShadowToast.getTextOfLatestToast())));
        // Lets any late handling run before asserting that the splash stayed on the form and no
        // token was saved.
        settle(300);
        assertFalse(splash.isFinishing());
        assertEquals("", Config.getToken());
        assertNotNull(visibleFragment(splash, SignupFragment.class));
    }

    @Test
    public void logInSavesTheLoginAndGoesFromTheCityPickerToTheMainScreen() {
        SplashActivity splash = startSplash().get();
        LoginFragment login = open(splash, R.id.btnSignin, LoginFragment.class);
        type(login, R.id.txtEmail, "anna@example.com");
        type(login, R.id.txtPassword, "anna1234");
        click(login.requireView().findViewById(R.id.btnLogin));

        // A log-in without a chosen city stays in the splash and swaps the log-in form for the
        // city picker.
        assertTrue(idleUntil(() -> visibleFragment(splash, CitiesFragment.class) != null && shows(splash, "Göteborg")));
        assertNull(visibleFragment(splash, LoginFragment.class));
        assertTrue(Config.getToken().length() > 0);
        assertTrue(Config.getExpiryTime() > System.currentTimeMillis());
        // The password itself is kept in the saved credentials, which is what the start-up log-in
        // in the next test relies on.
        assertTrue(Config.loadPreferences("user_cred").contains("anna1234"));

        // Picking a city is what finishes the splash; the booklet id then comes from the chosen
        // city.
        tap(visibleFragment(splash, CitiesFragment.class).requireView(), "Göteborg");
        assertTrue(idleUntil(splash::isFinishing));
        MainActivity main = followStart(splash, MainActivity.class);
        assertNotNull(main);
        assertTrue(main.isLoggedIn);
        assertEquals("Göteborg", ((TextView) main.findViewById(R.id.txtHeading)).getText().toString());
        assertEquals("b0000000-0000-0000-0000-000000000011", main.BOOKLET_GUID);
    }

    @Test
    public void logInRefusesEmptyFieldsAndAWrongPasswordAlsoAtStart() throws Exception {
        // Saving credentials before the splash starts triggers its automatic log-in, here with a
        // wrong password.
        saveCredentials("anna@example.com", "wrong-password");
        SplashActivity splash = startSplash().get();
        assertTrue(idleUntil(() -> "Ogiltigt användarnamn eller lösenord".equals(ShadowToast.getTextOfLatestToast())));
        settle(800);
        // A null next started activity means no intent was fired at all, not just that none
        // finished starting.
        assertNull("no main screen", shadowOf(splash).getNextStartedActivity());
        assertNull("no city picker", visibleFragment(splash, CitiesFragment.class));
        assertFalse(splash.isFinishing());
        assertEquals("", Config.getToken());

        LoginFragment login = open(splash, R.id.btnSignin, LoginFragment.class);
        assertEquals(REQUIRED, submitLogin(login, "", ""));
        // A malformed email is refused even when the password is filled.
        assertEquals(INVALID_EMAIL, submitLogin(login, "anna", "anna1234"));
        assertEquals(REQUIRED, submitLogin(login, "anna@example.com", ""));
        // One extra digit makes the password wrong; the refusal comes from the server, so the
        // immediate toast is not checked.
        submitLogin(login, "anna@example.com", "anna12345");
        assertTrue(idleUntil(() -> "Ogiltigt användarnamn eller lösenord".equals(ShadowToast.getTextOfLatestToast())));
        settle(500);
        assertEquals("", Config.getToken());
        assertNotNull(visibleFragment(splash, LoginFragment.class));
        assertNull(visibleFragment(splash, CitiesFragment.class));
    }

    @Test
    public void forgotPasswordMailsANewPasswordAndSaysSo() {
        SplashActivity splash = startSplash().get();
        LoginFragment login = open(splash, R.id.btnSignin, LoginFragment.class);
        // The forgot form opens from the log-in form's link, not from the splash.
        ForgotFragment forgot = openFrom(splash, login.requireView().findViewById(R.id.txtForgot), ForgotFragment.class);
        type(forgot, R.id.txtEmail, "anna@example.com");
        click(forgot.requireView().findViewById(R.id.btnForgot));

        assertTrue(idleUntil(() -> visibleFragment(splash, ForgotDialogFragment.class) != null));
        assertTrue(shows(splash, "ETT NYTT LÖSENORD HAR SKICKATS TILL DIN E-POSTADRESS"));
        // Showing the confirmation dialog removes both forms beneath it.
        assertNull(visibleFragment(splash, ForgotFragment.class));
        assertNull(visibleFragment(splash, LoginFragment.class));
        assertTrue(backend.outbox.stream().anyMatch(m -> m.startsWith("MAIL to:anna@example.com subject:Nytt lösenord")));
        // The dialog's OK button is found through the activity's views.
        click(splash.findViewById(R.id.btnOk));
        assertNull(visibleFragment(splash, ForgotDialogFragment.class));
    }

    @Test
    public void forgotPasswordRefusesAnEmptyOrInvalidEmail() {
        SplashActivity splash = startSplash().get();
        LoginFragment login = open(splash, R.id.btnSignin, LoginFragment.class);
        ForgotFragment forgot = openFrom(splash, login.requireView().findViewById(R.id.txtForgot), ForgotFragment.class);

        assertEquals(REQUIRED, submit(forgot, R.id.btnForgot));
        // An address without a dot in its domain is refused on the client.
        type(forgot, R.id.txtEmail, "anna@example");
        assertEquals(INVALID_EMAIL, submit(forgot, R.id.btnForgot));
        // Waits so that a request sent by mistake would have time to reach the outbox.
        settle(500);
        assertTrue(backend.outbox.isEmpty());
        assertNotNull(visibleFragment(splash, ForgotFragment.class));
        assertNull(visibleFragment(splash, ForgotDialogFragment.class));
    }

    @Test
    public void forgotFormClosedBeforeItsRequestFailsLeavesTheLogIn() {
        SplashActivity splash = startSplash().get();
        LoginFragment login = open(splash, R.id.btnSignin, LoginFragment.class);
        ForgotFragment forgot = openFrom(splash, login.requireView().findViewById(R.id.txtForgot), ForgotFragment.class);
        type(forgot, R.id.txtEmail, "anna@example.com");
        // Set before the click so the ForgotPassword request is the one held; it is failed only
        // after the form is closed with its cross.
        failing = "ForgotPassword";
        click(forgot.requireView().findViewById(R.id.btnForgot));
        click(forgot.requireView().findViewById(R.id.btnCross));
        failHeldAnswer();

        // A failure arriving after the form closed must not reopen the form or the dialog, nor
        // remove the log-in beneath.
        assertNull(visibleFragment(splash, ForgotFragment.class));
        assertNull(visibleFragment(splash, ForgotDialogFragment.class));
        assertNotNull(visibleFragment(splash, LoginFragment.class));
    }

    @Test
    public void unverifiedMobileGetsTheSmsCodeScreenAndTheSentCodeOpensTheProfile() {
        SplashActivity splash = startSplash().get();
        LoginFragment login = open(splash, R.id.btnSignin, LoginFragment.class);
        type(login, R.id.txtEmail, "bengt@example.com");
        type(login, R.id.txtPassword, "bengt1234");
        click(login.requireView().findViewById(R.id.btnLogin));
        // This account's mobile is unverified, so log-in leads to the code screen instead of the
        // city picker, yet the token is already saved.
        assertTrue(idleUntil(() -> visibleFragment(splash, SmsCodeFragment.class) != null));
        assertNull(visibleFragment(splash, CitiesFragment.class));
        assertTrue(Config.getToken().length() > 0);

        SmsCodeFragment sms = visibleFragment(splash, SmsCodeFragment.class);
        click(sms.requireView().findViewById(R.id.txtSendAgain));
        assertTrue(idleUntil(() -> "SMS-kod har skickat".equals(ShadowToast.getTextOfLatestToast())));
        // The resend puts the SMS last in the outbox.
        String sent = backend.outbox.get(backend.outbox.size() - 1);
        assertTrue(sent, sent.startsWith("SMS to:0709876543 code:"));

        // Adding 5, the length of "code:", starts the substring at the first character of the
        // code.
        type(sms, R.id.txtCode, sent.substring(sent.indexOf("code:") + 5));
        click(sms.requireView().findViewById(R.id.btnConfirm));
        assertTrue(idleUntil(splash::isFinishing));
        MainActivity main = followStart(splash, MainActivity.class);
        assertNotNull(main);
        assertEquals(3, main.getCurrentTab());
        assertEquals("", main.BOOKLET_GUID);
    }

    @Test
    public void smsCodeScreenRefusesAnEmptyOrWrongCode() throws Exception {
        // With these credentials saved, the start-up log-in alone leads to the code screen.
        saveCredentials("bengt@example.com", "bengt1234");
        SplashActivity splash = startSplash().get();
        assertTrue(idleUntil(() -> visibleFragment(splash, SmsCodeFragment.class) != null));
        SmsCodeFragment sms = visibleFragment(splash, SmsCodeFragment.class);

        assertEquals(REQUIRED, submit(sms, R.id.btnConfirm));
        type(sms, R.id.txtCode, "0000");
        // "0000" is assumed not to be the sent code; the refusal arrives asynchronously, so the
        // immediate toast is not checked.
        submit(sms, R.id.btnConfirm);
        assertTrue(idleUntil(() -> "Ogiltig kod!".equals(ShadowToast.getTextOfLatestToast())));
        settle(300);
        assertFalse(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertNotNull(visibleFragment(splash, SmsCodeFragment.class));
    }

    // ---------------------------------------------------------------- helpers

    /** Clicks a splash control and returns the fragment it shows. */
    private static <T extends Fragment> T open(SplashActivity splash, int controlId, Class<T> type) {
        return openFrom(splash, splash.findViewById(controlId), type);
    }

    /**
     * Waits until the fragment is visible and then looks it up again, since the lambda's result is
     * not kept.
     */
    private static <T extends Fragment> T openFrom(SplashActivity splash, View control, Class<T> type) {
        click(control);
        assertTrue(idleUntil(() -> visibleFragment(splash, type) != null));
        return visibleFragment(splash, type);
    }

    private static void type(Fragment fragment, int fieldId, String text) {
        ((TextView) fragment.requireView().findViewById(fieldId)).setText(text);
    }

    /** Clicks the fragment's button and returns the toast that it showed at once, or null. */
    private static String submit(Fragment fragment, int buttonId) {
        // Resetting first keeps a toast from an earlier step from being returned; a toast shown
        // only after a server reply arrives too late to be seen here, so the result is null.
        ShadowToast.reset();
        click(fragment.requireView().findViewById(buttonId));
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * All four inputs are set on every call, so an empty string clears what an earlier submit left
     * in a field.
     */
    private static void fillSignup(SignupFragment signup, String email, String confirm, String password, boolean terms) {
        type(signup, R.id.txtEmail, email);
        type(signup, R.id.txtConfirmEmail, confirm);
        type(signup, R.id.txtPassword, password);
        ((CheckBox) signup.requireView().findViewById(R.id.check)).setChecked(terms);
    }

    private static String submitSignup(SignupFragment signup, String email, String confirm, String password, boolean terms) {
        fillSignup(signup, email, confirm, password, terms);
        return submit(signup, R.id.btnSignup);
    }

    private static String submitLogin(LoginFragment login, String email, String password) {
        type(login, R.id.txtEmail, email);
        type(login, R.id.txtPassword, password);
        return submit(login, R.id.btnLogin);
    }

    /**
     * ShortTimeouts shortens the timeouts, so a slow request ends quickly.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = ShortTimeouts.class)
    public void forgotPasswordTimingOutClosesTheLoaderAndSaysSo() {
        // Set before the splash starts, so the ForgotPassword request is answered too late to beat
        // the timeout.
        slow = new String[]{"/ForgotPassword/"};
        SplashActivity splash = startSplash().get();
        LoginFragment login = open(splash, R.id.btnSignin, LoginFragment.class);
        ForgotFragment forgot = openFrom(splash, login.requireView().findViewById(R.id.txtForgot), ForgotFragment.class);
        type(forgot, R.id.txtEmail, "anna@example.com");
        click(forgot.requireView().findViewById(R.id.btnForgot));
        // The loader is visible while the request is outstanding.
        assertTrue(loaderShown());

        // On timeout the app shows its server-down toast, closes the loader and keeps the form
        // open so the user can retry.
        assertTrue(idleUntil(() -> "Server down".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(loaderShown());
        assertNotNull(visibleFragment(splash, ForgotFragment.class));
    }
}
