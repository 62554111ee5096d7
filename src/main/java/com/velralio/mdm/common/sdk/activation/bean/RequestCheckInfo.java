package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Request of device verification info.
 *
 */
public class RequestCheckInfo implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 365312599847537940L;

    /**
     * requestParameter:Request parameter about the device info.
     */
    private RequestParameter requestParameter;

    /**
     * deviceFeedList:List of device feed.
     */
    private List<DeviceFeed> deviceFeedList = new ArrayList<>();

    /**
     * Rest services communication information of device verification.
     */
    private RestCommunicationInfo restCommunicationInfoValidityVerification;

    /**
     * Rest services communication information of model verification.
     */
    private RestCommunicationInfo restCommunicationInfoJudgedevice;

    /**
     * Add device feed.
     * 
     * @param deviceFeed
     *            device feed
     */
    public void addDeviceFeed(DeviceFeed deviceFeed) {
        // Appends to whatever list is current, including one passed to setDeviceFeedList.
        this.deviceFeedList.add(deviceFeed);
    }

    /**
     * Get device feed list.
     * 
     * @return List of device feed.
     */
    public List<DeviceFeed> getDeviceFeedList() {
        // Returns the held list, not a copy. RequestDownloadInfo inherits this list and its
        // accessors.
        return this.deviceFeedList;
    }

    /**
     * @return the requestParameter
     */
    public RequestParameter getRequestParameter() {
        // Null until setRequestParameter is called.
        return this.requestParameter;
    }

    /**
     * Get Rest services communication information of model verification.
     * 
     * @return Rest services communication information
     */
    public RestCommunicationInfo getRestCommunicationInfoJudgedevice() {
        // The model verification and device verification settings are separate fields, and both
        // stay null until set.
        return restCommunicationInfoJudgedevice;
    }

    /**
     * Get Rest services communication information of device verification.
     * 
     * @return Rest services communication information of device verification
     */
    public RestCommunicationInfo getRestCommunicationInfoValidityVerification() {
        return restCommunicationInfoValidityVerification;
    }

    /**
     * Set device feed to list.
     * 
     * @param deviceFeedList
     *            List of device feed
     */
    public void setDeviceFeedList(List<DeviceFeed> deviceFeedList) {
        // Keeps the reference passed in. If null is passed, addDeviceFeed throws
        // NullPointerException.
        this.deviceFeedList = deviceFeedList;
    }

    /**
     * Set request variable of device info.
     * 
     * @param requestParameter
     *            Information of device info
     */
    public void setRequestParameter(RequestParameter requestParameter) {
        this.requestParameter = requestParameter;
    }

    /**
     * Set Rest services communication information of model verification.
     * 
     * @param restCommunicationInfoJudgedevice
     *            Rest services communication information
     */
    public void setRestCommunicationInfoJudgedevice(RestCommunicationInfo restCommunicationInfoJudgedevice) {
        this.restCommunicationInfoJudgedevice = restCommunicationInfoJudgedevice;
    }

    /**
     * Set Rest services communication information of device verification.
     * 
     * @param restCommunicationInfoValidityVerification
     *            Rest services communication information of device verification
     */
    public void setRestCommunicationInfoValidityVerification(
            RestCommunicationInfo restCommunicationInfoValidityVerification) {
        this.restCommunicationInfoValidityVerification = restCommunicationInfoValidityVerification;
    }

}
