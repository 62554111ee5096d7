package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * Request connect server info.
 */
public class RequestConnectServerInfo implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = -8167921091701563597L;

    /**
     * Activation server URI.
     */
    private String expectActivationServer;
    /**
     * Component server URI.
     */
    private String expectComponentServer;
    /**
     * Rest services communication information component server.
     */
    private RestCommunicationInfo restCommunicationInfoComponentServer;
    /**
     * Rest services communication information activation server.
     */
    private RestCommunicationInfo restCommunicationInfoActivationServer;
    /**
     * Rest services communication information global server.
     */
    private RestCommunicationInfo restCommunicationInfoGlobalServer;

    /**
     * @return Activation server URI
     */
    public String getExpectActivationServer() {
        // Null until set. No default URI is given here.
        return expectActivationServer;
    }

    /**
     * @return Component server URI
     */
    public String getExpectComponentServer() {
        return expectComponentServer;
    }

    /**
     * Get Rest services communication information activation server.
     * 
     * @return Rest services communication information activation server
     */
    public RestCommunicationInfo getRestCommunicationInfoActivationServer() {
        // Each of the three servers has its own connection setting. Setting one leaves the other
        // two unchanged.
        return restCommunicationInfoActivationServer;
    }

    /**
     * Get Rest services communication information component server.
     * 
     * @return Rest services communication information component server
     */
    public RestCommunicationInfo getRestCommunicationInfoComponentServer() {
        return restCommunicationInfoComponentServer;
    }

    /**
     * Get Rest services communication information global server.
     * 
     * @return Rest services communication information global server.
     */
    public RestCommunicationInfo getRestCommunicationInfoGlobalServer() {
        return restCommunicationInfoGlobalServer;
    }

    /**
     * Set activation server URI.
     * 
     * @param expectActivationServer
     *            activation server URI
     */
    public void setExpectActivationServer(String expectActivationServer) {
        // Stored as given, with no URI syntax check.
        this.expectActivationServer = expectActivationServer;
    }

    /**
     * Set Component server URI.
     * 
     * @param expectComponentServer
     *            Component server URI
     */
    public void setExpectComponentServer(String expectComponentServer) {
        // Stored as given. This URI is held apart from the activation server URI, and the two are
        // never compared.
        this.expectComponentServer = expectComponentServer;
    }

    /**
     * Set Rest services communication information for activation server.
     * 
     * @param restCommunicationInfoActivationServer
     *            Rest services communication information for activation server
     */
    public void setRestCommunicationInfoActivationServer(
            RestCommunicationInfo restCommunicationInfoActivationServer) {
        this.restCommunicationInfoActivationServer = restCommunicationInfoActivationServer;
    }

    /**
     * Set Rest services communication information component server.
     * 
     * @param restCommunicationInfoComponentServer
     *            Rest services communication information component server
     */
    public void setRestCommunicationInfoComponentServer(
            RestCommunicationInfo restCommunicationInfoComponentServer) {
        this.restCommunicationInfoComponentServer = restCommunicationInfoComponentServer;
    }

    /**
     * Set Rest services communication information global server.
     * 
     * @param restCommunicationInfoGlobalServer
     *            Rest services communication information
     */
    public void setRestCommunicationInfoGlobalServer(
            RestCommunicationInfo restCommunicationInfoGlobalServer) {
        // Null is accepted and clears the previous setting.
        this.restCommunicationInfoGlobalServer = restCommunicationInfoGlobalServer;
    }

}
