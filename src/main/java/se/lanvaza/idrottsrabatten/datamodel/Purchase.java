/*
 * Holds one purchase record as Gson maps it from JSON: mostly strings, plus a double Price and a
 * boolean HasServiceavgift. Each field is bound by @SerializedName to a capitalized key, and its
 * getter and setter pass the value through with no checks, rounding or formatting. Being
 * Serializable, a record can also be written whole with Java serialization.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Purchase implements Serializable  {


    /**
     * Each string field below is null when its key is absent from the JSON.
     */
    @SerializedName("CustomerName")
    @Expose
    private String customerName;
    @SerializedName("BookletName")
    @Expose
    private String bookletName;
    /**
     * Gson reads the JSON number into a double, and an absent key leaves 0.0; a decimal value such
     * as 0.1 is held only approximately in binary.
     */
    @SerializedName("Price")
    @Expose
    private double price;
    /**
     * Kept as a string, so an id with leading zeros or beyond long range survives unchanged.
     */
    @SerializedName("TransactionId")
    @Expose
    private String transactionId;
    /**
     * Kept as the raw JSON string; nothing here parses it as a date or period.
     */
    @SerializedName("Validity")
    @Expose
    private String validity;
    @SerializedName("CityName")
    @Expose
    private String cityName;
    /**
     * The key is spelled OrigionNo, and the JSON must use that exact spelling and case for the
     * value to load.
     */
    @SerializedName("OrigionNo")
    @Expose
    private String origionNo;
    @SerializedName("MomsRegNo")
    @Expose
    private String momsRegNo;
    /**
     * This value and the flag below arrive under separate keys, and nothing here keeps them in
     * step: the flag can be false while the string is set, or true while it is null.
     */
    @SerializedName("Serviceavgift")
    @Expose
    private String serviceavgift;
    /**
     * An absent HasServiceavgift key leaves false.
     */
    @SerializedName("HasServiceavgift")
    @Expose
    private boolean hasServiceavgift;
    /**
     * A single string, not a list; any splitting into separate items is up to the caller.
     */
    @SerializedName("AcceptedBooklets")
    @Expose
    private String acceptedBooklets;

    /**
     * 
     * @return
     *     The customerName
     */
    public String getCustomerName() {
        return customerName;
    }

    /**
     * 
     * @param customerName
     *     The CustomerName
     */
    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * 
     * @return
     *     The bookletName
     */
    public String getBookletName() {
        return bookletName;
    }

    /**
     * 
     * @param bookletName
     *     The BookletName
     */
    public void setBookletName(String bookletName) {
        this.bookletName = bookletName;
    }

    /**
     * 
     * @return
     *     The price
     */
    public double getPrice() {
        return price;
    }

    /**
     * 
     * @param price
     *     The Price
     */
    public void setPrice(double price) {
        this.price = price;
    }

    /**
     * 
     * @return
     *     The transactionId
     */
    public String getTransactionId() {
        return transactionId;
    }

    /**
     * 
     * @param transactionId
     *     The TransactionId
     */
    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    /**
     * 
     * @return
     *     The validity
     */
    public String getValidity() {
        return validity;
    }

    /**
     * 
     * @param validity
     *     The Validity
     */
    public void setValidity(String validity) {
        this.validity = validity;
    }

    /**
     * 
     * @return
     *     The cityName
     */
    public String getCityName() {
        return cityName;
    }

    /**
     * 
     * @param cityName
     *     The CityName
     */
    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    /**
     * 
     * @return
     *     The origionNo
     */
    public String getOrigionNo() {
        return origionNo;
    }

    /**
     * 
     * @param origionNo
     *     The OrigionNo
     */
    public void setOrigionNo(String origionNo) {
        this.origionNo = origionNo;
    }

    /**
     * 
     * @return
     *     The momsRegNo
     */
    public String getMomsRegNo() {
        return momsRegNo;
    }

    /**
     * 
     * @param momsRegNo
     *     The MomsRegNo
     */
    public void setMomsRegNo(String momsRegNo) {
        this.momsRegNo = momsRegNo;
    }

    /**
     * 
     * @return
     *     The serviceavgift
     */
    public String getServiceavgift() {
        return serviceavgift;
    }

    /**
     * 
     * @param serviceavgift
     *     The Serviceavgift
     */
    public void setServiceavgift(String serviceavgift) {
        this.serviceavgift = serviceavgift;
    }

    /**
     * 
     * @return
     *     The hasServiceavgift
     */
    public boolean getHasServiceavgift() {
        return hasServiceavgift;
    }

    /**
     * 
     * @param hasServiceavgift
     *     The HasServiceavgift
     */
    public void setHasServiceavgift(boolean hasServiceavgift) {
        this.hasServiceavgift = hasServiceavgift;
    }

    /**
     * 
     * @return
     *     The acceptedBooklets
     */
    public String getAcceptedBooklets() {
        return acceptedBooklets;
    }

    /**
     * 
     * @param acceptedBooklets
     *     The AcceptedBooklets
     */
    public void setAcceptedBooklets(String acceptedBooklets) {
        this.acceptedBooklets = acceptedBooklets;
    }


}
