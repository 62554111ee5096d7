/*
 * Serializable holder for one activation request: the ComponentSystemInfo that identifies the SDK
 * host, plus the list of licenses to activate, with an id, a title and an update time. The title
 * starts from a DefaultProperties constant, updated starts at the construction time and the list
 * starts empty. id and componentSystemInfo stay null until they are set.
 */
package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.inner.DefaultProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 活性化を実行する場合に使うActivationEntryを表すクラス
 */
public class ActivationEntry implements Serializable{

	/**ActivationEntryを一意に特定するID重要なし*/
	private String id = null;
	/**ActivationEntryの名称重要なし*/
	private String title = DefaultProperties.ACTIVATION_ENTRY_TITLE;
	/**ActivationEntryの更新日*/
	private Date updated = new Date();
	/**SDK本体の身元を証明するための情報[必須]*/
	private ComponentSystemInfo componentSystemInfo;
	/**ActivationEntry中に活性化の対象のライセンスのリスト*/
	private List<LicenseInfo> licenseInfoList = new ArrayList<LicenseInfo>();

	private static final long serialVersionUID = 4069634561236987442L;

	/**
	 * 活性化の対象のライセンスを追加します。
	 * 
	 * @param index
	 *            追加する対象のライセンスのインスタンス
	 */
	public void addLicenseInfo(LicenseInfo index) {
		// Adds to whatever list is current, including one given to setLicenseInfoList, with no
		// null or duplicate check. Adding the same LicenseInfo twice leaves two entries.
		this.licenseInfoList.add(index);
	}

	/**
	 * SDK本体の身元を証明するための情報を取得します。
	 * 
	 * @return 	SDKコンポーネントの情報
	 */
	public ComponentSystemInfo getComponentSystemInfo() {
		return componentSystemInfo;
	}

	public String getId() {
		return id;
	}

	/**
	 * ActivationEntry中に活性化の対象のライセンスのリストを取得します。
	 * 
	 * @return 	活性化の対象のライセンス
	 */
	public List<LicenseInfo> getLicenseInfoList() {
		// Returns the internal list itself, not a copy, so a caller's changes show up in this
		// entry.
		return licenseInfoList;
	}

	public String getTitle() {
		return title;
	}

	public Date getUpdated() {
		return updated;
	}

	/**
	 * SDK本体の身元を証明するための情報を設定します。
	 * 
	 * @param componentSystemInfo
	 *            SDKコンポーネントの情報
	 */
	public void setComponentSystemInfo(ComponentSystemInfo componentSystemInfo) {
		this.componentSystemInfo = componentSystemInfo;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * ActivationEntry中に活性化の対象のライセンスのリストを設定します。
	 * 
	 * @param licenseInfoList
	 *            活性化の対象のライセンスのリスト
	 */
	public void setLicenseInfoList(List<LicenseInfo> licenseInfoList) {
		// Stores the reference as given. Passing null makes a later addLicenseInfo throw
		// NullPointerException.
		this.licenseInfoList = licenseInfoList;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setUpdated(Date updated) {
		this.updated = updated;
	}

}
