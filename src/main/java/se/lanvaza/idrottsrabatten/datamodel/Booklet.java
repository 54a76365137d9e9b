/*
 * One booklet as Gson reads it: its guid, name, expiry, the city it belongs to, a count and the
 * organizations attached. It declares only getters, so every value comes from the parsed JSON.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Booklet implements Serializable {

    @SerializedName("BookletGuid")
    @Expose
    private String bookletGuid;
    @SerializedName("Name")
    @Expose
    private String name;
    /**
     * Kept as the raw string from the JSON; no date parsing happens here.
     */
    @SerializedName("ExpirationDateTime")
    @Expose
    private String expirationDateTime;
    @SerializedName("CityGuid")
    @Expose
    private String cityGuid;
    @SerializedName("CityName")
    @Expose
    private String cityName;
    /**
     * A primitive, so it reads 0 rather than null when "Count" is absent.
     */
    @SerializedName("Count")
    @Expose
    private int count;
    @SerializedName("Organization")
    @Expose
    private List<Organization> organization = null;

    public String getBookletGuid() {
        return bookletGuid;
    }

    public String getName() {
        return name;
    }

    public String getExpirationDateTime() {
        return expirationDateTime;
    }

    public String getCityGuid() {
        return cityGuid;
    }

    public String getCityName() {
        return cityName;
    }

    public int getCount() {
        return count;
    }

    public List<Organization> getOrganization() {
        return organization;
    }

}
