/*
 * Serializable request entry that lists the product IDs to check when judging a device type, with
 * an id, a title and an update date. The list starts empty and grows through addProductId. The
 * title starts from a DefaultProperties constant, the date is the construction time and the id is
 * null until setId runs.
 */
package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.inner.DefaultProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * ライセンスキーの認証を行いたい場合に必要なデバイスの機種製品IDの情報を格納するクラス。
 */
public class DeviceTypeJudgeEntry implements Serializable {
	
	/**ライセンスキーの認証を行うために確認する機種製品ID*/
	private List<String> productIdList = new ArrayList<String>();
	/**
	 * このDeviceTypeJudgeEntryを一意に特定するID。
	 */
	private String id = null;

	/**
	 * このDeviceTypeJudgeEntryの名称。
	 */
	private String title = DefaultProperties.DEVICE_TYPE_JUDGE_ENTRY_TITLE;
	/**
	 * このDeviceTypeJudgeEntryの更新日
	 */
	private Date updated = new Date();
	
	private static final long serialVersionUID = -8491806951776541010L;
	/**
	 * このクラスのインスタンスに対して、機種製品IDの追加を行います。
	 * @param productId 機種製品ID
	 */
	public void addProductId(String productId) {
		// No null or duplicate check: adding the same ID twice on a new entry gives a list of size
		// 2.
		this.productIdList.add(productId);
	}

	/**
	 * このDeviceTypeJudgeEntryを一意に特定するID。
	 * @return このDeviceTypeJudgeEntryを一意に特定するID。
	 */
	public String getId() {
		return id;
	}

	/**
	 * このクラスのインスタンスに設定された機種製品IDのリストを取得します。
	 * @return 機種製品IDのリスト。
	 */
	public List<String> getProductIdList() {
		// Returns the live list, so caller edits change this entry directly.
		return productIdList;
	}


	public String getTitle() {
		return title;
	}

	/**
	 * このDeviceTypeJudgeEntryの更新日
	 * @return このDeviceTypeJudgeEntryの更新日。
	 */
	public Date getUpdated() {
		return updated;
	}

	/**
	 * このDeviceTypeJudgeEntryを一意に特定するID。
	 * @param id このDeviceTypeJudgeEntryを一意に特定するID。
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * 機種製品IDのリストを設定します。
	 * @param productIdList 機種製品IDのリスト。
	 */
	public void setProductIdList(List<String> productIdList) {
		// Stores the reference as given. Passing null makes later addProductId calls throw
		// NullPointerException.
		this.productIdList = productIdList;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * このDeviceTypeJudgeEntryの更新日を設定します。
	 * @param updated このDeviceTypeJudgeEntryの更新日。
	 */
	public void setUpdated(Date updated) {
		// Overwrites the construction-time default; null is accepted and stored.
		this.updated = updated;
	}
}
