/*
 * Mutable holder for what one device's device-type judgement request is built from: an id, a title
 * and an update time for the feed, the entry naming the device-type product to judge, and the
 * device entry.
 */
package com.velralio.mdm.common.sdk.activation.bean.inner;

import com.velralio.mdm.common.sdk.activation.bean.DeviceEntry;
import com.velralio.mdm.common.sdk.activation.bean.DeviceTypeJudgeEntry;

import java.util.Date;

/**
 * デバイスの判定で1台分のリクエストXML(feed)を作るための情報。
 */
public class DeviceTypeJudgeFeed {

	private String id;

	private String title;

	/**
	 * Holds the Date reference given to setUpdated, and the getter returns that same object, so
	 * changing it afterwards changes this feed too.
	 */
	private Date updated;

	/** 判定対象の機種製品ID */
	private DeviceTypeJudgeEntry deviceTypeJudgeEntry;

	/** デバイスの情報 */
	private DeviceEntry apparatusEntry;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Date getUpdated() {
		return updated;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public DeviceTypeJudgeEntry getDeviceTypeJudgeEntry() {
		return deviceTypeJudgeEntry;
	}

	public void setDeviceTypeJudgeEntry(DeviceTypeJudgeEntry deviceTypeJudgeEntry) {
		this.deviceTypeJudgeEntry = deviceTypeJudgeEntry;
	}

	public DeviceEntry getApparatusEntry() {
		return apparatusEntry;
	}

	public void setApparatusEntry(DeviceEntry apparatusEntry) {
		this.apparatusEntry = apparatusEntry;
	}
}
