/*
 * Declares a command-tracking contract in which a caller starts a command to get a VMID, sets and
 * reads its status by that id, and then ends it.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import java.rmi.dgc.VMID;

public interface SdkActivationListener {
	
	@Deprecated
	public SdkActivationListener getListener();
	@Deprecated
	public VMID startCommand();
	@Deprecated
	public void EndCommand(VMID id);
	@Deprecated
	public void EndListener();
	@Deprecated
	public void setCommandStatus(VMID id,String status);
	@Deprecated
	public String getCommandStatus(VMID id);
	
}
