/*
 * Serializable license delivery feed. It combines a device's DeviceEntry, its list of
 * ComponentEntry items, a DeviceTypeJudgeEntry and a ValidityEntry, plus an id, a title and an
 * update time for the device-type judgement. Only three fields get starting values: the component
 * list starts empty, the title comes from a DefaultProperties constant and the time is the
 * construction time. Every other field starts null.
 */
package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.inner.DefaultProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ライセンスの配信に関する情報をもつクラス。
 */
public class DeviceFeed implements Serializable {
	
	/**
	 * コンポーネントリスト
	 */
	private List<ComponentEntry> componentEntryList = new ArrayList<ComponentEntry>();
	/**
	 * デバイスの情報
	 */
	private DeviceEntry deviceEntry;
	/**
	 * Both entries start null. Nothing in this class ties them to the judgement id, title or time
	 * fields below, so callers must keep them consistent.
	 */
	private DeviceTypeJudgeEntry deviceTypeJudgeEntry;
	private ValidityEntry validityEntry;

	private String idDeviceTypeJudge = null;

	private String titleDeviceTypeJudge = DefaultProperties.DEVICE_FEED_TITLE_DEVICE_TYPE_JUDGE;

	/**
	 * Holds the construction time until setUpdatedDeviceTypeJudge replaces it.
	 */
	private Date updatedDeviceTypeJudge = new Date();
    
	private static final long serialVersionUID = 6519150517129961444L;
    
	/**
	 * コンポーネントリストを追加する。
	 *
	 * @param index
	 *            コンポーネントリストを追加する
	 */
	public void addComponentEntry(ComponentEntry index) {
		// Appends to the current list reference with no null or duplicate check. It throws
		// NullPointerException if setComponentEntryList(null) was called earlier.
		this.componentEntryList.add(index);
	}

	/**
	 * コンポーネントリストを取得します。
	 * 
	 * @return the コンポーネントリスト
	 */
	public List<ComponentEntry> getComponentEntryList() {
		// Returns the internal list, not a copy, so the caller shares it with this feed.
		return componentEntryList;
	}

	/**
	 * デバイスの情報を取得します。
	 * 
	 * @return  the デバイスの情報
	 */
	public DeviceEntry getDeviceEntry() {
		return deviceEntry;
	}

	public DeviceTypeJudgeEntry getDeviceTypeJudgeEntry() {
		return deviceTypeJudgeEntry;
	}

	/**
	 * コードが認証結果を表す情報.
	 * 重要度 重要
	 * 
	 * @return
	 */
	public String getIdDeviceTypeJudge() {
		return idDeviceTypeJudge;
	}

	public String getTitleDeviceTypeJudge() {
		return titleDeviceTypeJudge;
	}

	public Date getUpdatedDeviceTypeJudge() {
		return updatedDeviceTypeJudge;
	}

	public ValidityEntry getValidityEntry() {
		return validityEntry;
	}

	/**
	 * コンポーネントリストを設定します。
	 * 
	 * @param componentEntryList the コンポーネントリストを設定
	 */
	public void setComponentEntryList(List<ComponentEntry> componentEntryList) {
		// Replaces the list reference as given; later addComponentEntry calls go into this list.
		this.componentEntryList = componentEntryList;
	}

	/**
	 * デバイスの情報を設定します。
	 * 
	 * @param deviceEntry  the デバイスの情報
	 */
	public void setDeviceEntry(DeviceEntry deviceEntry) {
		this.deviceEntry = deviceEntry;
	}

	public void setDeviceTypeJudgeEntry(DeviceTypeJudgeEntry deviceTypeJudgeEntry) {
		this.deviceTypeJudgeEntry = deviceTypeJudgeEntry;
	}

	/**
	 * コードが認証結果を表す情報
	 * 重要度 重要
	 * 
	 * @param idDeviceTypeJudge  the コードが認証結果を表す情報
	 */
	public void setIdDeviceTypeJudge(String idDeviceTypeJudge) {
		this.idDeviceTypeJudge = idDeviceTypeJudge;
	}


	/**
	 * @param titleDeviceTypeJudge  the titleDeviceTypeJudge to set
	 */
	public void setTitleDeviceTypeJudge(String titleDeviceTypeJudge) {
		this.titleDeviceTypeJudge = titleDeviceTypeJudge;
	}

	/**
	 * @param updatedDeviceTypeJudge  the updatedDeviceTypeJudge to set
	 */
	public void setUpdatedDeviceTypeJudge(Date updatedDeviceTypeJudge) {
		this.updatedDeviceTypeJudge = updatedDeviceTypeJudge;
	}

	public void setValidityEntry(ValidityEntry validityEntry) {
		this.validityEntry = validityEntry;
	}

}
