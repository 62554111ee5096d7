/*
 * Translates result codes from the activation layer into the UI's own UIReturnCode values through
 * one static lookup table. The table is filled once by the static initializer when the class
 * loads, and getUIReturnCodeFromCheetahActivationReturnCode only reads it afterwards. Many
 * distinct activation codes collapse onto one UI code, such as the network errors onto
 * ServerConnectionError, and any code without an entry resolves to ServerInternalError.
 */
package jp.co.velralio.advop.serverinstallui.exception;

import java.io.Serializable;
import java.util.EnumMap;

import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;

public class UIReturnCodeMap implements Serializable{

	private static final long serialVersionUID = 7254283693987437514L;
	/**
	 * Shared by all callers and keyed by enum constant; being static, it is not part of any
	 * serialized instance, and a repeated put for the same key keeps only the last value.
	 */
	private static EnumMap<CheetahActivationReturnCode, UIReturnCode> mEnumMap = new EnumMap<CheetahActivationReturnCode, UIReturnCode>(CheetahActivationReturnCode.class);

	static{
		// Success
		mEnumMap.put(CheetahActivationReturnCode.EDCServerSuccess,								UIReturnCode.Success);

		// ServerInternalError
		mEnumMap.put(CheetahActivationReturnCode.EDCServerInternalError,						UIReturnCode.ServerInternalError);

		// ServerInvalidLicense
		mEnumMap.put(CheetahActivationReturnCode.EDCServerNotRegisteredProductKey,				UIReturnCode.LicenseError);
		// Only EDCServerInvalidLicense maps to ServerInvalidLicense under this heading; the other
		// codes grouped here are reported as the general LicenseError.
		mEnumMap.put(CheetahActivationReturnCode.EDCServerInvalidLicense,						UIReturnCode.ServerInvalidLicense);
		mEnumMap.put(CheetahActivationReturnCode.EDCServerNotRegisteredApplicationId,			UIReturnCode.LicenseError);
		mEnumMap.put(CheetahActivationReturnCode.EDCServerNoReminderOfLicense,					UIReturnCode.LicenseError);
		mEnumMap.put(CheetahActivationReturnCode.EDCServerApplicationAlreadyActivated,			UIReturnCode.LicenseError);

		// ServerLicenseUnissued
		mEnumMap.put(CheetahActivationReturnCode.EDCServerLicenseUnissued,						UIReturnCode.ServerLicenseUnissued);

		// ServerNotAvailableUpdateDate
		mEnumMap.put(CheetahActivationReturnCode.EDCServerNotAvailableUpdateDate,				UIReturnCode.ServerNotAvailableUpdateDate);

		// LicenseError
		mEnumMap.put(CheetahActivationReturnCode.EDCServerIllegalProductKey,					UIReturnCode.LicenseError);

		// ServerLicenseLimitOver
		mEnumMap.put(CheetahActivationReturnCode.EDCServerLicenseLimitOver,						UIReturnCode.ServerLicenseLimitOver);

		// ServerExpirationProductKey
		mEnumMap.put(CheetahActivationReturnCode.EDCServerExpirationProductKey,					UIReturnCode.ServerExpirationProductKey);

		// ServerConditionalInstallation
		mEnumMap.put(CheetahActivationReturnCode.EDCServerConditionalInstallation,				UIReturnCode.ServerConditionalInstallation);

		// ServerApplicationAlreadyInstalled
		mEnumMap.put(CheetahActivationReturnCode.EDCServerApplicationAlreadyUpdated,			UIReturnCode.ServerApplicationAlreadyInstalled);

		// ServerProductIDUnmatchDeviceType
		mEnumMap.put(CheetahActivationReturnCode.EDCServerProductIDUnmatchDeviceType,			UIReturnCode.ServerProductIDUnmatchDeviceType);

		// ServerCannotCoexistComponent
		mEnumMap.put(CheetahActivationReturnCode.EDCServerCannotCoexistComponent,				UIReturnCode.ServerCannotCoexistComponent);

		//ServerConnectionError
		mEnumMap.put(CheetahActivationReturnCode.SDKInternalError,								UIReturnCode.ServerInternalError);
		// SDKInternalError, just above, maps to ServerInternalError despite this heading; only the
		// network-error codes from here down become ServerConnectionError.
		mEnumMap.put(CheetahActivationReturnCode.SDKNetworkErrorTimeOut,						UIReturnCode.ServerConnectionError);
		mEnumMap.put(CheetahActivationReturnCode.SDKNetworkErrorSsl,							UIReturnCode.ServerConnectionError);
		mEnumMap.put(CheetahActivationReturnCode.SDKNetworkErrorProxyAuthenticationRequired,	UIReturnCode.ServerConnectionError);
		mEnumMap.put(CheetahActivationReturnCode.SDKNetworkErrorProxyGatewayTimeOut,			UIReturnCode.ServerConnectionError);
		mEnumMap.put(CheetahActivationReturnCode.SDKNetworkErrorMaintenance,					UIReturnCode.ServerConnectionError);
		mEnumMap.put(CheetahActivationReturnCode.SDKNetworkErrorServerBadResponse,				UIReturnCode.ServerConnectionError);
		mEnumMap.put(CheetahActivationReturnCode.SDKNetworkErrorOther,							UIReturnCode.ServerConnectionError);

		//VerificationError
		mEnumMap.put(CheetahActivationReturnCode.CheetahInternalError,							UIReturnCode.ServerInternalError);
		// Likewise CheetahInternalError above goes to ServerInternalError, leaving
		// CheetahVerificationError as the only code mapped to VerificationError.
		mEnumMap.put(CheetahActivationReturnCode.CheetahVerificationError,						UIReturnCode.VerificationError);

		//ServerDependencyCheckError
		mEnumMap.put(CheetahActivationReturnCode.EDCServerDependentComponentIsNotInstalled,		UIReturnCode.ServerDependentComponentIsNotInstalled);
		// This key was already put under the ServerCannotCoexistComponent heading; this later put
		// replaces that entry, so lookups return ServerDependencyCheckError rather than
		// ServerCannotCoexistComponent.
		mEnumMap.put(CheetahActivationReturnCode.EDCServerCannotCoexistComponent,				UIReturnCode.ServerDependencyCheckError);
		mEnumMap.put(CheetahActivationReturnCode.EDCServerComponentIsNotDeployed,				UIReturnCode.ServerNeedFirmUpdateError);	//コンポーネント配備失敗（本体ファームアップが必要）
		mEnumMap.put(CheetahActivationReturnCode.EDCServerReplacementOfCustomComponent, 		UIReturnCode.ServerDependencyCheckError);	//Customコンポーネントの入れ替え不可
		mEnumMap.put(CheetahActivationReturnCode.EDCServerValidityCheckError, 					UIReturnCode.ServerDependencyCheckError);	//依存関係の妥当性チェックに失敗
	}

	public static UIReturnCode getUIReturnCodeFromCheetahActivationReturnCode(CheetahActivationReturnCode cause) {

		// Defaults to ServerInternalError so that an unmapped code, or a null cause
		// (EnumMap.containsKey returns false for null), still yields a value; since every stored
		// value is non-null, the method never returns null.
		UIReturnCode rtValue = UIReturnCode.ServerInternalError;
		if(mEnumMap.containsKey(cause)){
			rtValue = mEnumMap.get(cause);
		}
		return rtValue;
	}
}
