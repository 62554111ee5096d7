package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Product key info entry.
 *
 */
public class ProductKeyInfo implements Serializable {
    /**
     * Returned by getExpirationTerm in place of null, so callers of that getter never get null.
     */
    private static final String STRING_EMPTY = "";
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 4905075139371838555L;
    // Group ID
    private String groupID;
    // Group name
    private String groupName;
    // Product key
    private String productKey;
    // The term of validity of license
    private String licenseExpirationTerm;
    // Quantity of license
    private String licenseVolume;
    // License type
    private String licenseType;
    // Remaining quantity of license(Model printing count)
    private String licenseRemainCounts;
    // Result
    private String results;
    // List of Product ID info
    private List<ProductIdInfo> productIdInfoList = new ArrayList<>();

    /**
     * Add product ID info to list.
     * 
     * @param productIdInfo
     *            product ID info
     */
    public void addProductIdInfo(ProductIdInfo productIdInfo) {
        // Appends with no null or duplicate check, so the same ProductIdInfo can be added more
        // than once.
        productIdInfoList.add(productIdInfo);
    }

    /**
     * Get company expiration term
     * 
     * @return licenseExpirationTerm company expiration term
     */
    public String getExpirationTerm() {
        // Only this getter maps null to an empty string. The other getters return null when their
        // field was never set.
        if (licenseExpirationTerm == null) {
            return STRING_EMPTY;
        }
        return licenseExpirationTerm;
    }

    /**
     * Get group ID.
     * 
     * @return groupID group ID
     */
    public String getGroupID() {
        return groupID;
    }

    /**
     * Get group name.
     * 
     * @return groupName group name
     */
    public String getGroupName() {
        return groupName;
    }

    /**
     * Get the remaining quantity of license.
     * 
     * @return licenseRemainCounts remaining quantity of license
     */
    public String getLicenseRemainCounts() {
        return licenseRemainCounts;
    }

    /**
     * Get license type.
     * 
     * @return licenseType license type
     */
    public String getLicenseType() {
        return licenseType;
    }

    /**
     * Get license quantity.
     * 
     * @return licenseVolume license quantity
     */
    public String getLicenseVolume() {
        return licenseVolume;
    }

    /**
     * Get the list of product ID info.
     * 
     * @return productIdInfoList list of product ID info
     */
    public List<ProductIdInfo> getProductIdInfoList() {
        // Returns the list held by this object, not a copy, so changes made by the caller show up
        // here.
        return productIdInfoList;
    }

    /**
     * Get product key.
     * 
     * @return productKey product key
     */
    public String getProductKey() {
        return productKey;
    }

    /**
     * Get result.
     * 
     * @return result
     */
    public String getResults() {
        return results;
    }

    /**
     * Set company expiration term
     * 
     * @param licenseExpirationTerm company expiration term
     */
    public void setExpirationTerm(String licenseExpirationTerm) {
        // The bean property name is expirationTerm, taken from the accessor names, not from the
        // field name.
        this.licenseExpirationTerm = licenseExpirationTerm;
    }

    /**
     * Set group ID.
     * 
     * @param groupID group ID
     */
    public void setGroupID(String groupID) {
        this.groupID = groupID;
    }

    /**
     * Set group name.
     * 
     * @param groupName group name
     */
    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Set the remaining quantity of license.
     * 
     * @param licenseRemainCounts the remaining quantity of license
     */
    public void setLicenseRemainCounts(String licenseRemainCounts) {
        // Stored as given. Counts and volume are kept as strings and are not parsed or
        // range-checked here.
        this.licenseRemainCounts = licenseRemainCounts;
    }

    /**
     * Set license type.
     * 
     * @param licenseType license type
     */
    public void setLicenseType(String licenseType) {
        this.licenseType = licenseType;
    }

    /**
     * Set license quantity.
     * 
     * @param licenseVolume license quantity
     */
    public void setLicenseVolume(String licenseVolume) {
        this.licenseVolume = licenseVolume;
    }

    /**
     * Set the list of product ID info.
     * 
     * @param productIdInfoList list of product ID info
     */
    public void setProductIdInfoList(List<ProductIdInfo> productIdInfoList) {
        // Keeps the reference passed in. If null is passed, a later addProductIdInfo throws
        // NullPointerException.
        this.productIdInfoList = productIdInfoList;
    }

    /**
     * Set product key.
     * 
     * @param productKey product key
     */
    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    /**
     * Set result.
     * 
     * @param results result
     */
    public void setResults(String results) {
        this.results = results;
    }

}
