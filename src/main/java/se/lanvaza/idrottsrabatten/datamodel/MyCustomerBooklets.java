/*
 * Pairs one city's details with one Booklet. The keys match CustomerBooklets, but "Booklets" maps
 * to a single object instead of an array. Setters fill the entry field by field.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One city's entry with one of its booklets, built in code from CustomerBooklets (never parsed).
 */
public class MyCustomerBooklets implements Serializable {

    @SerializedName("CityGuid")
    @Expose
    private String cityGuid;
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("Address")
    @Expose
    private String address;
    @SerializedName("Latitude")
    @Expose
    private double latitude;
    @SerializedName("Longitude")
    @Expose
    private double longitude;
    /**
     * Holds a single Booklet despite the plural key and field name, so Gson cannot parse a JSON
     * array under "Booklets" into this field.
     */
    @SerializedName("Booklets")
    @Expose
    private Booklet booklets;

    public String getCityGuid() {
        return cityGuid;
    }

    public void setCityGuid(String cityGuid) {
        this.cityGuid = cityGuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Address, latitude and longitude have setters but no getters in this class, so nothing here
     * reads them back once they are set.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public Booklet getBooklets() {
        return booklets;
    }

    public void setBooklets(Booklet booklets) {
        this.booklets = booklets;
    }

}
