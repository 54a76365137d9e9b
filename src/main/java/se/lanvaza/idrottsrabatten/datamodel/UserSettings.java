/*
 * Holds the user settings record as Gson maps it from JSON: two strings, two flags and four values
 * typed as Object. Each field is bound by @SerializedName to a capitalized key, and its getter and
 * setter pass the value through unchanged. Being Serializable, it can be written whole with Java
 * serialization, provided the Object values are serializable too.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class UserSettings implements Serializable {


    @SerializedName("CustomerGuid")
    @Expose
    private String customerGuid;
    @SerializedName("Name")
    @Expose
    private String name;
    /**
     * Both flags become false when their key is absent, so false cannot be told apart from a
     * missing value.
     */
    @SerializedName("HasPushNotifications")
    @Expose
    private boolean hasPushNotifications;
    @SerializedName("HasPlatformServices")
    @Expose
    private boolean hasPlatformServices;
    /**
     * Typed as Object, so Gson picks the Java type from the JSON value: a string gives String, a
     * number Double, an object a map, an array a list, and null stays null. The same holds for the
     * three fields below.
     */
    @SerializedName("PrivacyPolicyURL")
    @Expose
    private Object privacyPolicyURL;
    @SerializedName("TermsOfUse")
    @Expose
    private Object termsOfUse;
    @SerializedName("FacebookURL")
    @Expose
    private Object facebookURL;
    @SerializedName("CompanyURL")
    @Expose
    private Object companyURL;

    /**
     * 
     * @return
     *     The customerGuid
     */
    public String getCustomerGuid() {
        return customerGuid;
    }

    /**
     * 
     * @param customerGuid
     *     The CustomerGuid
     */
    public void setCustomerGuid(String customerGuid) {
        this.customerGuid = customerGuid;
    }

    /**
     * 
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name
     *     The Name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 
     * @return
     *     The hasPushNotifications
     */
    public boolean getHasPushNotifications() {
        return hasPushNotifications;
    }

    /**
     * 
     * @param hasPushNotifications
     *     The HasPushNotifications
     */
    public void setHasPushNotifications(boolean hasPushNotifications) {
        this.hasPushNotifications = hasPushNotifications;
    }

    /**
     * 
     * @return
     *     The hasPlatformServices
     */
    public boolean getHasPlatformServices() {
        return hasPlatformServices;
    }

    /**
     * 
     * @param hasPlatformServices
     *     The HasPlatformServices
     */
    public void setHasPlatformServices(boolean hasPlatformServices) {
        this.hasPlatformServices = hasPlatformServices;
    }

    /**
     * 
     * @return
     *     The privacyPolicyURL
     */
    public Object getPrivacyPolicyURL() {
        // Returns the Object as parsed; callers must check its type before casting, since a cast
        // to String fails if the JSON held a number or an object.
        return privacyPolicyURL;
    }

    /**
     * 
     * @param privacyPolicyURL
     *     The PrivacyPolicyURL
     */
    public void setPrivacyPolicyURL(Object privacyPolicyURL) {
        // Stores any Object as given, so nothing here keeps the value a string.
        this.privacyPolicyURL = privacyPolicyURL;
    }

    /**
     * 
     * @return
     *     The termsOfUse
     */
    public Object getTermsOfUse() {
        return termsOfUse;
    }

    /**
     * 
     * @param termsOfUse
     *     The TermsOfUse
     */
    public void setTermsOfUse(Object termsOfUse) {
        this.termsOfUse = termsOfUse;
    }

    /**
     * 
     * @return
     *     The facebookURL
     */
    public Object getFacebookURL() {
        return facebookURL;
    }

    /**
     * 
     * @param facebookURL
     *     The FacebookURL
     */
    public void setFacebookURL(Object facebookURL) {
        this.facebookURL = facebookURL;
    }

    /**
     * 
     * @return
     *     The companyURL
     */
    public Object getCompanyURL() {
        return companyURL;
    }

    /**
     * 
     * @param companyURL
     *     The CompanyURL
     */
    public void setCompanyURL(Object companyURL) {
        this.companyURL = companyURL;
    }

}
