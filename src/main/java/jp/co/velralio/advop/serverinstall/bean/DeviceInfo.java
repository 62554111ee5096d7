/*
 * Mutable serializable holder for a device's id2Code, language, lock code, model code and serial
 * number, each null until set. It has plain getters and setters only, with no validation or
 * defaults, so a partly filled instance is possible.
 */
package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
	private static final long serialVersionUID = -3662629524312319077L;
	private String id2Code;
	private String language;
	private String lockCode;
	private String modelCode;
	private String serialNo;

	public String getId2Code() {
		return id2Code;
	}

	public String getLanguage() {
		return language;
	}

	public String getLockCode() {
		return lockCode;
	}

	public String getModelCode() {
		return modelCode;
	}

	public String getSerialNo() {
		return serialNo;
	}

	public void setId2Code(String id2Code) {
		this.id2Code = id2Code;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLockCode(String lockCode) {
		this.lockCode = lockCode;
	}

	public void setModelCode(String modelCode) {
		this.modelCode = modelCode;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
}
