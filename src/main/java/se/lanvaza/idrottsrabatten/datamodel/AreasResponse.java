/*
 * Wraps the JSON "Areas" array. getAreas yields null rather than an empty list when the key is
 * absent.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AreasResponse implements Serializable {

    @SerializedName("Areas")
    @Expose
    private List<Area> areas = null;

    public List<Area> getAreas() {
        return areas;
    }

}
