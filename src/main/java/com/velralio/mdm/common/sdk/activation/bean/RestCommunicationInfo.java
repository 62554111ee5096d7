package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.inner.SdkActivationUtility;

import java.io.Serializable;

/**
 * The communication information for REST.
 *
 */

public class RestCommunicationInfo implements Cloneable, Serializable {

    /**
     * Fixed so that serialized instances stay readable. Changing it breaks deserialization of data
     * written earlier.
     */
    private static final long  serialVersionUID = -5921678411972298184L;

    /** The basedir setting. */
    private String             basedir          = "";
    /** The connection check basedir setting. */
    private String             connectionCheckBasedir  = "";

    /** The connection check hostname setting. */
    private String             connectionCheckHostname = "";

    /** The hostname setting. */
    private String             hostname         = "";

    /** The httpType setting. */
    private Boolean            httpType;

    /** The password setting. */
    private String             password         = "";

    /** The proxy host. */
    private String             proxyHost        = "";

    /** The kerberos conf. */
    private String             proxyKrb5Conf;

    /** The kerberos host. */
    private String             proxyKrb5Kdc;

    /** The kerberos realm. */
    private String             proxyKrb5Realm;

    /** The ntlm domain. */
    private String             proxyNtlmDomain;

    /** The proxy password. */
    private String             proxyPassword    = "";

    /** The proxy port. */
    private String             proxyPort        = "";

    /** The proxy user. */
    private String             proxyUser        = "";

    /** The connection timeout. */
    private String             connectionTimeout = "";

    /** The socket timeout. */
    private String             socketTimeout     = "";

    /** The rest URL. */
    private String             url              = "";

    /** The username setting. */
    private String             username         = "";

    /**
     * Clone
     *
     * @return restCommunicationInfo
     */
    public RestCommunicationInfo clone() {
        RestCommunicationInfo restCommunicationInfo = null;
        try {
            // Object.clone makes a shallow field copy. That is enough here because every field is
            // a String or Boolean, both immutable, so the copy shares no mutable state.
            restCommunicationInfo = (RestCommunicationInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            // The class implements Cloneable, so super.clone() does not throw here. Only if that
            // changes would this path run and the method return null.
            e.printStackTrace();
        }
        return restCommunicationInfo;
    }

    /**
     * Gets the basedir setting.
     *
     * @return the Basedir.
     */
    public String getBaseDir() {
        // Most string settings here start as the empty string, not null, so getters return ""
        // until a setter is called.
        return this.basedir;
    }

    /**
     * Gets the connection check basedir setting.
     *
     * @return the Basedir.
     */
    public String getConnectCheckBaseDir() {
        return this.connectionCheckBasedir;
    }

    /**
     * Gets the connection check hostname setting.
     *
     * @return the hostname.
     */
    public String getConnectCheckHostName() {
        return this.connectionCheckHostname;
    }

    /**
     * Gets the connection timeout.
     *
     * @return the connection timeout.
     */
    public String getConnectionTimeout() {
        // Kept as text, with no parsing or range check in this class. It defaults to the empty
        // string.
        return this.connectionTimeout;
    }

    /**
     * Gets the hostname setting.
     *
     * @return the hostname.
     */
    public String getHostName() {
        return this.hostname;
    }

    /**
     * Gets the HTTP type setting.
     *
     * @return the HTTP type.
     */
    public String getHttpType() {
        // The HTTP type is held as a Boolean and is null until setHttpType is called. Each read
        // converts it with SdkActivationUtility.getHttptypeString, so the getter and setter types
        // differ.
        return SdkActivationUtility.getHttptypeString(this.httpType);
    }

    /**
     * Gets the password setting.
     *
     * @return the password.
     */
    public String getPassword() {
        return this.password;
    }

    /**
     * Gets the proxy host.
     *
     * @return proxyHost
     */
    public String getProxyHost() {
        return this.proxyHost;
    }

    /**
     * Gets the kerberos conf.
     *
     * @return the kerberos conf.
     */
    public String getProxyKrb5Conf() {
        // Unlike most string settings here, the Kerberos and NTLM fields have no initializer and
        // read null until set.
        return this.proxyKrb5Conf;
    }

    /**
     * Gets the kerberos host.
     *
     * @return the kerberos host.
     */
    public String getProxyKrb5Kdc() {
        return this.proxyKrb5Kdc;
    }

    /**
     * Gets the kerberos realm.
     *
     * @return the kerberos realm.
     */
    public String getProxyKrb5Realm() {
        return this.proxyKrb5Realm;
    }

    /**
     * Gets the ntlm domain.
     *
     * @return the ntlm domain.
     */
    public String getProxyNtlmDomain() {
        return this.proxyNtlmDomain;
    }

    /**
     * Gets the proxy password.
     *
     * @return the proxy password.
     */
    public String getProxyPassword() {
        return this.proxyPassword;
    }

    /**
     * Gets the proxy port.
     *
     * @return the proxy port.
     */
    public String getProxyPort() {
        return this.proxyPort;
    }

    /**
     * Gets the proxy user.
     *
     * @return the proxy user.
     */
    public String getProxyUser() {
        return this.proxyUser;
    }

    /**
     * Gets the socket timeout.
     *
     * @return the socket timeout.
     */
    public String getSocketTimeout() {
        // Socket timeout is kept as text with an empty-string default, and nothing here checks
        // that it is numeric.
        return this.socketTimeout;
    }

    /**
     * Gets the REST URL.
     *
     * @return the REST URL.
     */
    public String getUrl() {
        return this.url;
    }

    /**
     * Gets the username setting.
     *
     * @return the username.
     */
    public String getUsername() {
        return this.username;
    }

    /**
     * Sets the basedir setting.
     *
     * @param basedir the basedir to set.
     */
    public void setBaseDir(String basedir) {
        // Setters store the argument as given. Passing null replaces the empty-string default, so
        // the matching getter can then return null.
        this.basedir = basedir;
    }

    /**
     * Sets the connection check basedir setting.
     *
     * @param basedir the basedir for connection check to set.
     */
    public void setConnectionCheckBaseDir(String basedir) {
        this.connectionCheckBasedir = basedir;
    }

    /**
     * Sets the connection check hostname setting.
     *
     * @param hostname the hostname for connection check to set.
     */
    public void setConnectionCheckHostName(String hostname) {
        this.connectionCheckHostname = hostname;
    }

    /**
     * Sets the connection timeout setting.
     *
     * @param connectionTimeout the connectionTimeout to set.
     */
    public void setConnectionTimeout(String connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    /**
     * Sets the hostname setting.
     *
     * @param hostname the hostname to set.
     */
    public void setHostName(String hostname) {
        this.hostname = hostname;
    }

    /**
     * Sets the HTTP type setting.
     *
     * @param httpType the HTTP type to set.
     */
    public void setHttpType(Boolean httpType) {
        // Takes a Boolean, so null is accepted and is passed on to getHttptypeString when read.
        this.httpType = httpType;
    }

    /**
     * Sets the password setting.
     *
     * @param password the password to set.
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Sets the proxy host.
     *
     * @param proxyHost the proxyHost to set.
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * Sets the kerberos conf.
     *
     * @param proxyKrb5Conf the kerberos conf to set.
     */
    public void setProxyKrb5Conf(String proxyKrb5Conf) {
        this.proxyKrb5Conf = proxyKrb5Conf;
    }

    /**
     * Sets the kerberos host.
     *
     * @param proxyKrb5Kdc the kerberos host to set.
     */
    public void setProxyKrb5Kdc(String proxyKrb5Kdc) {
        this.proxyKrb5Kdc = proxyKrb5Kdc;
    }

    /**
     * Sets the kerberos realm.
     *
     * @param proxyKrb5Realm the kerberos realm to set.
     */
    public void setProxyKrb5Realm(String proxyKrb5Realm) {
        this.proxyKrb5Realm = proxyKrb5Realm;
    }

    /**
     * Sets the ntlm domain.
     *
     * @param proxyNtlmDomain the ntlm domain to set.
     */
    public void setProxyNtlmDomain(String proxyNtlmDomain) {
        this.proxyNtlmDomain = proxyNtlmDomain;
    }

    /**
     * Sets the proxy password.
     *
     * @param proxyPassword the proxy password to set.
     */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Sets the proxy port.
     *
     * @param proxyPort the proxy port to set.
     */
    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Sets the proxy user.
     *
     * @param proxyUser the proxy user to set.
     */
    public void setProxyUser(String proxyUser) {
        this.proxyUser = proxyUser;
    }

    /**
     * Sets the socket timeout.
     *
     * @param socketTimeout the socket timeout to set.
     */
    public void setSocketTimeout(String socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Sets the REST URL.
     *
     * @param url the REST URL to set.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * Sets the username setting.
     *
     * @param username the username to set.
     */
    public void setUsername(String username) {
        this.username = username;
    }
}
