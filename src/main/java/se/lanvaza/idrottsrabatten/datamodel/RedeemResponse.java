/*
 * Answer of a redeem call: a "StatusText" message and a "Data" value. Gson reads "Data" as one
 * plain string, not as a nested object.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class RedeemResponse implements Serializable {

    @SerializedName("StatusText")
    @Expose
    private String statusText;
    @SerializedName("Data")
    @Expose
    private String data;

    public String getStatusText() {
        return statusText;
    }

    public String getData() {
        return data;
    }

}
