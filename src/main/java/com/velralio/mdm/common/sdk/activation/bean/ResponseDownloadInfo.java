package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Response of downloading component info.
 *
 */
public class ResponseDownloadInfo extends ResponseCheckInfo implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = -2412437312042064082L;

    /**
     * downloadInfoList:Download info list.
     */
    private List<DownloadResult> downloadInfoList = new ArrayList<>();

    /**
     * Check downloadInfo is exist or not
     * 
     * @param downloadResult
     * @return flag - true exist otherwise false
     */
    private Boolean checkDownloadInfo(DownloadResult downloadResult)
    {
        // Linear scan, so each add takes time in proportion to the list size.
        Boolean flag = false;
        for(DownloadResult item  : this.downloadInfoList){
            // Entries match on URL only, compared with equals. An entry already in the list whose
            // URL is null makes this throw NullPointerException. A null URL on the new entry never
            // matches.
            if(item.getUrl().equals(downloadResult.getUrl())){
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Add download info to list.
     * 
     * @param downloadResult
     *            DownloadResult
     */
    public void addDownloadInfo(DownloadResult downloadResult) {
        // The first entry with a given URL is kept. Later entries with the same URL are dropped
        // without notice.
        if(!this.checkDownloadInfo(downloadResult))
        {
            this.downloadInfoList.add(downloadResult);    
        }        
    }

    /**
     * Get download info list.
     * 
     * @return List of download info
     */
    public List<DownloadResult> getDownloadInfoList() {
        return downloadInfoList;
    }

    /**
     * Set download info list.
     * 
     * @param downloadInfoList
     *            List of download info
     */
    public void setDownloadInfoList(List<DownloadResult> downloadInfoList) {
        // Entries set here skip the URL check, so this list may already hold duplicates.
        this.downloadInfoList = downloadInfoList;
    }

}
