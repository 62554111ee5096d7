/*
 * Holds the record for one tracked command: its VMID, a command string and a status string, each
 * with a plain getter and setter.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import java.rmi.dgc.VMID;

public class SdkActivationListenerInfo {
	
	@Deprecated
	private VMID ucid;
	@Deprecated
	private String command;
	@Deprecated
	private String status;
	
	@Deprecated
	public String getCommand() {
		return command;
	}
	@Deprecated
	public String getStatus() {
		return status;
	}
	@Deprecated
	public VMID getUcid() {
		return ucid;
	}
	@Deprecated
	public void setCommand(String command) {
		this.command = command;
	}
	@Deprecated
	public void setStatus(String status) {
		this.status = status;
	}
	@Deprecated
	public void setUcid(VMID ucid) {
		this.ucid = ucid;
	}
	
	
}
