package se.lanvaza.idrottsrabatten.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Parent of SplashActivity and MainActivity.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * False while the log-in or sign-up form is open, true otherwise.
     */
    public boolean keypadEnabled = true;

    /**
     * The screen width in pixels.
     */
    public float getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Width-to-height ratio of an offer tile in the two-column grid: 1 makes the tiles square.
     */
    public float getRatio() {
        return 1f;
    }
}
