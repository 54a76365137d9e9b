/*
 * Collects the app's fixed strings and codes: key names, four integer codes, service URLs and
 * String.format templates for the REST calls. Most templates are put together when the class
 * loads, from a base URL, the company secret and id, literal path segments and DEVICE_INFO. They
 * leave positional %n$s slots that callers fill in numeric order. In every template that contains
 * DEVICE_INFO, exactly one final slot follows it, and that slot has the highest number.
 */
package se.lanvaza.idrottsrabatten.helper;

import android.os.Build;

public class Constants {
    public static final String APP_NAME = "Idrottsrabatten";
    public static final String APP_PREFERENCES = "idrottsrabatten_preferences";

    /**
     * The string value, not the constant name, is the key itself, so two constants sharing a value
     * would reach the same entry and changing a value changes the key.
     */
    public static final String KEY_LOGIN_RESPONSE = "login_response";
    public static final String KEY_INFORMATION = "information";
    public static final String KEY_REGISTRATION_INFORMATION = "registration_information";
    public static final String KEY_USER_CRED = "user_cred";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_EXPIRY_TIME = "expiry_time";
    public static final String KEY_FACEBOOK_LINK = "fb_link";
    public static final String KEY_WEB_LINK = "web_link";
    public static final String KEY_SELECTED_CITY = "selected_city";
    public static final String KEY_SELECTED_CITY_NAME = "selected_city_name";
    public static final String KEY_SELECTED_CITY_ID = "selected_city_id";
    public static final String KEY_TIMER = "timer";
    public static final String KEY_SELECTED_BOOKLET = "selected_booklet";
    public static final String KEY_USER_SETTINGS = "user_settings";
    public static final String KEY_NOTIFICATION_LAYOUT = "key_notification_layout";
    public static final String KEY_LOCATION_LAYOUT = "key_location";

    /**
     * Distinct codes 1 to 4; comparisons work on the numbers, so each value must stay unique.
     */
    public static final int InvalidMode = 4;
    public static final int MessageWithBlock = 3;
    public static final int MessageWithContinue = 2;
    public static final int OK = 1;

    /**
     * Base URLs end in '/' so a template can append its path directly; the other URLs here, apart
     * from VERSION_CHECK, contain no slots and are used as they stand.
     */
    public static final String BASEURL = "https://api.example/api/v1/IR/";
    public static final String BASEURL2 = "https://api.example/";
    public static final String BASEURL3 = "https://admin.example/IRInfo/";
    public static final String BASEURL_USER = "https://api.example/api/v1/User/";
    public static final String BASEURL_USER_V2 = "https://api.example/api/v2/Users/";
    public static final String LOGOUT_APP = "https://api.example/api/Account/Logout/";
    public static final String PAYMENT_BASE_URL = "https://payments.example/";
    public static final String LOGIN_URL = "https://api.example/Token";
    public static final String UPDATE_PASSWORD = "https://api.example/api/v1/User/UpdatePassword2";
    /**
     * Query-string template whose single slot fills the ver parameter.
     */
    public static final String VERSION_CHECK = "https://monitor.example/api/apps/Version?app=IR&ver=%1$s&device=android";
    public static final String GET_SETTINGS = "https://api.example/api/v1/IR/GetSettings";
    public static final String CHANGE_EMAIL = "https://api.example/api/v1/User/UpdateEmail2";
    public static final String SIGNUP_URL = "https://api.example/api/v2/Users/RegisterCustomer";
    public static final String SWISH = "se.bankgirot.swish";

    /**
     * COMPANY_GUID and SECRET end with '/', while the templates below use COMPANY_SECRET and
     * COMPANY_ID, which have none, and add the separators themselves.
     */
    public static final String COMPANY_GUID = "YOUR_COMPANY_ID/";
    public static final String SECRET = "YOUR_COMPANY_SECRET/";
    public static final String COMPANY_SECRET = "YOUR_COMPANY_SECRET";
    public static final String COMPANY_ID = "YOUR_COMPANY_ID";
    public static final String EMPTY_BOOKLET_GUID = "00000000-0000-0000-0000-000000000000";
    public static final String MSG_INTERNET_FAILURE = "Please check your connection";

    /**
     * Trimmed first, so leading and trailing spaces disappear before the character removal below.
     */
    public static final String modelName = Build.MODEL.trim();
    /**
     * Removes spaces and the listed punctuation so the model becomes one plain URL path segment; a
     * '/' left in would split it in two. Example: a model " My Phone/2 " is trimmed and then
     * stripped to "MyPhone2", giving "ANDROID/MyPhone2/" followed by the numeric SDK level.
     */
    public static final String DEVICE_INFO = "ANDROID/"+modelName.replace(" ","").replace("/","").replace("&","").replace("#","").replace("*","").replace("+","").replace("\\","").replace("@","").replace("<","").replace(">","").replace("!","").replace("^","").replace("_","").replace(")","").replace("(","").replace("?","")+"/"+Build.VERSION.SDK_INT;

    /**
     * DEVICE_INFO is computed at runtime, so these statics are set during class initialization in
     * declaration order, and DEVICE_INFO must stay above every template that reads it.
     * String.format(GET_CITIES, x) yields BASEURL + "LoadCities/" + secret + "/" + id + "/0/" +
     * DEVICE_INFO + "/" + x.
     */
    public static final String GET_CITIES = BASEURL + "LoadCities/"+
            COMPANY_SECRET + "/"+ COMPANY_ID +"/0/" + DEVICE_INFO + "/%1$s";

    /**
     * Five slots, four before the fixed 640/10 segments and the fifth after DEVICE_INFO;
     * String.format with fewer arguments throws MissingFormatArgumentException.
     */
    public static final String GET_NEARBY_LOCATIONS = BASEURL + "GetNearByActors/"+
            COMPANY_SECRET + "/"+ COMPANY_ID +"/0/%1$s/%2$s/%3$s/%4$s/640/10/" + DEVICE_INFO + "/%5$s";

    public static final String GET_ACTORS = BASEURL + "GetAllActors/"+
            COMPANY_SECRET + "/"+ COMPANY_ID +"/0/%1$s/%2$s/640/10/" + DEVICE_INFO + "/%3$s";

    public static final String OFFER_VIEW_API = BASEURL + "AddOfferToViewed/"+
            COMPANY_SECRET + "/"+ COMPANY_ID +"/%1$s/%2$s/" + DEVICE_INFO + "/%3$s";

    public static final String LOAD_CATEGORIES = BASEURL + "LoadCategories/"+
            COMPANY_SECRET + "/"+ COMPANY_ID +"/%1$s/All/-1/-1/" + DEVICE_INFO + "/%2$s";

    public static final String SEARCH_OFFERS = BASEURL + "SearchActorsPost/"+
            COMPANY_SECRET + "/"+ COMPANY_ID +"/0/%1$s/%2$s/640/" + DEVICE_INFO + "/%3$s";

    /**
     * Unlike the actor templates above, the first slot comes before the literal 0 segment, so the
     * argument order differs.
     */
    public static final String GET_ACTORS_BY_CATEGORY_ID = BASEURL + "GetActorsByCategoryId/"
            +COMPANY_SECRET + "/"+COMPANY_ID + "/%1$s/0/%2$s/%3$s/640/-1/-1/" +
            DEVICE_INFO + "/%4$s";

    public static final String GET_ACTORS_BY_AREA = BASEURL + "GetActorsByArea/"
            +COMPANY_SECRET + "/"+COMPANY_ID + "/%1$s/%2$s/640/" +
            DEVICE_INFO + "/%3$s";

    /**
     * GET_CUSTOMER_BOOKLET through POST_SEND_SMS_AGAIN leave out the company secret and id;
     * GET_AREAS at the end includes them again.
     */
    public static final String GET_CUSTOMER_BOOKLET = BASEURL + "GetCustomerBooklet/"
            + DEVICE_INFO + "/%1$s";

    public static final String GET_ALL_BOOKLET = BASEURL + "GetAllBookletWithCity/%1$s/"
            + DEVICE_INFO + "/%2$s";

    public static final String GET_REDEEM_HISTORY = BASEURL + "GetRedeemHistory/"
            + DEVICE_INFO + "/%1$s";

    public static final String REDEEM_OFFER = BASEURL + "CustomerContentRedeem/"
            +"%1$s/" + DEVICE_INFO + "/%2$s";

    public static final String UPDATE_USER_SETTINGS = BASEURL_USER + "UpdateUserSetting/%1$s/%2$s/"+
            DEVICE_INFO + "/%3$s";

    public static final String LOAD_USER_SETTINGS = BASEURL_USER + "LoadUserSetting/" + DEVICE_INFO + "/%1$s";

    public static final String ADD_CUSTOMER_BOOKLET = BASEURL + "AddCustomerBooklet/%1$s/%2$s/" + DEVICE_INFO +
            "/%3$s";

    public static final String FORGOT_PASSWORD = BASEURL_USER + "ForgotPassword/%1$s/%2$s/"+DEVICE_INFO+"/%3$s";

    public static final String RESET_PROFILE = BASEURL_USER + "ResetRegistration/" + DEVICE_INFO
            + "/%1$s";

    public static final String SMS_CODE_API = BASEURL_USER + "VerifyMobileCode/%1$s/" + DEVICE_INFO + "/%2$s";

    public static final String CHECK_EMAIL_VERIFIED_API = BASEURL_USER + "EmailToVerify/%1$s/" + DEVICE_INFO
            + "/%2$s";

    public static final String UPDATE_PHONE_NUMBER = BASEURL_USER + "UpdateMobileNo/%1$s/" + DEVICE_INFO + "/%2$s";

    public static final String SEND_EMAIL_AGAIN_API = BASEURL_USER + "SendEmailAgain/%1$s/" + DEVICE_INFO + "/%2$s";

    public static final String ADD_CUSTOMER_PAYMENT = BASEURL + "AddCustomerPayment/%1$s/%2$s/" + DEVICE_INFO
            +"/%3$s";

    public static final String UPDATE_CUSTOMER_PAYMENT = BASEURL + "UpdateCustomerPayment/%1$s/%2$s/" + DEVICE_INFO
            +"/%3$s";

    public static final String GET_ASSOCIATIONS = BASEURL + "GetAssociations/%1$s/"+DEVICE_INFO + "/%2$s";

    public static final String POST_SEND_SMS_AGAIN = BASEURL_USER + "SendSMSAgain/"+DEVICE_INFO + "/%1$s";

    public static final String GET_AREAS = BASEURL + "LoadAreas/"+
            COMPANY_SECRET + "/"+ COMPANY_ID +"/%1$s/"+DEVICE_INFO + "/%2$s";
}
