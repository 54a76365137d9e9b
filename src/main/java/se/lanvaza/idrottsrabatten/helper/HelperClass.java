/*
 * Static helpers for the app's screens: input validation, date parsing and formatting, network and
 * location checks, alert and progress dialogs, keyboard display, unit conversion and rewriting of
 * URL and link text. Most methods stand alone; hideLoader dismisses through
 * dismissWithExceptionHandling, showKeyboardForced uses getInputMethodManager, and stripUnderlines
 * applies NoUnderlineSpan. No state is kept between calls, and each date method builds its own
 * SimpleDateFormat.
 */
package se.lanvaza.idrottsrabatten.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HelperClass {

    protected static final String TAG = "HelperClass";

    public static boolean isValidEmail(CharSequence target)
    {
        if (target == null)
        {
            return false;
        }
        if (TextUtils.isEmpty(target))
        {
            return false;
        }
        else
        {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * Parses and prints with the device default zone, so the result is the input's own
     * year-month-day with no zone shift. parse() stops after the seconds, so trailing text such as
     * fractional seconds is ignored. A ParseException leaves the empty string as the result.
     */
    public static String convertUTCtoLocalDate(String dateToConvert){
        String localDate = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        Date convertedDate;
        try {
            convertedDate = formatter.parse(dateToConvert);
            formatter = new SimpleDateFormat("yyyy-MM-dd");
            cal.setTime(convertedDate);
            localDate = formatter.format(cal.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return localDate;
    }

    // Formats the current local time; the argument is ignored
    public static String currentLocalDateTime(String dateToConvert){
        String localDate = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        localDate = formatter.format(new Date());

        return localDate;
    }
    /**
     * Returns epoch milliseconds: the parsed expiry when strDate is readable, otherwise the
     * current time plus 1209599 seconds, the same fallback for null and for unparseable text.
     */
    public static Long getTimeFromExpiry(String strDate)
    {
        Date fa = null;

        if (strDate != null)
        {
            // English locale so EEE and MMM match English day and month abbreviations whatever the
            // device language; the z field requires a zone name at the end of the text.
            SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
            try
            {
                fa = sdf.parse(strDate);
            }
            catch (ParseException e)
            {
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.SECOND, 1209599);
                fa = cal.getTime();
            }
        }
        else
        {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, 1209599);
            fa = cal.getTime();
        }

        if (fa == null)
            fa = new Date();

        return fa.getTime();
    }

    public static String dateToString(Date date){

        String dateInString = "";

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        //format Date to String using format method
        dateInString = formatter.format(date);

        return dateInString;
    }

    /**
     * Only NetworkUtil.TYPE_NOT_CONNECTED counts as offline; every other status is treated as
     * available.
     */
    public static boolean isNetAvailable(Context context){
        boolean isAvailable = true;

        int status = NetworkUtil.getConnectivityStatus(context);
        if(status == NetworkUtil.TYPE_NOT_CONNECTED)
            isAvailable = false;

        return isAvailable;
    }

    /**
     * context must be an Activity, since it is cast for the isFinishing check. On a finishing
     * activity the dialog is built but never shown. Once shown it is not cancelable, so only the
     * OK button dismisses it.
     */
    public static void showFailedDialog(Context context, String message, String title){
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();

        alertDialog.setTitle(title);
        alertDialog.setMessage(message);

        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        if(!((Activity) context).isFinishing()){
            alertDialog.show();
            alertDialog.setCancelable(false);
            alertDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        }
    }

    /**
     * Sets up an indeterminate, non-cancelable spinner, but shows it only if the dialog has an
     * owner activity that isn't finishing; otherwise it stays hidden, and any exception from
     * show() goes to Logger.log.
     */
    public static void showLoader(ProgressDialog mProgress){
        mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgress.setIndeterminate(true);
        mProgress.setProgress(0);
        mProgress.setCancelable(false);
        try {
            if (mProgress.getOwnerActivity() != null && !mProgress.getOwnerActivity().isFinishing())
                mProgress.show();
        } catch (Exception e) {
            Logger.log(e + "Token null for app progress loader");
        }
    }

    /**
     * Does nothing for a null or hidden dialog. The dialog's context is cast to ContextWrapper and
     * unwrapped one level to reach the context it was created with. If that is an Activity, it
     * must be neither finishing nor destroyed before dismissal; any other context is dismissed
     * directly.
     */
    public static void hideLoader(ProgressDialog mProgress){

        if (mProgress != null && mProgress.isShowing())
        {

            // get the Context object that was used to create the dialog

            Context context = ((ContextWrapper) mProgress.getContext()).getBaseContext();

            // if the Context used here was an activity AND it hasn't been finished or destroyed

            // then dismiss it

            if (context instanceof Activity) {

                Activity activity = (Activity) context;

                if (!activity.isFinishing() && !activity.isDestroyed()) {

                    dismissWithExceptionHandling(mProgress);
                }
            } else
                dismissWithExceptionHandling(mProgress);
        }
    }

    /**
     * Swallows every Exception from dismiss(); the Throwable clause sees only what is left, such
     * as an Error, and rethrows it unchanged.
     */
    public static void dismissWithExceptionHandling(ProgressDialog mProgress) {
        // Dismiss the progress dialog
        try {
            mProgress.dismiss();
        } catch (Exception e) {

        } catch (Throwable throwable) {
            throw throwable;
        }
    }

    /**
     * String.valueOf turns a null message into the text "null", so Log.i always receives a string.
     */
    public static void logException(Exception e){
        Log.i("Exception", String.valueOf(e.getLocalizedMessage()));
    }

    public static void logMessage(String message){
        Log.i("msg", String.valueOf(message));
    }

    private static InputMethodManager getInputMethodManager(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Any LOCATION_MODE value other than OFF counts as enabled; a missing setting gives false.
     */
    public static boolean isLocationEnabled(Context context) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

                return locationMode != Settings.Secure.LOCATION_MODE_OFF;

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
    }

    /**
     * applyDimension multiplies by the screen density for DIP units, e.g. 16 dip at density 2.0
     * gives 32 pixels.
     */
    public static float dipToPixels(Context context, float dipValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, metrics);
    }

    public static String urlFixer(String URL){
        String stringToReturn = "";
        try {
            if (URL.contains("Facebook")){
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    stringToReturn = Html.fromHtml(URL, Html.FROM_HTML_MODE_LEGACY).toString().trim();
                } else {
                    stringToReturn = Html.fromHtml(URL).toString().trim();
                }
            }
            else if (URL.contains("div")){
                String tempURL = "";
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                    tempURL = Html.fromHtml(URL, Html.FROM_HTML_MODE_LEGACY).toString().trim();
                } else {
                    tempURL = Html.fromHtml(URL).toString().trim();
                }
                 stringToReturn = URL.replace("<div>","<a href=\"http://").replace("</div>","\">"+tempURL+"</a>");
            }else
                stringToReturn = "";
        }catch (Exception e){
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                stringToReturn = Html.fromHtml(URL, Html.FROM_HTML_MODE_LEGACY).toString().trim();
            } else {
                stringToReturn = Html.fromHtml(URL).toString().trim();
            }
        }
        return stringToReturn;
    }

    /**
     * Acts only when the TextView already holds Spannable text. The span covers the whole text,
     * and SPAN_INCLUSIVE_EXCLUSIVE extends it to text inserted at the start.
     */
    public static void stripUnderlines(TextView textView) {
        NoUnderlineSpan noUnderlineSpan = new NoUnderlineSpan();
        if (textView.getText() instanceof Spannable) {
            Spannable s = (Spannable) textView.getText();
            s.setSpan(noUnderlineSpan, 0, s.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Subclasses UnderlineSpan but turns underlining off when the text is drawn.
     */
    public static class NoUnderlineSpan extends UnderlineSpan {
        @Override public void updateDrawState(TextPaint tp) {
            tp.setUnderlineText(false);
        }
    }

    /**
     * Replaces each listed letter with its UTF-8 percent form, e.g. "å" becomes "%C3%A5", and
     * leaves all other characters as they are. If the catch is reached, the input is returned
     * unchanged.
     */
    public static String encodeSwedishCharactersInUrl(String url){
        String encodedUrl = url;
        try {
            encodedUrl = url
                    .replace("Å", URLEncoder.encode("Å", "UTF-8"))
                    .replace("Ä", URLEncoder.encode("Ä", "UTF-8"))
                    .replace("Ö", URLEncoder.encode("Ö", "UTF-8"))
                    .replace("ö", URLEncoder.encode("ö", "UTF-8"))
                    .replace("å", URLEncoder.encode("å", "UTF-8"))
                    .replace("ä", URLEncoder.encode("ä", "UTF-8"))
                    .replace("ß", URLEncoder.encode("ß", "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return encodedUrl;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must be called on a thread that
     * has one; the keyboard is requested 300 ms later.
     */
    public static void showKeyboardForced(final Context context, final EditText target) {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                if (context != null && target != null) {
                    getInputMethodManager(context).showSoftInput(target, InputMethodManager.SHOW_FORCED);
                }
            }
        }, 300L);
    }

    /**
     * Maps the listed letters to ASCII and spaces and slashes to hyphens, e.g. "Å ä/ö" becomes
     * "A-a-o".
     */
    public static String replaceCharacters(String str){
        return str
                .replace("Å", "A")
                .replace("Ä", "A")
                .replace("Ö","O")
                .replace("ö","o")
                .replace("å","a")
                .replace("ä","a")
                .replace("ß","b")
                .replace(" ","-")
                .replace("/","-");
    }


}
