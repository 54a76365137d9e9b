package se.lanvaza.idrottsrabatten.helper;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Logger {

    public static void fbEx(Throwable aThrowable){
        FirebaseCrashlytics.getInstance().recordException(aThrowable);
    }

    /**
     * log and login both send the message as a non-fatal Crashlytics report.
     */
    public static void log(String aMessage){
        fbEx(new Throwable(aMessage));
    }

    public static void login(String aMessage){
        fbEx(new Throwable(aMessage));
    }


}
