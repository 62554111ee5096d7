/*
 * Converts one SDK ValidityResultEntry into local serializable beans. The constructor first
 * creates four empty lists and stores the result code with its CheetahActivationReturnCode form.
 * It then takes the optional detail-error data and maps select and update package and firmware
 * entries into ValidityPackageInfo and ValidityFirmwareInfo. Next it builds a
 * ValidityMachineConfig from optional heap and stack info. It finally keeps the
 * SdkActivationException the SDK entry reports, and the getters only read these fields.
 */
package jp.co.velralio.advop.serverinstall.bean;

import com.velralio.mdm.common.sdk.activation.bean.ValidityDetailErrInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityErrCauseInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityHeapInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityResultEntry;
import com.velralio.mdm.common.sdk.activation.bean.ValiditySelectFirmwareInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValiditySelectPackageInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityUpdateFirmwareInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityUpdatePackageInfo;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCodeConvertMap;

/**
 * 功能：启动结果的安装模块有效性检查结果条目信息BEAN。
 */
public class ValidityCheckResultEntry  implements Serializable {

	/**
	 * Fixed identifier for Java serialization; changing it breaks reading instances serialized
	 * before the change.
	 */
	private static final long serialVersionUID = -3500356729639714756L;

	// 结果代码
	private String resultCode;

	// 结果代码(CR主体type)
	private CheetahActivationReturnCode results;

	// 内定件信息:安装包信息对象
	private List<ValidityPackageInfo> validitySelectPackageInfoList;

	// 内定件信息:固件信息对象
	private List<ValidityFirmwareInfo> validitySelectFirmwareInfoList;

	// 更新件信息:安装包信息对象
	private List<ValidityPackageInfo> validityUpdatePackageInfoList;

	// 更新件信息:固件信息对象
	private List<ValidityFirmwareInfo> validityUpdateFirmwareInfoList;

	// 机种设定值信息
	private ValidityMachineConfig validityMachineConfig;

	// 详细错误代码
	private String detailErrCode;

	// 错误要因信息
	private List<ValidityErrCauseInfo> validityErrCauseInfoList;

	// SDK内部抛出的异常
	private SdkActivationException sdkActivationException;

	/**
	 * 功能：构造器。
	 * @param validityResultEntry 安装模块有效性检查结果条目
	 */
	public ValidityCheckResultEntry(ValidityResultEntry validityResultEntry) {
		// All four lists are created before any loop, so once construction succeeds their getters
		// return an empty list rather than null when the source has no elements.
		this.validitySelectPackageInfoList = new ArrayList<ValidityPackageInfo>();
		this.validitySelectFirmwareInfoList = new ArrayList<ValidityFirmwareInfo>();
		this.validityUpdatePackageInfoList = new ArrayList<ValidityPackageInfo>();
		this.validityUpdateFirmwareInfoList = new ArrayList<ValidityFirmwareInfo>();

		// 设置错误代码
		this.resultCode = validityResultEntry.getResultCode();

		// 设置错误代码(CR主体type)
		this.results = CheetahActivationReturnCodeConvertMap
				.getCheetahActivationReturnCodeFromEDCServerReturnCode(this.resultCode);

		// 设置详细的错误信息
		ValidityDetailErrInfo validityDetailErrInfo = validityResultEntry.getValidityDetailErrInfo();
		// Detail info is optional; when it is null, detailErrCode and validityErrCauseInfoList
		// stay null, so callers of those two getters must handle null.
		if (validityDetailErrInfo != null) {
			this.detailErrCode = validityDetailErrInfo.getDetailErrCode();
			// Keeps the list reference the SDK returns instead of building new entries as the four
			// lists below do.
			this.validityErrCauseInfoList = validityDetailErrInfo.getValidityErrCauseInfoList();
		}
		// 设置内定件/更新件（安装包信息对象、固件信息对象）
		for (int index = 0; index < validityResultEntry.getValiditySelectPackageInfoList().size(); index++) {
			// Each element is cast to the select-package SDK type, so a mismatched element throws
			// ClassCastException. All four source lists must be non-null, because their size is
			// read with no null check.
			ValiditySelectPackageInfo selectPackageInfo = (ValiditySelectPackageInfo) validityResultEntry
					.getValiditySelectPackageInfoList().get(index);
			this.validitySelectPackageInfoList.add(new ValidityPackageInfo(
					selectPackageInfo.getInstructionCode(), selectPackageInfo.getProductId(),
					selectPackageInfo.getTitle(), selectPackageInfo.getOldVersion(),
					selectPackageInfo.getNewVersion(), selectPackageInfo.getFileSize(),
					selectPackageInfo.getLocation(), selectPackageInfo.getReboot(),
					selectPackageInfo.getAssociatedApplicationFlag()));
		}
		// Update packages are mapped like select packages except that reboot is passed as null, so
		// getReboot() on these entries always returns null.
		for (int index = 0; index < validityResultEntry.getValidityUpdatePackageInfoList().size(); index++) {
			ValidityUpdatePackageInfo updatePackageInfo = (ValidityUpdatePackageInfo) validityResultEntry
					.getValidityUpdatePackageInfoList().get(index);
			this.validityUpdatePackageInfoList.add(new ValidityPackageInfo(
					updatePackageInfo.getInstructionCode(), updatePackageInfo.getProductId(),
					updatePackageInfo.getTitle(), updatePackageInfo.getOldVersion(),
					updatePackageInfo.getNewVersion(), updatePackageInfo.getFileSize(),
					updatePackageInfo.getLocation(), null,
					updatePackageInfo.getAssociatedApplicationFlag()));
		}
		// Firmware entries carry a module ID in place of a product ID and have no reboot or
		// associated-application flag, so ValidityFirmwareInfo takes seven values.
		for (int index = 0; index < validityResultEntry.getValiditySelectFirmwareInfoList().size(); index++) {
			ValiditySelectFirmwareInfo selectFirmwareInfo = (ValiditySelectFirmwareInfo) validityResultEntry
					.getValiditySelectFirmwareInfoList().get(index);
			this.validitySelectFirmwareInfoList.add(new ValidityFirmwareInfo(
					selectFirmwareInfo.getInstructionCode(), selectFirmwareInfo.getModuleId(),
					selectFirmwareInfo.getTitle(), selectFirmwareInfo.getOldVersion(),
					selectFirmwareInfo.getNewVersion(), selectFirmwareInfo.getFileSize(),
					selectFirmwareInfo.getLocation()));
		}
		// Update firmware uses the same seven-value mapping as select firmware; only the SDK
		// source type differs.
		for (int index = 0; index < validityResultEntry.getValidityUpdateFirmwareInfoList().size(); index++) {
			ValidityUpdateFirmwareInfo updateFirmwareInfo = (ValidityUpdateFirmwareInfo) validityResultEntry
					.getValidityUpdateFirmwareInfoList().get(index);
			this.validityUpdateFirmwareInfoList.add(new ValidityFirmwareInfo(
					updateFirmwareInfo.getInstructionCode(), updateFirmwareInfo.getModuleId(),
					updateFirmwareInfo.getTitle(), updateFirmwareInfo.getOldVersion(),
					updateFirmwareInfo.getNewVersion(), updateFirmwareInfo.getFileSize(),
					updateFirmwareInfo.getLocation()));
		}
		// 设置机种值信息（堆信息对象、堆栈信息对象）
		if (validityResultEntry.getValidityMachineConfigList() != null) {
			// The config object exists only when the SDK supplied machine config, otherwise
			// validityMachineConfig stays null. Inside it, heap and stack are filled
			// independently, so either one may still be null.
			this.validityMachineConfig = new ValidityMachineConfig();
			ValidityHeapInfo heapInfo = validityResultEntry.getValidityMachineConfigList().getValidityHeapInfo();
			if (heapInfo != null) {
				// The instruction code and heap size go into one ValiditySizeInfo; a heap size of
				// 1024, for example, comes back from getSize() as 1024.
				this.validityMachineConfig.setValidityHeapInfo(new ValiditySizeInfo(
						heapInfo.getInstructionCode(), heapInfo.getHeapSize()));
			}
			if (validityResultEntry.getValidityMachineConfigList().getValidityStackInfo() != null) {
				// Stack info is read through repeated getter calls rather than a local variable,
				// and its size comes from getStackSize().
				this.validityMachineConfig.setValidityStackInfo(new ValiditySizeInfo(
						validityResultEntry.getValidityMachineConfigList().getValidityStackInfo().getInstructionCode(),
						validityResultEntry.getValidityMachineConfigList().getValidityStackInfo().getStackSize()));
			}
		}
		// 设置 SDK内部抛出的异常
		this.sdkActivationException = validityResultEntry.getException();
	}

	/**
	 * 功能：返回安装模块有效性检查结果的详细错误代码。
	 * @return 安装模块有效性检查结果的详细错误代码
	 */
	public String getDetailErrCode() {
		// Null when the SDK entry had no detail-error info.
		return this.detailErrCode;
	}

	/**
	 * 功能：返回结果错误代码。
	 * @return 结果错误代码
	 */
	public String getResultCode() {
		return this.resultCode;
	}

	/**
	 * 功能：返回优化后的结果错误码。
	 * @return 优化后的结果错误码
	 */
	public CheetahActivationReturnCode getResults() {
		return this.results;
	}

	/**
	 * 功能：返回SDK内部抛出的异常。
	 * @return SDK内部抛出的异常
	 */
	public SdkActivationException getSdkActivationException() {
		return this.sdkActivationException;
	}

	/**
	 * 功能：返回安装模块有效性检查结果的错误要因信息列表。
	 * @return 安装模块有效性检查结果的错误要因信息列表。
	 */
	public List<ValidityErrCauseInfo> getValidityErrCauseInfoList() {
		// Null when the SDK entry had no detail-error info; otherwise the same list the SDK
		// returned.
		return this.validityErrCauseInfoList;
	}

	/**
	 * 功能：返回机种设定值信息。
	 * @return 机种设定值信息
	 */
	public ValidityMachineConfig getValidityMachineConfig() {
		// Null when the SDK entry had no machine config.
		return this.validityMachineConfig;
	}

	/**
	 * 功能：返回选定的安装模块固件。
	 * @return 选定的安装模块固件
	 */
	public List<ValidityFirmwareInfo> getValiditySelectFirmwareInfoList() {
		return this.validitySelectFirmwareInfoList;
	}

	/**
	 * 功能：返回选定的安装包。
	 * @return 选定的安装包
	 */
	public List<ValidityPackageInfo> getValiditySelectPackageInfoList() {
		return this.validitySelectPackageInfoList;
	}

	/**
	 * 功能：返回更新安装后模块的软件（固件）。
	 * @return 更新安装后模块的软件（固件）
	 */
	public List<ValidityFirmwareInfo> getValidityUpdateFirmwareInfoList() {
		return this.validityUpdateFirmwareInfoList;
	}

	/**
	 * 功能：返回更新安装后模块的软件（安装包）。
	 * @return 更新安装后模块的软件（安装包）
	 */
	public List<ValidityPackageInfo> getValidityUpdatePackageInfoList() {
		return this.validityUpdatePackageInfoList;
	}

}
