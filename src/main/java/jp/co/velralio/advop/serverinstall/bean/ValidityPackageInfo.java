package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;

import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCodeConvertMap;

/**
 * 功能：安装模块有效性检查结果的安装包BEAN。
 */
public class ValidityPackageInfo  implements Serializable {
	/**
	 * Immutable: all fields are set in the constructor. The same class holds both selected and
	 * update package entries.
	 */
	private static final long serialVersionUID = 7172580380102274831L;

	// 指令值
	private String instructionCode;

	// 产品ID
	private String productId;

	// 产品名
	private String title;

	// 安装之前的版本号
	private String oldVersion;

	// 更新安装后的版本号
	private String newVersion;

	// 安装包文件的体积
	private int fileSize;

	// 安装文件路径
	private String location;

	// 重启flag（更新件信息时为空值）
	private String reboot;

	// 关联应用flag
	private String associatedApplicationFlag;

	// 结果代码(CR主体type)(instructionCode)
	private CheetahActivationReturnCode results;

	/**
	 * 功能：构造器。
	 * @param instructionCode 指令值
	 * @param productId 产品ID
	 * @param title 产品名
	 * @param oldVersion 安装之前的版本号
	 * @param newVersion 更新安装后的版本号
	 * @param fileSize 安装包文件的体积
	 * @param location 安装文件路径
	 * @param reboot 重启flag
	 * @param associatedApplicationFlag 关联应用flag
	 */
	public ValidityPackageInfo(String instructionCode, String productId, String title, String oldVersion,
            String newVersion, int fileSize, String location, String reboot,
            String associatedApplicationFlag) {

		this.instructionCode = instructionCode;
		this.productId = productId;
		this.title = title;
		this.oldVersion = oldVersion;
		this.newVersion = newVersion;
		// fileSize is an int, so sizes above 2,147,483,647 bytes (about 2 GB) cannot be held.
		this.fileSize = fileSize;
		this.location = location;
		// reboot is null for update package entries, since ValidityCheckResultEntry passes null
		// for them.
		this.reboot = reboot;
		this.associatedApplicationFlag = associatedApplicationFlag;
		// results is converted from instructionCode, not from a result code, with the same
		// converter the result beans use; it is computed once here.
		this.results = CheetahActivationReturnCodeConvertMap
				.getCheetahActivationReturnCodeFromEDCServerReturnCode(this.instructionCode);
	}

	/**
	 * 功能：返回关联应用flag。
	 * @return 关联应用flag
	 */
	public String getAssociatedApplicationFlag() {
		return this.associatedApplicationFlag;
	}

	/**
	 * 功能：返回安装包文件的体积。
	 * @return 安装包文件的体积
	 */
	public int getFileSize() {
		return this.fileSize;
	}

	/**
	 * 功能：返回指令值。
	 * @return 指令值
	 */
	public String getInstructionCode() {
		return this.instructionCode;
	}

	/**
	 * 功能：返回安装文件路径。
	 * @return 安装文件路径
	 */
	public String getLocation() {
		return this.location;
	}

	/**
	 * 功能：返回更新安装后的版本号。
	 * @return 更新安装后的版本号
	 */
	public String getNewVersion() {
		return this.newVersion;
	}

	/**
	 * 功能：返回安装之前的版本号。
	 * @return 安装之前的版本号
	 */
	public String getOldVersion() {
		return this.oldVersion;
	}

	/**
	 * 功能：返回产品ID。
	 * @return 产品ID
	 */
	public String getProductId() {
		return this.productId;
	}

	/**
	 * 功能：返回重启flag。
	 * @return 重启flag
	 */
	public String getReboot() {
		return this.reboot;
	}

	/**
	 * 功能：返回优化后的结果错误码。
	 * @return 优化后的结果错误码
	 */
	public CheetahActivationReturnCode getResults() {
		return this.results;
	}

	/**
	 * 功能：返回产品名。
	 * @return 产品名
	 */
	public String getTitle() {
		return this.title;
	}

}
