/*
 * Answer with a "StatusText" string and a "Booklets" array, both read by Gson. Either getter
 * returns null when its key is absent from the JSON.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AddBookletResponse implements Serializable {

    @SerializedName("StatusText")
    @Expose
    private String statusText;
    @SerializedName("Booklets")
    @Expose
    private List<Booklet> booklets = null;

    public String getStatusText() {
        return statusText;
    }

    public List<Booklet> getBooklets() {
        return booklets;
    }

}
