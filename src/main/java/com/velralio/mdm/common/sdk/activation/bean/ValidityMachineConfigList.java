package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * Device information
 * 
 * 
 */

public class ValidityMachineConfigList implements Serializable {

    /**
     * Fixed so that serialized instances stay readable. Changing it breaks deserialization of
     * older data.
     */
    private static final long serialVersionUID = -294452758085886459L;

    /**Heap information.*/
    private ValidityHeapInfo validityHeapInfo;

    /**Stack information.*/
    private ValidityStackInfo validityStackInfo;

    /**
     * Returns the Heap information.
     * @return Heap information.
     */
    public ValidityHeapInfo getValidityHeapInfo() {
        // Holds one heap object and one stack object, not collections. Each is null until set.
        return validityHeapInfo;
    }

    /**
     * Returns the Stack information.
     * @return Stack information.
     */
    public ValidityStackInfo getValidityStackInfo() {
        return validityStackInfo;
    }

    /**
     * Sets the Heap information.
     * @param validityHeapInfo : Heap information.
     */
    public void setValidityHeapInfo(ValidityHeapInfo validityHeapInfo) {
        // Stored by reference, so changes made later to the passed object show through.
        this.validityHeapInfo = validityHeapInfo;
    }

    /**
     * Sets the Stack information.
     * @param validityStackInfo : Stack information.
     */
    public void setValidityStackInfo(ValidityStackInfo validityStackInfo) {
        this.validityStackInfo = validityStackInfo;
    }

}
