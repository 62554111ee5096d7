/*
 * Holds the optional heap and stack size entries of a machine configuration. Both start null and
 * are filled only through the setters. ValidityCheckResultEntry calls each setter only for the
 * part the SDK supplied.
 */
package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;

/**
 * 功能：安装模块有效性检查结果的机种设定值信息BEAN。
 */
public class ValidityMachineConfig  implements Serializable {

	private static final long serialVersionUID = -294452758085886459L;

	// 堆信息对象
	private ValiditySizeInfo validityHeapInfo;

	// 堆栈信息对象
	private ValiditySizeInfo validityStackInfo;

	/**
	 * 功能：返回堆信息对象。
	 * @return 堆信息对象
	 */
	public ValiditySizeInfo getValidityHeapInfo() {
		// Null until setValidityHeapInfo is called with a value.
		return this.validityHeapInfo;
	}

	/**
	 * 功能：返回堆栈信息对象。
	 * @return 堆栈信息对象
	 */
	public ValiditySizeInfo getValidityStackInfo() {
		// Null until setValidityStackInfo is called with a value.
		return this.validityStackInfo;
	}

	/**
	 * 功能：设置堆信息对象。
	 * @param validityHeapInfo 堆信息对象
	 */
	public void setValidityHeapInfo(ValiditySizeInfo validityHeapInfo) {
		// Replaces any earlier value; passing null clears it again.
		this.validityHeapInfo = validityHeapInfo;
	}

	/**
	 * 功能：设置堆栈信息对象
	 * @param validityStackInfo 堆栈信息对象
	 */
	public void setValidityStackInfo(ValiditySizeInfo validityStackInfo) {
		this.validityStackInfo = validityStackInfo;
	}

}
