package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Module ID and its product ID list.
 *
 */

public class ValidityEntry implements Serializable {

    /** UID */
    private static final long          serialVersionUID = -9052127031666997998L;

    /** Module ID */
    private String                     moduleId;

    /** Product ID list */
    private List<String>               productIdList    = new ArrayList<String>();

    /**
     * Adds the Product ID.
     *
     * @param productId productId
     */
    public void addProductId(String productId) {
        // Appends to the current list, and repeated product IDs are kept.
        this.productIdList.add(productId);
    }

    /**
     * Returns the module ID.
     *
     * @return the module ID.
     */
    public String getModuleId() {
        return moduleId;
    }

    /**
     * Returns the product ID list.
     *
     * @return the product ID list.
     */
    public List<String> getProductIdList() {
        // Returns the held list itself. Changes made by the caller are visible here.
        return productIdList;
    }

    /**
     * Sets the module ID.
     *
     * @param moduleId the module ID to set.
     */
    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * Sets the product ID list.
     *
     * @param productIdList the product ID list to set.
     */
    public void setProductIdList(List<String> productIdList) {
        // Stores the reference given. A null argument makes later addProductId calls throw
        // NullPointerException.
        this.productIdList = productIdList;
    }

}
