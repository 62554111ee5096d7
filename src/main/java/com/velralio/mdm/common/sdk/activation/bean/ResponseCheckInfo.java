package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Response of device verification info.
 *
 */
public class ResponseCheckInfo implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 8781033945649137087L;

    /**
     * responseComponentInfoList:The list of component data.
     */
    private List<ResponseComponentInfo> responseComponentInfoList = new ArrayList<>();

    /**
     * Exception.
     */
    private SdkActivationException exception;
    
    /**
     * AG detection results.
     */
    private List<ResponseDeviceTypeJudge> responseDeviceTypeJudgeList = new ArrayList<>();

    /**
     * Add response component info to list.
     * 
     * @param responseComponentInfo
     *            response component info
     */
    public void addResponseComponentInfo(ResponseComponentInfo responseComponentInfo) {
        // Appends with no null or duplicate check. ResponseDownloadInfo inherits this list.
        this.responseComponentInfoList.add(responseComponentInfo);
    }

    /**
     * Add AG detection data info to list.
     * 
     * @param responseDeviceTypeJudge
     *            Information testing is of the model data
     */
    public void addResponseDeviceTypeJudge(ResponseDeviceTypeJudge responseDeviceTypeJudge) {
        this.responseDeviceTypeJudgeList.add(responseDeviceTypeJudge);
    }

    /**
     * Get exception.
     * 
     * @return Exception
     */
    public SdkActivationException getException() {
        // Null unless set. Nothing in this class ties the exception to the contents of the lists.
        return this.exception;
    }

    /**
     * Get AG detection data info list.
     * 
     * @return List of detection data info
     */
    public List<ResponseDeviceTypeJudge> getResponseDeviceTypeJudgeList() {
        // Both lists start empty, are returned without copying, and are independent of each other.
        return responseDeviceTypeJudgeList;
    }

    /**
     * Get List of component data info.
     * 
     * @return responseComponentInfoList List of component data info
     */
    public List<ResponseComponentInfo> getResponseComponentInfoList() {
        return responseComponentInfoList;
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
     * Set List of component data info.
     * @param responseComponentInfoList
     *            List of component data info
     */
    public void setResponseComponentInfoList(List<ResponseComponentInfo> responseComponentInfoList) {
        // Keeps the reference passed in. If null is passed, addResponseComponentInfo throws
        // NullPointerException.
        this.responseComponentInfoList = responseComponentInfoList;
    }

    /**
     * Set AG detection data info list.
     * 
     * @param responseDeviceTypeJudgeList
     *            List of detection data
     */
    public void setResponseDeviceTypeJudgeList(List<ResponseDeviceTypeJudge> responseDeviceTypeJudgeList) {
        // Keeps the reference passed in. If null is passed, addResponseDeviceTypeJudge throws
        // NullPointerException.
        this.responseDeviceTypeJudgeList = responseDeviceTypeJudgeList;
    }

}
