/*
 * Holds an organization record read by Gson from JSON: three string fields, each bound to a
 * capitalized key by @SerializedName, with getters and setters that pass values through unchanged.
 * Being Serializable, it can also be written whole with Java serialization.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Organization implements Serializable {


    @SerializedName("OrganizationGuid")
    @Expose
    private String organizationGuid;
    @SerializedName("Name")
    @Expose
    private String name;
    /**
     * Stored as received; an absent BookletGuid key leaves null, and nothing here checks it
     * against other data.
     */
    @SerializedName("BookletGuid")
    @Expose
    private String bookletGuid;

    /**
     * 
     * @return
     *     The organizationGuid
     */
    public String getOrganizationGuid() {
        return organizationGuid;
    }

    /**
     * 
     * @param organizationGuid
     *     The OrganizationGuid
     */
    public void setOrganizationGuid(String organizationGuid) {
        this.organizationGuid = organizationGuid;
    }

    /**
     * 
     * @return
     *     The bookletGuid
     */
    public String getBookletGuid() {
        return bookletGuid;
    }

    /**
     * 
     * @param bookletGuid
     *     The BookletGuid
     */
    public void setBookletGuid(String bookletGuid) {
        this.bookletGuid = bookletGuid;
    }

    /**
     * 
     * @return
     *     The name
     */
    public String getName() {
        return name;
    }

    /**
     * 
     * @param name
     *     The Name
     */
    public void setName(String name) {
        this.name = name;
    }


}
