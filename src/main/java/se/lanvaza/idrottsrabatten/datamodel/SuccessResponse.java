/*
 * Generic answer with a numeric "Status" and a "StatusText" message. A missing status reads as 0
 * and a missing text as null.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SuccessResponse implements Serializable {

    @SerializedName("Status")
    @Expose
    private int status;
    @SerializedName("StatusText")
    @Expose
    private String statusText;

    public int getStatus() {
        return status;
    }

    public String getStatusText() {
        return statusText;
    }

}
