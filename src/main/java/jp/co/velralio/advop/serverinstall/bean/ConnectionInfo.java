/*
 * Mutable serializable bundle of connection settings: two timeouts, an optional proxy and three
 * ServerInfo targets for activation, global and component access.
 */
package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;

public class ConnectionInfo implements Serializable{
	private static final long serialVersionUID = 927061015226910806L;
	/**
	 * Timeouts are kept as strings and start empty; nothing here parses them or checks their
	 * range.
	 */
	private String connectionTimeout = "";
	private String socketTimeout = "";
	/**
	 * The proxy and all three server entries are null until their setters are called.
	 */
	private ProxyInfo proxyInfo ;
	private ServerInfo serverInfoActivation;
	private ServerInfo serverInfoGlobal;
	private ServerInfo serverInfoComponent;
	
	public String getConnectionTimeout() {
		return connectionTimeout;
	}
	public ProxyInfo getProxyInfo() {
		return proxyInfo;
	}
	public ServerInfo getServerInfoActivation() {
		return serverInfoActivation;
	}
	public ServerInfo getServerInfoComponent() {
		return serverInfoComponent;
	}
	public ServerInfo getServerInfoGlobal() {
		return serverInfoGlobal;
	}
	public String getSocketTimeout() {
		return socketTimeout;
	}
	public void setConnectionTimeout(String connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}
	public void setProxyInfo(ProxyInfo proxyInfo) {
		this.proxyInfo = proxyInfo;
	}
	public void setServerInfoActivation(ServerInfo serverInfoActivation) {
		this.serverInfoActivation = serverInfoActivation;
	}
	public void setServerInfoComponent(ServerInfo serverInfoComponent) {
		this.serverInfoComponent = serverInfoComponent;
	}
	public void setServerInfoGlobal(ServerInfo serverInfoGlobal) {
		this.serverInfoGlobal = serverInfoGlobal;
	}
	public void setSocketTimeout(String socketTimeout) {
		this.socketTimeout = socketTimeout;
	}
}
