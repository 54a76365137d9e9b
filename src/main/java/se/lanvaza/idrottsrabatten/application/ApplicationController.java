package se.lanvaza.idrottsrabatten.application;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import se.lanvaza.idrottsrabatten.helper.Config;
import se.lanvaza.idrottsrabatten.helper.db.Database;

/**
 * The Application named in the manifest. It holds the preferences and database handles that
 * Config and DataSources read, and tracks whether the app is in the background.
 * <p>
 * A plain LifecycleObserver: ApplicationController_LifecycleAdapter dispatches the process
 * lifecycle events to the two annotated methods below.
 */
public class ApplicationController extends Application implements LifecycleObserver {

    public static SharedPreferences sharedPreferences;
    public static SQLiteDatabase database;
    /**
     * True after the last activity has stopped, false again when one starts.
     */
    public static boolean isBackground = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = Config.getInstance(this);
        // Set before any DataSources is built, since each one reads this handle once.
        database = Database.getInstance(this).getWritableDatabase();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onMoveToForeground() {
        isBackground = false;
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onMoveToBackground() {
        isBackground = true;
    }
}
