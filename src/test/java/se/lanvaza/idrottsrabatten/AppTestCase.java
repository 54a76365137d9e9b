package se.lanvaza.idrottsrabatten;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.karumi.dexter.Dexter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import se.lanvaza.idrottsrabatten.activities.SplashActivity;
import se.lanvaza.idrottsrabatten.application.ApplicationController;
import se.lanvaza.idrottsrabatten.datamodel.City;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.db.Database;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import standin.Backend;

/**
 * The host's part for the tests: a fresh backend stand-in for each test, the app started as the launcher starts it,
 * and the main looper run until the servers' answers have arrived, as a phone would.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {

    protected Backend backend;
    /** The requests the app made, as "METHOD path", in order. */
    protected final List<String> asked = new CopyOnWriteArrayList<>();
    /** Answers to a path holding this text wait until the test lets them go, and then fail (HTTP 500). */
    protected volatile String failing;
    protected final CountDownLatch letGo = new CountDownLatch(1);
    /** Answers to paths holding one of these texts come 2 s late, past the time-out of ShortTimeouts. */
    protected volatile String[] slow = {};

    /** The stand-in's state for this test; a test of the paid branch hands in its own. */
    protected Backend newBackend() {
        return new Backend() {
            @Override
            protected void beforeAnswer(String method, String path) {
                answering(method, path);
            }
        };
    }

    /** Run by the stand-in before each answer: notes the request, then holds, fails or delays it as the test asked. */
    protected void answering(String method, String path) {
        asked.add(method + " " + path);
        try {
            if (failing != null && path.contains(failing)) {
                letGo.await(10, TimeUnit.SECONDS);
                throw new IllegalStateException("failed by the test: " + path);
            }
            for (String part : slow) {
                if (path.contains(part)) {
                    Thread.sleep(2000);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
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

    /** Whether a loader (a progress dialog) shows. */
    protected static boolean loaderShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Lets the held answer go and waits until the app has shown its failure dialog. */
    protected void failHeldAnswer() {
        Dialog before = ShadowDialog.getLatestDialog();
        letGo.countDown();
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != before));
        settle(300);
    }

    @Before
    public void startBackend() throws Exception {
        backend = newBackend();
        Backend.serve(backend);
        // A phone starts each run with a new process: the app's own singletons of the previous test are dropped.
        for (Field instance : new Field[]{Config.class.getDeclaredField("sInstance"),
                Database.class.getDeclaredField("sInstance"), Dexter.class.getDeclaredField("instance")}) {
            instance.setAccessible(true);
            if (instance.get(null) instanceof Database) {
                ((Database) instance.get(null)).close();
            }
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        ApplicationController.sharedPreferences = Config.getInstance(app);
        ApplicationController.database = Database.getInstance(app).getWritableDatabase();
    }

    /** Runs the main looper, with time passing, until the condition holds or ten seconds have passed. */
    protected static boolean idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    /** Lets the main looper run for a while, for answers that change nothing a test can wait for. */
    protected static void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            sleep(20);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Saves an e-mail and password as the app's own log-in does, so that the next start logs in. */
    protected static void saveCredentials(String email, String password) throws Exception {
        JSONObject cred = new JSONObject();
        cred.put("email", email);
        cred.put("password", password);
        Config.savePreferences(new JSONObject().put("user_cred", cred.toString()));
    }

    /** Saves a log-in with a chosen city and booklet, as a returning user's phone holds them. */
    protected static void saveLogin(String email, String password, String cityGuid, String cityName, String bookletGuid)
            throws Exception {
        saveCredentials(email, password);
        City city = new City();
        city.setCityGuid(cityGuid);
        city.setName(cityName);
        Config.saveCity(city);
        Config.saveBooklet(bookletGuid);
    }

    protected static ActivityController<SplashActivity> startSplash() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
        settle(300);
        return controller;
    }

    /**
     * The activity of that type that the given one asked to start, built from its intent as the system would, or null.
     * Other started activities, such as Dexter's permission screen, are passed over.
     */
    protected static <T extends Activity> ActivityController<T> nextStart(Activity from, Class<T> type) {
        for (Intent intent = shadowOf(from).getNextStartedActivity(); intent != null;
             intent = shadowOf(from).getNextStartedActivity()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, intent);
            }
        }
        return null;
    }

    /** Starts the activity of that type that the given one asked to start, or null if it asked for none. */
    protected static <T extends Activity> T followStart(Activity from, Class<T> type) {
        ActivityController<T> controller = nextStart(from, type);
        if (controller == null) {
            return null;
        }
        T activity = controller.setup().get();
        settle(300);
        return activity;
    }

    /** The visible fragment of the given type, or null. */
    protected static <T extends Fragment> T visibleFragment(FragmentActivity activity, Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.isVisible()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Every shown TextView (buttons and fields included) under the root whose text, or hint when empty, is that. */
    protected static List<TextView> textViews(View root, String text) {
        List<TextView> found = new ArrayList<>();
        collect(root, text, found);
        return found;
    }

    private static void collect(View view, String text, List<TextView> found) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence shown = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (shown != null && shown.toString().equals(text)) {
                found.add(textView);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text, found);
            }
        }
    }

    protected static boolean shows(Activity activity, String text) {
        return !textViews(activity.getWindow().getDecorView(), text).isEmpty();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the shown text as a finger would: its row in a list or grid, or the nearest view that takes clicks. */
    protected static void tap(View root, String text) {
        List<TextView> found = textViews(root, text);
        assertFalse("shows " + text, found.isEmpty());
        View view = found.get(0);
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            ViewParent parent = view.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                settle(100);
                return;
            }
            view = (View) parent;
        }
        click(view);
    }

    protected static void click(View view) {
        view.performClick();
        settle(100);
    }
}
