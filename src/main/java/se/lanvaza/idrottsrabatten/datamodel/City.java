/*
 * A city as a guid and a name, filled by Gson from "CityGuid" and "Name". Its setters also let
 * code build or change one without parsing.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class City implements Serializable {

    @SerializedName("CityGuid")
    @Expose
    private String cityGuid;
    @SerializedName("Name")
    @Expose
    private String name;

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

}
