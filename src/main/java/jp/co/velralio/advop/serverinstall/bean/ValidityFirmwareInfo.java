package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;

/**
 * 功能：安装模块有效性检查结果的固件BEAN。
 */
public class ValidityFirmwareInfo  implements Serializable {

	/**
	 * Immutable: all fields are set in the constructor and there are no setters. The same class
	 * holds both selected and update firmware entries.
	 */
	private static final long serialVersionUID = 4471877549617742534L;

	// 指令值
	private String instructionCode;

	// 安装模块ID
	private String moduleId;

	// 安装模块名称
	private String title;

	// 安装之前的安装模块的版本号
	private String oldVersion;

	// 更新安装后的版本号
	private String newVersion;

	// 固件文件的体积
	private int fileSize;

	// 安装文件路径
	private String location;

	/**
	 * 功能：构造器。
	 * @param instructionCode 指令值
	 * @param moduleId 安装模块ID
	 * @param title 安装模块名称
	 * @param oldVersion 安装之前的安装模块的版本号
	 * @param newVersion 更新安装后的版本号
	 * @param fileSize 固件文件的体积
	 * @param location 安装文件路径
	 */
	public ValidityFirmwareInfo(String instructionCode, String moduleId, String title, String oldVersion,
            String newVersion, int fileSize,String location) {
		this.instructionCode = instructionCode;
		this.moduleId = moduleId;
		this.title = title;
		this.oldVersion = oldVersion;
		this.newVersion = newVersion;
		// fileSize is an int, so sizes above 2,147,483,647 bytes (about 2 GB) cannot be held.
		this.fileSize = fileSize;
		this.location = location;
	}

	/**
	 * 功能：返回固件文件的体积。
	 * @return 固件文件的体积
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
	 * 功能：返回安装路径。
	 * @return 安装路径
	 */
	public String getLocation() {
		return this.location;
	}

	/**
	 * 功能：返回安装模块ID。
	 * @return 安装模块ID
	 */
	public String getModuleId() {
		return this.moduleId;
	}

	/**
	 * 功能：返回更新安装后的版本号。
	 * @return 更新安装后的版本号
	 */
	public String getNewVersion() {
		return this.newVersion;
	}

	/**
	 * 功能：返回安装之前的安装模块的版本号。
	 * @return 安装之前的安装模块的版本号
	 */
	public String getOldVersion() {
		return this.oldVersion;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return this.title;
	}

}
