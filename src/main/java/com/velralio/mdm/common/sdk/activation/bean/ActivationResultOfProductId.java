/*
 * Serializable result for one product ID: the ID, the activation outcome and the remaining license
 * count, all held as strings. results and licenseRemain are never parsed or checked here, so any
 * numeric meaning is left to the code that reads them.
 */
package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * 実際の活性化結果を格納するクラス
 */
public class ActivationResultOfProductId implements Serializable {

	/**機種別製品コード*/
	private String productId;
	/**活性化の結果。SdkActivationResultクラスの数値を利用する。*/
	private String results;
	/**ライセンスの残数。*/
	private String licenseRemain;

	private static final long serialVersionUID = -3122864314619636381L;

	public String getLicenseRemain() {
		return licenseRemain;
	}

	public String getProductId() {
		return productId;
	}
	/**
	 * 活性化の結果を取得します。
	 * @return 活性化の結果。
	 */
	public String getResults() {
		return results;
	}

	public void setLicenseRemain(String licenseRemain) {
		this.licenseRemain = licenseRemain;
	}
	/**
	 * デバイスの製品ID値の設定します。
	 * @param productId デバイスの製品ID値。
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}
	
	/**
	 * 活性化の結果の設定　SdkActivationResultクラスの数値を利用する。
	 * @param results 活性化の結果。
	 */
	public void setResults(String results) {
		// Stored exactly as given, with no check that the text is one of the expected result
		// codes.
		this.results = results;
	}

}
