/*
 * One city entry as parsed: its guid, name, address, position and every booklet held for it.
 * MyCustomerBooklets uses the same keys but holds a single Booklet in place of this list.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CustomerBooklets implements Serializable {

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
    @SerializedName("Booklets")
    @Expose
    private List<Booklet> booklets = null;

    public String getCityGuid() {
        return cityGuid;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public List<Booklet> getBooklets() {
        return booklets;
    }

    /**
     * Replaces the whole list. The caller's list is stored as given, with no copy, so later
     * changes to that list show here.
     */
    public void setBooklets(List<Booklet> booklets) {
        this.booklets = booklets;
    }

}
