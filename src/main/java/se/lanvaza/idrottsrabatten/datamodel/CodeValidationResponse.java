/*
 * Holds the numeric "Status" of a code check. It reads 0 when the key is absent from the JSON.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CodeValidationResponse implements Serializable {

    @SerializedName("Status")
    @Expose
    private int status;

    public int getStatus() {
        return status;
    }

}
