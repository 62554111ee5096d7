/*
 * Mutable bundle of what one device's component-judgement request is built from: the validity
 * entry naming the product to judge, the device entry, and the installed components.
 */
package com.velralio.mdm.common.sdk.activation.bean.inner;

import com.velralio.mdm.common.sdk.activation.bean.ComponentEntry;
import com.velralio.mdm.common.sdk.activation.bean.DeviceEntry;
import com.velralio.mdm.common.sdk.activation.bean.ValidityEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * コンポーネントの判定で1台分のリクエストXML(feed)を作るための情報。
 */
public class ComponentFeed {

	/** 判定対象の製品ID等 */
	private ValidityEntry validityEntry;

	/** デバイスの情報 */
	private DeviceEntry apparatusEntry;

	/** 導入済みコンポーネントのリスト */
	private List<ComponentEntry> componentEntryList = new ArrayList<ComponentEntry>();

	public ValidityEntry getValidityEntry() {
		return validityEntry;
	}

	public void setValidityEntry(ValidityEntry validityEntry) {
		this.validityEntry = validityEntry;
	}

	public DeviceEntry getApparatusEntry() {
		return apparatusEntry;
	}

	public void setApparatusEntry(DeviceEntry apparatusEntry) {
		this.apparatusEntry = apparatusEntry;
	}

	/**
	 * Returns the live list, which starts empty rather than null, so callers can add to it
	 * directly; after setComponentEntryList it is whatever list was passed in, null included.
	 */
	public List<ComponentEntry> getComponentEntryList() {
		return componentEntryList;
	}

	public void setComponentEntryList(List<ComponentEntry> componentEntryList) {
		this.componentEntryList = componentEntryList;
	}
}
