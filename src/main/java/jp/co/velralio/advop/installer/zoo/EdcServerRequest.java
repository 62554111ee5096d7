package jp.co.velralio.advop.installer.zoo;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstallui.ServerInstallLogger;
import jp.co.velralio.advop.serverinstallui.requester.CheetahRequester;

/**
 * Abstract class of the request to server.<BR>
 *
 */
public abstract class EdcServerRequest{
    /**
     * Each request instance builds its own logger and requester. Nothing is shared between
     * requests.
     */
    protected ISdkActivationLogger logger = new ServerInstallLogger();
    protected CheetahRequester requester = new CheetahRequester(new CheetahActivationController(logger), logger);

    /**
     * Subclasses compare only against MODE_INSTALL, so any other value acts as update.
     */
    public static final int MODE_INSTALL = 0;
    public static final int MODE_UPDATE = 1;

    /**<PRE>
     * Start the communication to server.<BR>
     * Override at EdcServerRequest inherited classes.
     * </PRE>
     */
    public abstract void post();
}
