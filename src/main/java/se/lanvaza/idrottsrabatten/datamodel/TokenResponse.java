/*
 * Holds the fields of a log-in token answer: the access token and its expiry, an error pair for a
 * refused log-in, the customer's guid, two verification flags and several texts for the e-mail
 * confirmation message. Each field has only a getter, so parsing is the one way to fill it.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Answer of the OAuth2 password grant: the standard keys (".expires" is
 * "EEE, dd MMM yyyy HH:mm:ss z") and the app's own PascalCase keys. All values are strings.
 */
public class TokenResponse implements Serializable {

    @SerializedName("access_token")
    @Expose
    private String accessToken;
    @SerializedName(".expires")
    @Expose
    private String expires;
    /**
     * On a refused OAuth2 grant these two carry the error code and its description. Both stay null
     * when the answer has no such keys.
     */
    @SerializedName("error")
    @Expose
    private String error;
    @SerializedName("error_description")
    @Expose
    private String errorDescription;
    @SerializedName("CustomerGuid")
    @Expose
    private String customerGuid;
    /**
     * Both flags are strings, not booleans, so a caller compares text rather than testing a flag.
     * Null means the key was absent.
     */
    @SerializedName("IsEmailVerified")
    @Expose
    private String isEmailVerified;
    @SerializedName("IsMobileVerified")
    @Expose
    private String isMobileVerified;
    @SerializedName("AndroidEmailConfirmationHeader")
    @Expose
    private String androidEmailConfirmationHeader;
    /**
     * Each serialized name must match its JSON key exactly, letter for letter. Renaming a field is
     * harmless, but editing one of these strings stops that value from being read.
     */
    @SerializedName("EmailConfirmatioBody")
    @Expose
    private String emailConfirmatioBody;
    @SerializedName("EmailConfirmationFooter")
    @Expose
    private String emailConfirmationFooter;
    @SerializedName("AndroidEmailConfirmationBody")
    @Expose
    private String androidEmailConfirmationBody;
    @SerializedName("AndroidEmailConfirmationBody1")
    @Expose
    private String androidEmailConfirmationBody1;
    @SerializedName("AndroidEmailConfirmationFooter")
    @Expose
    private String androidEmailConfirmationFooter;

    public String getAccessToken() {
        return accessToken;
    }

    public String getExpires() {
        return expires;
    }

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public String getCustomerGuid() {
        return customerGuid;
    }

    public String getIsEmailVerified() {
        return isEmailVerified;
    }

    public String getIsMobileVerified() {
        return isMobileVerified;
    }

    public String getAndroidEmailConfirmationHeader() {
        return androidEmailConfirmationHeader;
    }

    public String getEmailConfirmatioBody() {
        return emailConfirmatioBody;
    }

    public String getEmailConfirmationFooter() {
        return emailConfirmationFooter;
    }

    public String getAndroidEmailConfirmationBody() {
        return androidEmailConfirmationBody;
    }

    public String getAndroidEmailConfirmationBody1() {
        return androidEmailConfirmationBody1;
    }

    public String getAndroidEmailConfirmationFooter() {
        return androidEmailConfirmationFooter;
    }

}
