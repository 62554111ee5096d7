/*
 * Serializable wrapper for the ComponentSystemInfo of one device, which DeviceFeed carries as its
 * deviceEntry. The info starts null, and the setter keeps the given reference without copying it.
 */
package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 *デバイスの情報を表すクラス 
 *
 */

public class DeviceEntry implements Serializable{
	/**デバイス一意のシステム情報/該当デバイスにて活性化対象判定、および、管理のために必要*/
	private ComponentSystemInfo componentSystemInfo;	
	/**
	 * Serial version.
	 */
	private static final long serialVersionUID = 4529297502136585558L;
	/**
	 * デバイス一意のシステム情報/該当デバイスにて活性化対象判定、および、管理のために必要 を取得します。
	 * @return  デバイス一意のシステム情報 。
	 */
	public ComponentSystemInfo getComponentSystemInfo() {
		return componentSystemInfo;
	}

	/**デバイス一意のシステム情報を設定します。
	 * @param componentSystemInfo デバイス一意のシステム情報。
	 */
	public void setComponentSystemInfo(ComponentSystemInfo componentSystemInfo) {
		this.componentSystemInfo = componentSystemInfo;
	}
}
