/*
 * Holds the boolean "IsEmailVerified" from a JSON answer. It reads false when the key is absent.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EmailVerifiedResponse implements Serializable {

    @SerializedName("IsEmailVerified")
    @Expose
    private boolean isEmailVerified;

    public boolean getIsEmailVerified() {
        return isEmailVerified;
    }

}
