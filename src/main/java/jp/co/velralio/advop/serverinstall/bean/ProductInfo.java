/*
 * Mutable serializable holder of a product id, product key and license UID.
 */
package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;

public class ProductInfo implements Serializable{
	private static final long serialVersionUID = -8645942590065445714L;
	/**
	 * All three fields start as empty strings rather than null, though the setters may store null.
	 */
	private String productID = "";
	private String productKey = "";
	private String licenseUID = "";

	public String getLicenseUID() {
		return licenseUID;
	}

	public String getProductID() {
		return productID;
	}

	public String getProductKey() {
		return productKey;
	}

	public void setLicenseUID(String licenseUID) {
		this.licenseUID = licenseUID;
	}

	public void setProductID(String productID) {
		this.productID = productID;
	}

	public void setProductKey(String productKey) {
		this.productKey = productKey;
	}
}
