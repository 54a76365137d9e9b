package se.lanvaza.idrottsrabatten.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.gson.Gson;

import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.R;
import se.lanvaza.idrottsrabatten.api.API;
import se.lanvaza.idrottsrabatten.datamodel.UserSettings;
import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.Constants;
import se.lanvaza.idrottsrabatten.helper.HelperClass;

/**
 * Started for a result by MainActivity.startSettingsActivity. The result always carries
 * "togglePush", "toggleLocation" and "fromLocation"; log out returns "finishMain" true instead.
 */
public class SettingsActivity extends AppCompatActivity {

    private SwitchCompat switchPush, switchLocation;
    private boolean fromLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        fromLocation = getIntent().getBooleanExtra("fromLocation", false);
        switchPush = findViewById(R.id.switchPush);
        switchLocation = findViewById(R.id.switchLocation);
        TextView btnBack = findViewById(R.id.btnBack);
        Button btnLogout = findViewById(R.id.btnLogout);

        // The switches start as the cached settings say; without a cache both are off.
        UserSettings[] userSettings = loadUserSettings();
        if (userSettings != null && userSettings.length > 0) {
            switchPush.setChecked(userSettings[0].getHasPushNotifications());
            switchLocation.setChecked(userSettings[0].getHasPlatformServices());
        }
        setSettingsResult();

        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveUserSettings(switchPush.isChecked(), switchLocation.isChecked());
                setSettingsResult();
            }
        };
        switchPush.setOnCheckedChangeListener(listener);
        switchLocation.setOnCheckedChangeListener(listener);

        // The result is kept up to date, so both this control and the system back return it.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logOut();
            }
        });
    }

    private UserSettings[] loadUserSettings() {
        String json = Config.loadPreferences("user_settings");
        if (json == null || json.equals(""))
            return null;
        try {
            return new Gson().fromJson(json, UserSettings[].class);
        } catch (Exception e) {
            HelperClass.logException(e);
            return null;
        }
    }

    /**
     * Saves the two flags the way NearestFragment does: into the first cached settings entry, and
     * to the server, whose answer is ignored.
     */
    private void saveUserSettings(boolean hasPush, boolean hasLocation) {
        UserSettings[] userSettings = loadUserSettings();
        if (userSettings != null && userSettings.length > 0) {
            userSettings[0].setHasPushNotifications(hasPush);
            userSettings[0].setHasPlatformServices(hasLocation);
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_settings", new Gson().toJson(userSettings));
                Config.savePreferences(jsonObject);
            } catch (Exception e) {
                HelperClass.logException(e);
            }
        }
        new API().getRequest(String.format(Constants.UPDATE_USER_SETTINGS, hasPush, hasLocation, "INSTALLNINGAR"), Config.getToken(), (response, success) -> {

        });
    }

    private void setSettingsResult() {
        Intent data = new Intent();
        data.putExtra("finishMain", false);
        data.putExtra("togglePush", switchPush.isChecked());
        data.putExtra("toggleLocation", switchLocation.isChecked());
        data.putExtra("fromLocation", fromLocation);
        setResult(RESULT_OK, data);
    }

    /**
     * Clears the saved log-in, so the splash screen that MainActivity opens next shows the log-in
     * choices instead of logging in again.
     */
    private void logOut() {
        Config.removeItemPreferences("token");
        Config.removeItemPreferences("expiry_time");
        Config.removeItemPreferences("login_response");
        Config.removeItemPreferences("user_cred");
        Config.removeItemPreferences("user_settings");

        Intent data = new Intent();
        data.putExtra("finishMain", true);
        setResult(RESULT_OK, data);
        finish();
    }
}
