/*
 * Serializable copy of one device-type-judge result: the raw result code, its converted return
 * code, the product ids that matched, and any SDK exception for that entry.
 */
package jp.co.velralio.advop.serverinstall.bean;

import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;
import java.util.List;

import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCodeConvertMap;

public class DeviceTypeJudgeEntry implements Serializable{

	private static final long serialVersionUID = -161263766246495475L;

	private String resultCode;
	private CheetahActivationReturnCode results;
	private List<String> deviceTypeMatchProductIdList;
	private SdkActivationException sdkActivationException;

	public DeviceTypeJudgeEntry (String resultCode, List<String> deviceTypeMatchProductIdList, SdkActivationException sdkActivationException) {
		this.resultCode = resultCode;
		// The converted code is computed once at construction from the code given here. The
		// product id list is stored as the same reference passed in. A non-null exception makes
		// ResponseValidityCheck return its mapped cause.
		this.results = CheetahActivationReturnCodeConvertMap
				.getCheetahActivationReturnCodeFromEDCServerReturnCode(this.resultCode);
		this.sdkActivationException = sdkActivationException;
		this.deviceTypeMatchProductIdList = deviceTypeMatchProductIdList;
	}

	public List<String> getDeviceTypeMatchProductIdList() {
		return deviceTypeMatchProductIdList;
	}

	public String getResultCode()
	{
		return resultCode;
	}

	public CheetahActivationReturnCode getResults() {
		return results;
	}

	public SdkActivationException getSdkActivationException() {
		return sdkActivationException;
	}


}
