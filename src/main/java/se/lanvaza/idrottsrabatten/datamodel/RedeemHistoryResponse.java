/*
 * Wraps the JSON "Purchases" array as Purchase entries. getPurchases returns null when the key is
 * absent.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class RedeemHistoryResponse implements Serializable {

    @SerializedName("Purchases")
    @Expose
    private List<Purchase> purchases = null;

    public List<Purchase> getPurchases() {
        return purchases;
    }

}
