package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * 
 * ValidityErrCauseDistributionPackage.java
 * <p>
 * It holds the product id and the version of an "errCauseDistributionPackage" item in validity information.
 *
 */
public class ValidityErrCauseDistributionPackage implements Serializable {

	private static final long serialVersionUID = -6316734017542870217L;

	/** Product ID */
	private String productId;

	/** Version */
	private String version;

	/** Sets the product id.
	 * 
	 * @param productId The product id.
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/** Sets the version.
	 * 
	 * @param version The version.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

}
