/*
 * Serializable request wrapping a single ConnectionInfo for connecting to a server; the field
 * starts null until setConnectionInfo is called and is returned as stored.
 */
package jp.co.velralio.advop.serverinstall;

import java.io.Serializable;

import jp.co.velralio.advop.serverinstall.bean.ConnectionInfo;

/**
 * {@link ICheetahActivationController}#connectServerのパラメータクラス。
 * 
 */
public class RequestConnectServer implements Serializable {

	private static final long serialVersionUID = 2219566208356371893L;

	private ConnectionInfo connectionInfo;

	public ConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public void setConnectionInfo(ConnectionInfo connectionInfo) {
		this.connectionInfo = connectionInfo;
	}

}
