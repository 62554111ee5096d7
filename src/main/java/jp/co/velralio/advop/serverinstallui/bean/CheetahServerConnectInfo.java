package jp.co.velralio.advop.serverinstallui.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;

import jp.co.velralio.advop.serverinstall.bean.ConnectionInfo;
import jp.co.velralio.advop.serverinstall.bean.ProxyInfo;
import jp.co.velralio.advop.serverinstall.bean.ServerInfo;

/**
 * Provides an operation for server connection information.
 *
 */
public class CheetahServerConnectInfo {

    private final String USE_DEFAULT_PROPERTIES = "";
    private final String TAG = "CheetahServerConnectInfo:";
    private final String PACKAGE_NAME = "jp.co.velralio.advop.serverselect";
    private final String PREF_NAME = "ServerInfo";

    private String actUrl = ""; // Activation server URL
    private String actHostname = ""; // Hostname of activation server
    private String actConnectCheckHostname = ""; // Hostname of the activation server connection check
    private String actBasedir = ""; // Base directory of the activation server
    private String actConnectCheckBasedir = ""; // Base directory of the activation server for connection check
    private String actUsername = ""; // Activation server user name
    private String actPassword = ""; // Activation server password
    private String cmpUrl = ""; // Component server URL
    private String cmpHostname = ""; // Component server hosts name
    private String cmpConnectCheckHostname = ""; // Component server hosts name for connect check
    private String cmpBasedir = ""; // Base directory of component server
    private String cmpConnectCheckBasedir = ""; // Base directory of the component server for connect check
    private String cmpUsername = USE_DEFAULT_PROPERTIES; // Component server user name
    private String cmpPassword = USE_DEFAULT_PROPERTIES; // Component server password
    private String glbUrl = USE_DEFAULT_PROPERTIES; // Global connection check server URL
    private String glbHostname = ""; // Global connection check server host name
    private String glbBasedir = ""; // Base directory of the global connection check server
    private String glbUsername = USE_DEFAULT_PROPERTIES; // Global connection check server user name
    private String glbPassword = USE_DEFAULT_PROPERTIES; // Global connection check server password
    private String connectionTimeout = USE_DEFAULT_PROPERTIES; // Connection timeout timer value
    private String socketTimeout = USE_DEFAULT_PROPERTIES; // Timeout timer value

    /**
     * Obtain the base directory of the activation server
     *
     * @return activation server's base directory
     */
    public String getActBasedir() {
        return actBasedir;
    }

    /**
     * Obtain the base directory for activation server connection checkout
     *
     * @return base directory of activation server for connection checkout
     */
    public String getActConnectCheckBasedir() {
        return actConnectCheckBasedir;
    }

    /**
     * Obtain the activation server host name
     *
     * @return activation server host name
     */
    public String getActHostname() {
        return actHostname;
    }

    /**
     * Obtain the activation server host name for connection checkout
     *
     * @return activation server host name for connection checkout
     */
    public String getActConnectCheckHostname() {
        return actConnectCheckHostname;
    }

    /**
     * Obtain the activation server's password
     *
     * @return activation server password
     */
    public String getActPassword() {
        return actPassword;
    }

    /**
     * Obtain the activation server URL
     *
     * @return activation server URL
     */
    public String getActUrl() {
        return actUrl;
    }

    /**
     * Obtain the activation server user name
     *
     * @return activation server user name
     */
    public String getActUsername() {
        return actUsername;
    }

    /**
     * Obtain the base directory of the component server
     *
     * @return base directory of the component server
     */
    public String getCmpBasedir() {
        return cmpBasedir;
    }

    /**
     * Obtain the base directory of the component server for connection checkout
     *
     * @return base directory of the component server for connection checkout
     */
    public String getCmpConnectCheckBasedir() {
        return cmpConnectCheckBasedir;
    }

    /**
     * Obtain the host name of the component server
     *
     * @return host name of the component server
     */
    public String getCmpHostname() {
        return cmpHostname;
    }

    /**
     * Obtain the host name of the component server for connection checkout
     *
     * @return host name of the component server for connection checkout
     */
    public String getCmpConnectCheckHostname() {
        return cmpConnectCheckHostname;
    }

    /**
     * Obtain component server password
     *
     * @return component server password
     */
    public String getCmpPassword() {
        return cmpPassword;
    }

    /**
     * Obtain the component server URL
     *
     * @return component server URL
     */
    public String getCmpUrl() {
        return cmpUrl;
    }

    /**
     * Obtain the component server user name
     *
     * @return component server user name
     */
    public String getCmpUsername() {
        return cmpUsername;
    }

    /**
     * Obtain the base directory for global connection checkout
     *
     * @return base directory for global connection checkout
     */
    public String getGlbBasedir() {
        return glbBasedir;
    }

    /**
     * Obtain the global connection checkout host name
     *
     * @return Global connection checkout host name
     */
    public String getGlbHostname() {
        return glbHostname;
    }

    /**
     * Obtain the global connection checkout password information
     *
     * @return global connection checkout password information
     */
    public String getGlbPassword() {
        return glbPassword;
    }

    /**
     * Obtain the global connection checkout URL
     *
     * @return global connection checkout URL
     */
    public String getGlbUrl() {
        return glbUrl;
    }

    /**
     * Obtain the global connection checkout user name
     *
     * @return global connection checkout user name
     */
    public String getGlbUsername() {
        return glbUsername;
    }

    /**
     * Obtain the connection timeout timer value
     *
     * @return connection timeout time
     */
    public String getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * Retrieve the timeout timer value
     *
     * @return timeout time
     */
    public String getSocketTimeout() {
        return socketTimeout;
    }

    /**
     * Obtain server connection information
     *
     * @param context The context of the app that use the server connection info.
     * @return The server connection information.
     */
    public ConnectionInfo getConnectionInfo(android.content.Context context) {
        // Each server lookup below also overwrites this object's host and base-directory fields.
        // The getters therefore show the result of the last call here; before the first call they
        // return "".
        ConnectionInfo connectionInfo = new ConnectionInfo();

        // Proxy settings are gathered without the context, so they do not depend on the tool
        // package being present.
        CheetahProxyInfo cheetahProxyInfo = new CheetahProxyInfo();
        ProxyInfo proxyInfo = cheetahProxyInfo.getProxyInfo();
        connectionInfo.setProxyInfo(proxyInfo);

        // timeout
        connectionInfo.setConnectionTimeout(connectionTimeout);
        connectionInfo.setSocketTimeout(socketTimeout);

        // Activation server（tool）
        ServerInfo serverInfoActivation = getActivationServerInfo(context);
        // The three lookups each create their own package context and read the preferences again.
        // Their order does not matter, because each one writes separate fields.
        connectionInfo.setServerInfoActivation(serverInfoActivation);

        // Component server
        ServerInfo serverInfoComponent = getComponentServerInfo(context);
        connectionInfo.setServerInfoComponent(serverInfoComponent);

        // Global connection check server
        ServerInfo serverInfoGlobal = getGlobalServerInfo(context);
        connectionInfo.setServerInfoGlobal(serverInfoGlobal);

        return connectionInfo;
    }

    /**
     * Get activate server information from shared preference
     *
     * @param context The context of the app that use the server connection info.
     * @return The server information for activate.
     */
    private ServerInfo getActivationServerInfo(android.content.Context context) {
        // Locals start as "", so a null context or an uninstalled tool package leaves every value
        // empty.
        String actHostName = "";
        String actBaseDir = "";
        String actConnectCheckHostName = "";
        String actConnectCheckBaseDir = "";

        // Obtain app context
        if (context != null) {
            Context ctx = null;
            try {
                // Needs the tool package to be installed. Flags 0 are enough here, since only its
                // shared preferences are read.
                ctx = context.createPackageContext(PACKAGE_NAME, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "The context of the tool could not be obtained.");
                ctx = null;
            }

            // Obtain a shared preferences for the tool.
            if (ctx != null) {
                // MODE_MULTI_PROCESS lets this process see changes that the tool's own process
                // wrote to the file.
                SharedPreferences pref = ctx.getSharedPreferences(
                        PREF_NAME, Context.MODE_MULTI_PROCESS);

                // Activation server（tool）
                actHostName = pref.getString("hostname.activation.server", "");
                actBaseDir = pref.getString("basedir.activation.server", "");
                actConnectCheckHostName = pref.getString(
                        "hostname.activation.connect.check.server", "");
                actConnectCheckBaseDir = pref.getString(
                        "basedir.activation.connect.check.server", "");
            }
        }

        // These assignments run even when nothing was read, so they replace any earlier values
        // with "".
        actHostname = actHostName;
        actBasedir = actBaseDir;
        actConnectCheckHostname = actConnectCheckHostName;
        actConnectCheckBasedir = actConnectCheckBaseDir;

        // Activation server info
        ServerInfo ret = new ServerInfo();
        // URL, user name and password are never read from preferences. They carry whatever the
        // fields hold.
        ret.setUrl(actUrl);
        ret.setHostname(actHostname);
        ret.setConnectionCheckHostname(actConnectCheckHostname);
        ret.setBaseDir(actBasedir);
        ret.setConnectionCheckBaseDir(actConnectCheckBasedir);
        ret.setUsername(actUsername);
        ret.setPassword(actPassword);
        return ret;
    }

    /**
     * Get component server information from shared preference
     *
     * @param context The context of the app that use the server connection info.
     * @return The server information for component(app install).
     */
    private ServerInfo getComponentServerInfo(android.content.Context context) {
        // The base directory chosen depends on the country code, so this lookup is the only one
        // that builds a CheetahRequestParameter.
        String cmpHostName = "";
        String cmpBaseDir = "";
        String cmpConnectCheckHostName = "";
        String cmpConnectCheckBaseDir = "";

        // Obtain app context
        if (context != null) {
            String countryCode = "";
            try {
                // The constructor may block on a CATS read, so this call can wait for a round trip
                // to the machine.
                countryCode = (new CheetahRequestParameter(context)).getCountryCode();
            } catch (IOException e) {
                // An error leaves the code as "", which takes the non-Japan branch below.
                countryCode = "";
                Log.e(TAG, "getCountryCode error." + e);
            }
            Context ctx = null;
            try {
                // Like the activation lookup: without the tool package, all four component values
                // end up "".
                ctx = context.createPackageContext(PACKAGE_NAME, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "The context of the tool could not be obtained.");
                ctx = null;
            }

            // Obtain a shared preferences for the tool.
            if (ctx != null) {
                // Same preferences file as the activation lookup, re-opened for this read.
                SharedPreferences pref = ctx.getSharedPreferences(
                        PREF_NAME, Context.MODE_MULTI_PROCESS);

                // Component server
                cmpHostName = pref.getString("hostname.component.server", "");

                // The base directory of the component server depends on the country code.
                if (countryCode.equals(CheetahRequestParameter.COUNTRY_CODE_JAPAN)) {
                    // Base directory of component server(Japan)
                    cmpBaseDir = pref.getString("basedir.component.server", "");
                } else {
                    // Base directory of component server(except Japan)
                    cmpBaseDir = pref.getString("basedir.component.server.exp", "");
                }

                // The connection-check keys do not depend on the country code. Only the base
                // directory has separate Japan and non-Japan keys. For example, "AMERICA_CHT" or
                // "OTHER_CHT" reads "basedir.component.server.exp".
                cmpConnectCheckHostName = pref.getString(
                        "hostname.component.connect.check.server", "");
                cmpConnectCheckBaseDir = pref.getString(
                        "basedir.component.connect.check.server", "");
            }
        }

        // Overwrites previous values, with "" when nothing was read.
        cmpHostname = cmpHostName;
        cmpBasedir = cmpBaseDir;
        cmpConnectCheckHostname = cmpConnectCheckHostName;
        cmpConnectCheckBasedir = cmpConnectCheckBaseDir;

        // Component server info
        ServerInfo ret = new ServerInfo();
        // URL and credentials come from the field initial values, not from preferences.
        ret.setUrl(cmpUrl);
        ret.setHostname(cmpHostname);
        ret.setConnectionCheckHostname(cmpConnectCheckHostname);
        ret.setBaseDir(cmpBasedir);
        ret.setConnectionCheckBaseDir(cmpConnectCheckBasedir);
        ret.setUsername(cmpUsername);
        ret.setPassword(cmpPassword);
        return ret;
    }

    /**
     * Get global server information from shared preference
     *
     * @param context The context of the app that use the server connection info.
     * @return The server information for global connection check.
     */
    private ServerInfo getGlobalServerInfo(android.content.Context context) {
        // Only a host name and a base directory are read for the global check. It has no
        // connection-check variants.
        String glbHostName = "";
        String glbBaseDir = "";

        // Obtain app context
        if (context != null) {
            Context ctx = null;
            try {
                // Without the tool package both global values stay "".
                ctx = context.createPackageContext(PACKAGE_NAME, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Log.d(TAG, "The context of the tool could not be obtained.");
                ctx = null;
            }

            // Obtain a shared preferences for the tool.
            if (ctx != null) {
                SharedPreferences pref = ctx.getSharedPreferences(
                        PREF_NAME, Context.MODE_MULTI_PROCESS);

                // Global connection check server
                glbHostName = pref.getString("hostname.global.connect.check.server", "");
                glbBaseDir = pref.getString("basedir.global.connect.check.server", "");
            }
        }

        // Replaces any earlier host and base directory, with "" when nothing was read.
        glbHostname = glbHostName;
        glbBasedir = glbBaseDir;

        // Global connection check server info
        ServerInfo ret = new ServerInfo();
        // Connection-check host name and base directory are left unset on this ServerInfo, unlike
        // the activation and component entries.
        ret.setUrl(glbUrl);
        ret.setHostname(glbHostname);
        ret.setBaseDir(glbBasedir);
        ret.setUsername(glbUsername);
        ret.setPassword(glbPassword);
        return ret;
    }
}
