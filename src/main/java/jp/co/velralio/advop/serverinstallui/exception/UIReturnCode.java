/*
 * Defines the installer UI's result codes, each carrying a numeric string, and turns an installer
 * access-log ErrorCode into one of those strings. A dependency-style failure gets a compound
 * string made from ServerDependencyCheckError plus a two-digit detail from the nested enum, while
 * every other code becomes a single value.
 */
package jp.co.velralio.advop.serverinstallui.exception;

import android.util.Log;

import jp.co.velralio.advop.installer.accesslog.ErrorCode;

public enum UIReturnCode
{
	/** 成功	 */
	Success ("0"),
	/** サーバ接続失敗（回復可能）	 */
	ServerConnectionError("101"),
	/** 検証失敗	 */
	VerificationError("102"),
	/** ライセンスエラー（ユーザ操作の介入が必要なエラー）	 */
	LicenseError("103"),

	/** サーバ内部エラー	 */
	ServerInternalError("201"),
	/** ライセンスが不正な場合	 */
	ServerInvalidLicense("202"),
	/** ライセンス未発行	 */
	ServerLicenseUnissued("203"),
	/** 適用不可のアップデート日	 */
	ServerNotAvailableUpdateDate("204"),
	/** ライセンス数上限	 */
	ServerLicenseLimitOver("205"),
	/** プロダクトキー有効期限切れ	 */
	ServerExpirationProductKey("206"),
	/** 条件付きインストールエラー	 */
	ServerConditionalInstallation("207"),
	/** アプリケーションインストール済	 */
	ServerApplicationAlreadyInstalled("208"),
	/** プロダクトIDとデバイスタイプが異なる	 */
	ServerProductIDUnmatchDeviceType("209"),
	/** 依存関係違反	 */
	ServerCannotCoexistComponent("210"),
	/** ファイル展開失敗	 */
	IOExceptionError("211"),
	/** 管理xmlファイル取得失敗	 */
	AppInfoFileAccessError("212"),
	/** UI内部エラー	 */
	UIInternalError("213"),
	/** 依存関係チェックでエラー	 */
	ServerDependencyCheckError("215"),
	/** 本体ファームアップが必要	 */
	ServerNeedFirmUpdateError("216"),
	/** 依存関係に違反（別コンポーネントをアンインストールしようとしたが先にこのコンポーネントをアンインストールしていない時）	 */
	ServerDependentComponentIsNotInstalled("217"),
	/** マニフェストのファイル情報が一致しない	 */
	InvalidManifestError("218"),
	;

	private static final String TAG = "Inst:UIRetCode";
	private String value;
	private UIReturnCode(String value) {
		this.value = value;
	}
	public String getValue(){
		return this.value;
	}
	/**
	 * Requires a non-null errorCode; detail is read only in the dependency branch, so it may be
	 * null for any other code without an exception.
	 */
	public static String convertToUiReturnCode(ErrorCode errorCode, DependencyCheckErrorDetail detail){
		if(null == errorCode){throw new NullPointerException("errorCode must not be null");} //$NON-NLS-1$
		String rtValue = "";
		if(errorCode.equals(ErrorCode.DEPENDENCY_CHECK_FAIL) || errorCode.equals(ErrorCode.GW_HDD_NOT_AVAILABLE)){
			if(null == detail){throw new NullPointerException("detail must not be null");}//$NON-NLS-1$
			// For example, DEPENDENCY_CHECK_FAIL with HddError yields "215" + "-" + "02", that is
			// "215-02"; GW_HDD_NOT_AVAILABLE takes the same path and needs a detail as well.
			rtValue = ServerDependencyCheckError.getValue() + "-" + detail.getValue();//$NON-NLS-1$
		}else if(errorCode.equals(ErrorCode.ILLEGAL_FILE)){
			rtValue = InvalidManifestError.getValue();
		}else{
			// Any ErrorCode besides the three handled above falls through here and is reported as
			// the generic UI internal error, "213".
			Log.e(TAG, "ErrorCode did not match all of the UIReturnCode");
			rtValue = UIInternalError.getValue();
		}
		return rtValue;
	}

	/**
	 * Supplies the two-digit suffix appended after the hyphen in dependency-check results built by
	 * convertToUiReturnCode.
	 */
	public static enum DependencyCheckErrorDetail {
		LimitFuncError		("01"),
		HddError			("02"),
		InvalidMachineModelError("03"),
		;
		private String detail;
		private DependencyCheckErrorDetail(String detail) {
			this.detail = detail;
		}
		public String getValue(){
			return this.detail;
		}
	}

}
