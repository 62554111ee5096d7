/*
 * Converts two kinds of raw activation results into CheetahActivationReturnCode. The first kind is
 * the string codes the EDC server returns, and the second is the SDK's SdkActivationErrorCause
 * values. Both lookup tables are static and are filled once by the static initializer when the
 * class loads; after that they are only read. Each public method looks up its table and falls back
 * to CheetahInternalError for any input that has no entry.
 */
package jp.co.velralio.advop.serverinstall.exception;

import com.velralio.mdm.common.sdk.activation.exception.SdkActivationErrorCause;

import java.io.Serializable;
import java.util.EnumMap;
import java.util.HashMap;

/**
 * Only static members are declared, so callers use the two static methods without creating an
 * instance.
 */
public class CheetahActivationReturnCodeConvertMap implements Serializable {
	private static final long serialVersionUID = -4827572469306248191L;
	/*
	 * EDCサーバーから返却されるResponseコードとCheetahActivationResponseコードの対応表
	 */
	private static HashMap<String, CheetahActivationReturnCode> cheetahActivationEDCServerReturnCodeMap
		= new HashMap<String, CheetahActivationReturnCode>();

	/*
	 * SdkActivationErrorCauseとCheetahActivationReturnCodeの対応表
	 */
	private static EnumMap<SdkActivationErrorCause, CheetahActivationReturnCode> sdkActivationReturnCodeMap =
			new EnumMap<SdkActivationErrorCause, CheetahActivationReturnCode>(SdkActivationErrorCause.class);

	static {
		//EDCサーバーから帰ってくる応答コードとCheetahActivation応用コードの対応
		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.M01, CheetahActivationReturnCode.EDCServerSuccess);
		// Nine server codes map to EDCServerSuccess: M01, M02, M03, M04, M08, M09, M51, M31 and
		// M32.
		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.M02, CheetahActivationReturnCode.EDCServerSuccess);
		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.M03, CheetahActivationReturnCode.EDCServerSuccess);
		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.M04, CheetahActivationReturnCode.EDCServerSuccess);
		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.M08, CheetahActivationReturnCode.EDCServerSuccess);
		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.M09, CheetahActivationReturnCode.EDCServerSuccess);
		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.M51, CheetahActivationReturnCode.EDCServerSuccess);

		// E04, E13 and E16 map to constants whose value is "900", the same value as
		// CheetahInternalError. The constant returned still differs from CheetahInternalError.
		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E04, CheetahActivationReturnCode.EDCServerIncorrectKey);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E05, CheetahActivationReturnCode.EDCServerNotRegisteredProductKey);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E06, CheetahActivationReturnCode.EDCServerInvalidLicense);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E07, CheetahActivationReturnCode.EDCServerNotRegisteredApplicationId);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E09, CheetahActivationReturnCode.EDCServerNoReminderOfLicense);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E10, CheetahActivationReturnCode.EDCServerApplicationAlreadyActivated);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E12, CheetahActivationReturnCode.EDCServerLicenseUnissued);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E13, CheetahActivationReturnCode.EDCServerIncorrectSerialNumber);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E14, CheetahActivationReturnCode.EDCServerNotAvailableUpdateDate);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E16, CheetahActivationReturnCode.EDCServerUpdateImpossible);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E17, CheetahActivationReturnCode.EDCServerIllegalProductKey);

		// E18 maps to EDCServerReissueTrialLicense, whose value is "719".
		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E18, CheetahActivationReturnCode.EDCServerReissueTrialLicense);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E21, CheetahActivationReturnCode.EDCServerLicenseLimitOver);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E23, CheetahActivationReturnCode.EDCServerExpirationProductKey);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.M31, CheetahActivationReturnCode.EDCServerSuccess);
		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.M32, CheetahActivationReturnCode.EDCServerSuccess);

		// M52 and M53 begin with M like the success codes, but they map to distinct results with
		// values "711" and "712".
		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.M52, CheetahActivationReturnCode.EDCServerConditionalInstallation);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.M53, CheetahActivationReturnCode.EDCServerApplicationAlreadyUpdated);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E54, CheetahActivationReturnCode.EDCServerProductIDUnmatchDeviceType);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E61, CheetahActivationReturnCode.EDCServerValidityCheckError);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E52, CheetahActivationReturnCode.EDCServerCannotCoexistComponent);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E46, CheetahActivationReturnCode.EDCServerDependentComponentIsNotInstalled);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E45, CheetahActivationReturnCode.EDCServerComponentIsNotDeployed);

		cheetahActivationEDCServerReturnCodeMap.put
			(CheetahActivationEDCServerReturnCode.E49, CheetahActivationReturnCode.EDCServerReplacementOfCustomComponent);
		
		// Many causes collapse into SDKInternalError ("800"): parameter errors, XML, response, zip
		// and mismatch errors. Each network cause maps one-to-one to its own code from 801 to 807.
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.INVALID_PARAMETER,CheetahActivationReturnCode.SDKInternalError);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.ERROR_CREATE_XML,CheetahActivationReturnCode.SDKInternalError);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.NETWORK_ERROR_TIME_OUT,CheetahActivationReturnCode.SDKNetworkErrorTimeOut);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.NETWORK_ERROR_SSL,CheetahActivationReturnCode.SDKNetworkErrorSsl);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.NETWORK_ERROR_PROXY_AUTHENTICATION_REQUIRED,CheetahActivationReturnCode.SDKNetworkErrorProxyAuthenticationRequired);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.NETWORK_ERROR_PROXY_GATEWAY_TIME_OUT,CheetahActivationReturnCode.SDKNetworkErrorProxyGatewayTimeOut);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.NETWORK_ERROR_MAINTENANCE,CheetahActivationReturnCode.SDKNetworkErrorMaintenance);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.NETWORK_ERROR_SERVER_BAD_RESPONSE,CheetahActivationReturnCode.SDKNetworkErrorServerBadResponse);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.NETWORK_ERROR_OTHER,CheetahActivationReturnCode.SDKNetworkErrorOther);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.ERROR_READ_RESPONSE,CheetahActivationReturnCode.SDKInternalError);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.ERROR_CREATE_RESPONSE_FILE,CheetahActivationReturnCode.SDKInternalError);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.ERROR_READ_ZIP,CheetahActivationReturnCode.SDKInternalError);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.ERROR_PARSE_XML,CheetahActivationReturnCode.SDKInternalError);
		sdkActivationReturnCodeMap.put(SdkActivationErrorCause.MISMATCH_RESPONSE,CheetahActivationReturnCode.SDKInternalError);		
	}

	/**
	 * 引数に指定したEDCサーバーの処理結果コードに対応するCheetahActivationReturnCodeを返却する。<br>
	 * <点検>
	 * <br>・EDCサーバーの処理結果コードが存在しない場合はCheetahInternalErrorのCheetahActivationReturnCodeを返却する
	 *
	 * @param edcServerReturnCode
	 * @return cheetahActivationReturnCode
	 */
	public static CheetahActivationReturnCode getCheetahActivationReturnCodeFromEDCServerReturnCode
		(String edcServerReturnCode){
		// This default is returned for any code missing from the table. For example, "E99" or null
		// gives CheetahInternalError.
		CheetahActivationReturnCode cheetahActivationReturnCode
			= CheetahActivationReturnCode.CheetahInternalError;

		// containsKey(null) on this HashMap is false, so null falls back to the default instead of
		// reaching get. For example, "E05" is found and gives EDCServerNotRegisteredProductKey,
		// whose value is "701".
		if (cheetahActivationEDCServerReturnCodeMap.containsKey(edcServerReturnCode)) {
			cheetahActivationReturnCode = cheetahActivationEDCServerReturnCodeMap.get(edcServerReturnCode);
		}

		return cheetahActivationReturnCode;
	}

	/**
	 * 引数に指定したSdkActivationErrorCause(SDKアクティベーション処理結果コード)に対応する
	 * CheetahActivationReturnCodeを返却する。<br>
	 * <点検>
	 * <br>・SdkActivationErrorCauseが存在しない場合はCheetahInternalErrorのCheetahActivationReturnCodeを返却する
	 *
	 * @param sdkActivationErrorCause
	 * @return cheetahActivationReturnCode
	 */
	public static CheetahActivationReturnCode
		getCheetahActivationReturnCodeFromSdkActivationReturnCode
		(SdkActivationErrorCause sdkActivationErrorCause){
		// This default covers any cause missing from the table, including null.
		CheetahActivationReturnCode cheetahActivationReturnCode
		= CheetahActivationReturnCode.CheetahInternalError;

		// EnumMap.containsKey returns false for null, so a null cause yields CheetahInternalError
		// without an exception. For example, NETWORK_ERROR_SSL gives SDKNetworkErrorSsl, whose
		// value is "802".
		if (sdkActivationReturnCodeMap.containsKey(sdkActivationErrorCause)) {
			cheetahActivationReturnCode = sdkActivationReturnCodeMap.get(sdkActivationErrorCause);
		}

		return cheetahActivationReturnCode;
	}
}
