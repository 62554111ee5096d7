package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * Request of downloading component info.
 */
public class RequestDownloadInfo extends RequestCheckInfo implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 1106623946062519939L;

    /**
     * downloadDestinationFolder:Download destination folder.
     */
    private String downloadDestinationFolder;

    /**
     * Rest services communication information of component download.
     */
    private RestCommunicationInfo restCommunicationInfoDownloadComponent;

    /**
     * Get download destination folder.
     * 
     * @return download destination folder
     */
    public String getDownloadDestinationFolder() {
        // Adds a destination folder and a download connection setting to everything inherited from
        // RequestCheckInfo, so one object carries both the check request and the download request.
        return downloadDestinationFolder;
    }

    /**
     * Get Rest services communication information of component download.
     * 
     * @return Rest services communication information
     */
    public RestCommunicationInfo getRestCommunicationInfoDownloadComponent() {
        return restCommunicationInfoDownloadComponent;
    }

    /**
     * Set download destination folder.
     * 
     * @param downloadDestinationFolder
     *            download destination folder
     */
    public void setDownloadDestinationFolder(String downloadDestinationFolder) {
        // Stored as given. The path is not checked or created here.
        this.downloadDestinationFolder = downloadDestinationFolder;
    }

    /**
     * Set Rest services communication information of component download.
     * 
     * @param restCommunicationInfoDownloadComponent
     *            Rest services communication information
     */
    public void setRestCommunicationInfoDownloadComponent(
            RestCommunicationInfo restCommunicationInfoDownloadComponent) {
        this.restCommunicationInfoDownloadComponent = restCommunicationInfoDownloadComponent;
    }

}
