/*
 * Stores app settings as static reads and writes on ApplicationController.sharedPreferences, which
 * must be set up before any of these methods runs. Every write goes through an editor and apply(),
 * so it commits to memory at once and to disk in the background. Each getter returns a fixed
 * default when its key was never saved. getInstance keeps its own lazily created instance, which
 * the other methods here do not read.
 */
package se.lanvaza.idrottsrabatten.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONObject;

import se.lanvaza.idrottsrabatten.application.ApplicationController;
import se.lanvaza.idrottsrabatten.datamodel.City;

/**
 * Config class to keep all shared preferences
 */
public class Config {

    /**
     * Assigned only by getInstance.
     */
    private static SharedPreferences sInstance;
    private static final String SHARED_PREF_NAME = "idrottsrabatten_preferences";

    /**
     * Synchronized so that only one instance is created; the context passed after the first call
     * is ignored.
     */
    public synchronized static SharedPreferences getInstance(Context context) {
        if (sInstance == null) {
            sInstance = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        }
        return sInstance;
    }

    public static void saveToken(String value) {

        SharedPreferences.Editor editor = ApplicationController.sharedPreferences.edit();
        editor.putString("token", value);
        editor.apply();
    }

    /**
     * Returns an empty string until a token is saved.
     */
    public static String getToken() {

       return loadPreferences("token");
    }

    public static void saveExpiryTime(Long value) {
        SharedPreferences.Editor editor = ApplicationController.sharedPreferences.edit();
        editor.putLong("expiry_time", value);
        editor.apply();
    }

    /**
     * Returns 0 when no expiry time was saved.
     */
    public static Long getExpiryTime() {

        return ApplicationController.sharedPreferences.getLong("expiry_time", 0);
    }

    public static String loadPreferences(String key){
        return ApplicationController.sharedPreferences.getString(key, "");
    }

    /**
     * JSONObject.getString coerces each value to a string, so {"a":1,"b":true} stores "1" and
     * "true". If any key fails, the method returns false before apply(), so none of the keys from
     * that call are saved.
     */
    public static boolean savePreferences(JSONObject jobject){
        SharedPreferences.Editor editor = ApplicationController.sharedPreferences.edit();

        String val;
        Iterator<String> keys = jobject.keys();

        while( keys.hasNext() ) {
            String _key = keys.next();
            try {
                val = jobject.getString(_key);
            } catch (Exception e) {
                Log.d("CONFIG", "save preferences Error" + e.getLocalizedMessage());
                return false;
            }
            editor.putString(_key, val);
        }
        editor.apply();
        return true;
    }

    public static void removeItemPreferences(String key) {
        SharedPreferences.Editor editor = ApplicationController.sharedPreferences.edit();
        editor.remove(key);
        editor.apply();
    }

    public static void saveCity(City selectedCity) {

        SharedPreferences.Editor editor = ApplicationController.sharedPreferences.edit();
        editor.putString("selected_city_id", selectedCity.getCityGuid());
        editor.putString("selected_city_name", selectedCity.getName());
        editor.apply();
    }

    /**
     * Returns null unless both the id and the name are non-empty, so callers must handle a missing
     * city.
     */
    public static City getCity(){
        String id = ApplicationController.sharedPreferences.getString("selected_city_id","");
        String name = ApplicationController.sharedPreferences.getString("selected_city_name","");
        if(!id.isEmpty() && !name.isEmpty()){
            City city = new City();
            city.setCityGuid(id);
            city.setName(name);
            return  city;
        }
        return null;
    }

    public static void saveBooklet(String id) {

        SharedPreferences.Editor editor = ApplicationController.sharedPreferences.edit();
        editor.putString("selected_booklet", id);
        editor.apply();
    }


    /**
     * Returns an empty string when no booklet was chosen.
     */
    public static String getBookletId(){
        return ApplicationController.sharedPreferences.getString("selected_booklet", "");
    }


    /**
     * Returns true until a state is saved, so the layout shows by default.
     */
    public static boolean canShowLocationLayout(){
        return ApplicationController.sharedPreferences.getBoolean("key_location", true);
    }

    public static void saveLocationLayoutState(boolean value) {
        SharedPreferences.Editor editor = ApplicationController.sharedPreferences.edit();
        editor.putBoolean("key_location", value);
        editor.apply();
    }


    /**
     * Returns true until a state is saved, like the location flag.
     */
    public static boolean canShowNotificationLayout(){
        return ApplicationController.sharedPreferences.getBoolean("key_notification_layout", true);
    }

    public static void saveNotificationLayoutState(boolean value) {
        SharedPreferences.Editor editor = ApplicationController.sharedPreferences.edit();
        editor.putBoolean("key_notification_layout", value);
        editor.apply();
    }


    public static void saveTimer(int timer) {
        SharedPreferences.Editor editor = ApplicationController.sharedPreferences.edit();
        editor.putInt("timer", timer);
        editor.apply();
    }
    /**
     * Stored as an int and widened to long on read; returns 300 when no value was saved.
     */
    public static long getTimer() {
        return ApplicationController.sharedPreferences.getInt("timer", 300);
    }

    public static void saveFacebookLink(String url){

        SharedPreferences.Editor editor = ApplicationController.sharedPreferences.edit();
        editor.putString("fb_link", url);
        editor.apply();
    }

    /**
     * Returns the built-in page address until another link is saved.
     */
    public static String getFacebookLink(){
        return  ApplicationController.sharedPreferences.getString("fb_link","https://www.facebook.com/examplepage/");
    }

    public static void saveWebLink(String url){

        SharedPreferences.Editor editor = ApplicationController.sharedPreferences.edit();
        editor.putString("web_link", url);
        editor.apply();
    }

    /**
     * Returns the built-in site address until another link is saved.
     */
    public static String getWebLink(){
        return  ApplicationController.sharedPreferences.getString("web_link","http://www.discountapp.example/");
    }

}
