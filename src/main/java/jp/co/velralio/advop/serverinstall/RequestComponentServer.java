/*
 * Serializable bean that carries client, connection and device information together with product
 * ID and component lists for the component-server checks. Both lists start empty and are returned
 * as the stored objects, so callers may fill them in place. The three info objects start null.
 */
package jp.co.velralio.advop.serverinstall;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstall.bean.ClientInfo;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstall.bean.ConnectionInfo;
import jp.co.velralio.advop.serverinstall.bean.DeviceInfo;

/**
 * {@link ICheetahActivationController}#componentJudgmentおよび
 * {@link ICheetahActivationController}#deviceAndComponentJudgmentのパラメータクラス。
 * 
 */
public class RequestComponentServer implements Serializable {

	private static final long serialVersionUID = 361281124635093853L;

	private ClientInfo clientInfo;

	private ConnectionInfo connectionInfo;

	private DeviceInfo deviceInfo;

	/**
	 * These product IDs are the ones sent to the component server to look up component IDs,
	 * according to the interface contract.
	 */
	private List<String> productIdList = new ArrayList<>();

	private List<ComponentInfo> componentInfoList = new ArrayList<>();

	public ClientInfo getClientInfo() {
		return clientInfo;
	}

	public List<ComponentInfo> getComponentInfoList() {
		return componentInfoList;
	}

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public List<String> getProductIdList() {
		return productIdList;
	}

	public void setClientInfo(ClientInfo clientInfo) {
		this.clientInfo = clientInfo;
	}

	/**
	 * The list is stored as given, with no copy or null check, so later changes to it by the
	 * caller show through.
	 */
	public void setComponentInfoList(List<ComponentInfo> componentInfoList) {
		this.componentInfoList = componentInfoList;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public void setProductIdList(List<String> productIdList) {
		this.productIdList = productIdList;
	}

}
