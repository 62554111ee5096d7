/*
 * Converts an activation SDK validity-check response into ValidityCheckResult and DeviceTypeJudge
 * lists, then reduces their per-entry codes to one summary return code. The SDK constructor first
 * wraps every component info and device-type-judge element. When the response has no exception it
 * then calls getValidityCheckResultsCode, which reads both list fields and so must run after both
 * exist. A top-level exception instead decides the code through the convert map. The no-argument
 * constructor yields empty lists with no code, leaving results to setResults.
 */
package jp.co.velralio.advop.serverinstall;

import com.velralio.mdm.common.sdk.activation.bean.ResponseCheckInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseComponentInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDeviceTypeJudge;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstall.bean.DeviceTypeJudge;
import jp.co.velralio.advop.serverinstall.bean.DeviceTypeJudgeEntry;
import jp.co.velralio.advop.serverinstall.bean.ValidityCheckResult;
import jp.co.velralio.advop.serverinstall.bean.ValidityCheckResultEntry;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCodeConvertMap;

public class ResponseValidityCheck implements Serializable {
	private static final long serialVersionUID = -7371849206323143904L;
	private CheetahActivationReturnCode results;
	private List<ValidityCheckResult> validityCheckResultList;
	private List<DeviceTypeJudge> deviceTypeJudgeList;

	public ResponseValidityCheck() {
		this.validityCheckResultList = new ArrayList<ValidityCheckResult>();
		this.deviceTypeJudgeList = new ArrayList<DeviceTypeJudge>();
	}

	public ResponseValidityCheck(ResponseCheckInfo response_info) {
		this.validityCheckResultList = new ArrayList<ValidityCheckResult>();
		for (int i = 0; i < response_info.getResponseComponentInfoList().size(); i++) {
			this.validityCheckResultList
					.add(new ValidityCheckResult((ResponseComponentInfo) response_info.getResponseComponentInfoList().get(i)));
		}
		this.deviceTypeJudgeList = new ArrayList<DeviceTypeJudge>();
		for (int i = 0; i < response_info.getResponseDeviceTypeJudgeList().size(); i++) {
			this.deviceTypeJudgeList
					.add(new DeviceTypeJudge((ResponseDeviceTypeJudge) response_info.getResponseDeviceTypeJudgeList().get(i)));
		}
		// Both lists are built even when an exception is present, so callers still see the wrapped
		// entries next to the mapped error code.
		SdkActivationException sdkActivationException = response_info.getException();
		if (sdkActivationException == null) {
			this.results = getValidityCheckResultsCode();
		} else {
			this.results = CheetahActivationReturnCodeConvertMap
					.getCheetahActivationReturnCodeFromSdkActivationReturnCode(sdkActivationException.getErrorCause());
		}
	}

	/**
	 * Device-type judges are checked before validity results. Within either group, an entry
	 * carrying an SDK exception, or a group whose response code is not M09, ends the scan at once.
	 * Some result codes also return immediately. Other codes only fill code while it is still
	 * EDCServerSuccess, so the first one found is kept unless a later immediate return replaces
	 * it. Empty lists yield EDCServerSuccess.
	 */
	private CheetahActivationReturnCode getValidityCheckResultsCode() {
		CheetahActivationReturnCode code = CheetahActivationReturnCode.EDCServerSuccess;
		if (this.deviceTypeJudgeList != null) {
			for (DeviceTypeJudge deviceTypeJudgeList : this.deviceTypeJudgeList) {
				for (DeviceTypeJudgeEntry deviceTypeJudgeEntry : deviceTypeJudgeList.getDeviceTypeJudgeEntryList()) {
					// Entry exceptions are checked across the whole group before its response
					// code, so an entry exception wins over a non-M09 response code.
					if (deviceTypeJudgeEntry.getSdkActivationException() != null) {
						return CheetahActivationReturnCodeConvertMap
								.getCheetahActivationReturnCodeFromSdkActivationReturnCode(
										deviceTypeJudgeEntry.getSdkActivationException().getErrorCause());
					}
				}
				if ("M09".equalsIgnoreCase(deviceTypeJudgeList.getResponseCode())) {
					for (DeviceTypeJudgeEntry entry : deviceTypeJudgeList.getDeviceTypeJudgeEntryList()) {

						// M60 is skipped and E54 returns at once. For example, entries [M60, R,
						// E54] skip M60, store R's mapped code, then return E54's mapping,
						// discarding R's.
						if ("M60".equals(entry.getResultCode())) {
							// M60の場合はスルー
						} else if ("E54".equals(entry.getResultCode())) {
							// E54の場合は以降のEntryをチェック不要　コードのみをそのまま返す
							return CheetahActivationReturnCodeConvertMap
									.getCheetahActivationReturnCodeFromEDCServerReturnCode(entry.getResultCode());

						} else {
							if (code.equals(CheetahActivationReturnCode.EDCServerSuccess)) {
								// EDCServerM09以外が返ってきている場合はcodeを上書きしないようにする
								code = CheetahActivationReturnCodeConvertMap
										.getCheetahActivationReturnCodeFromEDCServerReturnCode(entry.getResultCode());
							}
						}
					}
				} else {
					// A judge group that is not M09 makes the whole check report
					// CheetahInternalError, and the validity-result groups are never examined.
					return CheetahActivationReturnCode.CheetahInternalError;
				}
			}
		}

		// This loop is reached only when every judge group was M09 with no exception and no E54
		// entry. Any code stored in the judge loop carries over and still blocks later overwrites
		// here.
		if (this.validityCheckResultList != null) {
			for (ValidityCheckResult validityCheckResult : this.validityCheckResultList) {
				for (ValidityCheckResultEntry validityCheckResultEntry : validityCheckResult.getValidityCheckResultEntryList()) {
					if (validityCheckResultEntry.getSdkActivationException() != null) {
						return CheetahActivationReturnCodeConvertMap
								.getCheetahActivationReturnCodeFromSdkActivationReturnCode(
										validityCheckResultEntry.getSdkActivationException().getErrorCause());
					}
				}
				if ("M09".equalsIgnoreCase(validityCheckResult.getResponseCode())) {
					for (ValidityCheckResultEntry entry : validityCheckResult.getValidityCheckResultEntryList()) {
						if ("M51".equals(entry.getResultCode())) {
							// M51の場合はスルー
							continue;

						} else if ("E61".equals(entry.getResultCode())) {
							// E61の場合はEntryのdetailErrCodeによって返すコードを決める
							if ("E46".equals(entry.getDetailErrCode())
									|| "E52".equals(entry.getDetailErrCode())
									|| "E49".equals(entry.getDetailErrCode())
									|| "E45".equals(entry.getDetailErrCode())) {
								// For E61, only the detail codes E46, E52, E49 and E45 are passed
								// through the convert map. Any other detail, including null, gives
								// EDCServerValidityCheckError. For example, E61 with detail E52
								// returns E52's mapping even if an earlier entry already stored a
								// code.
								return CheetahActivationReturnCodeConvertMap
										.getCheetahActivationReturnCodeFromEDCServerReturnCode(entry.getDetailErrCode());
							} else {
								return CheetahActivationReturnCode.EDCServerValidityCheckError;
							}

						} else if ("E46".equals(entry.getResultCode())) {
							// E46の場合は以降のEntryをチェック不要　コードのみを返す
							return CheetahActivationReturnCodeConvertMap
									.getCheetahActivationReturnCodeFromEDCServerReturnCode(entry.getResultCode());

						} else {
							// For example, entries [M51, R1, R2] give R1's mapped code. If R1 maps
							// to EDCServerSuccess, R2's mapping is taken instead.
							if (code.equals(CheetahActivationReturnCode.EDCServerSuccess)) {
								// EDCServerM09以外が返ってきている場合はcodeを上書きしないようにする
								code = CheetahActivationReturnCodeConvertMap
										.getCheetahActivationReturnCodeFromEDCServerReturnCode(entry.getResultCode());
							}
						}
					}
				} else {
					return CheetahActivationReturnCode.CheetahInternalError;
				}
			}
		}
		// Holds EDCServerSuccess when no entry changed it, otherwise the first non-success mapping
		// that was stored.
		return code;
	}

	public List<DeviceTypeJudge> getDeviceTypeJudgeList() {
		return deviceTypeJudgeList;
	}

	public CheetahActivationReturnCode getResults() {
		return results;
	}

	public List<ValidityCheckResult> getValidityCheckResult() {
		return validityCheckResultList;
	}

	public void setResults(CheetahActivationReturnCode results) {
		this.results = results;
	}
}
