/*
 * Wraps a JSON "Data" array whose elements are parsed as Organization. getData returns null when
 * "Data" is absent.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AssociationResponse implements Serializable {

    @SerializedName("Data")
    @Expose
    private List<Organization> data = null;

    public List<Organization> getData() {
        return data;
    }

}
