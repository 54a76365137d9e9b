/*
 * Describes a version message from the server: a numeric mode, a header and message text, and up
 * to two buttons, each with a label, an action string and a link. Every value is read-only after
 * parsing.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VersionInfo implements Serializable {

    /**
     * A primitive, so an absent "Mode" reads as 0, the same as a sent 0.
     */
    @SerializedName("Mode")
    @Expose
    private int mode;
    @SerializedName("Header")
    @Expose
    private String header;
    @SerializedName("Message")
    @Expose
    private String message;
    @SerializedName("Button1")
    @Expose
    private String button1;
    @SerializedName("Button2")
    @Expose
    private String button2;
    /**
     * Each button's action and link are plain strings. A button whose keys are missing yields null
     * for its label, action and link.
     */
    @SerializedName("Button1Action")
    @Expose
    private String button1Action;
    @SerializedName("Button1Link")
    @Expose
    private String button1Link;
    @SerializedName("Button2Action")
    @Expose
    private String button2Action;
    @SerializedName("Button2Link")
    @Expose
    private String button2Link;

    public int getMode() {
        return mode;
    }

    public String getHeader() {
        return header;
    }

    public String getMessage() {
        return message;
    }

    public String getButton1() {
        return button1;
    }

    public String getButton2() {
        return button2;
    }

    public String getButton1Action() {
        return button1Action;
    }

    public String getButton1Link() {
        return button1Link;
    }

    public String getButton2Action() {
        return button2Action;
    }

    public String getButton2Link() {
        return button2Link;
    }

}
