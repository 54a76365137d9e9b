/*
 * Holds one content record as Gson maps it from JSON: scalar fields carry texts, date-times,
 * limits, prices and booking details, and three lists nest LatLang, ContentCategory and Store
 * records. Each field is bound by @SerializedName to a capitalized key and marked @Expose, and its
 * getter and setter return or store the value unchanged, with no checks or conversion. Being
 * Serializable, a record with its lists can be written whole with Java serialization, which then
 * also needs the list elements to be serializable.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson fills the fields by reflection, not through the setters, so a setter with no caller does
 * not leave its field empty after parsing.
 */
@SuppressWarnings("unused")
public class Content implements Serializable {

    @SerializedName("ContentId")
    @Expose
    private String contentId;
    @SerializedName("Name")
    @Expose
    private String name;
    @SerializedName("Identifier")
    @Expose
    private String identifier;
    @SerializedName("Description")
    @Expose
    private String description;
    /**
     * All four date-times are kept as the raw JSON strings; nothing here parses them or checks
     * that publish, start, freeze and termination come in any order.
     */
    @SerializedName("PublishDateTime")
    @Expose
    private String publishDateTime;
    @SerializedName("StartDateTime")
    @Expose
    private String startDateTime;
    @SerializedName("FreezeDateTime")
    @Expose
    private String freezeDateTime;
    @SerializedName("TerminationDateTime")
    @Expose
    private String terminationDateTime;
    /**
     * An absent OpenNotRedeemable key leaves false.
     */
    @SerializedName("OpenNotRedeemable")
    @Expose
    private boolean openNotRedeemable;
    /**
     * Both limits become 0 when their key is absent, so 0 cannot be told apart from a limit the
     * JSON did not send.
     */
    @SerializedName("MaxNoOfRedeems")
    @Expose
    private int maxNoOfRedeems;
    @SerializedName("MaxNoOfViews")
    @Expose
    private int maxNoOfViews;
    @SerializedName("Bild")
    @Expose
    private String bild;
    @SerializedName("Text")
    @Expose
    private String text;
    @SerializedName("Bildtext")
    @Expose
    private String bildtext;
    /**
     * Both prices are strings, kept exactly as sent; any arithmetic or comparison needs parsing by
     * the caller first.
     */
    @SerializedName("Stjarnpris")
    @Expose
    private String stjarnpris;
    @SerializedName("Ordinariepris")
    @Expose
    private String ordinariepris;
    @SerializedName("Plats")
    @Expose
    private String plats;
    @SerializedName("Datum")
    @Expose
    private String datum;
    @SerializedName("MerInfo")
    @Expose
    private String merInfo;
    @SerializedName("Ovrigt")
    @Expose
    private String ovrigt;
    /**
     * The three booking contacts are independent strings, and any of them can be null when its key
     * is absent.
     */
    @SerializedName("BokningMail")
    @Expose
    private String bokningMail;
    @SerializedName("BokningTelefon")
    @Expose
    private String bokningTelefon;
    @SerializedName("BokningLank")
    @Expose
    private String bokningLank;
    /**
     * Starts as null, not an empty list, and stays null when the key is absent, so callers must
     * check before iterating; the same holds for the two lists below.
     */
    @SerializedName("LatLang")
    @Expose
    private List<LatLang> latLang = null;
    @SerializedName("ContentCategory")
    @Expose
    private List<ContentCategory> contentCategory = null;
    @SerializedName("Stores")
    @Expose
    private List<Store> stores = null;
    @SerializedName("ValueCodeImage")
    @Expose
    private String ValueCodeImage;
    @SerializedName("ValueCodeStringText")
    @Expose
    private String ValueCodeStringText;
    @SerializedName("ValueCodeStaticStringText")
    @Expose
    private String ValueCodeStaticStringText;


    @SuppressWarnings("unused")
    public String getDescription() {
        return description;
    }

    @SuppressWarnings("unused")
    public void setDescription(String description) {
        this.description = description;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getPublishDateTime() {
        return publishDateTime;
    }

    public void setPublishDateTime(String publishDateTime) {
        this.publishDateTime = publishDateTime;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getFreezeDateTime() {
        return freezeDateTime;
    }

    public void setFreezeDateTime(String freezeDateTime) {
        this.freezeDateTime = freezeDateTime;
    }

    public String getTerminationDateTime() {
        return terminationDateTime;
    }

    public void setTerminationDateTime(String terminationDateTime) {
        this.terminationDateTime = terminationDateTime;
    }

    /**
     * Named getOpenNotRedeemable, not isOpenNotRedeemable; Gson uses the field, so the name does
     * not matter for parsing.
     */
    public boolean getOpenNotRedeemable() {
        return openNotRedeemable;
    }

    public void setOpenNotRedeemable(boolean openNotRedeemable) {
        this.openNotRedeemable = openNotRedeemable;
    }

    /**
     * Returns 0 both for an explicit zero and for a record whose JSON had no MaxNoOfRedeems key.
     */
    public int getMaxNoOfRedeems() {
        return maxNoOfRedeems;
    }

    public void setMaxNoOfRedeems(int maxNoOfRedeems) {
        this.maxNoOfRedeems = maxNoOfRedeems;
    }

    public int getMaxNoOfViews() {
        return maxNoOfViews;
    }

    public void setMaxNoOfViews(int maxNoOfViews) {
        this.maxNoOfViews = maxNoOfViews;
    }

    public String getBild() {
        return bild;
    }

    public void setBild(String bild) {
        this.bild = bild;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getBildtext() {
        return bildtext;
    }

    public void setBildtext(String bildtext) {
        this.bildtext = bildtext;
    }

    public String getStjarnpris() {
        return stjarnpris;
    }

    public void setStjarnpris(String stjarnpris) {
        this.stjarnpris = stjarnpris;
    }

    public String getOrdinariepris() {
        return ordinariepris;
    }

    public void setOrdinariepris(String ordinariepris) {
        this.ordinariepris = ordinariepris;
    }

    public String getPlats() {
        return plats;
    }

    public void setPlats(String plats) {
        this.plats = plats;
    }

    public String getDatum() {
        return datum;
    }

    public void setDatum(String datum) {
        this.datum = datum;
    }

    public String getMerInfo() {
        return merInfo;
    }

    public void setMerInfo(String merInfo) {
        this.merInfo = merInfo;
    }

    public String getOvrigt() {
        return ovrigt;
    }

    public void setOvrigt(String ovrigt) {
        this.ovrigt = ovrigt;
    }

    public String getBokningMail() {
        return bokningMail;
    }

    public void setBokningMail(String bokningMail) {
        this.bokningMail = bokningMail;
    }

    public String getBokningTelefon() {
        return bokningTelefon;
    }

    public void setBokningTelefon(String bokningTelefon) {
        this.bokningTelefon = bokningTelefon;
    }

    public String getBokningLank() {
        return bokningLank;
    }

    public void setBokningLank(String bokningLank) {
        this.bokningLank = bokningLank;
    }

    /**
     * Returns the stored list itself, so adding or removing items through it changes this record.
     */
    public List<LatLang> getLatLang() {
        return latLang;
    }

    /**
     * Keeps a reference to the given list rather than a copy, so later changes by the caller show
     * up here.
     */
    public void setLatLang(List<LatLang> latLang) {
        this.latLang = latLang;
    }

    public List<ContentCategory> getContentCategory() {
        return contentCategory;
    }

    public void setContentCategory(List<ContentCategory> contentCategory) {
        this.contentCategory = contentCategory;
    }

    public List<Store> getStores() {
        return stores;
    }

    public void setStores(List<Store> stores) {
        this.stores = stores;
    }

    /**
     * Returns whatever string the ValueCodeImage key carried, or null when it was absent; nothing
     * here decodes it.
     */
    public String getValueCodeImage() {
        return ValueCodeImage;
    }

    @SuppressWarnings("unused")
    public void setValueCodeImage(String valueCodeImage) {
        // The parameter differs from the field only by the case of its first letter, so the plain
        // name already refers to the field.
        ValueCodeImage = valueCodeImage;
    }

    public String getValueCodeStringText() {
        return ValueCodeStringText;
    }

    @SuppressWarnings("unused")
    public void setValueCodeStringText(String valueCodeStringText) {
        ValueCodeStringText = valueCodeStringText;
    }

    public String getValueCodeStaticStringText() {
        return ValueCodeStaticStringText;
    }

    @SuppressWarnings("unused")
    public void setValueCodeStaticStringText(String valueCodeStaticStringText) {
        ValueCodeStaticStringText = valueCodeStaticStringText;
    }

}
