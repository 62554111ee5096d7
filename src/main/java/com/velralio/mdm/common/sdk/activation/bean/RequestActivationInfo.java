package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Request of product activation info.
 *
 */
public class RequestActivationInfo implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = -3724604693312783551L;

    /**
     * expectActivationServer:Activation server.
     */
    private String expectActivationServer;

    /**
     * activationEntryList:List of activation entry.
     */
    private List<ActivationEntry> activationEntryList = new ArrayList<>();

    /**
     * Download file name.
     */
    private String downloadFile;

    /**
     * Rest services communication information of product activation.
     */
    private RestCommunicationInfo restCommunicationInfoActivation;

    /**
     * Rest services communication information of activation server.
     */
    private RestCommunicationInfo restCommunicationInfoActivationServer;

    /**
     * Add activation entry.
     * 
     * @param activationEntry
     *            activation entry
     */
    public void addActivationEntry(ActivationEntry activationEntry) {
        // Appends to the current list. After setActivationEntryList, the entry goes into the list
        // the caller passed.
        this.activationEntryList.add(activationEntry);
    }

    /**
     * Get activation entry list.
     * 
     * @return List of activation entry.
     */
    public List<ActivationEntry> getActivationEntryList() {
        // Returns the held list itself, not a copy. It starts empty and is never null unless set
        // to null.
        return activationEntryList;
    }

    /**
     * Get download file name.
     * 
     * @return download file name
     */
    public String getDownloadFile() {
        return downloadFile;
    }

    /**
     * @return the expectActivationServer
     */
    public String getExpectActivationServer() {
        return expectActivationServer;
    }

    /**
     * Get Rest services communication information of product activation.
     * 
     * @return Rest services communication information
     */
    public RestCommunicationInfo getRestCommunicationInfoActivation() {
        // Null until set. This class gives no default for either connection setting, and the two
        // are independent fields.
        return restCommunicationInfoActivation;
    }

    /**
     * Get Rest services communication information of activation server.
     * 
     * @return Rest services communication information
     */
    public RestCommunicationInfo getRestCommunicationInfoActivationServer() {
        return restCommunicationInfoActivationServer;
    }

    /**
     * Set activation entry list.
     * 
     * @param activationEntryList
     *            List of activation entry
     */
    public void setActivationEntryList(List<ActivationEntry> activationEntryList) {
        // Replaces the list by reference. If null is passed, addActivationEntry then throws
        // NullPointerException.
        this.activationEntryList = activationEntryList;
    }

    /**
     * Set download file name.
     * 
     * @param downloadFile
     *            download file name
     */
    public void setDownloadFile(String downloadFile) {
        // Stored as given, with no check on the name.
        this.downloadFile = downloadFile;
    }

    /**
     * @param expectActivationServer
     *            the expectActivationServer to set
     */
    public void setExpectActivationServer(String expectActivationServer) {
        this.expectActivationServer = expectActivationServer;
    }

    /**
     * Set Rest services communication information of product activation.
     * 
     * @param restCommunicationInfoActivation
     *            Rest services communication information
     */
    public void setRestCommunicationInfoActivation(RestCommunicationInfo restCommunicationInfoActivation) {
        this.restCommunicationInfoActivation = restCommunicationInfoActivation;
    }

    /**
     * Set Rest services communication information of activation server.
     * 
     * @param restCommunicationInfoActivationServer
     *            Rest services communication information
     */
    public void setRestCommunicationInfoActivationServer(
            RestCommunicationInfo restCommunicationInfoActivationServer) {
        this.restCommunicationInfoActivationServer = restCommunicationInfoActivationServer;
    }

}
