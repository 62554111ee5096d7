/*
 * Wraps one SDK device-type-judge response as a serializable object holding the raw response code,
 * that code converted through the convert map, and one DeviceTypeJudgeEntry per result entry.
 * ResponseValidityCheck reads the raw code and the entries when building its summary.
 */
package jp.co.velralio.advop.serverinstall.bean;

import com.velralio.mdm.common.sdk.activation.bean.DeviceTypeJudgeResultEntry;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDeviceTypeJudge;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCodeConvertMap;

public class DeviceTypeJudge implements Serializable{

	private static final long serialVersionUID = -976376602738071537L;
	private String responseCode;
	private CheetahActivationReturnCode results;
	private List<DeviceTypeJudgeEntry> deviceTypeJudgeEntryList;
	
	/**
	 * Leaves the entry list null, so only instances built from an SDK response can be iterated the
	 * way ResponseValidityCheck does.
	 */
	public DeviceTypeJudge () {
	}

	public DeviceTypeJudge (ResponseDeviceTypeJudge responseDeviceTypeJudge) {
		this.responseCode = responseDeviceTypeJudge.getResponseCode();
		this.results = CheetahActivationReturnCodeConvertMap
				.getCheetahActivationReturnCodeFromEDCServerReturnCode(this.responseCode);
		this.deviceTypeJudgeEntryList = new ArrayList<DeviceTypeJudgeEntry>();
		// Each element is cast to DeviceTypeJudgeResultEntry, and its result code, matching
		// product ids and exception are passed in that constructor order. The list keeps the
		// response's order.
		for(int i = 0;i < responseDeviceTypeJudge.getDeviceTypeJudgeResultEntryList().size(); i++) {
			this.deviceTypeJudgeEntryList.add(new DeviceTypeJudgeEntry(((DeviceTypeJudgeResultEntry) responseDeviceTypeJudge.getDeviceTypeJudgeResultEntryList().get(i)).getResultCode(), 
					((DeviceTypeJudgeResultEntry) responseDeviceTypeJudge.getDeviceTypeJudgeResultEntryList().get(i)).getDeviceTypeMatchProductIdList(),
					((DeviceTypeJudgeResultEntry) responseDeviceTypeJudge.getDeviceTypeJudgeResultEntryList().get(i)).getException()));
		}
	}

	public List<DeviceTypeJudgeEntry> getDeviceTypeJudgeEntryList() {
		return deviceTypeJudgeEntryList;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public CheetahActivationReturnCode getResults() {
		return results;
	}
}
