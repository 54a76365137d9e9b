/*
 * Wraps a JSON "Data" array of Booklet entries. getData returns null, not an empty list, when the
 * key is missing.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class BookletResponse implements Serializable {

    @SerializedName("Data")
    @Expose
    private List<Booklet> data = null;

    public List<Booklet> getData() {
        return data;
    }

}
