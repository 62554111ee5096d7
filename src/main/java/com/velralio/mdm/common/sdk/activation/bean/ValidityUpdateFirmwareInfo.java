package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * 
 * ValidityUpdateFirmwareInfo.java
 * <p>
 * This class holds the information of a firmware component to be updated, included in a validity entry.
 *
 */
public class ValidityUpdateFirmwareInfo implements Serializable {

	/**
	 * Keep this value unchanged while the fields stay compatible, or previously serialized
	 * instances fail to deserialize.
	 */
	private static final long serialVersionUID = 4471877549617742534L;

	/** Component Category */
	private ComponentCategory componentCategory;

	/** File Size */
	private int fileSize;

	/** Instruction Code */
	private String instructionCode;

	/** Location */
	private String location;

	/** Module ID */
	private String moduleId;

	/** After-update Version */
	private String newVersion;

	/** Before-update Version */
	private String oldVersion;

	/** Title */
	private String title;

	/** Gets the component category.
	 * 
	 * @return The component category.
	 */
	public ComponentCategory getComponentCategory() {
		// The object fields, including this category, stay null until their setters are called.
		return componentCategory;
	}

	/** Gets the file size.
	 * 
	 * @return The file size.
	 */
	public int getFileSize() {
		// Returns 0 when setFileSize was never called, so a missing size and an empty file look
		// the same. As an int, the size cannot exceed 2,147,483,647.
		return fileSize;
	}

	/** Gets the instruction code.
	 * 
	 * @return The instruction code.
	 */
	public String getInstructionCode() {
		return instructionCode;
	}

	/** Gets the location.
	 * 
	 * @return The location.
	 */
	public String getLocation() {
		return location;
	}

	/** Gets the module id.
	 * 
	 * @return The module id.
	 */
	public String getModuleId() {
		return moduleId;
	}

	/** Gets the new version.
	 * 
	 * @return The new version.
	 */
	public String getNewVersion() {
		return newVersion;
	}

	/** Gets the old version.
	 * 
	 * @return The old version.
	 */
	public String getOldVersion() {
		return oldVersion;
	}

	/** Gets the title.
	 * 
	 * @return The title.
	 */
	public String getTitle() {
		return title;
	}

	/** Sets the component category.
	 * 
	 * @param componentCategory The component category.
	 */
	public void setComponentCategory(ComponentCategory componentCategory) {
		this.componentCategory = componentCategory;
	}

	/** Sets the file size.
	 * 
	 * @param fileSize The file size.
	 */
	public void setFileSize(int fileSize) {
		// Stored as given; negative values are not rejected.
		this.fileSize = fileSize;
	}

	/** Sets the instruction code.
	 * 
	 * @param instructionCode The instruction code.
	 */
	public void setInstructionCode(String instructionCode) {
		this.instructionCode = instructionCode;
	}

	/** Sets the location.
	 * 
	 * @param location The location.
	 */
	public void setLocation(String location) {
		this.location = location;
	}

	/** Sets the module id.
	 * 
	 * @param moduleId The module id.
	 */
	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	/** Sets the new version.
	 * 
	 * @param newVersion The new version.
	 */
	public void setNewVersion(String newVersion) {
		this.newVersion = newVersion;
	}

	/** Sets the old version.
	 * 
	 * @param oldVersion The old version.
	 */
	public void setOldVersion(String oldVersion) {
		this.oldVersion = oldVersion;
	}

	/** Sets the title.
	 * 
	 * @param title The title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

}
