package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The product key information.<br>
 *
 */

public class ResponseProductKeyInfo implements Serializable {

    /**
     * Fixed so that instances serialized with this class can still be deserialized. Changing it
     * makes older serialized data fail with InvalidClassException.
     */
    private static final long serialVersionUID = 275063003473777027L;

    /** The exception. */
    private SdkActivationException exception;

    /** The id. */
    private String                 id;

    /** The product key entry. */
    private List<ProductKeyEntry>  productKeyEntry             = new ArrayList<ProductKeyEntry>();

    /** The results. */
    private String                 results;

    /** The title. */
    private String                 title;

    /** The updated. */
    private Date                   updated;

    /** The enableActivationServer. */
    private boolean                enableActivationServer      = false;

    /**
     * Adds the ProductKeyEntry.
     *
     * @param productKeyEntry The ProductKeyEntry
     */
    public void addProductKeyEntry(ProductKeyEntry productKeyEntry) {
        // Appends to whatever list is held now, so duplicates are kept. If setProductKeyEntryList
        // was given null, this throws NullPointerException.
        this.productKeyEntry.add(productKeyEntry);
    }

    /**
     * Returns the exception.
     *
     * @return the exception.
     */
    public SdkActivationException getException() {
        return exception;
    }

    /**
     * Returns the id.
     *
     * @return the id.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the product IDs. The products included in the specified productKey.<br>
     *
     * @param productKey productKey
     * @return productIdList
     */
    public List<String> getProductIdList(String productKey) {
        // A new list is built on each call. It is empty when no entry matches, and a null
        // productKey never matches because equals(null) is false.
        List<String> productIdList = new ArrayList<String>();
        // Every entry is checked, not just the first match. IDs from all entries with the same key
        // are joined in list order, and repeats are kept.
        for (ProductKeyEntry keyEntry : this.getProductKeyEntryList()) {
            // Each entry must carry a ProductKeyInfo with a product key, because both are
            // dereferenced without a null check.
            ProductKeyInfo keyInfo = keyEntry.getProductKeyInfo();
            if (keyInfo.getProductKey().equals(productKey)) {
                for (ProductIdInfo productIdInfo : keyInfo.getProductIdInfoList()) {
                    productIdList.add(productIdInfo.getProductId());
                }
            }
        }
        return productIdList;
    }

    /**
     * Returns the ProductKeyEntry.
     *
     * @return the productKeyEntry.
     */
    public List<ProductKeyEntry> getProductKeyEntryList() {
        // Returns the held list itself, not a copy, so changes made by the caller change this
        // object.
        return productKeyEntry;
    }

    /**
     * Returns the results.
     *
     * @return the results.
     */
    public String getResults() {
        return results;
    }

    /**
     * Returns the title.
     *
     * @return the title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns the updated.
     *
     * @return the updated.
     */
    public Date getUpdated() {
        return updated;
    }

    /**
     * Returns a boolean value indicating whether the activation server is enabled.
     *
     * @return boolean the activation server is enabled
     */
    public boolean isEnableActivationServer() {
        return enableActivationServer;
    }

    /**
     * Sets the boolean value indicating whether the activation server is enabled.
     *
     * @param enableActivationServer value indicating whether the activation server is enabled
     */
    public void setEnableActivationServer(boolean enableActivationServer) {
        this.enableActivationServer = enableActivationServer;
    }

    /**
     * Sets the exception.
     *
     * @param sdkException the exception to set.
     */
    public void setException(SdkActivationException sdkException) {
        this.exception = sdkException;
    }

    /**
     * Sets the id.
     *
     * @param id the id.
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets the product key entry list.
     *
     * @param productKeyEntryList the productKeyEntry to set.
     */
    public void setProductKeyEntryList(List<ProductKeyEntry> productKeyEntryList) {
        // Keeps the caller's list by reference. addProductKeyEntry then writes into that same
        // list.
        this.productKeyEntry = productKeyEntryList;
    }

    /**
     * Sets the results.
     *
     * @param results the results.
     */
    public void setResults(String results) {
        this.results = results;
    }

    /**
     * Sets the title.
     *
     * @param title the title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Sets the updated.
     *
     * @param updated the updated to set.
     */
    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
