/*
 * Carries proxy connection settings (host, port, credentials, NTLM domain and Kerberos realm, KDC
 * and configuration) and copies them into a ProxyInfo. Every field is assigned only in the
 * constructor, where each receives USE_DEFAULT_PROPERTIES, an empty string.
 */
package jp.co.velralio.advop.serverinstallui.bean;

import jp.co.velralio.advop.serverinstall.bean.ProxyInfo;

public class CheetahProxyInfo {

	private final String USE_DEFAULT_PROPERTIES = "";
	private String proxyHost, proxyPort, proxyUser, proxyPassword,
			proxyNtlmDomain, proxyKrb5Realm, proxyKrb5Kdc, proxyKrb5Conf;

	/**
	 * CheetahProxyInfo constructor.
	 */
	public CheetahProxyInfo() {
		this.proxyHost = USE_DEFAULT_PROPERTIES;
		this.proxyPort = USE_DEFAULT_PROPERTIES;
		this.proxyUser = USE_DEFAULT_PROPERTIES;
		this.proxyPassword = USE_DEFAULT_PROPERTIES;
		this.proxyNtlmDomain = USE_DEFAULT_PROPERTIES;
		this.proxyKrb5Realm = USE_DEFAULT_PROPERTIES;
		this.proxyKrb5Kdc = USE_DEFAULT_PROPERTIES;
		this.proxyKrb5Conf = USE_DEFAULT_PROPERTIES;
	}

	public String getProxyHost() {
		return this.proxyHost;
	}

	public String getProxyPort() {
		return this.proxyPort;
	}

	public String getProxyUser() {
		return this.proxyUser;
	}

	public String getProxyPassword() {
		return this.proxyPassword;
	}

	public String getProxyNtlmDomain() {
		return this.proxyNtlmDomain;
	}

	public String getProxyKrb5Realm() {
		return this.proxyKrb5Realm;
	}

	public String getProxyKrb5Kdc() {
		return this.proxyKrb5Kdc;
	}

	public String getProxyKrb5Conf() {
		return this.proxyKrb5Conf;
	}

	/**
	 * Copies all eight fields one-to-one, so on any instance of this class every proxy value in
	 * the returned ProxyInfo is an empty string.
	 */
	public ProxyInfo getProxyInfo() {
		ProxyInfo proxyInfo = new ProxyInfo();
		proxyInfo.setProxyHost(this.proxyHost);
		proxyInfo.setProxyPort(this.proxyPort);
		proxyInfo.setProxyUser(this.proxyUser);
		proxyInfo.setProxyPassword(this.proxyPassword);
		proxyInfo.setProxyNtlmDomain(this.proxyNtlmDomain);
		proxyInfo.setProxyKrb5Realm(this.proxyKrb5Realm);
		proxyInfo.setProxyKrb5Kdc(this.proxyKrb5Kdc);
		proxyInfo.setProxyKrb5Conf(this.proxyKrb5Conf);
		return proxyInfo;
	}

}
