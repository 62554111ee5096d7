package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * ライセンスの情報を表す
 */
public class LicenseInfo implements Serializable{
	/**製品ID*/
	private String productId;
	/**アクティベーションキー値*/
	private String productKey;
	/**ライセンスを一意に識別する文字列*/
	private String licenseUid;
	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = -3617807487724849960L;
	/**
	 * このLicenseInfoに対応するライセンスを一意に識別する文字列を取得します。
	 * @return このLicenseInfoに対応するライセンスを一意に識別する文字列。
	 */
	public String getLicenseUid() {
		return licenseUid;
	}

	/**
	 * このLicenseInfoに対応する製品IDを取得します。
	 * @return このLicenseInfoに対応する製品ID値。
	 */
	public String getProductId() {
		return productId;
	}
	/**
	 * このLicenseInfoに対応するアクティベーションキー値を取得します。
	 * @return このLicenseInfoに対応するアクティベーションキー値。
	 */
	public String getProductKey() {
		return productKey;
	}
	/**
	 * このLicenseInfoに対応するライセンスを一意に識別する文字列を設定します。
	 * @param licenseUid このLicenseInfoに対応するライセンスを一意に識別する文字列。
	 */
	public void setLicenseUid(String licenseUid) {
		// No format or uniqueness check is made here; keeping licenseUid unique is up to whoever
		// sets it.
		this.licenseUid = licenseUid;
	}

	/**
	 * このLicenseInfoに対応する製品ID値の設定します。
	 * @param productId 製品ID。
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * このLicenseInfoに対応するアクティベーションキー値を設定します。
	 * @param productKey このLicenseInfoに対応するアクティベーションキー値。
	 */
	public void setProductKey(String productKey) {
		// The key is held as plain text and is written out whenever this object is serialized.
		this.productKey = productKey;
	}
}
