package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Detailed information of error
 *
 */

public class ValidityDetailErrInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable. Changing it breaks deserialization of
     * older data.
     */
    private static final long              serialVersionUID             = 9088355098781426301L;

    /** Error code */
    private String                         detailErrCode;

    /** Error information */
    private List<ValidityErrCauseInfo> validityErrCauseInfoList = new ArrayList<ValidityErrCauseInfo>();

    /**
     * Adds the Error information.
     *
     * @param validityErrCauseInfo validityErrCauseInfo
     */
    public void addValidityErrCauseInfo(ValidityErrCauseInfo validityErrCauseInfo) {
        // Appends to the current list, and duplicates are kept. If the list was replaced with
        // null, this throws NullPointerException.
        this.validityErrCauseInfoList.add(validityErrCauseInfo);
    }

    /**
     * Returns the error code.
     *
     * @return the error code.
     */
    public String getDetailErrCode() {
        return detailErrCode;
    }

    /**
     * Returns the error information.
     *
     * @return the error information.
     */
    public List<ValidityErrCauseInfo> getValidityErrCauseInfoList() {
        // Returns the held list, not a copy, so changes made by the caller change this object.
        return validityErrCauseInfoList;
    }

    /**
     * Sets the error code.
     *
     * @param detailErrCode the error code to set.
     */
    public void setDetailErrCode(String detailErrCode) {
        this.detailErrCode = detailErrCode;
    }

    /**
     * Sets the error information.
     *
     * @param validityErrCauseInfoList the error information to set.
     */
    public void setValidityErrCauseInfoList(List<ValidityErrCauseInfo> validityErrCauseInfoList) {
        // Keeps the caller's list by reference. Later adds go into that same list.
        this.validityErrCauseInfoList = validityErrCauseInfoList;
    }

}
