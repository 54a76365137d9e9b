/*
 * Holds only the "Email" string of a user answer. It is null when the key is absent.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class User implements Serializable {

    @SerializedName("Email")
    @Expose
    private String email;

    public String getEmail() {
        return email;
    }

}
