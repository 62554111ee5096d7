/*
 * Builds the result of an activation or deactivation from an SDK ResponseActivationInfo. An SDK
 * exception is mapped to a return code through the convert map. Results "M09" or "M04" read the
 * product ID and raw result from the first product entry and fold all per-product codes into one.
 * Any other outcome becomes CheetahInternalError. License type, expiration values and results can
 * be set afterwards, which lets callers add license data and downgrade the outcome.
 */
package jp.co.velralio.advop.serverinstall;

import com.velralio.mdm.common.sdk.activation.bean.ActivationResultEntry;
import com.velralio.mdm.common.sdk.activation.bean.ActivationResultOfDevice;
import com.velralio.mdm.common.sdk.activation.bean.ActivationResultOfProductId;
import com.velralio.mdm.common.sdk.activation.bean.ResponseActivationInfo;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;

import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCodeConvertMap;

/**
 * {@link ICheetahActivationController}#activateおよび
 * {@link ICheetahActivationController}#deActivationの戻り値クラス。
 * 
 */
public class ResponseActivation implements Serializable {

	private static final long serialVersionUID = 1824924496442221206L;

	/** 製品ID */
	private String productId;

	/** アクティベーション結果 */
	private String activationResults;

	/**ライセンスタイプ */
	private String licenseType;

	/** 有効期限(日付) */
	private String expirationDate;

	/** 有効期限（期間満了日） */
	private String expirationTerm;

	/** ダウンロードファイル */
	private String downloadFile;

	/** ライセンスUID（取得できない場合は空） */
	private String lisenceUid;

	/** アクティベーション結果のリターンコード */
	private CheetahActivationReturnCode results;

	/** ライセンスファイル保存Zipファイルパス */
	private String licenseFilePath;

	/**
	 * Leaves every field null.
	 */
	public ResponseActivation() {
	}

	/**
	 * コンストラクタ。
	 * 
	 * @param responseActivationInfo
	 *            ResponseActivationInfo
	 * @param lisenceUid
	 *            lisenceUid
	 */
	public ResponseActivation(ResponseActivationInfo responseActivationInfo,
			String lisenceUid) {

		// downloadFile is copied in every branch, including error cases.
		downloadFile = responseActivationInfo.getDownloadFile();

		SdkActivationException exception = responseActivationInfo
				.getException();
		// An SDK exception takes precedence over any result string the response carries.
		if (exception != null) {
			results = CheetahActivationReturnCodeConvertMap
					.getCheetahActivationReturnCodeFromSdkActivationReturnCode(exception
							.getErrorCause());
		} else if ("M09".equalsIgnoreCase(responseActivationInfo.getResults())
				|| "M04".equalsIgnoreCase(responseActivationInfo.getResults())) {
			// This branch requires a non-empty result entry list and product list; get(0) throws
			// on an empty list.
			ActivationResultOfDevice acviateResultOfDevice = ((ActivationResultEntry) responseActivationInfo
					.getActivationResultEntryList().get(0))
					.getActivationResultOfDevice();

			productId = ((ActivationResultOfProductId) acviateResultOfDevice
					.getActivationResultOfProductIdList().get(0)).getProductId();

			activationResults = ((ActivationResultOfProductId) acviateResultOfDevice
					.getActivationResultOfProductIdList().get(0)).getResults();

			// The uid is stored only on this branch. The exception and internal-error paths leave
			// lisenceUid null.
			this.lisenceUid = lisenceUid;

			CheetahActivationReturnCode result = CheetahActivationReturnCode.EDCServerSuccess;

			// 最初に成功以外となった結果を保持する
			for (ActivationResultOfProductId resultOfProductId : ((ActivationResultEntry) responseActivationInfo
					.getActivationResultEntryList().get(0))
					.getActivationResultOfDevice()
					.getActivationResultOfProductIdList()) {

				CheetahActivationReturnCode _result = CheetahActivationReturnCodeConvertMap
						.getCheetahActivationReturnCodeFromEDCServerReturnCode(resultOfProductId
								.getResults());
				// Once result leaves EDCServerSuccess it is never changed again. For example,
				// codes [Success, A, B] give A.
				switch (result) {
				case EDCServerSuccess:
					result = _result;
					break;
				default:
					break;
				}

			}

			results = result;

		} else {
			results = CheetahActivationReturnCode.CheetahInternalError;

		}

	}

	public ResponseActivation(ResponseActivationInfo responseActivationInfo,
			String lisenceUid, String licenseZipFilePath) {
		// This constructor also records the local license zip path, which may be "" when none was
		// resolved.
		this(responseActivationInfo, lisenceUid);
		this.licenseFilePath = licenseZipFilePath;
	}

	public String getActivationResults() {
		return activationResults;
	}

	public String getDownloadFile() {
		return downloadFile;
	}
	
	public String getExpirationDate() {
		return expirationDate;
	}
	
	public String getExpirationTerm() {
		return expirationTerm;
	}

	public String getLicenseFilePath() {
		return licenseFilePath;
	}
	
	public String getLicenseType() {
		return licenseType;
	}

	public String getLisenceUid() {
		return lisenceUid;
	}

	public String getProductId() {
		return productId;
	}

	public CheetahActivationReturnCode getResults() {
		return results;
	}

	public void setExpirationDate(String expirationDate) {
		this.expirationDate = expirationDate;
	}
	
	public void setExpirationTerm(String expirationTerm) {
		this.expirationTerm = expirationTerm;
	}
	
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public void setResults(CheetahActivationReturnCode results) {
		this.results = results;
	}
}
