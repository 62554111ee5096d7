/*
 * Serializable, mutable settings for one server: URL, host name and base directory, a separate
 * host and directory for the connection check, and a user name and password, each a plain get/set
 * string property.
 */
package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;

/**
 * One server's settings. Every field starts as "", which makes the SDK fall back to its defaults.
 */
public class ServerInfo implements Serializable {
	private static final long serialVersionUID = -4473012953436406117L;
	/**
	 * Setters store whatever they receive, null included, so the empty-string start value holds
	 * only until a setter replaces it.
	 */
	private String url = "";
	private String hostname = "";
	/**
	 * The connection-check host and directory are separate fields from hostname and baseDir, so
	 * each can be set on its own.
	 */
	private String connectionCheckHostname = "";
	private String baseDir = "";
	private String connectionCheckBaseDir = "";
	private String username = "";
	private String password = "";

	public String getUrl() {
		return url;
	}
	public String getHostname() {
		return hostname;
	}
	public String getConnectionCheckHostname() {
		return connectionCheckHostname;
	}
	public String getBaseDir() {
		return baseDir;
	}
	/**
	 * Reads the value stored by setConnectionCheckBaseDir (the callers spell the two names
	 * differently).
	 */
	public String getConnectionCheckBasedir() {
		return connectionCheckBaseDir;
	}
	public String getUsername() {
		return username;
	}
	public String getPassword() {
		return password;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public void setHostname(String hostname) {
		this.hostname = hostname;
	}
	public void setConnectionCheckHostname(String connectionCheckHostname) {
		this.connectionCheckHostname = connectionCheckHostname;
	}
	public void setBaseDir(String baseDir) {
		this.baseDir = baseDir;
	}
	public void setConnectionCheckBaseDir(String connectionCheckBaseDir) {
		this.connectionCheckBaseDir = connectionCheckBaseDir;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public void setPassword(String password) {
		this.password = password;
	}
}
