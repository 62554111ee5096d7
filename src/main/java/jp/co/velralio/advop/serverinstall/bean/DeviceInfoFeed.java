/*
 * Groups a DeviceInfo with a list of product ids and a list of ComponentInfo entries for one
 * device. Both lists start empty and are returned by reference, so changes made through a getter
 * affect this object.
 */
package jp.co.velralio.advop.serverinstall.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfoFeed implements Serializable {
	private static final long serialVersionUID = -1165462900791553200L;
	private DeviceInfo deviceInfo;
	private List<String> productIdList;
	private List<ComponentInfo> componentinfoList;

	public DeviceInfoFeed() {
		this.productIdList = new ArrayList<String>();
		this.componentinfoList = new ArrayList<ComponentInfo>();
	}
	
	/**
	 * Appends to whatever list is current. After setProductIdList(null) this throws
	 * NullPointerException, and after a shared list has been set, the caller's list grows too.
	 */
	public void addProductIdList(String productID) {
		this.productIdList.add(productID);
	}

	public List<ComponentInfo> getComponentinfoList() {
		return componentinfoList;
	}
	
	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}
	
	public List<String> getProductIdList() {
		return productIdList;
	}
	
	public void setComponentinfoList(List<ComponentInfo> componentinfoList) {
		this.componentinfoList = componentinfoList;
	}
	
	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}
	
	public void setProductIdList(List<String> productIdList) {
		this.productIdList = productIdList;
	}
}
