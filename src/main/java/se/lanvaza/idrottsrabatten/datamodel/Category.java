/*
 * Holds one category record that Gson reads from or writes to JSON. Each field is bound by
 * @SerializedName to a capitalized key and marked @Expose, and each getter and setter returns or
 * stores the value unchanged, with no checks. Being Serializable, an instance can also be written
 * whole with Java serialization.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson reaches the fields by reflection, so members with no direct caller still take part in
 * parsing.
 */
@SuppressWarnings("unused")
public class Category implements Serializable {

    @SerializedName("ContentCategoryGuid")
    @Expose
    private String contentCategoryGuid;
    @SerializedName("Name")
    @Expose
    private String name;
    /**
     * Identifier and Name come from separate keys, and nothing here requires either to be unique
     * or non-empty.
     */
    @SerializedName("Identifier")
    @Expose
    private String identifier;
    @SerializedName("Description")
    @Expose
    private String description;
    /**
     * An absent SortOrder key leaves 0, so a missing value looks the same as an explicit 0.
     */
    @SerializedName("SortOrder")
    @Expose
    private int sortOrder;
    /**
     * An absent Orderable key leaves false.
     */
    @SerializedName("Orderable")
    @Expose
    private boolean orderable;
    /**
     * Kept as the raw JSON string; nothing here parses it or checks its format.
     */
    @SerializedName("Timestamp")
    @Expose
    private String timestamp;
    /**
     * Stored exactly as received; a missing key leaves null.
     */
    @SerializedName("Bild")
    @Expose
    private String bild;

    /**
     * 
     * @return
     *     The contentCategoryGuid
     */
    public String getContentCategoryGuid() {
        return contentCategoryGuid;
    }

    /**
     * 
     * @param contentCategoryGuid
     *     The ContentCategoryGuid
     */
    public void setContentCategoryGuid(String contentCategoryGuid) {
        this.contentCategoryGuid = contentCategoryGuid;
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

    /**
     * 
     * @return
     *     The identifier
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * 
     * @param identifier
     *     The Identifier
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * 
     * @return
     *     The description
     */
    public String getDescription() {
        return description;
    }

    /**
     * 
     * @param description
     *     The Description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * 
     * @return
     *     The sortOrder
     */
    public int getSortOrder() {
        return sortOrder;
    }

    /**
     * 
     * @param sortOrder
     *     The SortOrder
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * 
     * @return
     *     The orderable
     */
    public boolean getOrderable() {
        return orderable;
    }

    /**
     * 
     * @param orderable
     *     The Orderable
     */
    public void setOrderable(boolean orderable) {
        this.orderable = orderable;
    }

    /**
     * 
     * @return
     *     The timestamp
     */
    public String getTimestamp() {
        return timestamp;
    }

    /**
     * 
     * @param timestamp
     *     The Timestamp
     */
    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * 
     * @return
     *     The bild
     */
    public String getBild() {
        return bild;
    }

    /**
     * 
     * @param bild
     *     The Bild
     */
    public void setBild(String bild) {
        this.bild = bild;
    }

}
