package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * AG detection results.
 *
 */
public class ResponseDeviceTypeJudge implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 8120964972490496521L;

    /**
     * id
     */
    private String id;
    /**
     * Title.
     */
    private String title;
    /**
     * Updated.
     */
    private Date updated;
    /**
     * responseCode:Response Code.
     */
    private String responseCode;
    /**
     * AG detection data info list.
     */
    private List<DeviceTypeJudgeResultEntry> deviceTypeJudgeResultEntryList = new ArrayList<>();

    /**
     * Add AG detection item.
     * @param deviceTypeJudgeResultEntry
     */
    public void addDeviceTypeJudgeResultEntry(DeviceTypeJudgeResultEntry deviceTypeJudgeResultEntry) {
        // Appends with no null or duplicate check. The list starts empty.
        this.deviceTypeJudgeResultEntryList.add(deviceTypeJudgeResultEntry);
    }

    /**
     * Get AG detection data info list.
     * 
     * @return List of AG detection data info
     */
    public List<DeviceTypeJudgeResultEntry> getDeviceTypeJudgeResultEntryList() {
        // Returns the held list, not a copy.
        return deviceTypeJudgeResultEntryList;
    }

    /**
     * @return id
     */
    public String getId() {
        return id;
    }
    
    /**
     * Get response code.
     * 
     * @return Response code
     */
    public String getResponseCode() {
        // Kept as a string and not interpreted here.
        return responseCode;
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
        // Null until set. This class does not fill in updated at construction.
        return updated;
    }

    /**
     * Set AG detection data info list.
     * 
     * @param deviceTypeJudgeResultEntryList
     *            List of AG detection data
     */
    public void setDeviceTypeJudgeResultEntryList(List<DeviceTypeJudgeResultEntry> deviceTypeJudgeResultEntryList) {
        // Keeps the reference passed in. If null is passed, addDeviceTypeJudgeResultEntry throws
        // NullPointerException.
        this.deviceTypeJudgeResultEntryList = deviceTypeJudgeResultEntryList;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * Set response code.
     * 
     * @param responseCode
     *            Response code
     */
    public void setResponseCode(String responseCode) {
        this.responseCode = responseCode;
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
