package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.inner.DefaultProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Request of product key info.
 *
 */
public class RequestProductKeyInfo implements Serializable {

    /**
     * Serial Version UID.
     */
    private static final long serialVersionUID = 6569053209556913353L;
    
    /**
     * id
     */
    private String id = DefaultProperties.REQUEST_PRODUCT_KEY_INFO_ID;
    
    /**
     * Title.
     */
    private String title = DefaultProperties.REQUEST_PRODUCT_KEY_INFO_TITLE;
    
    /**
     * Updated.
     */
    private Date updated = new Date();

    /**
     * productKeyList:List of product key.
     */
    private List<String> productKeyList = new ArrayList<>();

    /**
     * The language code of MDM client.
     */
    private String language;

    /**
     * Activation server.
     */
    private String expectActivationServer;

    /**
     * Rest services communication information.
     */
    private RestCommunicationInfo restCommunicationInfoGetProductKeyInfo;

    /**
     * Rest services communication information of activation server.
     */
    private RestCommunicationInfo restCommunicationInfoActivationServer;

    /**
     * Add product key to list.
     * 
     * @param productKey
     *            Product key
     */
    public void addProductKey(String productKey) {
        // Appends with no null, format or duplicate check.
        this.productKeyList.add(productKey);
    }

    /**
     * Get activation server.
     * 
     * @return Activation server
     */
    public String getExpectActivationServer() {
        return expectActivationServer;
    }

    /**
     * @return id
     */
    public String getId() {
        // Defaults to DefaultProperties.REQUEST_PRODUCT_KEY_INFO_ID until setId is called.
        return id;
    }

    /**
     * Get language code of MDM client.
     * 
     * @return Language code
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Get List of product key.
     * 
     * @return List of product key
     */
    public List<String> getProductKeyList() {
        // Returns the held list, not a copy. It starts empty.
        return productKeyList;
    }

    /**
     * Get Rest services communication information of activation server.
     * 
     * @return Rest services communication information of activation server
     */
    public RestCommunicationInfo getRestCommunicationInfoActivationServer() {
        // Null until set. This setting and the product key information setting are separate
        // fields.
        return restCommunicationInfoActivationServer;
    }

    /**
     * Get Rest services communication information of product key information.
     * 
     * @return Rest services communication information of product key information
     */
    public RestCommunicationInfo getRestCommunicationInfoGetProductKeyInfo() {
        return restCommunicationInfoGetProductKeyInfo;
    }
    
    /**
     * @return title
     */
    public String getTitle() {
        // Defaults to DefaultProperties.REQUEST_PRODUCT_KEY_INFO_TITLE until setTitle is called.
        return title;
    }
    
    /**
     * @return updated
     */
    public Date getUpdated() {
        // Set when the object is constructed, not when the request is sent. Call setUpdated to
        // give a later time. The stored Date itself is returned.
        return updated;
    }
    
    /**
     * Set activation server.
     * 
     * @param expectActivationServer
     *            Activation server
     */
    public void setExpectActivationServer(String expectActivationServer) {
        // Stored as given, with no check on its form.
        this.expectActivationServer = expectActivationServer;
    }
    
    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }
    
    /**
     * Set language code of MDM client.
     * 
     * @param language
     *            Language code
     */
    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * Set product key to list.
     * 
     * @param productKeyList
     *            List of product key
     */
    public void setProductKeyList(List<String> productKeyList) {
        // Keeps the reference passed in. If null is passed, addProductKey throws
        // NullPointerException.
        this.productKeyList = productKeyList;
    }

    /**
     * Set Rest services communication information of activation server.
     * 
     * @param restCommunicationInfoActivationServer
     *            Rest services communication information.
     */
    public void setRestCommunicationInfoActivationServer(RestCommunicationInfo restCommunicationInfoActivationServer) {
        this.restCommunicationInfoActivationServer = restCommunicationInfoActivationServer;
    }

    /**
     * Set Rest services communication information of product key information.
     * 
     * @param restCommunicationInfoGetProductKeyInfo
     *            Rest services communication information of product key
     *            information
     */
    public void setRestCommunicationInfoGetProductKeyInfo(RestCommunicationInfo restCommunicationInfoGetProductKeyInfo) {
        this.restCommunicationInfoGetProductKeyInfo = restCommunicationInfoGetProductKeyInfo;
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
        // Null is accepted and replaces the construction time.
        this.updated = updated;
    }
}
