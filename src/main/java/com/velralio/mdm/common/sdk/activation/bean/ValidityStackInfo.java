package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * 
 * ValidityStackInfo.java
 * <p>
 * It holds the instruction code and the stack size of a stack information item in validity information.
 *
 */
public class ValidityStackInfo implements Serializable {

	/**
	 * Keep this value unchanged while the fields stay compatible, or previously serialized
	 * instances fail to deserialize.
	 */
	private static final long serialVersionUID = -3765446237833937759L;

	/** Instruction Code */
	private String instructionCode;

	/** Stack Size */
	private int stackSize;

	/** Gets the instruction code.
	 * 
	 * @return The instruction code.
	 */
	public String getInstructionCode() {
		return instructionCode;
	}

	/** Gets the stack size.
	 * 
	 * @return The stack size.
	 */
	public int getStackSize() {
		// Returns 0 when setStackSize was never called. The setter makes no range check, so
		// negative values are kept.
		return stackSize;
	}

	/** Sets the instruction code.
	 * 
	 * @param instructionCode The instruction code.
	 */
	public void setInstructionCode(String instructionCode) {
		this.instructionCode = instructionCode;
	}

	/** Sets the stack size.
	 * 
	 * @param stackSize The stack size.
	 */
	public void setStackSize(int stackSize) {
		this.stackSize = stackSize;
	}

}
