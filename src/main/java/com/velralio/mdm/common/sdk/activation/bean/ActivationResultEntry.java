/*
 * Serializable value object for one entry of an activation result. Setters fill its id, title and
 * update time, and a getter/setter pair carries the per-device license result. Every field starts
 * as null, and each setter stores the very reference it receives.
 */
package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * アクティベーション結果のentry（id, title, updatedとデバイスごとの結果）を格納するクラス。
 */
public class ActivationResultEntry implements Serializable {

	private static final long serialVersionUID = -3187415734928764120L;

	private String id;

	private String title;

	private Date updated;

	/** デバイスごとのライセンス結果 */
	private ActivationResultOfDevice activationResultOfDevice;

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

	public ActivationResultOfDevice getActivationResultOfDevice() {
		// Null until set; the parser sets it when activation:licenseResultList closes.
		return activationResultOfDevice;
	}

	public void setActivationResultOfDevice(ActivationResultOfDevice activationResultOfDevice) {
		this.activationResultOfDevice = activationResultOfDevice;
	}
}
