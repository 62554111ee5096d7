/*
 * Serializable bean pairing connection information with a list of product keys to look up. The
 * list starts empty and is returned as the stored object, so keys can be added in place;
 * connectionInfo starts null.
 */
package jp.co.velralio.advop.serverinstall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstall.bean.ConnectionInfo;

/**
 * {@link ICheetahActivationController}#getProductKeyInfoのパラメータクラス。
 * 
 */
public class RequestGetProductKeyInfo implements Serializable {

	private static final long serialVersionUID = -7857107119606908672L;

	private ConnectionInfo connectionInfo;

	/**
	 * A setter may replace this list with null, and the getter would then return null.
	 */
	private List<String> productKeyList = new ArrayList<>();

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public List<String> getProductKeyList() {
		return productKeyList;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public void setProductKeyList(List<String> productKeyList) {
		this.productKeyList = productKeyList;
	}

}
