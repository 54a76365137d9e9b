/*
 * Sends diagnostics to Firebase Crashlytics as recorded exceptions; log and login both wrap the
 * message in a new Throwable first.
 */
package se.lanvaza.idrottsrabatten.helper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {

    public static void recordException(Throwable throwable){
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    public static void log(String message){
        recordException(new Throwable(message));
    }

    public static void login(String message){
        recordException(new Throwable(message));
    }


}
