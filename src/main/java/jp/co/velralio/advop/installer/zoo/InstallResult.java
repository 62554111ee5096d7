/*
 * Carries the outcome of an install run as a reason code plus an error-code string, and turns an
 * activation error code into a localized message. Instances are immutable once built. The static
 * method is independent of any instance: it picks one string resource from the error code and the
 * update flag, and it needs a non-null Context to resolve anything.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.Context;
import android.util.Log;

import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;

/**
 * インストール結果クラス
 */
public class InstallResult {
	
	//
	// Constants
	//
    
	private static final String TAG = "Inst:InstallResult";
	
	/**
	 * インストール失敗要因定義
	 */
	public enum InstallResultReason {
		SUCCESS,            // 正常終了
		DOWNLOAD_FAILED,      // アプリのダウンロード（APKのダウンロード） に失敗
		INSTALL_FAILED,     // アプリのインストール（パッケージインストール）に失敗
		ACTIVATION_FAILED,  // アプリのステージング（アクティベーション）に失敗
		EXCLUSION_ERROR,  	// 他アプリが排他状態のため実行不可
		UNKNOWN             // 不明
	};
	
	//
	// Instance fields
	//
	/**
	 * インストール失敗要因
	 */
	private InstallResultReason mReason = InstallResultReason.UNKNOWN;

	/**
	 * 失敗要因に関連するエラーコード
	 */
	private String mErrorCode = CheetahActivationReturnCode.CheetahInternalError.getValue();
	 
	
	//
	// Constructor
	//
	/**
	 * コンストラクタ
	 */
	public InstallResult(InstallResultReason reason, String errorCode) {
		// Both field initializers are always overwritten here, so the defaults never survive; null
		// arguments are stored as given, without checks.
		mReason = reason;
		mErrorCode = errorCode;
	}

	
	//
	// Getter methods
	//
	/**
	 * インストール失敗要因を取得する
	 * @return インストール失敗要因
	 */
	public InstallResultReason getReason(){
		return mReason;
	}
	
	/**
	 * 失敗要因に関連するエラーコードを取得する
	 * @return エラーコード
	 */
	public String getErrorCode(){
		return mErrorCode;
	}
	
	@Override
	public String toString() {
		// Yields, for example, "INSTALL_FAILED errorCode:" followed by the stored code; a null
		// code prints as "null".
		return mReason.toString() + " errorCode:" + mErrorCode;
	}
	
	//
	// Static methods
	//

	/**
	 * アクティベーションのエラーコードより表示文言を設定する。
	 * Contextがnullの場合は空文字を返す。
	 * @param context
	 * @param errorCode アクティベーションのエラーコード
	 * @param isUpdate 更新時か？(true=更新時、false=インストール時）
	 * @return 生成した文言
	 */
	public static String selectMessageFromCheetahActivationReturnCode(Context context, String errorCode, boolean isUpdate){
		
		String message = "";

		// Every branch below tests this flag, so a null Context skips all branches and the method
		// returns the empty string.
		boolean isNullContext = true;
		if(context == null){
			Log.w(TAG, "selectErrorMessage: Context is null");
		}else{
			isNullContext = false;
		}

		// Specific error codes are checked first and win over isUpdate; for example, a code equal
		// to EDCServerLicenseLimitOver's value gives the over-reissue-limit message even when
		// isUpdate is true. Only codes that match none of the six fall through to the generic
		// update or install failure message.
		if (!isNullContext && CheetahActivationReturnCode.EDCServerInvalidLicense.getValue().equals(errorCode)) {
			message = context.getString(R.string.zoo_message_error_disable_productkey);
		} else if (!isNullContext && CheetahActivationReturnCode.EDCServerNoReminderOfLicense.getValue().equals(errorCode)) {
			message = context.getString(R.string.zoo_message_error_no_license_volume);
		} else if (!isNullContext && CheetahActivationReturnCode.EDCServerApplicationAlreadyActivated.getValue().equals(errorCode)) {
			message = context.getString(R.string.zoo_message_error_license_reissue);
		} else if (!isNullContext && CheetahActivationReturnCode.EDCServerLicenseLimitOver.getValue().equals(errorCode)) {
			message = context.getString(R.string.zoo_message_error_over_reissue_limit);
		} else if (!isNullContext && CheetahActivationReturnCode.EDCServerExpirationProductKey.getValue().equals(errorCode)) {
			message = context.getString(R.string.zoo_message_error_expiration_date);
		} else if (!isNullContext && CheetahActivationReturnCode.EDCServerReissueTrialLicense.getValue().equals(errorCode)) {
			message = context.getString(R.string.zoo_message_error_already_trialed);
		} else if(!isNullContext && isUpdate) {
			message = context.getString(R.string.zoo_message_error_update_fail);
		} else if(!isNullContext) {
			message = context.getString(R.string.zoo_message_error_install_fail);
		}
		return message;
	}
}
