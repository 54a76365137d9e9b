/*
 * One key-value pair: "Key" is an int and "Value" a string. An absent key reads as 0 and an absent
 * value as null.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Setting implements Serializable {

    @SerializedName("Key")
    @Expose
    private int key;
    @SerializedName("Value")
    @Expose
    private String value;

    public int getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

}
