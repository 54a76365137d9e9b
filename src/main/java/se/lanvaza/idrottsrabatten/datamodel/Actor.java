/*
 * Holds one actor as Gson reads it from JSON with PascalCase keys: its guid, name, icon, position
 * and stores. It declares only getters, so its values come from parsing alone.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Actor implements Serializable {

    @SerializedName("ActorGuid")
    @Expose
    private String actorGuid;
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("Icon")
    @Expose
    private String icon;
    @SerializedName("Latitude")
    @Expose
    private double latitude;
    @SerializedName("Longitude")
    @Expose
    private double longitude;
    /**
     * Stays null when the JSON has no "Stores" key. Each Store can in turn list actors, so the two
     * types nest inside each other.
     */
    @SerializedName("Stores")
    @Expose
    private List<Store> stores = null;

    public String getActorGuid() {
        return actorGuid;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public List<Store> getStores() {
        return stores;
    }

}
