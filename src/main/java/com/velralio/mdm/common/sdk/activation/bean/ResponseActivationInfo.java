package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Response of product activation info.
 *
 */
public class ResponseActivationInfo implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 6020835844811969634L;

    /**
     * activationResultEntryList:List of activation result info.
     */
    private List<ActivationResultEntry> activationResultEntryList = new ArrayList<>();

    /**
     * exception:Exception.
     */
    private SdkActivationException exception;
    
    /**
     * results:Processing results.
     */
    private String results;
    
    /**
     * enableActivationServer:Whether the activation server is enabled.
     */
    private boolean enableActivationServer = false;
    
    /**
     * downloadFile:Download file name.
     */
    private String downloadFile;
    
    /**
     * id, title and updated have no defaults and stay null until set. Unlike
     * RequestProductKeyInfo, updated is not filled in at construction.
     */
    private String id;
    private String title;
    private Date updated;

    /**
     * Add activation result entry.
     * 
     * @param activationResultEntry
     *            activation result entry
     */
    public void addActivationResultEntry(ActivationResultEntry activationResultEntry) {
        // Appends to the current list. The list starts empty and is never null unless set to null.
        this.activationResultEntryList.add(activationResultEntry);
    }

    /**
     * Get list of activation result info.
     * 
     * @return List of activation result
     */
    public List<ActivationResultEntry> getActivationResultEntryList() {
        // Returns the held list, not a copy.
        return activationResultEntryList;
    }

    /**
     * @return downloadFile
     */
    public String getDownloadFile() {
        return downloadFile;
    }

    /**
     * @return Exception
     */
    public SdkActivationException getException() {
        // Null unless setException was called. Nothing here ties it to results or to the other
        // fields.
        return exception;
    }
    
    /**
     * @return id
     */
    public String getId() {
        return id;
    }
    
    /**
     * @return Get results
     */
    public String getResults() {
        return results;
    }
    
    /**
     * @return title
     */
    public String getTitle() {
        return title;
    }

    /**
     * @return updated
     */
    public Date getUpdated() {
        return updated;
    }
    
    /**
     * @return enableActivationServer
     */
    public boolean isEnableActivationServer() {
        // False until set, so a new response reports the activation server as not enabled.
        return enableActivationServer;
    }

    /**
     * Set list of activation result info.
     * 
     * @param activationResultEntryList
     *            List of activation result
     */
    public void setActivationResultEntryList(List<ActivationResultEntry> activationResultEntryList) {
        // Keeps the reference passed in. If null is passed, addActivationResultEntry throws
        // NullPointerException.
        this.activationResultEntryList = activationResultEntryList;
    }
    
    /**
     * @param downloadFile the downloadFile to set
     */
    public void setDownloadFile(String downloadFile) {
        this.downloadFile = downloadFile;
    }
    
    /**
     * @param enableActivationServer
     *            the enableActivationServer to set
     */
    public void setEnableActivationServer(boolean enableActivationServer) {
        this.enableActivationServer = enableActivationServer;
    }
    
    /**
     * Set exception.
     * 
     * @param exception
     *            Exception
     */
    public void setException(SdkActivationException exception) {
        this.exception = exception;
    }
    
    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * Set results.
     * 
     * @param results
     *            the results to set
     */
    public void setResults(String results) {
        this.results = results;
    }
    
    /**
     * @param title
     *            the title to set
     */
    public void setTitle(String title) {
        this.title = title;
    }
    
    /**
     * @param updated
     *            the updated to set
     */
    public void setUpdated(Date updated) {
        this.updated = updated;
    }
}
