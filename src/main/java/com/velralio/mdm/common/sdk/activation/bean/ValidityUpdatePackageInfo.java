package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * 
 * ValidityUpdatePackageInfo.java
 * <p>
 * This class holds the information of a package component to be updated, included in a validity entry.
 *
 */
public class ValidityUpdatePackageInfo implements Serializable {

	/**
	 * Keep this value unchanged while the fields stay compatible, or previously serialized
	 * instances fail to deserialize. Unlike ValiditySelectPackageInfo, this class has no reboot
	 * field.
	 */
	private static final long serialVersionUID = 5958595846168662090L;

	/** Associated Application Flag */
	private String associatedApplicationFlag;

	/** Component Category */
	private ComponentCategory componentCategory;

	/** File Size */
	private int fileSize;

	/** Instruction Code */
	private String instructionCode;

	/** Location */
	private String location;

	/** After-update Version */
	private String newVersion;

	/** Before-update Version */
	private String oldVersion;

	/** Product ID */
	private String productId;

	/** Title */
	private String title;

	/** Gets the associated application flag.
	 * 
	 * @return The associated application flag.
	 */
	public String getAssociatedApplicationFlag() {
		// Kept as the raw String given to the setter, not converted to a boolean; null if never
		// set.
		return associatedApplicationFlag;
	}

	/** Gets the component category.
	 * 
	 * @return The component category.
	 */
	public ComponentCategory getComponentCategory() {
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

	/** Gets the product id.
	 * 
	 * @return The product id.
	 */
	public String getProductId() {
		return productId;
	}

	/** Gets the title.
	 * 
	 * @return The title.
	 */
	public String getTitle() {
		return title;
	}

	/** Sets the associated application flag.
	 * 
	 * @param associatedApplicationFlag The associated application flag.
	 */
	public void setAssociatedApplicationFlag(String associatedApplicationFlag) {
		this.associatedApplicationFlag = associatedApplicationFlag;
	}

	/** Sets the component category.
	 * 
	 * @param componentCategory  The component category.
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

	/** Sets the product id.
	 * 
	 * @param productId The product id.
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/** Sets the title.
	 * 
	 * @param title The title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

}
