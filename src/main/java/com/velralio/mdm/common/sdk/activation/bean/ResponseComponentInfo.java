package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Response info of component.
 *
 */
public class ResponseComponentInfo implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = -8190524730495401120L;

    /**
     * id
     */
    private String id;
    /**
     * Title.
     */
    private String title;
    /**
     * Updated.
     */
    private Date updated;
    /**
     * requestTime:The period of request processing time.
     */
    private String requestTime;
    /**
     * responseCode:Response Code.
     */
    private String responseCode;
    /**
     * validityResultEntryList:Device verification result info list.
     */
    private List<ValidityResultEntry> validityResultEntryList = new ArrayList<>();

    /**
     * Add validity result info.
     * 
     * @param validityResultEntry
     *            Validity result info
     */
    public void addValidityResultEntry(ValidityResultEntry validityResultEntry) {
        // Appends to the current list with no null or duplicate check. The list starts empty.
        this.validityResultEntryList.add(validityResultEntry);
    }

    /**
     * @return id
     */
    public String getId() {
        return this.id;
    }

    /**
     * Get period of request processing time.
     * 
     * @return requestTime Request processing time
     */
    public String getRequestTime() {
        // Held as a string and not parsed. No unit or format is enforced here.
        return requestTime;
    }

    /**
     * Get response code.
     * 
     * @return Response code
     */
    public String getResponseCode() {
        // Kept as a string. This class does not interpret it.
        return responseCode;
    }

    /**
     * @return title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * @return updated
     */
    public Date getUpdated() {
        // Returns the stored Date itself, not a copy. It is null until set.
        return updated;
    }

    /**
     * Get validity result info list.
     * 
     * @return List of Device verification result
     */
    public List<ValidityResultEntry> getValidityResultEntryList() {
        // Returns the held list, not a copy.
        return validityResultEntryList;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * Set period of request processing time.
     * 
     * @param requestTime
     *            Period of request processing time
     */
    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }

    /**
     * Set response code.
     * 
     * @param responseCode
     *            Response code
     */
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * @param updated
     *            the updated to set
     */
    public void setUpdated(Date updated) {
        this.updated = updated;
    }

    /**
     * Set Device verification result info list.
     * 
     * @param validityResultEntryList
     *            List of Device verification result
     */
    public void setValidityResultEntryList(List<ValidityResultEntry> validityResultEntryList) {
        // Keeps the reference passed in. If null is passed, addValidityResultEntry throws
        // NullPointerException.
        this.validityResultEntryList = validityResultEntryList;
    }

}
