/*
 * Keeps a single shared registry of tracked commands in a HashMap keyed by VMID. startCommand
 * creates a record and returns its new id. setCommandStatus and getCommandStatus then find the
 * record by that id, and EndCommand removes it.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import java.rmi.dgc.VMID;
import java.util.HashMap;
import java.util.Map;

public class SdkActivationListenerManager{
	
	@Deprecated
	Map<VMID, Object> infolist = new HashMap<VMID, Object>(); 
	@Deprecated
	private static final SdkActivationListenerManager instance=new SdkActivationListenerManager();
	
	@Deprecated
	private SdkActivationListenerManager(){
		
	}
	
	@Deprecated
	public static SdkActivationListenerManager getListener(){
		System.out.println("listener call!!");
		return instance;
	}
	
	@Deprecated
	public void EndCommand(VMID id) {
		infolist.remove(id);
	}
	
	@Deprecated
	public void EndListener() {
	}
	
	@Deprecated
	public String getCommandStatus(VMID id) {
		
		// If the id was never started or has already been ended, the map returns null and
		// getStatus throws NullPointerException.
		SdkActivationListenerInfo info = (SdkActivationListenerInfo)infolist.get(id);
		return info.getStatus();
	}

	@Deprecated
	public Map<VMID, Object> getInfoList() {
		return infolist;
	}

	@Deprecated
	public void setCommandStatus(VMID id, String status) {
		// The record must already exist from startCommand, otherwise setStatus gets a null record.
		SdkActivationListenerInfo info = (SdkActivationListenerInfo)infolist.get(id);
		info.setStatus(status);
		infolist.put(id, info);
		
	}
	
	@Deprecated
	public VMID startCommand() {
		SdkActivationListenerInfo info = new SdkActivationListenerInfo();
		// Each new VMID is generated to be unique, so every call adds a distinct entry.
		info.setUcid(new VMID());
		infolist.put(info.getUcid(), info);
		return info.getUcid();
	}
	
}
