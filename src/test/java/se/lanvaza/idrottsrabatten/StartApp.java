package se.lanvaza.idrottsrabatten;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;

import se.lanvaza.idrottsrabatten.activities.MainActivity;
import se.lanvaza.idrottsrabatten.activities.SplashActivity;

/**
 * The start command's host (stubs/start.sh): launches SplashActivity as the launcher would, against the backend
 * stand-in, lets the version check and any log-in answer arrive, and prints what the screen shows. With
 * -Dstart.email and -Dstart.password it first saves them as the app's own log-in does, so the auto log-in runs.
 * Not a test: surefire runs it only when named with -Dtest=StartApp.
 */
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        String email = System.getProperty("start.email", "");
        if (!email.isEmpty()) {
            saveCredentials(email, System.getProperty("start.password", ""));
        }
        Activity screen = startSplash().get();
        settle(3000);
        if (screen.isFinishing()) {
            Activity main = followStart(screen, MainActivity.class);
            if (main != null) {
                screen = main;
                settle(3000);
            }
        }
        print(screen);
    }

    private static void print(Activity activity) {
        StringBuilder out = new StringBuilder("\n=== screen: ").append(activity.getClass().getSimpleName()).append('\n');
        for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                out.append("fragment: ").append(fragment.getClass().getSimpleName()).append('\n');
            }
        }
        texts(activity.getWindow().getDecorView(), out);
        System.out.println(out.append("===").toString());
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            boolean hint = text instanceof EditText && text.getText().length() == 0;
            CharSequence shown = hint ? text.getHint() : text.getText();
            if (shown != null && shown.length() > 0) {
                out.append(hint ? "  hint: " : "  ").append(view.getClass().getSimpleName()).append(": ").append(shown).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
