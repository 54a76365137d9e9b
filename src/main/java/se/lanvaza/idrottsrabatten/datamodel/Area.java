/*
 * One area as a guid and a name, read by Gson from the "AreaGuid" and "Name" keys. Neither value
 * has a setter.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Area implements Serializable {

    @SerializedName("AreaGuid")
    @Expose
    private String areaGuid;
    @SerializedName("Name")
    @Expose
    private String name;

    public String getAreaGuid() {
        return areaGuid;
    }

    public String getName() {
        return name;
    }

}
