package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * Heap information.
 *
 */

public class ValidityHeapInfo implements Serializable {

    /**
     * Fixed so that serialized instances stay readable. Changing it breaks deserialization of
     * older data.
     */
    private static final long serialVersionUID = -1433927569960216123L;

    /**Heap size */
    private int heapSize;

    /** Instruction code */
    private String instructionCode;

    /**
     * Returns the Heap size.
     * @return Heap size
     */
    public int getHeapSize() {
        // heapSize is a primitive int, so it reads 0, not null, until set. No unit or range is
        // enforced here.
        return heapSize;
    }

    /**
     * Returns the Instruction code.
     * @return Instruction code
     */
    public String getInstructionCode() {
        return instructionCode;
    }

    /**
     * Sets the Heap size.
     * @param heapSize : Heap size
     */
    public void setHeapSize(int heapSize) {
        this.heapSize = heapSize;
    }

    /**
     * Sets the Instruction code.
     * @param instructionCode : Instruction code
     */
    public void setInstructionCode(String instructionCode) {
        this.instructionCode = instructionCode;
    }

}
