/*
 * Drives SplashActivity through its start paths under Robolectric, using the AppTestCase helpers
 * to save preferences, start the splash, run the main looper until a condition holds and follow
 * the activity it starts. Each test first sets what is saved or how the backend answers, then
 * starts the splash. It then checks the visible fragment, the shown text, or whether the splash
 * finishes.
 */
package se.lanvaza.idrottsrabatten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;

import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.fragments.CitiesFragment;
import se.lanvaza.idrottsrabatten.fragments.VersionDialogFragment;
import se.lanvaza.idrottsrabatten.helper.Config;

/** The job "app start": version check, the splash controls, the auto log-in and the version dialog. */
public class AppStartTest extends AppTestCase {

    @Test
    public void withoutSavedLoginTheSplashShowsItsControls() {
        SplashActivity splash = startSplash().get();
        // With nothing saved, the splash must still show its controls and have started no activity
        // after the looper has run.
        settle(1500);

        assertTrue(splash.findViewById(R.id.btnSignin).isShown());
        assertTrue(splash.findViewById(R.id.btnSignup).isShown());
        assertTrue(splash.findViewById(R.id.txtHere).isShown());
        assertTrue(splash.findViewById(R.id.imgInfo).isShown());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void savedLoginWithoutCityOpensTheCityPicker() throws Exception {
        saveCredentials("anna@example.com", "anna1234");
        SplashActivity splash = startSplash().get();

        // The city list needs a further answer after the fragment appears, so "Göteborg" is
        // awaited on its own.
        assertTrue(idleUntil(() -> visibleFragment(splash, CitiesFragment.class) != null));
        assertTrue(idleUntil(() -> shows(splash, "Göteborg")));
        assertTrue(Config.getToken().length() > 0);
    }

    @Test
    public void savedLoginWithCityAndBookletOpensTheMainScreen() throws Exception {
        saveLogin("anna@example.com", "anna1234", "c0000000-0000-0000-0000-000000000001", "Göteborg", "b0000000-0000-0000-0000-000000000011");
        SplashActivity splash = startSplash().get();

        // The splash finishes once it has asked for the next screen; followStart then builds that
        // screen from the intent, skipping other started activities.
        assertTrue(idleUntil(splash::isFinishing));
        MainActivity main = followStart(splash, MainActivity.class);
        assertNotNull(main);
        assertEquals("Göteborg", ((TextView) main.findViewById(R.id.txtHeading)).getText().toString());
    }

    @Test
    public void versionDialogContinuesOrBlocks() throws Exception {
        backend.versionMode = 2;
        saveCredentials("anna@example.com", "anna1234");
        SplashActivity splash = startSplash().get();
        assertTrue(idleUntil(() -> visibleFragment(splash, VersionDialogFragment.class) != null));
        assertTrue(shows(splash, "NY VERSION"));
        // In this mode btn1 leads on to the log-in.
        click(splash.findViewById(R.id.btn1));
        assertTrue("continue logs in", idleUntil(() -> visibleFragment(splash, CitiesFragment.class) != null));

        backend.versionMode = 3;
        // Without user_cred the second start does not log in, so only the blocking dialog is
        // checked.
        Config.removeItemPreferences("user_cred");
        SplashActivity blocked = startSplash().get();
        assertTrue(idleUntil(() -> visibleFragment(blocked, VersionDialogFragment.class) != null));
        assertTrue(shows(blocked, "UPPDATERING KRÄVS"));
        click(blocked.findViewById(R.id.btn1));
        assertTrue("block closes the app", blocked.isFinishing());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShortTimeouts.class)
    public void timedOutAnswersAtTheStartCloseTheirLoadersAndTheAutoLogInStillRuns() throws Exception {
        // These paths are answered 2 s late, past the 1 s time-outs that ShortTimeouts sets, so
        // each call times out.
        slow = new String[]{"/Version", "/InformationAndroid.html", "/token"};
        saveCredentials("anna@example.com", "anna1234");
        SplashActivity splash = startSplash().get();

        assertTrue("a timed-out version check goes on to the log-in", idleUntil(() -> asked.contains("POST /token")));
        assertTrue("no loader stays (information page, log-in)", idleUntil(() -> !loaderShown()));
        // A later loader or a closing splash would show up after this extra looper time.
        settle(500);
        assertFalse(loaderShown());
        assertFalse(splash.isFinishing());
    }
}
