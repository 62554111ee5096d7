package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * Error information
 * 
 * 
 */

public class ValidityErrCauseInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable. Changing it breaks deserialization of
     * earlier data.
     */
    private static final long                             serialVersionUID = 4228085714065601212L;

    /** Error code */
    private String                                        errCauseCode;

    /** Description to download target distribution package for error handling */
    private ValidityErrCauseDistributionPackage           validityErrCauseDistributionPackage;

    /** Module ID and firmware version to be updated */
    private ValidityNeedToFirmware                        validityNeedToFirmware;

    /** Description when copying is needed for error handling */
    private ValidityNeedToSystemCopy                      validityNeedToSystemCopy;

    /**
     * Returns the Error code.
     *
     * @return the Error code.
     */
    public String getErrCauseCode() {
        // The three detail objects are independent fields, each null until set. Nothing here makes
        // only one of them present, or ties any of them to errCauseCode.
        return errCauseCode;
    }

    /**
     * Returns the Description to download target distribution package for error handling.
     *
     * @return the Description to download target distribution package for error handling.
     */
    public ValidityErrCauseDistributionPackage getValidityErrCauseDistributionPackage() {
        // Returns null unless a distribution package description was set.
        return validityErrCauseDistributionPackage;
    }

    /**
     * Returns the Module ID and firmware version to need for update.
     *
     * @return the Module ID and firmware version to need for update.
     */
    public ValidityNeedToFirmware getValidityNeedToFirmware() {
        // Returns null unless firmware update details were set.
        return validityNeedToFirmware;
    }

    /**
     * Returns the Description of necessity of copying to system.
     *
     * @return the Description of necessity of copying to system.
     */
    public ValidityNeedToSystemCopy getValidityNeedToSystemCopy() {
        // Returns null unless system copy details were set.
        return validityNeedToSystemCopy;
    }

    /**
     * Sets the Error code.
     *
     * @param errCauseCode Error code.
     */
    public void setErrCauseCode(String errCauseCode) {
        this.errCauseCode = errCauseCode;
    }

    /**
     * Sets the Description to download target distribution package for error handling.
     *
     * @param validityErrCauseDistributionPackage the Description to download target distribution package for error handling.
     */
    public void setValidityErrCauseDistributionPackage(ValidityErrCauseDistributionPackage validityErrCauseDistributionPackage) {
        // The object is stored by reference, not copied, so later changes made by the caller show
        // through.
        this.validityErrCauseDistributionPackage = validityErrCauseDistributionPackage;
    }

    /**
     * Sets the Module ID and firmware version to be updated.
     *
     * @param validityNeedToFirmware Module ID and firmware version to be updated.
     */
    public void setValidityNeedToFirmware(ValidityNeedToFirmware validityNeedToFirmware) {
        this.validityNeedToFirmware = validityNeedToFirmware;
    }

    /**
     * Sets the Description of necessity of copying to system.
     *
     * @param validityNeedToSystemCopy the Description of necessity of copying to system.
     */
    public void setValidityNeedToSystemCopy(ValidityNeedToSystemCopy validityNeedToSystemCopy) {
        this.validityNeedToSystemCopy = validityNeedToSystemCopy;
    }

}
