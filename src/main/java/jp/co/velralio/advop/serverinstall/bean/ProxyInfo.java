package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;

/**
 * 功能：代理服务器BEAN
 */
public class ProxyInfo implements Serializable {

	/**
	 * Every field starts as "" rather than null, so unset values read as empty; setters store
	 * whatever they are given, null included.
	 */
	private static final long serialVersionUID = 1382374613301142429L;

	// 代理主机地址
	private String proxyHost = "";

	// 代理主机端口
	private String proxyPort = "";

	// 用户名
	private String proxyUser = "";

	// 密码
	private String proxyPassword = "";

	// 域名
	private String proxyNtlmDomain = "";

	// 服务器名
	private String proxyKrb5Realm = "";

	// KDC(密钥分配中心)地址
	private String proxyKrb5Kdc = "";

	// KDC的配置文件
	private String proxyKrb5Conf = "";

	/**
	 * 功能：返回代理主机地址。
	 * @return the proxyHost
	 */
	public String getProxyHost() {
		return this.proxyHost;
	}

	/**
	 * 功能：设置代理主机地址。
	 * @param proxyHost 代理主机地址
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	/**
	 * 功能：返回KDC的配置文件。
	 * @return the proxyKrb5Conf
	 */
	public String getProxyKrb5Conf() {
		return this.proxyKrb5Conf;
	}

	/**
	 * 功能：设置KDC的配置文件。
	 * @param proxyKrb5Conf 代理KDC的配置文件
	 */
	public void setProxyKrb5Conf(String proxyKrb5Conf) {
		// The value is stored as given; nothing here reads the file or checks that it exists.
		this.proxyKrb5Conf = proxyKrb5Conf;
	}

	/**
	 * 功能：返回KDC（密钥分配中心）地址。
	 * @return the proxyKrb5Kdc
	 */
	public String getProxyKrb5Kdc() {
		return this.proxyKrb5Kdc;
	}

	/**
	 * 功能：设置KDC（密钥分配中心）地址。
	 * @param proxyKrb5Kdc KDC（密钥分配中心）地址
	 */
	public void setProxyKrb5Kdc(String proxyKrb5Kdc) {
		this.proxyKrb5Kdc = proxyKrb5Kdc;
	}

	/**
	 * 功能：返回服务器名。
	 * @return the proxyKrb5Realm
	 */
	public String getProxyKrb5Realm() {
		return this.proxyKrb5Realm;
	}

	/**
	 * 功能：设置服务器名。
	 * @param proxyKrb5Realm 服务器名
	 */
	public void setProxyKrb5Realm(String proxyKrb5Realm) {
		this.proxyKrb5Realm = proxyKrb5Realm;
	}

	/**
	 * 功能：返回域名。
	 * @return the proxyNtlmDomain
	 */
	public String getProxyNtlmDomain() {
		return this.proxyNtlmDomain;
	}

	/**
	 * 功能：设置域名。
	 * @param proxyNtlmDomain 域名
	 */
	public void setProxyNtlmDomain(String proxyNtlmDomain) {
		this.proxyNtlmDomain = proxyNtlmDomain;
	}

	/**
	 * 功能：返回密码。
	 * @return the proxyPassword
	 */
	public String getProxyPassword() {
		return this.proxyPassword;
	}

	/**
	 * 功能：设置密码。
	 * @param proxyPassword 密码
	 */
	public void setProxyPassword(String proxyPassword) {
		this.proxyPassword = proxyPassword;
	}

	/**
	 * 功能：返回代理主机端口。
	 * @return the proxyPort
	 */
	public String getProxyPort() {
		return this.proxyPort;
	}

	/**
	 * 功能：设置代理主机端口。
	 * @param proxyPort 代理主机端口
	 */
	public void setProxyPort(String proxyPort) {
		// The port is kept as text, with no check that it is numeric or within 0-65535.
		this.proxyPort = proxyPort;
	}

	/**
	 * 功能：返回用户名。
	 * @return the proxyUser
	 */
	public String getProxyUser() {
		return this.proxyUser;
	}

	/**
	 * 功能：设置用户名。
	 * @param proxyUser 用户名
	 */
	public void setProxyUser(String proxyUser) {
		this.proxyUser = proxyUser;
	}
}
