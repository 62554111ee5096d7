/*
 * Serializable parameter bean for activation. downloadPath starts as "" and productInfoList as an
 * empty list, so their getters return non-null values until a setter stores null. connectionInfo
 * and deviceInfo start null. Getters and setters pass references straight through, so the returned
 * product list can be filled in place.
 */
package jp.co.velralio.advop.serverinstall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstall.bean.ConnectionInfo;
import jp.co.velralio.advop.serverinstall.bean.DeviceInfo;
import jp.co.velralio.advop.serverinstall.bean.ProductInfo;

/**
 * {@link ICheetahActivationController}#activateのパラメータクラス。
 * 
 */
public class RequestActivation implements Serializable {

	/**
	 * A fixed serialVersionUID keeps stored or transmitted instances readable as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 7731088746747089749L;

	private ConnectionInfo connectionInfo;

	private DeviceInfo deviceInfo;

	private String downloadPath = "";

	private List<ProductInfo> productInfoList = new ArrayList<>();

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public String getDownloadPath() {
		return downloadPath;
	}

	public List<ProductInfo> getProductInfoList() {
		return productInfoList;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setDownloadPath(String downloadPath) {
		this.downloadPath = downloadPath;
	}

	public void setProductInfoList(List<ProductInfo> productInfoList) {
		this.productInfoList = productInfoList;
	}

}
