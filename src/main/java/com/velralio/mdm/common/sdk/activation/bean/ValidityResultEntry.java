package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 
 * ValidityResultEntry.java
 * <p>
 * This class presents an entry of validity information.
 *
 */
public class ValidityResultEntry implements Serializable {


	/**
	 * Writing an entry also writes every field it holds, so each stored list, Date, exception and
	 * nested object must itself be serializable, or serialization fails with
	 * NotSerializableException.
	 */
	private static final long serialVersionUID = 6328390098746686492L;

	/** The activation error information. */
	private SdkActivationException exception;

	/** ID */
	private String id;

	/** Request ID */
	private String requestId;

	/** Result Code */
	private String resultCode;

	/** Serial Number */
	private String serialNo;

	/** Title */
	private String title;

	/** Updated */
	private Date updated;

	/** Validity Detail Error Information */
	private ValidityDetailErrInfo validityDetailErrInfo;

	/** Validity Machine Configuration List */
	private ValidityMachineConfigList validityMachineConfigList;

	/** Package Information List to be selected */
	private List<ValiditySelectPackageInfo> validitySelectPackageInfoList = new ArrayList<ValiditySelectPackageInfo>();

	/** Firmware Information List to be selected */
	private List<ValiditySelectFirmwareInfo> validitySelectFirmwareInfoList = new ArrayList<ValiditySelectFirmwareInfo>();

	/** Package information list to be updated. */
	private List<ValidityUpdatePackageInfo> validityUpdatePackageInfoList = new ArrayList<ValidityUpdatePackageInfo>();

	/** Firmware information list to be updated. */
	private List<ValidityUpdateFirmwareInfo> validityUpdateFirmwareInfoList = new ArrayList<ValidityUpdateFirmwareInfo>();

	/** Adds the validity select firmware info.
	 * 
	 * @param validitySelectFirmwareInfo The validity select firmware info.
	 */
	public void addValiditySelectFirmwareInfo(ValiditySelectFirmwareInfo validitySelectFirmwareInfo) {
		// The four add methods append to whichever list is held at the time. Null elements and
		// duplicates are accepted as they are. If a setter has stored null, the matching add call
		// throws NullPointerException.
		this.validitySelectFirmwareInfoList.add(validitySelectFirmwareInfo);
	}

	/** Add the validity select package info.
	 * 
	 * @param validitySelectPackageInfo The validity select package info.
	 */
	public void addValiditySelectPackageInfo(ValiditySelectPackageInfo validitySelectPackageInfo) {
		this.validitySelectPackageInfoList.add(validitySelectPackageInfo);
	}

	/** Adds the validity update firmware info.
	 * 
	 * @param validityUpdateFirmwareInfo The validity update firmware info.
	 */
	public void addValidityUpdateFirmwareInfo(ValidityUpdateFirmwareInfo validityUpdateFirmwareInfo) {
		this.validityUpdateFirmwareInfoList.add(validityUpdateFirmwareInfo);
	}

	/** Add the validity update package info.
	 * 
	 * @param validityUpdatePackageInfo The validity update package info.
	 */
	public void addValidityUpdatePackageInfo(ValidityUpdatePackageInfo validityUpdatePackageInfo) {
		this.validityUpdatePackageInfoList.add(validityUpdatePackageInfo);
	}

	/** Gets the exception.
	 * 
	 * @return The exception.
	 */
	public SdkActivationException getException() {
		// Null unless setException has been called; nothing in this class ties it to the result
		// code.
		return exception;
	}

	/** Gets the id.
	 * 
	 * @return  The id.
	 */
	public String getId() {
		return id;
	}

	/** Gets the request id.
	 * 
	 * @return The request id.
	 */
	public String getRequestId() {
		return requestId;
	}

	/** Gets the result code.
	 * 
	 * @return The result code.
	 */
	public String getResultCode() {
		return resultCode;
	}

	/** Gets the serial no.
	 * 
	 * @return The serial no.
	 */
	public String getSerialNo() {
		return serialNo;
	}

	/** Gets the title.
	 * 
	 * @return The title.
	 */
	public String getTitle() {
		return title;
	}

	/** Gets the updated.
	 * 
	 * @return The updated.
	 */
	public Date getUpdated() {
		// Returns the stored Date itself, not a copy, so changing the returned object changes this
		// entry.
		return updated;
	}

	/** Gets the validity detail err info.
	 * 
	 * @return The validity detail err info.
	 */
	public ValidityDetailErrInfo getValidityDetailErrInfo() {
		return validityDetailErrInfo;
	}

	/** Gets the validity machine config list.
	 * 
	 * @return The validity machine config list.
	 */
	public ValidityMachineConfigList getValidityMachineConfigList() {
		// Null until set; unlike the four lists, this object is not created up front.
		return validityMachineConfigList;
	}

	/** Gets the validity select firmware info list.
	 * 
	 * @return The validity select firmware info list.
	 */
	public List<ValiditySelectFirmwareInfo> getValiditySelectFirmwareInfoList() {
		// The list getters return the live list, never a copy, so changes made through the
		// returned list show up in this entry. On a new entry each list is empty rather than null.
		return validitySelectFirmwareInfoList;
	}

	/** Gets the validity select package info list.
	 * 
	 * @return The validity select package info list.
	 */
	public List<ValiditySelectPackageInfo> getValiditySelectPackageInfoList() {
		return validitySelectPackageInfoList;
	}

	/** Gets the validity update firmware info list.
	 * 
	 * @return The validity update firmware info list.
	 */
	public List<ValidityUpdateFirmwareInfo> getValidityUpdateFirmwareInfoList() {
		return validityUpdateFirmwareInfoList;
	}

	/** Gets the validity update package info list.
	 * 
	 * @return The validity update package info list.
	 */
	public List<ValidityUpdatePackageInfo> getValidityUpdatePackageInfoList() {
		return validityUpdatePackageInfoList;
	}

	/** Sets the exception.
	 * 
	 * @param exception The exception.
	 */
	public void setException(SdkActivationException exception) {
		this.exception = exception;
	}

	/** Sets the id.
	 * 
	 * @param id The id.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/** Sets the request id.
	 * 
	 * @param requestId The request id.
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	/** Sets the result code.
	 * 
	 * @param resultCode The result code.
	 */
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	/** Sets the serial no.
	 * 
	 * @param serialNo The serial no.
	 */
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	/** Sets the title.
	 * 
	 * @param title The title.
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/** Sets the updated.
	 * 
	 * @param updated The updated.
	 */
	public void setUpdated(Date updated) {
		// Keeps a reference to the given Date, so later changes to it by the caller also change
		// this entry.
		this.updated = updated;
	}

	/** Sets the validity detail err info.
	 * 
	 * @param validityDetailErrInfo The validity detail err info.
	 */
	public void setValidityDetailErrInfo(ValidityDetailErrInfo validityDetailErrInfo) {
		this.validityDetailErrInfo = validityDetailErrInfo;
	}

	/** Sets the validity machine config list.
	 * 
	 * @param validityMachineConfigList The validity machine config list.
	 */
	public void setValidityMachineConfigList(ValidityMachineConfigList validityMachineConfigList) {
		this.validityMachineConfigList = validityMachineConfigList;
	}

	/** Sets the validity select firmware info list.
	 * 
	 * @param validitySelectFirmwareInfoList The validity select firmware info list.
	 */
	public void setValiditySelectFirmwareInfoList(List<ValiditySelectFirmwareInfo> validitySelectFirmwareInfoList) {
		// The list setters keep the given list itself, so later add calls also change the caller's
		// list. Passing null makes the getter return null and the matching add method throw.
		this.validitySelectFirmwareInfoList = validitySelectFirmwareInfoList;
	}

	/** Sets the validity select package info list.
	 * 
	 * @param validitySelectPackageInfoList The validity select package info list.
	 */
	public void setValiditySelectPackageInfoList(List<ValiditySelectPackageInfo> validitySelectPackageInfoList) {
		this.validitySelectPackageInfoList = validitySelectPackageInfoList;
	}

	/** Sets the validity update firmware info list.
	 * 
	 * @param validityUpdateFirmwareInfoList The validity update firmware info list.
	 */
	public void setValidityUpdateFirmwareInfoList(List<ValidityUpdateFirmwareInfo> validityUpdateFirmwareInfoList) {
		this.validityUpdateFirmwareInfoList = validityUpdateFirmwareInfoList;
	}

	/** Sets the validity update package info list.
	 * 
	 * @param validityUpdatePackageInfoList The validity update package info list.
	 */
	public void setValidityUpdatePackageInfoList(List<ValidityUpdatePackageInfo> validityUpdatePackageInfoList) {
		this.validityUpdatePackageInfoList = validityUpdatePackageInfoList;
	}

}
