/*
 * Serializable settings for one component: whether it is an activation target, its module ID, part
 * number, product ID and version, each as a string. No field is validated or given a default, so
 * each getter returns null until its setter has run.
 */
package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * コンポーネントの設定情報を保持するクラス
 */
public class ComponentPrefs implements Serializable {

	/**
	 * コンポーネントを活性化対象とするかの判定値.重要なし
	 */
	private String activated;
	/**
	 * コンポーネントを一意に識別する文字列
	 **/
	private String moduleId;
	/**
	 * デバイス購入の際の製品のパーツコード.重要なし
	 **/
	private String partNo;
	/**
	 * コンポーネントを一意に識別する文字列 ここでは、デバイスの製品型番のROM中情報を設定する
	 **/
	private String productId;
	/**
	 * コンポーネントのバージョン
	 */
	private String version;

	private static final long serialVersionUID = -25293355108152378L;

	public String getActivated() {
		return activated;
	}

	public String getModuleId() {
		return moduleId;
	}

	public String getPartNo() {
		return partNo;
	}

	public String getProductId() {
		return productId;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * Held as free text; this class does not treat the value as a boolean or check its form.
	 */
	public void setActivated(String activated) {
		this.activated = activated;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public void setPartNo(String partNo) {
		this.partNo = partNo;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public void setVersion(String version) {
		this.version = version;
	}

}
