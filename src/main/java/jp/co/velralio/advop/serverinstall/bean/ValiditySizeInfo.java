package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;

/**
 * 功能：机型设定值信息BEAN。
 */
public class ValiditySizeInfo  implements Serializable {

	/**
	 * Holds either a heap size or a stack size; which one depends on the ValidityMachineConfig
	 * slot it is stored in.
	 */
	private static final long serialVersionUID = -1433927569960216123L;

	// 指令值
	private String instructionCode;

	// 大小（堆或堆栈）
	private int size;

	/**
	 * 功能：构造器。
	 * @param instructionCode 指令值
	 * @param size 大小（堆或堆栈）
	 */
	public ValiditySizeInfo(String instructionCode, int size) {
		this.instructionCode = instructionCode;
		this.size = size;
	}

	/**
	 * 功能：返回指令值。
	 * @return 指令值
	 */
	public String getInstructionCode() {
		return this.instructionCode;
	}

	/**
	 * 功能：返回大小（堆或堆栈）。
	 * @return 大小（堆或堆栈）
	 */
	public int getSize() {
		return this.size;
	}

}
