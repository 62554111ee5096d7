package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;

/**
 * Response connect server info.
 */
public class ResponseConnectServerInfo implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 2223634280388628271L;

    /**
     * Exception of activation server.
     */
    private SdkActivationException activationServerException;
    /**
     * Exception of component server.
     */
    private SdkActivationException componentServerException;
    /**
     * Exception of global server.
     */
    private SdkActivationException globalServerException;
    /**
     * Enable activation server.
     */
    private boolean enableActivationServer = false;
    /**
     * Enable component server.
     */
    private boolean enableComponentServer = false;
    /**
     * Enable global server.
     */
    private boolean enableGlobalServer = false;

    /**
     * @return the activationServerException
     */
    public SdkActivationException getActivationServerException() {
        // Each exception is set independently of its enable flag. Nothing here clears one when the
        // other changes.
        return activationServerException;
    }

    /**
     * @return the componentServerException
     */
    public SdkActivationException getComponentServerException() {
        return componentServerException;
    }

    /**
     * @return the globalServerException
     */
    public SdkActivationException getGlobalServerException() {
        return globalServerException;
    }

    /**
     * Get processing results.
     * 
     * @return Processing results
     */
    public boolean getResult() {
        // True only when all three servers are enabled. Every flag starts false, so a new object
        // returns false until all three setters are called with true.
        return isEnableActivationServer() && isEnableComponentServer() && isEnableGlobalServer();
    }

    /**
     * @return the enableActivationServer
     */
    public boolean isEnableActivationServer() {
        // Defaults to false.
        return enableActivationServer;
    }

    /**
     * @return the enableComponentServer
     */
    public boolean isEnableComponentServer() {
        return enableComponentServer;
    }

    /**
     * @return the enableGlobalServer
     */
    public boolean isEnableGlobalServer() {
        return enableGlobalServer;
    }

    /**
     * @param activationServerException
     *            the activationServerException to set
     */
    public void setActivationServerException(SdkActivationException activationServerException) {
        this.activationServerException = activationServerException;
    }

    /**
     * @param componentServerException
     *            the componentServerException to set
     */
    public void setComponentServerException(SdkActivationException componentServerException) {
        this.componentServerException = componentServerException;
    }

    /**
     * @param enableActivationServer
     *            the enableActivationServer to set
     */
    public void setEnableActivationServer(boolean enableActivationServer) {
        // Does not touch activationServerException. The flag and the exception must be set
        // separately.
        this.enableActivationServer = enableActivationServer;
    }

    /**
     * @param enableComponentServer
     *            the enableComponentServer to set
     */
    public void setEnableComponentServer(boolean enableComponentServer) {
        this.enableComponentServer = enableComponentServer;
    }

    /**
     * @param enableGlobalServer
     *            the enableGlobalServer to set
     */
    public void setEnableGlobalServer(boolean enableGlobalServer) {
        this.enableGlobalServer = enableGlobalServer;
    }

    /**
     * @param globalServerException
     *            the globalServerException to set
     */
    public void setGlobalServerException(SdkActivationException globalServerException) {
        this.globalServerException = globalServerException;
    }

}
