package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * 
 * ValidityNeedToSystemCopy.java
 * <p>
 * It holds the module id and the version from of a "needToSystemCopy" item in validity information.
 *
 */
public class ValidityNeedToSystemCopy implements Serializable {

	/**
	 * Keep this value unchanged while the fields stay compatible; changing it makes previously
	 * serialized instances fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 2353798927333171493L;

	/** Module ID */
	private String moduleId;

	/** Version From */
	private String versionFrom;

	/** Gets the module id.
	 * 
	 * @return Module id.
	 */
	public String getModuleId() {
		// Both fields stay null until set, and neither setter checks the value it is given.
		return moduleId;
	}

	/** Gets the version from.
	 * 
	 * @return The version from.
	 */
	public String getVersionFrom() {
		return versionFrom;
	}

	/** Sets the module id.
	 * 
	 * @param moduleId The module id.
	 */
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	/** Sets the version from.
	 * 
	 * @param versionFrom The version from.
	 */
	public void setVersionFrom(String versionFrom) {
		this.versionFrom = versionFrom;
	}

}
