/*
 * Wraps the JSON "CustomerBooklets" array, with one CustomerBooklets entry per element.
 * getCustomerBooklets returns null when the key is missing.
 */
package se.lanvaza.idrottsrabatten.datamodel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class CustomerBookletResponse implements Serializable {

    @SerializedName("CustomerBooklets")
    @Expose
    private List<CustomerBooklets> customerBooklets = null;

    public List<CustomerBooklets> getCustomerBooklets() {
        return customerBooklets;
    }

}
