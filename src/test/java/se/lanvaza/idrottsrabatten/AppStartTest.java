package se.lanvaza.idrottsrabatten;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

import org.junit.Test;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.fragments.CitiesFragment;
import se.lanvaza.idrottsrabatten.fragments.VersionDialogFragment;
import se.lanvaza.idrottsrabatten.helper.Config;
import standin.Backend;

/** The job "app start": version check, the splash controls, the auto log-in and the version dialog. */
public class AppStartTest extends AppTestCase {

    @Test
    public void withoutSavedLoginTheSplashShowsItsControls() {
        SplashActivity splash = startSplash().get();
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

        assertTrue(idleUntil(() -> visibleFragment(splash, CitiesFragment.class) != null));
        assertTrue(idleUntil(() -> shows(splash, "Göteborg")));
        assertTrue(Config.getToken().length() > 0);
    }

    @Test
    public void savedLoginWithCityAndBookletOpensTheMainScreen() throws Exception {
        saveLogin("anna@example.com", "anna1234", "c0000000-0000-0000-0000-000000000001", "Göteborg", "b0000000-0000-0000-0000-000000000011");
        SplashActivity splash = startSplash().get();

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
        click(splash.findViewById(R.id.btn1));
        assertTrue("continue logs in", idleUntil(() -> visibleFragment(splash, CitiesFragment.class) != null));

        backend.versionMode = 3;
        Config.removeItemPreferences("user_cred");
        SplashActivity blocked = startSplash().get();
        assertTrue(idleUntil(() -> visibleFragment(blocked, VersionDialogFragment.class) != null));
        assertTrue(shows(blocked, "UPPDATERING KRÄVS"));
        click(blocked.findViewById(R.id.btn1));
        assertTrue("block closes the app", blocked.isFinishing());
    }

    /** The app's client with 1 s time-outs in place of 60 s, so that a test can let an answer time out. */
    @Implements(value = Retrofit.Builder.class, isInAndroidSdk = false)
    public static class ShortTimeouts {
        @RealObject
        private Retrofit.Builder builder;

        @Implementation
        protected Retrofit.Builder client(OkHttpClient client) {
            return builder.callFactory(client.newBuilder().connectTimeout(1, TimeUnit.SECONDS)
                    .readTimeout(1, TimeUnit.SECONDS).writeTimeout(1, TimeUnit.SECONDS).build());
        }
    }

    /** Holds back the answers to the paths that hold one of the parts for 2 s, past the client's time-out; notes every request. */
    static Backend slowOn(List<String> asked, String... parts) {
        return new Backend() {
            @Override
            protected void beforeAnswer(String method, String path) {
                asked.add(method + " " + path);
                for (String part : parts) {
                    if (path.contains(part)) {
                        try {
                            Thread.sleep(2000);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                    }
                }
            }
        };
    }

    /** Whether a loader (a progress dialog) shows. */
    static boolean loaderShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    @org.robolectric.annotation.Config(shadows = ShortTimeouts.class)
    public void timedOutAnswersAtTheStartCloseTheirLoadersAndTheAutoLogInStillRuns() throws Exception {
        List<String> asked = new CopyOnWriteArrayList<>();
        Backend.serve(backend = slowOn(asked, "/Version", "/InformationAndroid.html", "/token"));
        saveCredentials("anna@example.com", "anna1234");
        SplashActivity splash = startSplash().get();

        assertTrue("a timed-out version check goes on to the log-in", idleUntil(() -> asked.contains("POST /token")));
        assertTrue("no loader stays (information page, log-in)", idleUntil(() -> !loaderShown()));
        settle(500);
        assertFalse(loaderShown());
        assertFalse(splash.isFinishing());
    }
}
