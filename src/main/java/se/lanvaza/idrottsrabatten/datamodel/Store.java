/*
 * One store as parsed: its name, address, phone, city, a link, its position, and nested lists of
 * actors and contents. It declares only getters, so its values come from the JSON.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Store implements Serializable {

    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("Address")
    @Expose
    private String address;
    @SerializedName("Phone")
    @Expose
    private String phone;
    @SerializedName("CityName")
    @Expose
    private String cityName;
    @SerializedName("LinkUrl")
    @Expose
    private String linkUrl;
    /**
     * Both coordinates are primitives, so a missing one reads 0.0 instead of null. A sent zero
     * therefore cannot be told apart from an absent value.
     */
    @SerializedName("Latitude")
    @Expose
    private double latitude;
    @SerializedName("Longitude")
    @Expose
    private double longitude;
    /**
     * Both lists stay null when their keys are absent.
     */
    @SerializedName("Actors")
    @Expose
    private List<Actor> actors = null;
    @SerializedName("Contents")
    @Expose
    private List<Content> contents = null;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getPhone() {
        return phone;
    }

    public String getCityName() {
        return cityName;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public List<Actor> getActors() {
        return actors;
    }

    public List<Content> getContents() {
        return contents;
    }

}
