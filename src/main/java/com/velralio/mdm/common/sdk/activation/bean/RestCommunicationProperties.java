package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.inner.SdkActivationUtility;

import java.io.Serializable;

/**
 * Hold REST information.<br>
 *
 */

public class RestCommunicationProperties implements Cloneable, Serializable {

    /**
     * Fixed so that serialized instances stay readable. Changing it makes older serialized data
     * fail with InvalidClassException.
     */
    private static final long serialVersionUID                   = -3213419998002618625L;

    /** The HTTP type for activation connection check server. */
    private Boolean           httptypeActivationConnectCheckServer;

    /** The hostname for activation connection check server. */
    private String            hostnameActivationConnectCheckServer;

    /** The username for activation connection check server. */
    private String            usernameActivationConnectCheckServer;

    /** The password for activation connection check server. */
    private String            passwordActivationConnectCheckServer;

    /** The basedir for activation connection check server. */
    private String            basedirActivationConnectCheckServer;

    /** The HTTP type for activation server. */
    private Boolean           httptypeActivationServer;

    /** The hostname for activation server. */
    private String            hostnameActivationServer;

    /** The username for activation server. */
    private String            usernameActivationServer;

    /** The password for activation server. */
    private String            passwordActivationServer;

    /** The basedir for activation server. */
    private String            basedirActivationServer;

    /** The HTTP type for component connection check server. */
    private Boolean           httptypeComponentConnectCheckServer;

    /** The hostname for component connection check server. */
    private String            hostnameComponentConnectCheckServer;

    /** The username for component connection check server. */
    private String            usernameComponentConnectCheckServer;

    /** The password for component connection check server. */
    private String            passwordComponentConnectCheckServer;

    /** The basedir for component connection check server. */
    private String            basedirComponentConnectCheckServer;

    /** The HTTP type for component server. */
    private Boolean           httptypeComponentServer;

    /** The hostname for component server. */
    private String            hostnameComponentServer;

    /** The username for component server. */
    private String            usernameComponentServer;

    /** The password for component server. */
    private String            passwordComponentServer;

    /** The basedir for component server. */
    private String            basedirComponentServer;

    /** The HTTP type for global connection check server. */
    private Boolean           httptypeGlobalConnectCheckServer;

    /** The hostname for global connection check server. */
    private String            hostnameGlobalConnectCheckServer;

    /** The username for global connection check server. */
    private String            usernameGlobalConnectCheckServer;

    /** The password for global connection check server. */
    private String            passwordGlobalConnectCheckServer;

    /** The basedir for global connection check server. */
    private String            basedirGlobalConnectCheckServer;

    /** The password for global server. */
    private String            passwordGlobalServer;

    /** The username for global server. */
    private String            usernameGlobalServer;

    /** The proxy host. */
    private String            proxyHost;

    /** The kerberos conf. */
    private String            proxyKrb5Conf;

    /** The kerberos host. */
    private String            proxyKrb5Kdc;

    /** The kerberos realm. */
    private String            proxyKrb5Realm;

    /** The ntlm domain. */
    private String            proxyNtlmDomain;

    /** The proxy password. */
    private String            proxyPassword;

    /** The proxy port. */
    private String            proxyPort;

    /** The proxy username. */
    private String            proxyUsername;

    /** The connect timeout. */
    private String            connectTimeout;

    /** The socket timeout. */
    private String            socketTimeout;

    /**
     * Returns the basedir for activation connection check server.
     *
     * @return basedirActivationConnectCheckServer
     */
    public String getBasedirActivationConnectCheckServer() {
        // No field in this class has an initializer, so every getter returns null until its setter
        // runs. RestCommunicationInfo instead starts most strings as "".
        return basedirActivationConnectCheckServer;
    }

    /**
     * Returns the basedir for activation server.
     *
     * @return basedirActivationServer
     */
    public String getBasedirActivationServer() {
        // One of five per-server groups. Each group has a hostname, username, password, basedir
        // and HTTP type.
        return basedirActivationServer;
    }

    /**
     * Returns the basedir for component connection check server.
     *
     * @return basedirComponentConnectCheckServer
     */
    public String getBasedirComponentConnectCheckServer() {
        // Component connection check group. It is kept apart from the component server group, and
        // both can be set to different values.
        return basedirComponentConnectCheckServer;
    }

    /**
     * Returns the basedir for component server.
     *
     * @return basedirComponentServer
     */
    public String getBasedirComponentServer() {
        return basedirComponentServer;
    }

    /**
     * Returns the basedir for global connection check server.
     *
     * @return basedirGlobalConnectCheckServer
     */
    public String getBasedirGlobalConnectCheckServer() {
        // Global connection check group. Only this group carries a basedir, hostname and HTTP type
        // for the global side.
        return basedirGlobalConnectCheckServer;
    }

    /**
     * Returns the connect timeout.
     *
     * @return connectTimeout
     */
    public String getConnectTimeout() {
        // Held as text with no parsing or range check here. RestCommunicationInfo names the
        // matching field connectionTimeout.
        return connectTimeout;
    }

    /**
     * Returns the hostname for activation connection check server.
     *
     * @return hostnameActivationConnectCheckServer
     */
    public String getHostnameActivationConnectCheckServer() {
        return hostnameActivationConnectCheckServer;
    }

    /**
     * Returns the hostname for activation server.
     *
     * @return hostnameActivationServer
     */
    public String getHostnameActivationServer() {
        return hostnameActivationServer;
    }

    /**
     * Returns the hostname for component connection check server.
     *
     * @return hostnameComponentConnectCheckServer
     */
    public String getHostnameComponentConnectCheckServer() {
        return hostnameComponentConnectCheckServer;
    }

    /**
     * Returns the hostname for component server.
     *
     * @return hostnameComponentServer
     */
    public String getHostnameComponentServer() {
        return hostnameComponentServer;
    }

    /**
     * Returns the hostname for global connection check server.
     *
     * @return hostnameGlobalConnectCheckServer
     */
    public String getHostnameGlobalConnectCheckServer() {
        return hostnameGlobalConnectCheckServer;
    }

    /**
     * Returns the HTTP type for activation connection check server.
     *
     * @return HTTP type for activation connection check server
     */
    public String getHttptypeActivationConnectCheckServer() {
        // The HTTP type is stored as a Boolean that may be null and is converted by
        // SdkActivationUtility.getHttptypeString on every read. That is why this returns a String
        // while the setter takes a Boolean.
        return SdkActivationUtility.getHttptypeString(this.httptypeActivationConnectCheckServer);
    }

    /**
     * Returns the HTTP type for activation server.
     *
     * @return HTTP type for activation server
     */
    public String getHttptypeActivationServer() {
        // Same Boolean-to-String conversion as the other HTTP type getters. A flag that was never
        // set is passed to the utility as null.
        return SdkActivationUtility.getHttptypeString(this.httptypeActivationServer);
    }

    /**
     * Returns the HTTP type for component connection check server.
     *
     * @return HTTP type for component connection check server
     */
    public String getHttptypeComponentConnectCheckServer() {
        // Same conversion as the other HTTP type getters. It reads only the component connection
        // check flag.
        return SdkActivationUtility.getHttptypeString(this.httptypeComponentConnectCheckServer);
    }

    /**
     * Returns the HTTP type for component server.
     *
     * @return httptypeComponentServer
     */
    public String getHttptypeComponentServer() {
        // Same conversion as the other HTTP type getters. It reads only the component server flag.
        return SdkActivationUtility.getHttptypeString(this.httptypeComponentServer);
    }

    /**
     * Returns the HTTP type for global connection check server.
     *
     * @return HTTP type for global connection check server
     */
    public String getHttptypeGlobalConnectCheckServer() {
        // Same conversion as the other HTTP type getters. It reads only the global connection
        // check flag.
        return SdkActivationUtility.getHttptypeString(this.httptypeGlobalConnectCheckServer);
    }

    /**
     * Returns the password for activation connection check server.
     *
     * @return passwordActivationConnectCheckServer
     */
    public String getPasswordActivationConnectCheckServer() {
        // Passwords are plain String fields and are not transient, so default serialization writes
        // them with the rest of the object.
        return passwordActivationConnectCheckServer;
    }

    /**
     * Returns the password for activation server.
     *
     * @return passwordActivationServer
     */
    public String getPasswordActivationServer() {
        return passwordActivationServer;
    }

    /**
     * Returns the password for component connection check server.
     *
     * @return passwordComponentConnectCheckServer
     */
    public String getPasswordComponentConnectCheckServer() {
        return passwordComponentConnectCheckServer;
    }

    /**
     * Returns the password for component server.
     *
     * @return passwordComponentServer
     */
    public String getPasswordComponentServer() {
        return passwordComponentServer;
    }

    /**
     * Returns the password for global connection check server.
     *
     * @return passwordGlobalConnectCheckServer
     */
    public String getPasswordGlobalConnectCheckServer() {
        return passwordGlobalConnectCheckServer;
    }

    /**
     * Returns the password for global server.
     *
     * @return passwordGlobalServer
     */
    public String getPasswordGlobalServer() {
        // The global server has only a username and a password here. Its hostname, basedir and
        // HTTP type exist only in the global connection check group.
        return passwordGlobalServer;
    }

    /**
     * Returns the proxy host.
     *
     * @return proxyHost
     */
    public String getProxyHost() {
        return proxyHost;
    }

    /**
     * Returns the kerberos conf.
     *
     * @return proxyKrb5Conf
     */
    public String getProxyKrb5Conf() {
        // The Kerberos and NTLM values are held independently. Nothing here checks that conf, KDC
        // and realm are set together.
        return proxyKrb5Conf;
    }

    /**
     * Returns the kerberos host.
     *
     * @return proxyKrb5Kdc
     */
    public String getProxyKrb5Kdc() {
        return proxyKrb5Kdc;
    }

    /**
     * Returns the kerberos realm.
     *
     * @return proxyKrb5Realm
     */
    public String getProxyKrb5Realm() {
        return proxyKrb5Realm;
    }

    /**
     * Returns the ntlm domain.
     *
     * @return proxyNtlmDomain
     */
    public String getProxyNtlmDomain() {
        return proxyNtlmDomain;
    }

    /**
     * Returns the proxy password.
     *
     * @return proxyPassword
     */
    public String getProxyPassword() {
        return proxyPassword;
    }

    /**
     * Returns the proxy port.
     *
     * @return proxyPort
     */
    public String getProxyPort() {
        // The port is held as text and is not parsed or range-checked in this class.
        return proxyPort;
    }

    /**
     * Returns the proxy username.
     *
     * @return proxyUsername
     */
    public String getProxyUsername() {
        // This class names the field proxyUsername, while RestCommunicationInfo uses proxyUser for
        // the proxy user.
        return proxyUsername;
    }

    /**
     * Returns the socket timeout.
     *
     * @return socketTimeout
     */
    public String getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Returns the username for activation connection check server.
     *
     * @return usernameActivationConnectCheckServer
     */
    public String getUsernameActivationConnectCheckServer() {
        return usernameActivationConnectCheckServer;
    }

    /**
     * Returns the username for activation server.
     *
     * @return usernameActivationServer
     */
    public String getUsernameActivationServer() {
        return usernameActivationServer;
    }

    /**
     * Returns the username for component connection check server.
     *
     * @return usernameComponentConnectCheckServer
     */
    public String getUsernameComponentConnectCheckServer() {
        return usernameComponentConnectCheckServer;
    }

    /**
     * Returns the username for component server.
     *
     * @return usernameComponentServer
     */
    public String getUsernameComponentServer() {
        return usernameComponentServer;
    }

    /**
     * Returns the username for global connection check server.
     *
     * @return usernameGlobalConnectCheckServer
     */
    public String getUsernameGlobalConnectCheckServer() {
        return usernameGlobalConnectCheckServer;
    }

    /**
     * Returns the username for global server.
     *
     * @return usernameGlobalServer
     */
    public String getUsernameGlobalServer() {
        return usernameGlobalServer;
    }

    /**
     * Sets the basedir for activation connection check server.
     *
     * @param basedirActivationConnectCheckServer basedir for activation connection check server
     */
    public void setBasedirActivationConnectCheckServer(String basedirActivationConnectCheckServer) {
        // Setters store the argument as given, with no trimming, validation or null check.
        this.basedirActivationConnectCheckServer = basedirActivationConnectCheckServer;
    }

    /**
     * Sets the basedir for activation server.
     *
     * @param basedirActivationServer basedir for activation server
     */
    public void setBasedirActivationServer(String basedirActivationServer) {
        this.basedirActivationServer = basedirActivationServer;
    }

    /**
     * Sets the basedir for component connection check server.
     *
     * @param basedirComponentConnectCheckServer basedir for component connection check server
     */
    public void setBasedirComponentConnectCheckServer(String basedirComponentConnectCheckServer) {
        this.basedirComponentConnectCheckServer = basedirComponentConnectCheckServer;
    }

    /**
     * Sets the basedir for component server.
     *
     * @param basedirComponentServer basedir for component server
     */
    public void setBasedirComponentServer(String basedirComponentServer) {
        this.basedirComponentServer = basedirComponentServer;
    }

    /**
     * Sets the basedir for global connection check server.
     *
     * @param basedirGlobalConnectCheckServer basedir for global connection check server
     */
    public void setBasedirGlobalConnectCheckServer(String basedirGlobalConnectCheckServer) {
        this.basedirGlobalConnectCheckServer = basedirGlobalConnectCheckServer;
    }

    /**
     * Sets the connect timeout.
     *
     * @param connectTimeout connect timeout
     */
    public void setConnectTimeout(String connectTimeout) {
        // Stored as is. An empty or non-numeric value is not rejected here.
        this.connectTimeout = connectTimeout;
    }

    /**
     * Sets the hostname for activation connection check server.
     *
     * @param hostnameActivationConnectCheckServer hostname for activation connection check server
     */
    public void setHostnameActivationConnectCheckServer(String hostnameActivationConnectCheckServer) {
        this.hostnameActivationConnectCheckServer = hostnameActivationConnectCheckServer;
    }

    /**
     * Sets the hostname for activation server.
     *
     * @param hostnameActivationServer hostname for activation server
     */
    public void setHostnameActivationServer(String hostnameActivationServer) {
        this.hostnameActivationServer = hostnameActivationServer;
    }

    /**
     * Sets the hostname for component connection check server.
     *
     * @param hostnameComponentConnectCheckServer hostname for component connection check server
     */
    public void setHostnameComponentConnectCheckServer(String hostnameComponentConnectCheckServer) {
        this.hostnameComponentConnectCheckServer = hostnameComponentConnectCheckServer;
    }

    /**
     * Sets the hostname for component server.
     *
     * @param hostnameComponentServer hostname for component server
     */
    public void setHostnameComponentServer(String hostnameComponentServer) {
        this.hostnameComponentServer = hostnameComponentServer;
    }

    /**
     * Sets the hostname for global connection check server.
     *
     * @param hostnameGlobalConnectCheckServer hostname for global connection check server
     */
    public void setHostnameGlobalConnectCheckServer(String hostnameGlobalConnectCheckServer) {
        this.hostnameGlobalConnectCheckServer = hostnameGlobalConnectCheckServer;
    }

    /**
     * Sets the HTTP type for activation connection check server.
     *
     * @param httptypeActivationConnectCheckServer HTTP type for activation connection check server
     */
    public void setHttptypeActivationConnectCheckServer(Boolean httptypeActivationConnectCheckServer) {
        // Accepts null, which leaves the HTTP type unset. The getter then passes null to
        // getHttptypeString.
        this.httptypeActivationConnectCheckServer = httptypeActivationConnectCheckServer;
    }

    /**
     * Sets the HTTP type for activation server.
     *
     * @param httptypeActivationServer HTTP type for activation server
     */
    public void setHttptypeActivationServer(Boolean httptypeActivationServer) {
        this.httptypeActivationServer = httptypeActivationServer;
    }

    /**
     * Sets the HTTP type for component connection check server.
     *
     * @param httptypeComponentConnectCheckServer HTTP type for component connection check server
     */
    public void setHttptypeComponentConnectCheckServer(Boolean httptypeComponentConnectCheckServer) {
        this.httptypeComponentConnectCheckServer = httptypeComponentConnectCheckServer;
    }

    /**
     * Sets the HTTP type for component server.
     *
     * @param httptypeComponentServer HTTP type for component server
     */
    public void setHttptypeComponentServer(Boolean httptypeComponentServer) {
        this.httptypeComponentServer = httptypeComponentServer;
    }

    /**
     * Sets the HTTP type for global connection check server.
     *
     * @param httptypeGlobalConnectCheckServer HTTP type for global connection check server
     */
    public void setHttptypeGlobalConnectCheckServer(Boolean httptypeGlobalConnectCheckServer) {
        this.httptypeGlobalConnectCheckServer = httptypeGlobalConnectCheckServer;
    }

    /**
     * Sets the password for activation connection check server.
     *
     * @param passwordActivationConnectCheckServer password for activation connection check server
     */
    public void setPasswordActivationConnectCheckServer(String passwordActivationConnectCheckServer) {
        this.passwordActivationConnectCheckServer = passwordActivationConnectCheckServer;
    }

    /**
     * Sets the password for activation server.
     *
     * @param passwordActivationServer password for activation server
     */
    public void setPasswordActivationServer(String passwordActivationServer) {
        this.passwordActivationServer = passwordActivationServer;
    }

    /**
     * Sets the password for component connection check server.
     *
     * @param passwordComponentConnectCheckServer password for component connection check server
     */
    public void setPasswordComponentConnectCheckServer(String passwordComponentConnectCheckServer) {
        this.passwordComponentConnectCheckServer = passwordComponentConnectCheckServer;
    }

    /**
     * Sets the password for component server.
     *
     * @param passwordComponentServer password for component server
     */
    public void setPasswordComponentServer(String passwordComponentServer) {
        this.passwordComponentServer = passwordComponentServer;
    }

    /**
     * Sets the password for global connection check server.
     *
     * @param passwordGlobalConnectCheckServer password for global connection check server
     */
    public void setPasswordGlobalConnectCheckServer(String passwordGlobalConnectCheckServer) {
        this.passwordGlobalConnectCheckServer = passwordGlobalConnectCheckServer;
    }

    /**
     * Sets the password for global server.
     *
     * @param passwordGlobalServer password for global server
     */
    public void setPasswordGlobalServer(String passwordGlobalServer) {
        // Besides usernameGlobalServer, this is the only setting kept for the global server
        // itself.
        this.passwordGlobalServer = passwordGlobalServer;
    }

    /**
     * Sets the proxy host.
     *
     * @param proxyHost proxy host
     */
    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    /**
     * Sets the kerberos conf.
     *
     * @param proxyKrb5Conf kerberos conf
     */
    public void setProxyKrb5Conf(String proxyKrb5Conf) {
        this.proxyKrb5Conf = proxyKrb5Conf;
    }

    /**
     * Sets the kerberos host.
     *
     * @param proxyKrb5Kdc kerberos host
     */
    public void setProxyKrb5Kdc(String proxyKrb5Kdc) {
        this.proxyKrb5Kdc = proxyKrb5Kdc;
    }

    /**
     * Sets the kerberos realm.
     *
     * @param proxyKrb5Realm kerberos realm
     */
    public void setProxyKrb5Realm(String proxyKrb5Realm) {
        this.proxyKrb5Realm = proxyKrb5Realm;
    }

    /**
     * Sets the ntlm domain.
     *
     * @param proxyNtlmDomain ntlm domain
     */
    public void setProxyNtlmDomain(String proxyNtlmDomain) {
        this.proxyNtlmDomain = proxyNtlmDomain;
    }

    /**
     * Sets the proxy password.
     *
     * @param proxyPassword proxy password
     */
    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Sets the proxy port.
     *
     * @param proxyPort proxy port
     */
    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * Sets the proxy username.
     *
     * @param proxyUsername proxy username
     */
    public void setProxyUsername(String proxyUsername) {
        // Setter and getter both use the name proxyUsername, so bean tools pair them.
        this.proxyUsername = proxyUsername;
    }

    /**
     * Sets the socket timeout.
     *
     * @param socketTimeout socket timeout
     */
    public void setSocketTimeout(String socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    /**
     * Sets the username for activation connection check server.
     *
     * @param usernameActivationConnectCheckServer username for activation connection check server
     */
    public void setUsernameActivationConnectCheckServer(String usernameActivationConnectCheckServer) {
        this.usernameActivationConnectCheckServer = usernameActivationConnectCheckServer;
    }

    /**
     * Sets the username for activation server.
     *
     * @param usernameActivationServer username for activation server
     */
    public void setUsernameActivationServer(String usernameActivationServer) {
        this.usernameActivationServer = usernameActivationServer;
    }

    /**
     * Sets the username for component connection check server.
     *
     * @param usernameComponentConnectCheckServer username for component connection check server
     */
    public void setUsernameComponentConnectCheckServer(String usernameComponentConnectCheckServer) {
        this.usernameComponentConnectCheckServer = usernameComponentConnectCheckServer;
    }

    /**
     * Sets the username for component server.
     *
     * @param usernameComponentServer username for component server
     */
    public void setUsernameComponentServer(String usernameComponentServer) {
        this.usernameComponentServer = usernameComponentServer;
    }

    /**
     * Sets the username for global connection check server.
     *
     * @param usernameGlobalConnectCheckServer username for global connection check server
     */
    public void setUsernameGlobalConnectCheckServer(String usernameGlobalConnectCheckServer) {
        this.usernameGlobalConnectCheckServer = usernameGlobalConnectCheckServer;
    }

    /**
     * Sets the username for global server.
     *
     * @param usernameGlobalServer username for global server
     */
    public void setUsernameGlobalServer(String usernameGlobalServer) {
        this.usernameGlobalServer = usernameGlobalServer;
    }

}
