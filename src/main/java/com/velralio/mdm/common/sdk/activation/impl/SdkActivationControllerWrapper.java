/*
 * Fills in missing connection settings on request beans, checks their required fields and forwards
 * them to an ISdkActivationController for activation, deactivation, product key lookup, connection
 * checks, device and component judgment, and component download. Public methods first run a
 * correct* step, which clones each RestCommunicationInfo, builds its URL from a method constant
 * and fills proxy, timeout and credential fields. A check* step then returns the first missing
 * field as an exception, and only then is the controller called. Argument errors and caught
 * SdkActivationExceptions go into the returned bean. The properties field is created lazily, and
 * temp_requestParameter must be set before component-server URLs are built.
 */
package com.velralio.mdm.common.sdk.activation.impl;

import com.velralio.mdm.common.crypto.CryptoService;
import com.velralio.mdm.common.sdk.activation.ISdkActivationControllerWrapper;
import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.ActivationEntry;
import com.velralio.mdm.common.sdk.activation.bean.ComponentEntry;
import com.velralio.mdm.common.sdk.activation.bean.DeviceFeed;
import com.velralio.mdm.common.sdk.activation.bean.DeviceTypeJudgeResultEntry;
import com.velralio.mdm.common.sdk.activation.bean.LicenseInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestActivationInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestCheckInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestConnectServerInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestDownloadInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestParameter;
import com.velralio.mdm.common.sdk.activation.bean.RequestProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseActivationInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseCheckInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseComponentInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseConnectServerInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDeviceTypeJudge;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDownloadInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.bean.RestCommunicationInfo;
import com.velralio.mdm.common.sdk.activation.bean.RestCommunicationProperties;
import com.velralio.mdm.common.sdk.activation.bean.ValidityEntry;
import com.velralio.mdm.common.sdk.activation.bean.inner.ComponentFeed;
import com.velralio.mdm.common.sdk.activation.bean.inner.DeviceTypeJudgeFeed;
import com.velralio.mdm.common.sdk.activation.bean.inner.RequestComponentInfo;
import com.velralio.mdm.common.sdk.activation.bean.inner.RequestDeviceTypeJudge;
import com.velralio.mdm.common.sdk.activation.bean.inner.SdkActivationLoggerNull;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationErrorCause;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;
import com.velralio.mdm.common.sdk.activation.inner.DefaultProperties;
import com.velralio.mdm.common.sdk.activation.inner.ISdkActivationController;
import com.velralio.mdm.common.sdk.activation.inner.SdkActivationController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 本クラスはSDKのメイン機能を呼び出すためのラッパークラスです。
 * <p>
 * 各メソッドにリクエストとして必要な情報を設定して呼び出すと 取得結果がレスポンスとして返却されます。
 * 各メソッドのリクエストとレスポンスの情報はそれぞれのBeanクラスに格納されています。
 *
 */
public class SdkActivationControllerWrapper implements
		ISdkActivationControllerWrapper {
	/** ISdkActivationControllerインスタンス */
	private final ISdkActivationController controller;

	/** RestCommunicationPropertiesインスタンス */
	private RestCommunicationProperties properties;

	/** ISdkActivationLoggerインスタンス */
	private final ISdkActivationLogger logger;

	/** URL組み立て時に参照するリクエストパラメータ */
	private RequestParameter temp_requestParameter = null;
	
	/** 各メソッドの種別を表す定数宣言：アクティベーション処理 */
	private static final String METHOD_ACTIVATION = "METHOD_ACTIVATION";
	/** 各メソッドの種別を表す定数宣言：ディアクティベーション処理 */
	private static final String METHOD_DEACTIVATION = "METHOD_DEACTIVATION";
	/** 各メソッドの種別を表す定数宣言：デバイスの判定処理 */
	private static final String METHOD_JUDGE_DEVICE = "METHOD_JUDGE_DEVICE";
	/** 各メソッドの種別を表す定数宣言：コンポーネントの判定処理（導入時） */
	private static final String METHOD_VALIDITY_VERIFICATION_TO_INSTALL = "METHOD_VALIDITY_VERIFICATION_TO_INSTALL";
	/** 各メソッドの種別を表す定数宣言：コンポーネントの判定処理（更新時） */
	private static final String METHOD_VALIDITY_VERIFICATION_TO_UPDATE = "METHOD_VALIDITY_VERIFICATION_TO_UPDATE";
	/** 各メソッドの種別を表す定数宣言：ダウンロード処理 */
	private static final String METHOD_DOWNLOAD = "METHOD_DOWNLOAD";
	/** 各メソッドの種別を表す定数宣言：Product Key情報の取得 */
	private static final String METHOD_GET_PRODUCT_KEY_INFO = "METHOD_GET_PRODUCT_KEY_INFO";
	/** 各メソッドの種別を表す定数宣言：アクティベーションサーバの接続確認 */
	private static final String METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER = "METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER";
	/** 各メソッドの種別を表す定数宣言：コンポーネントサーバの接続確認 */
	private static final String METHOD_CHECK_CONNECTION_TO_COMPONENT_SERVER = "METHOD_CHECK_CONNECTION_TO_COMPONENT_SERVER";
	/** 各メソッドの種別を表す定数宣言：グローバルサーバの接続確認 */
	private static final String METHOD_CHECK_CONNECTION_TO_GLOBAL_SERVER = "METHOD_CHECK_CONNECTION_TO_GLOBAL_SERVER";
	/** 各メソッドの種別を表す定数宣言：ライセンス更新処理 */
	private static final String METHOD_RENEWAL = "METHOD_RENEWAL";


	/**
	 * <p>
	 * コンストラクタ
	 *
	 */
	public SdkActivationControllerWrapper() {
		super();
		// The logger field gets a SdkActivationLoggerNull here, and also in the other constructor
		// when null is passed, so the field is never null and every logger call in this class is
		// made without a null check.
		controller = new SdkActivationController();
		logger = new SdkActivationLoggerNull(null);
	}

	/**
	 * <p>
	 * コンストラクタ
	 *
	 * @param logger
	 *            ロガーのインスタンスを登録します。<br>
	 *            本引数がNULLの場合は、DEBUGLOGとエラーログは出力されません。
	 */
	public SdkActivationControllerWrapper(final ISdkActivationLogger logger) {
		super();
		// The controller receives the caller's logger exactly as passed, including null; only this
		// wrapper's own logger field is swapped for the null-object logger below.
		controller = new SdkActivationController(logger);
		if (logger == null) {
			this.logger = new SdkActivationLoggerNull(null);
		} else {
			this.logger = logger;
		}
	}

	/**
	 * RequestActivationInfoの引数チェックを行う。<br>
	 * 共通の必須項目が設定されているかチェックする。
	 * @param requestActivationInfo RequestActivationInfo
	 * @return SdkActivationException<br>
	 *     共通の必須項目に不足があればSdkActivationExceptionのインスタンスを返却する。<br>
	 *     共通の必須項目に不足が無ければnullを返却する。
	 */
	private SdkActivationException checkActivationArgument(
			final RequestActivationInfo requestActivationInfo) {

		// Checks run in a fixed order and the method returns at the first failure, so only one
		// missing field is reported per call even when several are absent; a null result means the
		// request passed. Only null is tested, so empty strings and an empty ActivationEntryList
		// are accepted. Callers run this after correctRequestActivationInfo, so the values filled
		// in there are already set when this runs.
		SdkActivationErrorCause causeInvalidParameter = SdkActivationErrorCause.INVALID_PARAMETER;
		if (requestActivationInfo.getDownloadFile() == null) {
			return new SdkActivationException(causeInvalidParameter,
					"DownloadFile is not set up on RequestActivationInfo. This field is indispensable.");
		}
		if (requestActivationInfo.getActivationEntryList() == null) {
			return new SdkActivationException(causeInvalidParameter,
					"ActivationEntryList is not set up on RequestActivationInfo. This field is indispensable.");
		}

		// Each ActivationEntry is checked completely before the next one, so with two bad entries
		// the message names the first missing field of the first bad entry; the order of the tests
		// below decides which message wins when one entry lacks several fields.
		for (ActivationEntry activationEntry : requestActivationInfo.getActivationEntryList()) {
			// LicenseInfoListは任意項目。設定されている場合のみ中身をチェックする
			if (activationEntry.getLicenseInfoList() != null) {
				// When a LicenseInfo list is present, every element needs a uid, product id and
				// product key, while an empty list passes. A uid of "" passes this test, but
				// isRenewal treats it as unset, so such a request is sent as a new activation
				// rather than a renewal.
				for (LicenseInfo licenseInfo : activationEntry.getLicenseInfoList()) {
					if (licenseInfo.getLicenseUid() == null) {
						return new SdkActivationException(
								causeInvalidParameter,
								"LicenseUid is not set up on LicenseInfo. This field is indispensable.");
					}
					if (licenseInfo.getProductId() == null) {
						return new SdkActivationException(
								causeInvalidParameter,
								"ProductId is not set up on LicenseInfo. This field is indispensable.");
					}
					if (licenseInfo.getProductKey() == null) {
						return new SdkActivationException(
								causeInvalidParameter,
								"ProductKey is not set up on LicenseInfo. This field is indispensable.");
					}
				}
			}
			// ComponentSystemInfo itself is tested before any of its getters are read, which keeps
			// the following ten checks from dereferencing null; all ten of its fields, PublicKey
			// included, are mandatory for activation and deactivation.
			if (activationEntry.getComponentSystemInfo() == null){
				return new SdkActivationException(causeInvalidParameter,
						"ComponentSystemInfo is not set up on ActivationEntry. This field is indispensable.");
			}
			if (activationEntry.getComponentSystemInfo().getModelCode() == null) {
				return new SdkActivationException(
						causeInvalidParameter,
						"ModelCode is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (activationEntry.getComponentSystemInfo().getSerialNo() == null){
				return new SdkActivationException(causeInvalidParameter,
						"SerialNo is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (activationEntry.getComponentSystemInfo().getPnp() == null){
				return new SdkActivationException(causeInvalidParameter,
						"Pnp is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (activationEntry.getComponentSystemInfo().getLockCode() == null){
				return new SdkActivationException(causeInvalidParameter,
						"LockCode is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (activationEntry.getComponentSystemInfo().getLanguage() == null) {
				return new SdkActivationException(
						causeInvalidParameter,
						"Language is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (activationEntry.getComponentSystemInfo().getDestination() == null) {
				return new SdkActivationException(
						causeInvalidParameter,
						"Destination is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (activationEntry.getComponentSystemInfo().getLocation() == null) {
				return new SdkActivationException(
						causeInvalidParameter,
						"Location is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (activationEntry.getComponentSystemInfo().getComment() == null) {
				return new SdkActivationException(
						causeInvalidParameter,
						"Comment is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (activationEntry.getComponentSystemInfo().getId2Code() == null) {
				return new SdkActivationException(
						causeInvalidParameter,
						"Id2Code is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (activationEntry.getComponentSystemInfo().getPublicKey() == null) {
				return new SdkActivationException(
						causeInvalidParameter,
						"PublicKey is not set up on ComponentSystemInfo. This field is indispensable.");
			}
		}
		return null;
	}

	/**
	 * RequestCheckInfoの引数チェックを行う。<br>
	 * (本メソッドは「コンポーネントの判定」を実行する場合に使用される)
	 * 「コンポーネントの判定」を実行するのに必要な項目が設定されているかチェックする。
	 * @param requestCheckInfo RequestCheckInfo
	 * @return SdkActivationException<br>
	 *     「コンポーネントの判定」を実行するのに必要な項目に不足があれば
	 *      SdkActivationExceptionのインスタンスを返却する。<br>
	 *     「コンポーネントの判定」を実行するのに必要な項目に不足が無ければ
	 *      nullを返却する。
	 */
	private SdkActivationException checkComponentJudgmentArgument(
			final RequestCheckInfo requestCheckInfo) {

		// Used by componentJudgment, downloadForFirmwareUpdate and downloadForUpdate; the download
		// methods pass a RequestDownloadInfo, so the same rules apply there. Each feed needs a
		// device entry with model code, serial number, language and Id2Code, and a component list
		// whose entries carry a title, a category term, prefs with exactly one of ProductId or
		// ModuleId, and a version. RequestParameter with a country code is checked last, and empty
		// lists pass.
		SdkActivationErrorCause causeInvalidParameter = SdkActivationErrorCause.INVALID_PARAMETER;
		if (requestCheckInfo.getDeviceFeedList() == null) {
			return new SdkActivationException(causeInvalidParameter,
					"DeviceFeedList is not set up on RequestCheckInfo. This field is indispensable.");
		}

		for (DeviceFeed deviceFeed : requestCheckInfo.getDeviceFeedList()) {
			// Nested objects are tested from the outside in, first the entry, then
			// ComponentSystemInfo, then its fields, so each getter chain is followed only once its
			// parent is known to be non-null.
			if (deviceFeed.getDeviceEntry() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"DeviceEntry is not set up on DeviceFeed. This field is indispensable.");
			}
			if (deviceFeed.getDeviceEntry().getComponentSystemInfo() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"ComponentSystemInfo is not set up on DeviceEntry. This field is indispensable.");
			}
			if (deviceFeed.getDeviceEntry().getComponentSystemInfo().getModelCode() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"ModelCode is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (deviceFeed.getDeviceEntry().getComponentSystemInfo().getSerialNo() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"SerialNo is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (deviceFeed.getDeviceEntry().getComponentSystemInfo().getLanguage() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"Language is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (deviceFeed.getDeviceEntry().getComponentSystemInfo().getId2Code() == null){
				return new SdkActivationException(causeInvalidParameter,
						"Id2Code is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (deviceFeed.getComponentEntryList() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"ComponentEntryList is not set up on DeviceFeed. This field is indispensable.");
			}

			// Component entries are walked in list order and the first incomplete one stops the
			// check; a device feed is finished only once all of its component entries pass.
			for (ComponentEntry componentEntry : deviceFeed.getComponentEntryList()) {
				if (componentEntry.getTitle() == null) {
					return new SdkActivationException(causeInvalidParameter,
							"Title is not set up on ComponentEntry. This field is indispensable.");
				}
				if (componentEntry.getComponentCategory() == null) {
					return new SdkActivationException(causeInvalidParameter,
							"ComponentCategory is not set up on ComponentEntry. This field is indispensable.");
				}
				if (componentEntry.getComponentCategory().getTerm() == null) {
					return new SdkActivationException(causeInvalidParameter,
							"Term is not set up on ComponentCategory. This field is indispensable.");
				}
				if (componentEntry.getComponentPrefs() == null) {
					return new SdkActivationException(causeInvalidParameter,
							"ComponentPrefs is not set up on ComponentEntry. This field is indispensable.");
				}
				// ProductIdとModuleIdはどちらか一方のみ設定されていること
				if ((componentEntry.getComponentPrefs().getProductId() == null
						&& componentEntry.getComponentPrefs().getModuleId() == null)) {
					return new SdkActivationException(causeInvalidParameter,
							"ProductId or ModuleId is not set up on ComponentPrefs. "
									+ "Only either one of the two is indispensable.");
				}
				// Together with the check above, this enforces exactly one of the two ids.
				// Example: ProductId "P1" with ModuleId null passes; both null gives the "not set
				// up" message; ProductId "P1" with ModuleId "M1" gives the "both set up" message.
				if ((componentEntry.getComponentPrefs().getProductId() != null
						&& componentEntry.getComponentPrefs().getModuleId() != null)) {
					return new SdkActivationException(causeInvalidParameter,
							"ProductId and ModuleId are both set up ComponentPrefs. "
									+ "Only either one of the two is indispensable.");
				}
				if (componentEntry.getComponentPrefs().getVersion() == null) {
					return new SdkActivationException(causeInvalidParameter,
							"Version is not set up on ComponentPrefs. This field is indispensable.");
				}
			}
		}
		// RequestParameter is tested only after every feed has passed, so a request with a bad
		// feed and no parameter reports the feed error. Its country code is also read when
		// component-server URLs are built.
		if (requestCheckInfo.getRequestParameter() == null) {
			return new SdkActivationException(causeInvalidParameter,
					"RequestParameter is not set up on RequestCheckInfo. This field is indispensable.");
		}

		if (requestCheckInfo.getRequestParameter().getCountryCode() == null) {
			return new SdkActivationException(causeInvalidParameter,
					"CountryCode is not set up on RequestParameter. This field is indispensable.");
		}
		return null;
	}

	/**
	 * RequestCheckInfoの引数チェックを行う。<br>
	 * (本メソッドは「デバイスの判定及びコンポーネントの判定」を実行する場合に使用される)
	 * 「デバイスの判定及びコンポーネントの判定」を実行するのに必要な項目が設定されているかチェックする。
	 * @param requestCheckInfo RequestCheckInfo
	 * @return SdkActivationException<br>
	 *     「デバイスの判定及びコンポーネントの判定」を実行するのに必要な項目に不足があれば
	 *      SdkActivationExceptionのインスタンスを返却する。<br>
	 *     「デバイスの判定及びコンポーネントの判定」を実行するのに必要な項目に不足が無ければ
	 *      nullを返却する。
	 */
	private SdkActivationException checkDeviceAndComponentJudgmentArgument(
			final RequestCheckInfo requestCheckInfo) {

		// Applies the same rules as checkComponentJudgmentArgument, with two additions tested
		// first for each feed: a DeviceTypeJudgeEntry and its ProductIdList must be present,
		// because deviceAndComponentJudgmentCore forwards that entry to the device type judgment.
		// Used by deviceAndComponentJudgment and downloadForNew.
		SdkActivationErrorCause causeInvalidParameter = SdkActivationErrorCause.INVALID_PARAMETER;
		if (requestCheckInfo.getDeviceFeedList() == null) {
			return new SdkActivationException(causeInvalidParameter,
					"DeviceFeedList is not set up on RequestCheckInfo. This field is indispensable.");
		}

		for (DeviceFeed deviceFeed : requestCheckInfo.getDeviceFeedList()) {
			// These two tests come before the device entry test, so a feed missing both
			// DeviceTypeJudgeEntry and DeviceEntry reports the judge entry.
			if (deviceFeed.getDeviceTypeJudgeEntry() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"DeviceTypeJudgeEntry is not set up on DeviceFeed. This field is indispensable.");
			}
			if (deviceFeed.getDeviceTypeJudgeEntry().getProductIdList() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"ProductIdList is not set up on DeviceTypeJudgeEntry. This field is indispensable.");
			}
			if (deviceFeed.getDeviceEntry() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"DeviceEntry is not set up on DeviceFeed. This field is indispensable.");
			}
			if (deviceFeed.getDeviceEntry().getComponentSystemInfo() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"ComponentSystemInfo is not set up on DeviceEntry. This field is indispensable.");
			}
			if (deviceFeed.getDeviceEntry().getComponentSystemInfo().getModelCode() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"ModelCode is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (deviceFeed.getDeviceEntry().getComponentSystemInfo().getSerialNo() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"SerialNo is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (deviceFeed.getDeviceEntry().getComponentSystemInfo().getLanguage() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"Language is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (deviceFeed.getDeviceEntry().getComponentSystemInfo().getId2Code() == null){
				return new SdkActivationException(causeInvalidParameter,
						"Id2Code is not set up on ComponentSystemInfo. This field is indispensable.");
			}
			if (deviceFeed.getComponentEntryList() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"ComponentEntryList is not set up on DeviceFeed. This field is indispensable.");
			}

			for (ComponentEntry componentEntry : deviceFeed.getComponentEntryList()) {
				if (componentEntry.getTitle() == null) {
					return new SdkActivationException(causeInvalidParameter,
							"Title is not set up on ComponentEntry. This field is indispensable.");
				}
				if (componentEntry.getComponentCategory() == null) {
					return new SdkActivationException(causeInvalidParameter,
							"ComponentCategory is not set up on ComponentEntry. This field is indispensable.");
				}
				if (componentEntry.getComponentCategory().getTerm() == null) {
					return new SdkActivationException(causeInvalidParameter,
							"Term is not set up on ComponentCategory. This field is indispensable.");
				}
				if (componentEntry.getComponentPrefs() == null){
					return new SdkActivationException(causeInvalidParameter,
							"ComponentPrefs is not set up on ComponentEntry. This field is indispensable.");
				}
				// ProductIdとModuleIdはどちらか一方のみ設定されていること
				if ((componentEntry.getComponentPrefs().getProductId() == null
						&& componentEntry.getComponentPrefs().getModuleId() == null)) {
					return new SdkActivationException(causeInvalidParameter,
							"ProductId or ModuleId is not set up on ComponentPrefs. "
									+ "Only either one of the two is indispensable.");
				}
				if ((componentEntry.getComponentPrefs().getProductId() != null
						&& componentEntry.getComponentPrefs().getModuleId() != null)) {
					return new SdkActivationException(causeInvalidParameter,
							"ProductId and ModuleId are both set up ComponentPrefs. "
									+ "Only either one of the two is indispensable.");
				}
				if (componentEntry.getComponentPrefs().getVersion() == null) {
					return new SdkActivationException(causeInvalidParameter,
							"Version is not set up on ComponentPrefs. This field is indispensable.");
				}
			}
		}
		if (requestCheckInfo.getRequestParameter() == null) {
			return new SdkActivationException(causeInvalidParameter,
					"RequestParameter is not set up on RequestCheckInfo. This field is indispensable.");
		}
		if (requestCheckInfo.getRequestParameter().getCountryCode() == null) {
			return new SdkActivationException(causeInvalidParameter,
					"CountryCode is not set up on RequestParameter. This field is indispensable.");
		}
		return null;
	}

	/**
	 * RequestProductKeyInfoの引数チェックを行う。<br>
	 * 「ProductKey情報の取得」を実行するのに必要な項目が設定されているかチェックする。
	 * @param requestProductKeyInfo RequestProductKeyInfo
	 * @return SdkActivationException<br>
	 *     「ProductKey情報の取得」を実行するのに必要な項目に不足があれば
	 *      SdkActivationExceptionのインスタンスを返却する。<br>
	 *     「ProductKey情報の取得」を実行するのに必要な項目に不足が無ければ
	 *      nullを返却する。
	 */
	private SdkActivationException checkGetProductKeyInfoArgument(
			final RequestProductKeyInfo requestProductKeyInfo) {

		// Only presence is tested: a null language or list fails, while an empty ProductKeyList or
		// an empty language string passes. Connection settings are not checked here because
		// correctRequestProductKeyInfo, which runs first, has already filled them.
		SdkActivationErrorCause causeInvalidParameter = SdkActivationErrorCause.INVALID_PARAMETER;
		if (requestProductKeyInfo.getLanguage() == null) {
			return new SdkActivationException(causeInvalidParameter,
					"Language is not set up on RequestProductKeyInfo. This field is indispensable.");
		}
		if (requestProductKeyInfo.getProductKeyList() == null) {
			return new SdkActivationException(causeInvalidParameter,
					"ProductKeyList is not set up on RequestProductKeyInfo. This field is indispensable.");
		}
		return null;
	}

	/**
	 * コンポーネントのダウンロードが可能かチェックする(ファーム更新用).
	 * @param requestDownloadInfo RequestDownloadInfo
	 * @return チェックエラーの場合はSdkActivationExceptionを返す、正常であればnull.
	 */
	private SdkActivationException checkValidityEntryForDownloadForFirmwareUpdate(
			final RequestDownloadInfo requestDownloadInfo) {

		// Runs only after checkComponentJudgmentArgument has passed, so the device feed list is
		// known to be non-null here. For firmware updates, every feed must carry a ValidityEntry
		// that has a ModuleId and an empty ProductIdList; the first feed that breaks this rule
		// ends the check with an error.
		SdkActivationErrorCause causeInvalidParameter = SdkActivationErrorCause.INVALID_PARAMETER;

		for (DeviceFeed deviceFeed : requestDownloadInfo.getDeviceFeedList()) {
			// ひとつでもValidityEntryが無ければError
			if (deviceFeed.getValidityEntry() == null) {
				return new SdkActivationException(causeInvalidParameter,
						"ValidityEntry is not set up on DeviceFeed. "
						+ "On downloadForFirmwareUpdate method, "
						+ "This field is indispensable in downloadForFirmwareUpdate method.");
			}

			ValidityEntry validityEntry = deviceFeed.getValidityEntry();

			// ModuleIdのみが設定されている組み合わせ以外はerror
			if (validityEntry.getModuleId() == null
					|| validityEntry.getProductIdList().size() > 0) {
				// Example: ModuleId "M1" with an empty ProductIdList passes; ModuleId "M1" with
				// ["P1"] fails; ModuleId null fails whatever the list holds.
				return new SdkActivationException(causeInvalidParameter,
						"On downloadForFirmwareUpdate method,"
						+ " This combination cannot be used on ValidityEntry. "
						+ "(ModuleId + ProductIdList, Only ProductIdList, Both are null)");
			}
		}
		return null;
	}

	/**
	 * コンポーネントのダウンロードが可能かチェックする.
	 * @param requestDownloadInfo RequestDownloadInfo
	 * @return チェックエラーの場合はSdkActivationExceptionを返す、正常であればnull.
	 */
	private SdkActivationException checkValidityEntryForDownloadForUpdate(
			final RequestDownloadInfo requestDownloadInfo) {

		// Complements the firmware rule. Feeds without a ValidityEntry are allowed and skipped,
		// and the only combination refused is a ModuleId with an empty ProductIdList, which is
		// exactly the one the firmware path requires. Example: ModuleId "M1" with ["P1"] passes
		// here but fails for firmware updates; ModuleId "M1" with an empty list fails here and
		// passes there.
		SdkActivationErrorCause causeInvalidParameter = SdkActivationErrorCause.INVALID_PARAMETER;

		for (DeviceFeed deviceFeed : requestDownloadInfo.getDeviceFeedList()) {
			if (deviceFeed.getValidityEntry() == null) {
				continue;
			}
			ValidityEntry validityEntry = deviceFeed.getValidityEntry();
			// ModuleIdのみの場合はerror
			if (validityEntry.getModuleId() != null
					&& validityEntry.getProductIdList().size() == 0) {
				return new SdkActivationException(causeInvalidParameter,
						"On downloadForUpdate method,"
						+ " This combination cannot be used on ValidityEntry. (Only ModuleId)");
			}
		}
		return null;
	}

	/**
	 * 各メソッドの処理のうち、「コンポーネントの判定」の共通コア処理
	 * @param requestCheckInfo requestCheckInfo
	 * @param responseMap responseMap
	 */
	private void componentJudgmentCore (
			final RequestCheckInfo requestCheckInfo,
			final HashMap<String, Object> responseMap) {

		// ComponentServerへコンポーネントの判定(更新時)を要求する
		// 入力パラメータ
		RequestComponentInfo requestComponentInfo
			= new RequestComponentInfo();

		// パラメータにRestCommunicationInfoをセット
		requestComponentInfo.setRestCommunicationInfo(
				requestCheckInfo.getRestCommunicationInfoValidityVerification());

		// パラメータにRequestParameterをセット
		requestComponentInfo.setRequestParameter
			(requestCheckInfo.getRequestParameter());

		//パラメータで受け取っているDeviceFeedListの数だけまわす。
		for(DeviceFeed deviceFeeds : requestCheckInfo.getDeviceFeedList()){
			// Each DeviceFeed becomes one ComponentFeed in feed order, carrying the caller's
			// ValidityEntry (null when the feed has none), the device entry and the component
			// list. All of them go into one RequestComponentInfo sent through
			// validityVerificationToUpdate, using the validity-verification connection info that
			// correctRequestCheckInfo completed. The result list is stored under the class name of
			// ResponseComponentInfo, which is the key getResponseFromMap reads back.
			ComponentFeed componentFeed = new ComponentFeed();
			// パラメータにValidityEntryをセット
			componentFeed.setValidityEntry(deviceFeeds.getValidityEntry());
			// パラメータにApparatusEntryをセット
			componentFeed.setApparatusEntry(deviceFeeds.getDeviceEntry());
			// パラメータにComponentEntryListをセット
			componentFeed.setComponentEntryList(
						deviceFeeds.getComponentEntryList());
			// パラメータの配列のコンポーネントリストに格納
			requestComponentInfo.addComponentFeed(componentFeed);

		}

		// コンポーネントの判定(更新時)
		List<ResponseComponentInfo> componentInfoResponseList
			= controller.validityVerificationToUpdate(requestComponentInfo);

		// out putの格納(コンポーネントレスポンス)
		responseMap.put(ResponseComponentInfo.class.getName(),
            componentInfoResponseList);
	}

	/**
	 * 本クラスが受け取った情報に対して、
	 * 依存ファイルから取得したプロパティの値で欠落している項目を補填する.
	 *
	 * @param requestActivationInfo
	 *            requestActivationInfo.<br>
	 *
	 * @param method
	 *            本メソッドのパラメータを補正する際に使用する使用目的(アクティベーションを実行するか判断する時に使用する)
	 */
	private void correctRequestActivationInfo(
			final RequestActivationInfo requestActivationInfo,
			final String method) {

		// RestCommunicationInfoActivationServerの補正
		if (requestActivationInfo.getRestCommunicationInfoActivationServer() == null) {
			// A missing RestCommunicationInfo becomes an empty one, and a present one is replaced
			// by its clone before correctRestCommunicationInfo writes into it, so the filled-in
			// URL and defaults are set on the object the request now holds. The same null-or-clone
			// step is repeated for every connection info in the correct* methods.
			requestActivationInfo
			.setRestCommunicationInfoActivationServer(new RestCommunicationInfo());
		} else {
			requestActivationInfo
			.setRestCommunicationInfoActivationServer(requestActivationInfo
					.getRestCommunicationInfoActivationServer().clone());
		}
		// The activation-server info is completed as a connection check whatever method is passed.
		// Its URL therefore ends in the activation-server connection-check command and uses the
		// connection-check host, base directory and credentials; this is the info that activation
		// and deActivation pass to checkConnectionToActivationServer.
		correctRestCommunicationInfo(requestActivationInfo
				.getRestCommunicationInfoActivationServer(),
				METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER);

		// RestCommunicationInfoActivationの補正
		if (requestActivationInfo.getRestCommunicationInfoActivation() == null) {
			requestActivationInfo
			.setRestCommunicationInfoActivation(new RestCommunicationInfo());
		}
		else{
			requestActivationInfo
			.setRestCommunicationInfoActivation(requestActivationInfo
					.getRestCommunicationInfoActivation().clone());
		}
		// Here method is METHOD_ACTIVATION, METHOD_RENEWAL or METHOD_DEACTIVATION, as passed by
		// activation and deActivation; all three share the activation-server protocol, host, base
		// directory and credentials, and differ only in the command appended at the end of the
		// URL.
		correctRestCommunicationInfo(requestActivationInfo
				.getRestCommunicationInfoActivation(),method);

		// ExpectActivationServerの補正
		if (requestActivationInfo.getExpectActivationServer() == null) {
			// activation and deActivation compare the connection-check response with this expected
			// answer. A caller-supplied value is kept and only a null one is replaced, so an empty
			// string stays empty.
			requestActivationInfo
					.setExpectActivationServer(DefaultProperties.EXPECT_RESPONSE_CONNECTION_TO_ACTIVATION_SERVER);
		}

		for (ActivationEntry activationEntry : requestActivationInfo
				.getActivationEntryList()) {
			// Each entry without an Id gets one built from the
			// DefaultProperties.ACTIVATION_ENTRY_ID template, with every "[SERIALNO]" replaced by
			// the serial number. Example: serial "S123" turns each placeholder into "S123", while
			// a missing ComponentSystemInfo or serial leaves serialNo as "" and the placeholder is
			// removed. Entries that already have an Id are left untouched.
			String serialNo = "";
			if (activationEntry.getComponentSystemInfo() != null
					&& activationEntry.getComponentSystemInfo().getSerialNo() != null) {
				serialNo = activationEntry.getComponentSystemInfo().getSerialNo();
			}
			// IDの補正処理
			if (activationEntry.getId() == null) {
				activationEntry.setId(DefaultProperties.ACTIVATION_ENTRY_ID
						.replace("[SERIALNO]", serialNo));
			}
		}
	}

	/**
	 * 本クラスが受け取ったRequestDownloadInfoの情報に対して、 依存ファイルから取得した
	 * プロパティの値で欠落している項目を補填する.
	 *
	 * @param requestDownloadInfo
	 *            requestDownloadInfo
	 * @param method
	 *            本メソッドのパラメータを補正する際に使用する使用目的(アクティベーションを実行するか判断する時に使用する)
	 */
	private void correctRequestDownloadInfo(
			final RequestDownloadInfo requestDownloadInfo,
			final String method) {

		// 共通項目補正
		correctRequestCheckInfo(requestDownloadInfo, method);

		// RestCommunicationInfoDownloadComponentの補正
		if (requestDownloadInfo.getRestCommunicationInfoDownloadComponent() == null) {
			// correctRequestCheckInfo above has already completed the judge-device and
			// validity-verification infos, set temp_requestParameter and filled the feed ids; this
			// step only adds the download connection info.
			requestDownloadInfo
					.setRestCommunicationInfoDownloadComponent(new RestCommunicationInfo());
		} else {
			requestDownloadInfo
					.setRestCommunicationInfoDownloadComponent(requestDownloadInfo
							.getRestCommunicationInfoDownloadComponent().clone());
		}
		// For METHOD_DOWNLOAD, no protocol, host or base-directory default branch in
		// correctRestCommunicationInfo matches. Unless the caller supplies a URL, it is therefore
		// assembled from the caller's HttpType, HostName and BaseDir, the two "/" separators and
		// DefaultProperties.COMMAND_DOWNLOAD. Its credential defaults are the global-server ones.
		correctRestCommunicationInfo(requestDownloadInfo
				.getRestCommunicationInfoDownloadComponent(), METHOD_DOWNLOAD);
	}

	/**
	 * RequestCheckInfoを補正する.<br>
	 *
	 * @param requestCheckInfo
	 *            requestCheckInfo
	 * @param method
	 *            本メソッドのパラメータを補正する際に使用する使用目的(アクティベーションを実行するか判断する時に使用する)
	 */
	private void correctRequestCheckInfo(
			final RequestCheckInfo requestCheckInfo,
			final String method) {

		// RestCommunicationInfoJudgedeviceの補正
		if (requestCheckInfo.getRestCommunicationInfoJudgedevice() == null) {
			// Completes the two connection infos a check request uses. The judge-device info is
			// completed with METHOD_JUDGE_DEVICE, while the validity-verification info uses the
			// method passed in, install or update verification, which selects its command. The
			// method then fills client type and version and the per-feed Ids. All of this runs
			// before check* validation in every caller.
			requestCheckInfo
					.setRestCommunicationInfoJudgedevice(new RestCommunicationInfo());
		} else {
			requestCheckInfo
					.setRestCommunicationInfoJudgedevice(requestCheckInfo
							.getRestCommunicationInfoJudgedevice().clone());
		}

		// Must be assigned before the next call, because correctRestCommunicationInfo reads the
		// country code from this field when it picks a component-server base directory, and both
		// calls in this method belong to the component group. The public callers assign the same
		// object just before calling here.
		temp_requestParameter = requestCheckInfo.getRequestParameter();

		correctRestCommunicationInfo(requestCheckInfo
				.getRestCommunicationInfoJudgedevice(),
				METHOD_JUDGE_DEVICE);

		// RestCommunicationInfoValidityVerificationの補正
		if (requestCheckInfo
				.getRestCommunicationInfoValidityVerification() == null) {
			requestCheckInfo
					.setRestCommunicationInfoValidityVerification(new RestCommunicationInfo());
		} else {
			requestCheckInfo
					.setRestCommunicationInfoValidityVerification(requestCheckInfo
							.getRestCommunicationInfoValidityVerification()
							.clone());
		}

		correctRestCommunicationInfo(requestCheckInfo
				.getRestCommunicationInfoValidityVerification(),method);

		// RequestParameterの補正
		if (requestCheckInfo.getRequestParameter() != null){
			RequestParameter requestParameter =
				requestCheckInfo.getRequestParameter();
			// ClientType and ClientVersion are filled as a pair, decided by ClientType alone. When
			// ClientType is null, both are replaced by defaults, which overwrites any version the
			// caller set; when ClientType is present, the version is left as it is, even if null.
			if (requestParameter.getClientType() == null){
				requestParameter.setClientType(
					DefaultProperties.CLIENT_TYPE);
				requestParameter.setClientVersion(
					DefaultProperties.CLIENT_VERSION);
			}
		}

		// Uses the same placeholder scheme as the activation entry Ids. serialNo falls back to ""
		// when the device entry, its ComponentSystemInfo or the serial is missing, and the
		// DEVICE_FEED_ID_DEVICE_TYPE_JUDGE and DEVICE_TYPE_JUDGE_ENTRY_ID templates get every
		// "[SERIALNO]" replaced with it. Example: serial "S123" gives Ids containing "S123"
		// wherever the template had the placeholder.
		for (DeviceFeed deviceFeed : requestCheckInfo.getDeviceFeedList()) {

			String serialNo = "";
			if (deviceFeed.getDeviceEntry() != null
					&& deviceFeed.getDeviceEntry().getComponentSystemInfo() != null
					&& deviceFeed.getDeviceEntry().getComponentSystemInfo()
					.getSerialNo() != null) {
				serialNo = deviceFeed.getDeviceEntry()
						.getComponentSystemInfo().getSerialNo();
			}

			// IdDeviceTypeJudgeの補正処理
			if (deviceFeed.getIdDeviceTypeJudge() == null) {
				deviceFeed
						.setIdDeviceTypeJudge(DefaultProperties.DEVICE_FEED_ID_DEVICE_TYPE_JUDGE
								.replace("[SERIALNO]", serialNo));
			}
			// DeviceTypeJudgeEntryIdの補正処理
			if (deviceFeed.getDeviceTypeJudgeEntry() != null
					&& deviceFeed.getDeviceTypeJudgeEntry().getId() == null) {
				deviceFeed
						.getDeviceTypeJudgeEntry()
						.setId(DefaultProperties.DEVICE_TYPE_JUDGE_ENTRY_ID
						.replace("[SERIALNO]", serialNo));
			}
		}
	}

	/**
	 * RequestConnectServerInfoを補正する.<br>
	 *
	 * @param requestConnectServerInfo
	 *            requestConnectServerInfo
	 */
	private void correctRequestConnectServerInfo(
			final RequestConnectServerInfo requestConnectServerInfo) {

		// RestCommunicationInfoActivationServerの補正
		if (requestConnectServerInfo.getRestCommunicationInfoActivationServer() == null) {
			// Each of the three server infos is completed with its own connection-check method
			// constant, which picks that server's protocol, connect-check host, connect-check base
			// directory, command and credentials. Expected answers are defaulted only for the
			// activation and component servers, because connectServer accepts any non-null answer
			// from the global server.
			requestConnectServerInfo
					.setRestCommunicationInfoActivationServer
						(new RestCommunicationInfo());
		} else {
			requestConnectServerInfo
					.setRestCommunicationInfoActivationServer
						(requestConnectServerInfo
						.getRestCommunicationInfoActivationServer()
						.clone());
		}
		correctRestCommunicationInfo(requestConnectServerInfo
				.getRestCommunicationInfoActivationServer(),
					METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER);

		// RestCommunicationInfoComponentServerの補正
		if (requestConnectServerInfo.getRestCommunicationInfoComponentServer() == null) {
			requestConnectServerInfo
					.setRestCommunicationInfoComponentServer
						(new RestCommunicationInfo());
		} else {
			requestConnectServerInfo
					.setRestCommunicationInfoComponentServer
						(requestConnectServerInfo
						.getRestCommunicationInfoComponentServer()
						.clone());
		}
		correctRestCommunicationInfo(requestConnectServerInfo
				.getRestCommunicationInfoComponentServer(),
					METHOD_CHECK_CONNECTION_TO_COMPONENT_SERVER);

		// RestCommunicationInfoGlobalServerの補正
		if (requestConnectServerInfo.getRestCommunicationInfoGlobalServer() == null) {
			requestConnectServerInfo
					.setRestCommunicationInfoGlobalServer
						(new RestCommunicationInfo());
		} else {
			requestConnectServerInfo
					.setRestCommunicationInfoGlobalServer
						(requestConnectServerInfo
						.getRestCommunicationInfoGlobalServer()
						.clone());
		}
		correctRestCommunicationInfo(requestConnectServerInfo
				.getRestCommunicationInfoGlobalServer(),
					METHOD_CHECK_CONNECTION_TO_GLOBAL_SERVER);

		// ExpectActivationServerの補正
		if(requestConnectServerInfo.getExpectActivationServer() == null){
			requestConnectServerInfo.setExpectActivationServer(
					DefaultProperties.EXPECT_RESPONSE_CONNECTION_TO_ACTIVATION_SERVER);
		}

		// ExpectComponentServerの補正
		if(requestConnectServerInfo.getExpectComponentServer() == null){
			requestConnectServerInfo.setExpectComponentServer(
					DefaultProperties.EXPECT_RESPONSE_CONNECTION_TO_COMPONENT_SERVER);
		}
	}

	/**
	 * 本クラスが受け取ったRequestProductKeyInfoの情報に対して、 依存ファイルから取得した
	 * プロパティの値で欠落している項目を補填する.
	 *
	 * @param requestProductKeyInfo
	 *            requestProductKeyInfo
	 */
	private void correctRequestProductKeyInfo(
			final RequestProductKeyInfo requestProductKeyInfo) {

		// RestCommunicationInfoActivationServerの補正
		if (requestProductKeyInfo.getRestCommunicationInfoActivationServer() == null) {
			// Two activation-server infos are completed. The first is a connection check, which
			// getProductKeyInfo uses to test reachability. The second uses
			// METHOD_GET_PRODUCT_KEY_INFO, so its URL ends in the product-key command, and the
			// controller uses it for the lookup itself.
			requestProductKeyInfo
					.setRestCommunicationInfoActivationServer
						(new RestCommunicationInfo());
		} else {
			requestProductKeyInfo
					.setRestCommunicationInfoActivationServer
						(requestProductKeyInfo
						.getRestCommunicationInfoActivationServer().clone());
		}
		correctRestCommunicationInfo(requestProductKeyInfo
				.getRestCommunicationInfoActivationServer(),
					METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER);

		// RestCommunicationInfoGetProductKeyInfoの補正
		if (requestProductKeyInfo.getRestCommunicationInfoGetProductKeyInfo() == null) {
			requestProductKeyInfo
					.setRestCommunicationInfoGetProductKeyInfo
						(new RestCommunicationInfo());
		} else {
			requestProductKeyInfo
					.setRestCommunicationInfoGetProductKeyInfo
						(requestProductKeyInfo
						.getRestCommunicationInfoGetProductKeyInfo().
							clone());
		}
		correctRestCommunicationInfo(requestProductKeyInfo
				.getRestCommunicationInfoGetProductKeyInfo(),
					METHOD_GET_PRODUCT_KEY_INFO);

		// ExpectActivationServerの補正
		if (requestProductKeyInfo.getExpectActivationServer() == null) {
			requestProductKeyInfo
					.setExpectActivationServer(DefaultProperties.EXPECT_RESPONSE_CONNECTION_TO_ACTIVATION_SERVER);
		}
	}

	/**
	 * RestCommunicationInfoの内必要な項目に対して補正する.
	 *
	 * @param restCommunicationInfo
	 *            restCommunicationInfo
	 * @param method
	 *            本メソッドのパラメータを補正する際に使用する使用目的(アクティベーションを実行するか判断する時に使用する)
	 */
	private void correctRestCommunicationInfo(
			final RestCommunicationInfo restCommunicationInfo,
			final String method) {

		// properties is created on first use when no instance was given through
		// setRestCommunicationProperties, and the created instance is kept, so
		// getRestCommunicationProperties returns it afterwards. Values below are resolved in
		// order: a non-empty value already on restCommunicationInfo wins, then a non-empty
		// properties value through getPriorityField, then the DefaultProperties value.
		if(properties == null){
			properties = new RestCommunicationProperties();
		}

		// URLが未設定の場合はプロトコル、ホスト名、ベースディレクトリ、コマンドから組み立てる
		if (restCommunicationInfo.getUrl() ==  null
				|| "".equals(restCommunicationInfo.getUrl())) {
			StringBuffer sbUrl = new StringBuffer();

			// URLのプロトコルの決定
			if (!"".equals(restCommunicationInfo.getHttpType())){
				// When HttpType is "", the protocol comes from configured values chosen by method
				// group. Each connection-check method has its own protocol setting, the activation
				// group (activation, deactivation, product key, renewal) shares one, and the
				// component group (judge device, install and update verification) shares another.
				// METHOD_DOWNLOAD matches no branch, so it gets no protocol from here.
				sbUrl.append(restCommunicationInfo.getHttpType());
			}else{
				if (METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER.equals(method)){
					sbUrl.append(getPriorityField(
							properties.getHttptypeActivationConnectCheckServer(),
							DefaultProperties.HTTPTYPE_ACTIVATION_CONNECT_CHECK_SERVER));
				}else if (METHOD_CHECK_CONNECTION_TO_COMPONENT_SERVER.equals(method)){
					sbUrl.append(getPriorityField(
							properties.getHttptypeComponentConnectCheckServer(),
							DefaultProperties.HTTPTYPE_COMPONENT_CONNECT_CHECK_SERVER));
				}else if (METHOD_CHECK_CONNECTION_TO_GLOBAL_SERVER.equals(method)){
					sbUrl.append(getPriorityField(
							properties.getHttptypeGlobalConnectCheckServer(),
							DefaultProperties.HTTPTYPE_GLOBAL_CONNECT_CHECK_SERVER));
				}else if (METHOD_ACTIVATION.equals(method)
						|| METHOD_DEACTIVATION.equals(method)
						|| METHOD_GET_PRODUCT_KEY_INFO.equals(method)
						|| METHOD_RENEWAL.equals(method)){
					sbUrl.append(getPriorityField(
							properties.getHttptypeActivationServer(),
							DefaultProperties.HTTPTYPE_ACTIVATION_SERVER));
				}else if (METHOD_JUDGE_DEVICE.equals(method)
						|| METHOD_VALIDITY_VERIFICATION_TO_INSTALL.equals(method)
						|| METHOD_VALIDITY_VERIFICATION_TO_UPDATE.equals(method)){
					sbUrl.append(getPriorityField(
							properties.getHttptypeComponentServer(),
							DefaultProperties.HTTPTYPE_COMPONENT_SERVER));
				}
			}
			// URLのホスト名の決定
			if ((METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER.equals(method)
				|| METHOD_CHECK_CONNECTION_TO_COMPONENT_SERVER.equals(method)
				|| METHOD_CHECK_CONNECTION_TO_GLOBAL_SERVER.equals(method))){
				// Connection-check methods take the host from ConnectCheckHostName and every other
				// method from HostName, so one RestCommunicationInfo can hold both. A null or ""
				// value falls back to the per-server properties or default host; for
				// METHOD_DOWNLOAD, only a caller-supplied HostName contributes anything.
				if (restCommunicationInfo.getConnectCheckHostName() != null
						&& !"".equals(restCommunicationInfo.getConnectCheckHostName())) {
					sbUrl.append(restCommunicationInfo.getConnectCheckHostName());
				} else {
					if (METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER.equals(method)){
						sbUrl.append(getPriorityField(
								properties.getHostnameActivationConnectCheckServer(),
								DefaultProperties.HOSTNAME_ACTIVATION_CONNECT_CHECK_SERVER));
					}else if (METHOD_CHECK_CONNECTION_TO_COMPONENT_SERVER.equals(method)){
						sbUrl.append(getPriorityField(
								properties.getHostnameComponentConnectCheckServer(),
								DefaultProperties.HOSTNAME_COMPONENT_CONNECT_CHECK_SERVER));
					}else if (METHOD_CHECK_CONNECTION_TO_GLOBAL_SERVER.equals(method)){
						sbUrl.append(getPriorityField(
								properties.getHostnameGlobalConnectCheckServer(),
								DefaultProperties.HOSTNAME_GLOBAL_CONNECT_CHECK_SERVER));
					}
				}
			}else{
				if (restCommunicationInfo.getHostName() != null
						&& !"".equals(restCommunicationInfo.getHostName())) {
					sbUrl.append(restCommunicationInfo.getHostName());
				}else{
					if (METHOD_ACTIVATION.equals(method)
					|| METHOD_DEACTIVATION.equals(method)
					|| METHOD_GET_PRODUCT_KEY_INFO.equals(method)
					|| METHOD_RENEWAL.equals(method)){
						sbUrl.append(getPriorityField(
								properties.getHostnameActivationServer(),
								DefaultProperties.HOSTNAME_ACTIVATION_SERVER));
					}else if (METHOD_JUDGE_DEVICE.equals(method)
							|| METHOD_VALIDITY_VERIFICATION_TO_INSTALL.equals(method)
							|| METHOD_VALIDITY_VERIFICATION_TO_UPDATE.equals(method)){
						sbUrl.append(getPriorityField(
								properties.getHostnameComponentServer(),
								DefaultProperties.HOSTNAME_COMPONENT_SERVER));
					}
				}
			}

			// The separator is appended unconditionally, so an empty host or base directory still
			// leaves its "/". Example: METHOD_DOWNLOAD with HttpType "", no HostName and no
			// BaseDir yields "//" followed by COMMAND_DOWNLOAD.
			sbUrl.append("/");
			// URLのベースディレクトリ名の決定
			if ((METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER.equals(method)
				|| METHOD_CHECK_CONNECTION_TO_COMPONENT_SERVER.equals(method)
				|| METHOD_CHECK_CONNECTION_TO_GLOBAL_SERVER.equals(method))){
				// The base directory follows the same split as the host: ConnectCheckBaseDir for
				// the three connection checks and BaseDir for the rest, each falling back to
				// per-server properties or defaults when null or "".
				if (restCommunicationInfo.getConnectCheckBaseDir() != null
						&& !"".equals(restCommunicationInfo.getConnectCheckBaseDir())) {
					sbUrl.append(restCommunicationInfo.getConnectCheckBaseDir());
				} else {
					if (METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER.equals(method)){
						sbUrl.append(getPriorityField(
								properties.getBasedirActivationConnectCheckServer(),
								DefaultProperties.BASEDIR_ACTIVATION_CONNECT_CHECK_SERVER));
					}else if (METHOD_CHECK_CONNECTION_TO_COMPONENT_SERVER.equals(method)){
						sbUrl.append(getPriorityField(
								properties.getBasedirComponentConnectCheckServer(),
								DefaultProperties.BASEDIR_COMPONENT_CONNECT_CHECK_SERVER));
					}else if (METHOD_CHECK_CONNECTION_TO_GLOBAL_SERVER.equals(method)){
						sbUrl.append(getPriorityField(
								properties.getBasedirGlobalConnectCheckServer(),
								DefaultProperties.BASEDIR_GLOBAL_CONNECT_CHECK_SERVER));
					}
				}
			}else{
				if (restCommunicationInfo.getBaseDir() != null
						&& !"".equals(restCommunicationInfo.getBaseDir())) {
					sbUrl.append(restCommunicationInfo.getBaseDir());
				}else{
					if (METHOD_ACTIVATION.equals(method)
					|| METHOD_DEACTIVATION.equals(method)
					|| METHOD_GET_PRODUCT_KEY_INFO.equals(method)
					|| METHOD_RENEWAL.equals(method)){
						sbUrl.append(getPriorityField(
								properties.getBasedirActivationServer(),
								DefaultProperties.BASEDIR_ACTIVATION_SERVER));
					}else if (METHOD_JUDGE_DEVICE.equals(method)
							|| METHOD_VALIDITY_VERIFICATION_TO_INSTALL.equals(method)
							|| METHOD_VALIDITY_VERIFICATION_TO_UPDATE.equals(method)){
						// The component group is the one place where the default depends on
						// request data. A country code equal to "JAPAN_CHT" selects
						// BASEDIR_COMPONENT_SERVER, any other value selects
						// BASEDIR_COMPONENT_SERVER_EXP, and a non-empty properties base directory
						// overrides both. The code is read from temp_requestParameter, so this
						// branch depends on that field holding the current request's parameter; it
						// is reached only when the caller gave no BaseDir.
						if (temp_requestParameter.getCountryCode().equals("JAPAN_CHT")){
							//cht用
							sbUrl.append(getPriorityField(
									properties.getBasedirComponentServer(),
									DefaultProperties.BASEDIR_COMPONENT_SERVER));
						}else{
							//exp用
							sbUrl.append(getPriorityField(
									properties.getBasedirComponentServer(),
									DefaultProperties.BASEDIR_COMPONENT_SERVER_EXP));
						}
					}
				}
			}

			sbUrl.append("/");
			// URLのコマンドの決定
			if(METHOD_GET_PRODUCT_KEY_INFO.equals(method)){
				sbUrl.append(DefaultProperties.COMMAND_GET_PRODUCT_KEY_INFO);
			}else if(METHOD_VALIDITY_VERIFICATION_TO_INSTALL.equals(method)){
				sbUrl.append(DefaultProperties.COMMAND_VALIDITY_VERIFICATION_TO_INSTALL);
			}else if(METHOD_VALIDITY_VERIFICATION_TO_UPDATE.equals(method)){
				sbUrl.append(DefaultProperties.COMMAND_VALIDITY_VERIFICATION_TO_UPDATE);
			}else if(METHOD_ACTIVATION.equals(method)){
				sbUrl.append(DefaultProperties.COMMAND_ACTIVATION);
			}else if(METHOD_DEACTIVATION.equals(method)){
				sbUrl.append(DefaultProperties.COMMAND_DEACTIVATION);
			}else if(METHOD_JUDGE_DEVICE.equals(method)){
				sbUrl.append(DefaultProperties.COMMAND_JUDGE_DEVICE);
			}else if(METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER.equals(method)){
				sbUrl.append(DefaultProperties.COMMAND_CHECK_CONNECTION_TO_ACTIVATION_SERVER);
			}else if(METHOD_CHECK_CONNECTION_TO_COMPONENT_SERVER.equals(method)){
				sbUrl.append(DefaultProperties.COMMAND_CHECK_CONNECTION_TO_COMPONENT_SERVER);
			}else if(METHOD_CHECK_CONNECTION_TO_GLOBAL_SERVER.equals(method)){
				sbUrl.append(DefaultProperties.COMMAND_CHECK_CONNECTION_TO_GLOBAL_SERVER);
			}else if(METHOD_DOWNLOAD.equals(method)){
				sbUrl.append(DefaultProperties.COMMAND_DOWNLOAD);
			}else if(METHOD_RENEWAL.equals(method)){
				sbUrl.append(DefaultProperties.COMMAND_RENEWAL);
			}
			// URLの決定
			restCommunicationInfo.setUrl(sbUrl.toString());
		}

		// ProxyHostの補正
		if (restCommunicationInfo.getProxyHost() == null ||
				"".equals(restCommunicationInfo.getProxyHost())) {
			// Proxy and timeout settings do not depend on the method. Each one the caller left
			// null or "" takes the non-empty properties value if there is one, else the
			// DefaultProperties value, and the result is stored back even if it is itself null.
			restCommunicationInfo
					.setProxyHost(getPriorityField(
							properties.getProxyHost(),
							DefaultProperties.PROXY_HOST));
		}

		// ProxyPortの補正
		if (restCommunicationInfo.getProxyPort() == null ||
				"".equals(restCommunicationInfo.getProxyPort())) {
			restCommunicationInfo
					.setProxyPort(getPriorityField(
							properties.getProxyPort(),
							DefaultProperties.PROXY_PORT));
		}

		// ProxyUserの補正
		if (restCommunicationInfo.getProxyUser() == null ||
				"".equals(restCommunicationInfo.getProxyUser())) {
			restCommunicationInfo
					.setProxyUser(getPriorityField(
							properties.getProxyUsername(),
							DefaultProperties.PROXY_USERNAME));
		}

		// ProxyPasswordの補正
		if (restCommunicationInfo.getProxyPassword() == null ||
				"".equals(restCommunicationInfo.getProxyPassword())) {
			// The default proxy password is passed through doDecrypt. Because that argument is
			// evaluated before getPriorityField runs, decryption is attempted even when properties
			// supply a password. On failure it logs "Failed to decrypt. PROXY_PASSWORD" and yields
			// null, which becomes the value only when properties have none.
			restCommunicationInfo
					.setProxyPassword(getPriorityField(
							properties.getProxyPassword(),
							doDecrypt(DefaultProperties.PROXY_PASSWORD,
									"PROXY_PASSWORD")));
		}

		// ProxyNtlmDomainの補正
		if (restCommunicationInfo.getProxyNtlmDomain() == null ||
				"".equals(restCommunicationInfo.getProxyNtlmDomain())) {
			restCommunicationInfo
					.setProxyNtlmDomain(getPriorityField(
							properties.getProxyNtlmDomain(),
							DefaultProperties.PROXY_NTLMDOMAIN));
		}

		// ProxyKrb5Realmの補正
		if (restCommunicationInfo.getProxyKrb5Realm() == null ||
				"".equals(restCommunicationInfo.getProxyKrb5Realm())) {
			restCommunicationInfo
					.setProxyKrb5Realm(getPriorityField(
							properties.getProxyKrb5Realm(),
							DefaultProperties.PROXY_KRB5REALM));
		}

		// ProxyKrb5Kdcの補正
		if (restCommunicationInfo.getProxyKrb5Kdc() == null ||
				"".equals(restCommunicationInfo.getProxyKrb5Kdc())) {
			restCommunicationInfo
					.setProxyKrb5Kdc(getPriorityField(
							properties.getProxyKrb5Kdc(),
							DefaultProperties.PROXY_KRB5KDC));
		}

		// ProxyKrb5Confの補正
		if (restCommunicationInfo.getProxyKrb5Conf() == null ||
				"".equals(restCommunicationInfo.getProxyKrb5Conf())) {
			restCommunicationInfo
					.setProxyKrb5Conf(getPriorityField(
							properties.getProxyKrb5Conf(),
							DefaultProperties.PROXY_KRB5CONF));
		}

		// ConnectionTimeoutの補正
		if (restCommunicationInfo.getConnectionTimeout() == null ||
				"".equals(restCommunicationInfo.getConnectionTimeout())) {
			// Timeouts are carried as strings like the other fields, so "" counts as unset and the
			// same two-level fallback applies; this class does no numeric parsing or range check
			// on them.
			restCommunicationInfo
					.setConnectionTimeout(getPriorityField(
							properties.getConnectTimeout(),
							DefaultProperties.CONNECT_TIMEOUT));
		}

		// SocketTimeoutの補正
		if (restCommunicationInfo.getSocketTimeout() == null ||
				"".equals(restCommunicationInfo.getSocketTimeout())) {
			restCommunicationInfo
					.setSocketTimeout(getPriorityField(
							properties.getSocketTimeout(),
							DefaultProperties.SOCKET_TIMEOUT));
		}

		// Usernameの補正
		if (restCommunicationInfo.getUsername() == null ||
				"".equals(restCommunicationInfo.getUsername())) {
			// Username defaults are chosen per method group. Each connection check, the activation
			// group, the component group and METHOD_DOWNLOAD read their own properties getter, and
			// METHOD_DOWNLOAD uses the global-server one. Every branch passes the same constant to
			// doDecrypt as the fallback; only the key named in a failure log differs. A method
			// outside these groups leaves the username unset.
			if (METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER.equals(method)){
				restCommunicationInfo.setUsername(
						getPriorityField(
						properties.getUsernameActivationConnectCheckServer(),
						doDecrypt("a557cb691ebd0876c5734d25ed463516",
								"ACTIVATION_SERVER_USERNAME")));
			}else if (METHOD_CHECK_CONNECTION_TO_COMPONENT_SERVER.equals(method)){
				restCommunicationInfo.setUsername(
						getPriorityField(
						properties.getUsernameComponentConnectCheckServer(),
						doDecrypt("a557cb691ebd0876c5734d25ed463516",
								"COMPONENT_SERVER_USERNAME")));
			}else if (METHOD_CHECK_CONNECTION_TO_GLOBAL_SERVER.equals(method)){
				restCommunicationInfo.setUsername(
						getPriorityField(
						properties.getUsernameGlobalConnectCheckServer(),
						doDecrypt("a557cb691ebd0876c5734d25ed463516",
								"GLOBAL_SERVER_USERNAME")));
			}else if (METHOD_ACTIVATION.equals(method)
					|| METHOD_DEACTIVATION.equals(method)
					|| METHOD_GET_PRODUCT_KEY_INFO.equals(method)
					|| METHOD_RENEWAL.equals(method)){
				restCommunicationInfo.setUsername(
					getPriorityField(
					properties.getUsernameActivationServer(),
					doDecrypt("a557cb691ebd0876c5734d25ed463516",
							"ACTIVATION_SERVER_USERNAME")));
			}else if (METHOD_JUDGE_DEVICE.equals(method)
					|| METHOD_VALIDITY_VERIFICATION_TO_INSTALL.equals(method)
					|| METHOD_VALIDITY_VERIFICATION_TO_UPDATE.equals(method)){
				restCommunicationInfo.setUsername(
					getPriorityField(
					properties.getUsernameComponentServer(),
					doDecrypt("a557cb691ebd0876c5734d25ed463516",
							"COMPONENT_SERVER_USERNAME")));
			}else if (METHOD_DOWNLOAD.equals(method)){
				restCommunicationInfo.setUsername(
					getPriorityField(
					properties.getUsernameGlobalServer(),
					doDecrypt("a557cb691ebd0876c5734d25ed463516",
							"GLOBAL_SERVER_USERNAME")));
			}

		}

		// Passwordの補正
		if (restCommunicationInfo.getPassword() == null ||
				"".equals(restCommunicationInfo.getPassword())) {
			// Passwords follow the username pattern exactly: per-group properties getters, a
			// second shared constant passed to doDecrypt as the fallback, and the same
			// decrypt-before-choose order. A decryption failure is therefore logged even when
			// properties supply the password.
			if (METHOD_CHECK_CONNECTION_TO_ACTIVATION_SERVER.equals(method)){
				restCommunicationInfo.setPassword(
						getPriorityField(
						properties.getPasswordActivationConnectCheckServer(),
						doDecrypt("5b03a636efb02586f91ee03ffbfc728a",
								"ACTIVATION_SERVER_PASSWORD")));
			}else if (METHOD_CHECK_CONNECTION_TO_COMPONENT_SERVER.equals(method)){
				restCommunicationInfo.setPassword(
						getPriorityField(
						properties.getPasswordComponentConnectCheckServer(),
						doDecrypt("5b03a636efb02586f91ee03ffbfc728a",
								"COMPONENT_SERVER_PASSWORD")));
			}else if (METHOD_CHECK_CONNECTION_TO_GLOBAL_SERVER.equals(method)){
				restCommunicationInfo.setPassword(
						getPriorityField(
						properties.getPasswordGlobalConnectCheckServer(),
						doDecrypt("5b03a636efb02586f91ee03ffbfc728a",
								"GLOBAL_SERVER_PASSWORD")));
			}else if (METHOD_ACTIVATION.equals(method)
					|| METHOD_DEACTIVATION.equals(method)
					|| METHOD_GET_PRODUCT_KEY_INFO.equals(method)
					|| METHOD_RENEWAL.equals(method)){
				restCommunicationInfo.setPassword(
					getPriorityField(
					properties.getPasswordActivationServer(),
					doDecrypt("5b03a636efb02586f91ee03ffbfc728a",
							"ACTIVATION_SERVER_PASSWORD")));
			}else if (METHOD_JUDGE_DEVICE.equals(method)
					|| METHOD_VALIDITY_VERIFICATION_TO_INSTALL.equals(method)
					|| METHOD_VALIDITY_VERIFICATION_TO_UPDATE.equals(method)){
				restCommunicationInfo.setPassword(
					getPriorityField(
					properties.getPasswordComponentServer(),
					doDecrypt("5b03a636efb02586f91ee03ffbfc728a",
							"COMPONENT_SERVER_PASSWORD")));
			}else if (METHOD_DOWNLOAD.equals(method)){
				restCommunicationInfo.setPassword(
					getPriorityField(
					properties.getPasswordGlobalServer(),
					doDecrypt("5b03a636efb02586f91ee03ffbfc728a",
							"GLOBAL_SERVER_PASSWORD")));
			}
		}
	}

	/**
	 * デバイスの判定及びコンポーネントの判定の共通コア処理(導入時用).
	 *
	 * @param requestCheckInfo
	 *            requestCheckInfo
	 * @param responseMap
	 *            responseMap
	 */
	private void deviceAndComponentJudgmentCore(
			final RequestCheckInfo requestCheckInfo,
			final HashMap<String, Object> responseMap) {

		// Runs a two-stage judgment for installation. The device type request gets one
		// DeviceTypeJudgeFeed per device feed and goes out with the judge-device connection info,
		// and its responses are stored in responseMap unconditionally. Component verification runs
		// only if some response with code "M09" holds a result entry with code "M60", and only
		// then is the ResponseComponentInfo key written.
		RequestDeviceTypeJudge requestDeviceTypeJudge
			= new RequestDeviceTypeJudge();

		// パラメータにRestCommunicationInfoをセット
		requestDeviceTypeJudge.setRestCommunicationInfo(
				requestCheckInfo.getRestCommunicationInfoJudgedevice());

		// パラメータにRequestParameterをセット
		requestDeviceTypeJudge.setRequestParameter(
						requestCheckInfo.getRequestParameter());

		//パラメータで受け取っているDeviceFeedListの数だけまわす。
		for(DeviceFeed deviceFeeds : requestCheckInfo.getDeviceFeedList()){
			// The Ids copied here come from correctRequestCheckInfo when the caller left them
			// unset; title and updated are passed through as given, possibly null.
			DeviceTypeJudgeFeed deviceTypeJudgeFeed = new DeviceTypeJudgeFeed();
			// パラメータにDeviceFeed.IdDeviceTypeJudgeをセット
			deviceTypeJudgeFeed.setId(deviceFeeds.getIdDeviceTypeJudge());
			// パラメータにDeviceFeed.TitleDeviceTypeJudgeをセット
			deviceTypeJudgeFeed.setTitle(deviceFeeds.getTitleDeviceTypeJudge());
			// パラメータにDeviceFeed.UpdatedDeviceTypeJudgeをセット
			deviceTypeJudgeFeed.setUpdated(deviceFeeds.getUpdatedDeviceTypeJudge());
			// パラメータにDeviceTypeJudgeEntryをセット
			deviceTypeJudgeFeed.setDeviceTypeJudgeEntry(
					deviceFeeds.getDeviceTypeJudgeEntry());
			// パラメータにApparatusEntryをセット
			deviceTypeJudgeFeed.setApparatusEntry(
						deviceFeeds.getDeviceEntry());
			// パラメータの配列のコンポーネントリストに格納
			requestDeviceTypeJudge.addDeviceTypeJudgeFeed(deviceTypeJudgeFeed);

		}

		// デバイスの判定
		List<ResponseDeviceTypeJudge> deviceTypeJudgeResponseList
			= controller.judgedevice(requestDeviceTypeJudge);

		// out putの格納(デバイスレスポンス)
		responseMap.put(ResponseDeviceTypeJudge.class.getName(),
            deviceTypeJudgeResponseList );

		// The scan stops at the first "M60" result anywhere: the inner break leaves the result
		// entries and the outer break leaves the responses. Result entries inside responses with
		// any other response code are ignored.
		boolean devTypeMatch = false;
		for(ResponseDeviceTypeJudge resDeviceTypeJudge
				: deviceTypeJudgeResponseList){
			// ResponseCodeがM09のレスポンスのみ対象とする
			if("M09".equals(resDeviceTypeJudge.getResponseCode())){

				for(DeviceTypeJudgeResultEntry typeJudgeResultEntry
					: resDeviceTypeJudge.getDeviceTypeJudgeResultEntryList()){

					if("M60".equals(
							typeJudgeResultEntry.getResultCode())){
						// M60があればコンポーネントの判定を実行する
						devTypeMatch = true;
						break;
					}
				}
				if (devTypeMatch) break;
			}
		}

		// コンポーネントの判定(導入時)を実行する
		if(devTypeMatch){
			// 入力パラメータ(コンポーネントの判定用の入力パラメータ)
			RequestComponentInfo requestComponentInfo
				= new RequestComponentInfo();

			// パラメータにRestCommunicationInfoをセット
			requestComponentInfo.setRestCommunicationInfo(
					requestCheckInfo.getRestCommunicationInfoValidityVerification());

			// パラメータにRequestParameterをセット
			requestComponentInfo.setRequestParameter
				(requestCheckInfo.getRequestParameter());

			// コンポーネント判定入力パラメータをデバイス数分回す
			for(DeviceFeed deviceFeed : requestCheckInfo.getDeviceFeedList()){

				// Unlike componentJudgmentCore, this stage does not use the caller's own
				// ValidityEntry; it builds a new one for each device from the device type results.
				ComponentFeed componentFeed = new ComponentFeed();

				// 判定結果と突き合わせるデバイスのシリアルNo
				String serialNo = "";
				// Callers run this core only after checkDeviceAndComponentJudgmentArgument has
				// passed, so the device entry, its system info and its serial are all non-null
				// here, and serialNo takes the device's serial.
				if (deviceFeed.getDeviceEntry() != null
						&& deviceFeed.getDeviceEntry().getComponentSystemInfo()
								!= null){
					serialNo =
							deviceFeed.getDeviceEntry()
							.getComponentSystemInfo().getSerialNo();
				}
				// ValidityEntry生成
				// デバイス機種判定結果から必要な値をピックアップ
				ValidityEntry newValidityEntry = new ValidityEntry();
				// Every "M09" response is scanned without stopping, so when several result entries
				// carry the same serial, the last one wins. Example: two "M09" responses, each
				// with an entry for serial "S1" and product lists [A] and [B], leave [B] on the
				// ValidityEntry. Only the entry's serial is tested here, not its result code.
				for(ResponseDeviceTypeJudge resDeviceTypeJudge
					: deviceTypeJudgeResponseList){
					if("M09".equals(resDeviceTypeJudge.getResponseCode())){
						for(DeviceTypeJudgeResultEntry typeJudgeResultEntry
								: resDeviceTypeJudge.getDeviceTypeJudgeResultEntryList()){

							// シリアルNoが一致する判定結果を対象とする
							if(typeJudgeResultEntry.getSerialNo().equals(serialNo)){

								// 機種判定で適合したProductIdListをValidityEntryに設定
								newValidityEntry.setProductIdList(
										typeJudgeResultEntry.getDeviceTypeMatchProductIdList());
							}
						}
					}

				}
				// Only devices whose ValidityEntry ended with a non-empty ProductIdList are added
				// to the component request, each with its matched product ids, device entry and
				// component list; devices that matched no result are left out.
				if(newValidityEntry.getProductIdList().size() != 0) {
					componentFeed.setValidityEntry(newValidityEntry);
					componentFeed.setApparatusEntry(deviceFeed.getDeviceEntry());
					componentFeed.setComponentEntryList(deviceFeed.getComponentEntryList());
					requestComponentInfo.addComponentFeed(componentFeed);
				}
			}
			// コンポーネントの判定(導入時)
			List<ResponseComponentInfo> deviceAndcomponentInfoResponseList
				= controller.validityVerificationToInstall(requestComponentInfo);

			// コンポーネントの判定(導入時)のout putの格納
			responseMap.put(ResponseComponentInfo.class.getName(),
				deviceAndcomponentInfoResponseList );

		}
	}

	/**
	 * 復号処理を行う.<br>
	 * ＜詳細内容＞<br>
	 * 　CryptoServiceを用いて、暗号化された文字列を復号する.<br>
	 * 　復号に失敗した場合はエラーログを出力し、nullを返却する.
	 *
	 * @param crypto
	 *            暗号化された文字列.<br>
	 * @param param
	 *            プロパティファイル内のキー<br>
	 *            例）ACTIVATION_SERVER_USERNAME
	 *
	 * @return 復号化された文字列
	 */
	private String doDecrypt(final String crypto, final String param) {
		// Decrypts through the CryptoService instance. Any exception is caught and logged with the
		// property key named by param, not with the input or the exception message, and the method
		// returns null. getPriorityField then returns that null unless the properties value is
		// non-empty.
		CryptoService service = CryptoService.getInstance();
		String result = null;
		try {
			result = service.decrypt(crypto);
		} catch (Exception e) {
			logger.error("Failed to decrypt. " + param);
		}
		return result;
	}

	/**
	 * 優先する項目を格納する。
	 *
	 * @param prop
	 *            実際の設定値のパラメータ
	 * @param def
	 *            初期値
	 * @return 優先するパラメータ
	 */
	private String getPriorityField(final String prop, final String def) {
		// Returns prop unless it is null or "", in which case def is returned unchanged. Examples:
		// ("x", "d") gives "x"; ("", "d") gives "d"; (null, null) gives null, so a missing default
		// carries through as null.
		return (prop == null || "".equals(prop)) ? def : prop;
	}

	/**
	 * ResponseCheckInfoにresponseMapからレスポンスをセットする.
	 *
	 * @param responseCheckInfo
	 *            responseCheckInfo
	 * @param responseMap
	 *            responseMap
	 */
	private void getResponseFromMap(
			final ResponseCheckInfo responseCheckInfo,
			final HashMap<String, Object> responseMap){

		// デバイス判定のレスポンスをセット。
		if (responseMap.containsKey(ResponseDeviceTypeJudge.class.getName())) {
			// Copies only the keys the core methods actually wrote, so a missing key leaves the
			// bean's list as it was; in deviceAndComponentJudgmentCore, the component key is
			// absent when no "M60" match was found. The casts are unchecked because map values are
			// typed as Object. Download methods pass a ResponseDownloadInfo here, and the same
			// copying fills it.
			responseCheckInfo.setResponseDeviceTypeJudgeList(
                (List<ResponseDeviceTypeJudge>) responseMap.get(
                        ResponseDeviceTypeJudge.class.getName())
           );
		}

		// コンポーネント判定処理結果セット
        if (responseMap.containsKey(ResponseComponentInfo.class.getName())) {
        	responseCheckInfo.setResponseComponentInfoList(
            (List<ResponseComponentInfo>) responseMap.get(
                    ResponseComponentInfo.class.getName())
       );
        }

	}

	/**
	 * ライセンス更新かどうかを判定(true:更新時、false:新規時).
	 *
	 * @param requestActivationInfo requestActivationInfo
	 * @return 処理結果
	 */
	private boolean isRenewal(final RequestActivationInfo requestActivationInfo) {

		// Returns true as soon as any license in any entry has a uid that is neither null nor "".
		// Example: licenses with uids null and "U1" give true, a renewal; uids that are all null
		// or "" give false, a new activation. This runs during correction, before
		// checkActivationArgument.
		for (ActivationEntry activationEntry
				: requestActivationInfo.getActivationEntryList()) {
			for (LicenseInfo licenseInfo
					: activationEntry.getLicenseInfoList()) {
				// ライセンスUIDが一つでも設定されていれば更新とする
				if (!(licenseInfo.getLicenseUid() == null
						|| "".equals(licenseInfo.getLicenseUid()))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Activationを実行する. <br>
	 * <br>
	 * <p>
	 * 【処理内容】<br>
	 * 1.ActivationServerとの接続確認を行います。<br>
	 * 2.SDKがActivation要求メッセージを生成し、ActivationServerに送信し、結果を取得します。<br>
	 * <br>
	 *
	 * @param requestActivationInfo
	 *            RequestActivationInfo
	 * @return レスポンス情報のBeanクラス
	 */
	@Override
	public List<ResponseActivationInfo> activation(
			final RequestActivationInfo requestActivationInfo) {

		// The order matters. Correction runs first, so connection infos, the expected answer and
		// entry Ids are filled before validation; then the activation server is tested, and
		// controller.activation is reached only when the test answer equals the expected string.
		// Every early exit returns a one-element list whose only item carries the exception.
		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#activation start");
		}

		// (RequestActivationInfo)パラメータ補正
		if (isRenewal(requestActivationInfo)) {
			// Renewal and activation share the activation-server host, base directory and
			// credentials; the chosen constant only changes the command at the end of the
			// activation URL.
			correctRequestActivationInfo(requestActivationInfo, METHOD_RENEWAL);
		} else {
			correctRequestActivationInfo(requestActivationInfo, METHOD_ACTIVATION);
		}

		// (RequestActivationInfo)引数チェック
		SdkActivationException sdkActivationException = checkActivationArgument(requestActivationInfo);
		// NULLでない場合引数エラーなので、レスポンスに処理NGと返して処理を終える。
		if (sdkActivationException != null) {
			// The argument error is logged and returned without contacting any server.
			logger.error(sdkActivationException.getMessage());
			List<ResponseActivationInfo> responseActivationInfoList = new ArrayList<ResponseActivationInfo>();
			ResponseActivationInfo responseActivationInfo = new ResponseActivationInfo();
			responseActivationInfo.setException(sdkActivationException);
			responseActivationInfoList.add(responseActivationInfo);
			return responseActivationInfoList;
		}

		// ActivationServerとの接続確認
		String response = null;
		try {
			// The connection test uses the activation-server info that was completed as a
			// connection check, not the activation info itself.
			response = controller.checkConnectionToActivationServer(requestActivationInfo.getRestCommunicationInfoActivationServer());

		// 接続失敗の場合
		} catch (SdkActivationException e) {

			// A failed connection is returned as caught, without the error log written for
			// argument errors and mismatches.
			List<ResponseActivationInfo> responseActivationList =
				new ArrayList<ResponseActivationInfo>();

			ResponseActivationInfo responseActivationInfo
				= new ResponseActivationInfo();

			responseActivationInfo.setException(e);
			responseActivationList.add(responseActivationInfo);

			return responseActivationList;
		}

		// 接続確認のレスポンスがExpectActivationServerと一致しない場合、
		// 意図した接続先でない可能性が高いので、アプリへ通知する
		List<ResponseActivationInfo> responseActivationList;
		// equals is called on the expected value, so a null response counts as a mismatch.
		// Example: expected "OK" and an answer of "NG" produce a MISMATCH_RESPONSE exception with
		// the message "actual response : NG".
		if(requestActivationInfo
			.getExpectActivationServer().equals(response)) {
		// activation処理呼び出し
			responseActivationList =
                controller.activation(requestActivationInfo);
			//ResponseActivationInfo.EnableActivationServer
			//に接続確認成功フラグを立てる
			for(ResponseActivationInfo resInfo : responseActivationList) {
				// The reachability flag is set on every item the controller returned; the mismatch
				// and error paths leave it unset.
				resInfo.setEnableActivationServer(true);
			}
		} else {
		//  レスポンスとして、処理NGのMessageを返却し終了
			String errorMessage = "actual response : " + response;
			logger.error(errorMessage);
			responseActivationList = new ArrayList<ResponseActivationInfo>();
			ResponseActivationInfo responseActivationInfo = new ResponseActivationInfo();
			responseActivationInfo.setException(new SdkActivationException(
					SdkActivationErrorCause.MISMATCH_RESPONSE, errorMessage));
			responseActivationList.add(responseActivationInfo);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#activation end");
		}

		return responseActivationList;
	}

	/**
	 * コンポーネントの判定（アップデートの確認） <br>
	 * 【処理内容】<br>
	 * 1.引数のチェックを行う<br>
	 * 2.SDKがバージョンアップチェック要求メッセージを生成し、コンポーネントサーバに送信し、結果を取得する<br>
	 * すでに導入されているライセンスのアップデート有無を判定する処理。
	 *
	 * @param requestCheckInfo
	 *            requestCheckInfo
	 * @return レスポンス情報のBeanクラス
	 */
	@Override
	public ResponseCheckInfo componentJudgment(
			final RequestCheckInfo requestCheckInfo) {

		// Corrects with METHOD_VALIDITY_VERIFICATION_TO_UPDATE, validates, then runs
		// componentJudgmentCore. Only the component key is written to the map, so the returned
		// ResponseCheckInfo carries a component list and no device list. Argument errors come back
		// in the bean's exception instead of being thrown.
		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#componentJudgment start");
		}

		// (RequestCheckInfo)パラメータ補正
		temp_requestParameter = requestCheckInfo.getRequestParameter();
		// temp_requestParameter was set just above, and correctRequestCheckInfo sets it to the
		// same object again; either way, it has to hold this request's parameter before component
		// URLs are built.
		correctRequestCheckInfo(requestCheckInfo,
				METHOD_VALIDITY_VERIFICATION_TO_UPDATE);

		// 返却用のレスポンスBean
		ResponseCheckInfo responseCheckInfo = new ResponseCheckInfo();

		// RequestCheckInfo に対して必要なパラメータが指定されているかどうかのチェック
		SdkActivationException sdkActivationException
			= checkComponentJudgmentArgument(requestCheckInfo);

		// 引数エラーが存在する場合、レスポンスbeanにエラーを追加して返却し処理終了。<br>
		if (sdkActivationException != null) {
			logger.error(sdkActivationException.getMessage());
			responseCheckInfo.setException(sdkActivationException);
			return responseCheckInfo;
		}

		// The map carries results from the core method to getResponseFromMap, keyed by response
		// class name. It is local to this call, so results never carry over between calls.
		HashMap<String, Object> responseComponentMap =
            new HashMap<String, Object>();
		//    =========================================
		//    ■コアメイン処理
		//    =========================================
		this.componentJudgmentCore(requestCheckInfo, responseComponentMap);

		//--各操作レスポンス結果をレスポンスオブジェクトに格納:
		this.getResponseFromMap(responseCheckInfo, responseComponentMap);

		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#componentJudgment end");
		}

		return responseCheckInfo;
	}

	/**
	 * アクティベーションサーバ、コンポーネントサーバ、グローバルサーバの3つのサーバとの接続を確認する。 
	 * 同じURLのサーバに対しては、先に実施した接続確認の結果を流用する。
	 *
	 * @param requestConnectServerInfo
	 *            RequestConnectServerInfo
	 * @return レスポンス情報のBeanクラス
	 */
	@Override
	public ResponseConnectServerInfo connectServer(
			RequestConnectServerInfo requestConnectServerInfo) {

		// Checks three servers in a fixed order: activation, component, global. Results are
		// reported through flags and per-server exceptions on one ResponseConnectServerInfo, so a
		// failure at one server does not stop the checks of the others.
		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#connectServer start");
		}

		if (requestConnectServerInfo == null) {
			// A null request is replaced by an empty one, so every URL, credential and expected
			// answer then comes from properties or defaults.
			requestConnectServerInfo = new RequestConnectServerInfo();
		}

		// パラメータ補正
		correctRequestConnectServerInfo(requestConnectServerInfo);

		// 接続確認済みのURLと結果
		Map<String, ConnectResult> responseMap
			= new HashMap<String, ConnectResult>();

		//戻り値ResponseConnectServerInfo生成
		ResponseConnectServerInfo responseConnectServerInfo =
			new ResponseConnectServerInfo();

		// 接続確認で得た値用のプレースホルダ
		String response = null;

		//ActivationServer
		String url = requestConnectServerInfo
			.getRestCommunicationInfoActivationServer().getUrl();

		// The activation URL read above is the one built during correction, and it is the key
		// under which this outcome is recorded for reuse.
		try{

			// ActivationServerとの接続確認
			response = controller.checkConnectionToActivationServer(
				requestConnectServerInfo.getRestCommunicationInfoActivationServer());


			//接続結果が正しいかどうかの判断処理
			if(requestConnectServerInfo.
					getExpectActivationServer().equals(response)) {

				responseConnectServerInfo
					.setEnableActivationServer(true);

			} else {

				//接続するURLをまちがえている可能性あり。
				String errorMessage = "actual response : " + response;
				logger.error(errorMessage);

				responseConnectServerInfo
					.setActivationServerException(
						new SdkActivationException(
							SdkActivationErrorCause.MISMATCH_RESPONSE,
							errorMessage));
			}

		}catch(SdkActivationException sdkActivationException) {
			responseConnectServerInfo
				.setActivationServerException(sdkActivationException);
		}

		// 接続確認済みのURLと結果を記録
		responseMap.put(url, new ConnectResult(
			responseConnectServerInfo.isEnableActivationServer(),
			responseConnectServerInfo.getActivationServerException()));

		//ComponentServer
		url = requestConnectServerInfo
			.getRestCommunicationInfoComponentServer().getUrl();

		// 接続確認で得た値用のプレースホルダ
		response = null;

		//同じURLに接続確認済みだった場合は結果を流用
		if(responseMap.containsKey(url)) {
			// When the component server's final URL equals the activation server's, its flag and
			// exception are copied from the stored result and no second request is sent. Default
			// URLs end in server-specific commands, so reuse happens when the full URLs are
			// identical, for example when the caller supplies the same URL for both.
			responseConnectServerInfo
				.setEnableComponentServer(
					responseMap.get(url).isEnable());

			responseConnectServerInfo
				.setComponentServerException(
					responseMap.get(url).getException());

		}else {

			try {

				// Uses the same expected-answer comparison as the activation check, against
				// ExpectComponentServer, with a null response counting as a mismatch.
				response = controller.checkConnectionToComponentServer(
						requestConnectServerInfo.getRestCommunicationInfoComponentServer());

				//接続結果が正しいかどうかの判断処理
				if(requestConnectServerInfo.
						getExpectComponentServer().equals(response)) {

					responseConnectServerInfo
						.setEnableComponentServer(true);

				} else {

					//接続するURLをまちがえている可能性あり。
					String errorMessage = "actual response : " + response;
					logger.error(errorMessage);

					responseConnectServerInfo
						.setComponentServerException(
							new SdkActivationException(
								SdkActivationErrorCause.MISMATCH_RESPONSE,
								errorMessage));
				}

			}catch(SdkActivationException sdkActivationException) {
				responseConnectServerInfo
					.setComponentServerException(sdkActivationException);
			}

			// 接続確認済みのURLと結果を記録
			responseMap.put(url, new ConnectResult(
				responseConnectServerInfo.isEnableComponentServer(),
				responseConnectServerInfo.getComponentServerException()));

		}

		//GlobalServer
		url = requestConnectServerInfo
				.getRestCommunicationInfoGlobalServer().getUrl();

		//同じURLに接続確認済みだった場合は結果を流用
		if(responseMap.containsKey(url)) {

			// The global URL is compared with both recorded URLs, so it can reuse either the
			// activation or the component result.
			responseConnectServerInfo
				.setEnableGlobalServer(
					responseMap.get(url).isEnable());

			responseConnectServerInfo
				.setGlobalServerException(
					responseMap.get(url).getException());

		}else {

			//    ▼接続確認を実施
			try {
				// レスポンスがあれば接続可能とする
				if(controller.checkConnectionToGlobalServer(
						requestConnectServerInfo.getRestCommunicationInfoGlobalServer()) != null) {
					// The global server has no expected answer: any non-null response marks it
					// reachable, while a null response leaves the flag as it was and sets no
					// exception. Its result is not added to responseMap, because no later check
					// could reuse it.
					responseConnectServerInfo
						.setEnableGlobalServer(true);
				}

			}catch(SdkActivationException sdkActivationException) {
				responseConnectServerInfo
					.setGlobalServerException(sdkActivationException);
			}
		}

		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#connectServer end");
		}

		return  responseConnectServerInfo;
	}

	/**
	 * Deactivationを実行する. <br>
	 * <p>
	 * 【処理内容】<br>
	 * 1. ActivationServerとの接続確認を行う<br>
	 * 2. SDKがDeactivationリクエストメッセージを生成し、
	 * ActivationServerに送信し、結果を取得する<br>
	 *
	 * @param requestActivationInfo
	 *            RequestActivationInfo
	 * @return レスポンス情報のBeanクラス
	 */
	@Override
	public List<ResponseActivationInfo> deActivation(
			RequestActivationInfo requestActivationInfo) {

		// Follows the same flow as activation without the renewal choice: correction with
		// METHOD_DEACTIVATION, validation, the activation-server connection test, the
		// expected-answer comparison and then controller.deActivation. Every early exit returns a
		// one-element list carrying the exception.
		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#deActivation start");
		}

		// (RequestActivationInfo)パラメータ補正
		correctRequestActivationInfo(requestActivationInfo, METHOD_DEACTIVATION);

		// (RequestActivationInfo)引数チェック
		SdkActivationException sdkActivationException = checkActivationArgument(requestActivationInfo);
		// NULLでない場合引数エラーなので、レスポンスに処理NGと返して処理を終える。
		if (sdkActivationException != null) {
			logger.error(sdkActivationException.getMessage());
			List<ResponseActivationInfo> responseActivationInfoList = new ArrayList<ResponseActivationInfo>();
			ResponseActivationInfo responseActivationInfo = new ResponseActivationInfo();
			responseActivationInfo.setException(sdkActivationException);
			responseActivationInfoList.add(responseActivationInfo);
			return responseActivationInfoList;
		}

		// ActivationServerとの接続確認
		String response = null;
		try {
			response = controller.checkConnectionToActivationServer(requestActivationInfo.getRestCommunicationInfoActivationServer());

		// 接続失敗の場合
		} catch (SdkActivationException e) {

			List<ResponseActivationInfo> responseActivationList =
				new ArrayList<ResponseActivationInfo>();

			ResponseActivationInfo responseActivationInfo
				= new ResponseActivationInfo();

			responseActivationInfo.setException(e);
			responseActivationList.add(responseActivationInfo);

			return responseActivationList;
		}

		// 接続確認のレスポンスがExpectActivationServerと一致しない場合、
		// 意図した接続先でない可能性が高いので、アプリへ通知する
		List<ResponseActivationInfo> responseActivationList;
		if(requestActivationInfo
			.getExpectActivationServer().equals(response)) {
		// deActivation処理呼び出し
			responseActivationList =
                controller.deActivation(requestActivationInfo);
			//ResponseActivationInfo.EnableActivationServer
			//に接続確認成功フラグを立てる
			for(ResponseActivationInfo resInfo : responseActivationList) {
				resInfo.setEnableActivationServer(true);
			}
		} else {
		//  レスポンスとして、処理NGのMessageを返却し終了
			String errorMessage = "actual response : " + response;
			logger.error(errorMessage);
			responseActivationList = new ArrayList<ResponseActivationInfo>();
			ResponseActivationInfo responseActivationInfo = new ResponseActivationInfo();
			responseActivationInfo.setException(new SdkActivationException(
					SdkActivationErrorCause.MISMATCH_RESPONSE, errorMessage));
			responseActivationList.add(responseActivationInfo);
		}

		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#deActivation end");
		}

		return responseActivationList;
	}

	/**
	 * デバイス判定及びコンポーネントの判定 。<br>
	 * デバイス情報をサーバに送り判定を依頼する。判定結果が適合する場合は、コンポーネントの判定を行い、レスポンス情報とする。
	 * 導入時に利用される
     * <br>
	 *
	 * @param requestCheckInfo
	 *            requestCheckInfo
	 * @return レスポンス情報のBeanクラス
	 */
	@Override
	public ResponseCheckInfo deviceAndComponentJudgment(
			final RequestCheckInfo requestCheckInfo) {

		// Corrects with METHOD_VALIDITY_VERIFICATION_TO_INSTALL, validates with the
		// device-and-component rules and runs the two-stage core. After a passed validation the
		// returned bean gets the device judgment list, and it gets the component list only when a
		// device matched.
		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#deviceAndComponentJudgment start");
		}

		// (RequestCheckInfo)パラメータ補正
		temp_requestParameter = requestCheckInfo.getRequestParameter();
		correctRequestCheckInfo(requestCheckInfo,
				METHOD_VALIDITY_VERIFICATION_TO_INSTALL);

		// 返却用のレスポンスBean
		ResponseCheckInfo responseCheckInfo = new ResponseCheckInfo();

		// RequestCheckInfo に対して必要なパラメータが指定されているかどうかのチェック
		SdkActivationException sdkActivationException = checkDeviceAndComponentJudgmentArgument(requestCheckInfo);

		// 引数エラーが存在する場合、レスポンスbeanにエラーを追加して返却し処理終了。<br>
		if (sdkActivationException != null) {
			logger.error(sdkActivationException.getMessage());
			responseCheckInfo.setException(sdkActivationException);
			return responseCheckInfo;
		}

		HashMap<String, Object> responseComponentJudgeMap =
            new HashMap<String, Object>();
		//    =========================================
		//    ■コアメイン処理
		//    =========================================
		this.deviceAndComponentJudgmentCore(
                requestCheckInfo, responseComponentJudgeMap);

		//--各操作レスポンス結果をレスポンスオブジェクトに格納:
		this.getResponseFromMap(responseCheckInfo, responseComponentJudgeMap);

		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#deviceAndComponentJudgment end");
		}

		return responseCheckInfo;
	}

	/**
	 * ProductKey情報の取得を行う. <br>
	 * 【処理内容】<br>
	 * 1.ActivationServerとの接続確認を行う。<br>
	 * 2.SDKがProductKey情報取得要求メッセージを生成し、
	 * ActivationServerに送信し、結果を取得する<br>
	 *
	 * @param requestProductKeyInfo
	 *            requestProductKeyInfo
	 * @return レスポンス情報のBeanクラス
	 *
	 */
	@Override
	public ResponseProductKeyInfo getProductKeyInfo(
			final RequestProductKeyInfo requestProductKeyInfo) {

		// Uses the same connection-test-first pattern as activation, but returns a single
		// ResponseProductKeyInfo instead of a list; the product-key connection info is used only
		// after the test answer matches.
		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#getProductKeyInfo start");
		}

		// (RequestProductKeyInfo)パラメータ補正
		correctRequestProductKeyInfo(requestProductKeyInfo);

		// (RequestProductKeyInfo)引数チェック
		SdkActivationException sdkActivationException = checkGetProductKeyInfoArgument(requestProductKeyInfo);
		// NULLでない場合引数エラーなので、レスポンスに処理NGと返して処理を終える。
		if (sdkActivationException != null) {
			logger.error(sdkActivationException.getMessage());
			ResponseProductKeyInfo responseProductKeyInfo = new ResponseProductKeyInfo();
			responseProductKeyInfo.setException(sdkActivationException);
			return responseProductKeyInfo;
		}

		// ActivationServerとの接続確認
		String response = null;
		try {
			response = controller.checkConnectionToActivationServer(
				requestProductKeyInfo.getRestCommunicationInfoActivationServer());

		// 接続失敗の場合
		} catch (SdkActivationException e) {

			ResponseProductKeyInfo responseProductKeyInfo
				= new ResponseProductKeyInfo();

			responseProductKeyInfo.setException(e);

			return responseProductKeyInfo;
		}

		// 接続確認のレスポンスがExpectActivationServerと一致しない場合、
		// 意図した接続先でない可能性が高いので、アプリへ通知する
		ResponseProductKeyInfo responseProductKeyInfo;
		if(requestProductKeyInfo
			.getExpectActivationServer().equals(response)) {

		// getProductKeyInfo処理呼び出し
			responseProductKeyInfo =
                controller.getProductKeyInfo(requestProductKeyInfo);
			//EnableActivationServerに接続確認成功フラグを立てる
			responseProductKeyInfo.setEnableActivationServer(true);
		} else {
		//  レスポンスとして、処理NGのMessageを返却し終了
			String errorMessage = "actual response : " + response;
			logger.error(errorMessage);
			responseProductKeyInfo = new ResponseProductKeyInfo();
			responseProductKeyInfo.setException(new SdkActivationException(
					SdkActivationErrorCause.MISMATCH_RESPONSE, errorMessage));
		}

		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#getProductKeyInfo end");
		}

		return responseProductKeyInfo;
	}

	/**
	 * CommunicationPropertiesの取得を行う.<br>
	 *
	 * @return CommunicationPropertiesファイルのBeanクラス
	 */
	@Override
	public RestCommunicationProperties getRestCommunicationProperties() {
		// Returns null until a properties object is set, or until the first correction creates
		// one.
		return properties;
	}

	/**
	 * CommunicationPropertiesの設定を行う.<br>
	 *
	 * @param prop
	 *            CommunicationProperties
	 */
	@Override
	public void setRestCommunicationProperties(
			final RestCommunicationProperties prop) {
		// Every later correction uses the new object. Passing null makes the next correction
		// create a fresh default instance.
		this.properties = prop;
	}

	/**
	 * コンポーネントのダウンロードを行う。ダウンロード後、レスポンスを返す。<br>
	 * <br>
	 * ファーム更新時に利用される
     * <br>
	 * 【処理内容】
	 *  1. 引数のチェックを行う<br>
	 *  2. コンポーネントの判定(更新時)を行う<br>
	 *  3. コンポーネントのダウンロードを行う<br>
	 * @param requestDownloadInfo
	 *            requestDownloadInfo
	 * @return レスポンス情報のBeanクラス
	 */
	@Override
	public ResponseDownloadInfo downloadForFirmwareUpdate(
			RequestDownloadInfo requestDownloadInfo) {

		// Runs the firmware path: correction, the component rules, the ModuleId-only ValidityEntry
		// rule, componentJudgmentCore with update verification, and finally the download. A failed
		// check stores the exception on the bean and skips both server calls; the end debug
		// message is logged only on the success path.
		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#downloadForFirmwareUpdate start");
		}

		// パラメータ補正
		temp_requestParameter = requestDownloadInfo.getRequestParameter();
		// Besides the validity-verification info completed for update, correctRequestDownloadInfo
		// also completes the download info with METHOD_DOWNLOAD.
		correctRequestDownloadInfo(requestDownloadInfo, METHOD_VALIDITY_VERIFICATION_TO_UPDATE);

		// ResponseDownloadInfo作成
		ResponseDownloadInfo responseDownloadInfo = new ResponseDownloadInfo();

		// 引数チェック
		SdkActivationException componentJudgmentCheckException =
			this.checkComponentJudgmentArgument(requestDownloadInfo);

		// NULLでない場合引数エラーなので、レスポンスに処理NGと返して処理を終える。
		if (componentJudgmentCheckException != null) {
			logger.error(componentJudgmentCheckException.getMessage());

			responseDownloadInfo.setException(componentJudgmentCheckException);

		} else {

			// 追加して引数チェック

			// 各DeviceFeedには以下の条件を満たしていること<br>
			// ・ValidityEntryが設定されていること<br>
			// ・ValidityEntryにはModuleIdのみが設定されていること<br>
			SdkActivationException validityEntryChecksdkActivationException =
			   this.checkValidityEntryForDownloadForFirmwareUpdate(requestDownloadInfo);

			// NULLでない場合引数エラーなので、レスポンスに処理NGと返して処理を終える。
			if (validityEntryChecksdkActivationException != null) {
				logger.error(validityEntryChecksdkActivationException.getMessage());
				responseDownloadInfo.setException(validityEntryChecksdkActivationException);
			} else {

				// コンポーネントの判定のコアメソッド呼び出し
				HashMap<String, Object> responseComponentJudgeMap
				    = new HashMap<String, Object>();
				// The component results are copied into responseDownloadInfo before
				// downloadComponent receives it, so the controller gets the request together with
				// the judgment results in one bean.
				componentJudgmentCore(requestDownloadInfo, responseComponentJudgeMap);

				// ResponseDownloadInfoにレスポンスを格納
				this.getResponseFromMap(responseDownloadInfo, responseComponentJudgeMap);

				//    =========================================
				//    ■ここからコンポーネントダウンロード処理<br>
				controller.downloadComponent(
					requestDownloadInfo,
					responseDownloadInfo);

				if (logger.isDebugEnabled()) {
					logger.debug("SdkActivationControllerWrapper#downloadForFirmwareUpdate end");
				}
			}
		}

		return responseDownloadInfo;
	}

	/**
	 * コンポーネントのダウンロードを行う。ダウンロード後、レスポンスを返す。<br>
	 * <br>
	 * 初期アプリインストール時に利用される
     * <br>
	 * 		<br>
	 * @param requestDownloadInfo
	 *            requestDownloadInfo
	 * @return レスポンス情報のBeanクラス
	 */
	@Override
	public ResponseDownloadInfo downloadForNew(
			final RequestDownloadInfo requestDownloadInfo) {

		// Runs the installation path. Validation uses the device-and-component rules with no
		// ValidityEntry rule, because deviceAndComponentJudgmentCore builds its ValidityEntries
		// from the device type results. The download is still called when no device matched and
		// the bean holds no component list.
		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#downloadForNew start");
		}

		// パラメータ補正
		temp_requestParameter = requestDownloadInfo.getRequestParameter();
		correctRequestDownloadInfo(requestDownloadInfo,
				METHOD_VALIDITY_VERIFICATION_TO_INSTALL);

		// ResponseDownloadInfo作成
		ResponseDownloadInfo responseDownloadInfo = new ResponseDownloadInfo();

		// 引数チェック
		SdkActivationException deviceAndComponentJudgmentChecksdkActivationException =
			this.checkDeviceAndComponentJudgmentArgument(requestDownloadInfo);

		// NULLでない場合引数エラーなので、レスポンスに処理NGと返して処理を終える。
		if (deviceAndComponentJudgmentChecksdkActivationException != null) {
			logger.error(deviceAndComponentJudgmentChecksdkActivationException.getMessage());

			responseDownloadInfo.setException(deviceAndComponentJudgmentChecksdkActivationException);
		} else {

			// デバイスの判定及びコンポーネントの判定のコアメソッド呼び出し
			HashMap<String, Object> responsedeviceAndComponentJudgeMap =
                new HashMap<String, Object>();
			deviceAndComponentJudgmentCore(requestDownloadInfo, responsedeviceAndComponentJudgeMap);

			// ResponseDownloadInfoにレスポンスを格納
			this.getResponseFromMap(responseDownloadInfo, responsedeviceAndComponentJudgeMap);

			//    =========================================
			//    ■ここからコンポーネントダウンロード処理<br>
			controller.downloadComponent(
				requestDownloadInfo,
                responseDownloadInfo);

			if (logger.isDebugEnabled()) {
				logger.debug("SdkActivationControllerWrapper#downloadForNew end");
			}
		}

		return responseDownloadInfo;
	}

	/**
	 * コンポーネントのダウンロードを行う。ダウンロード後、レスポンスを返す。<br>
	 * ファーム以外の更新時に利用される <br>
	 * @param requestDownloadInfo
	 *            requestDownloadInfo
	 * @return レスポンス情報のBeanクラス
	 */
	@Override
	public ResponseDownloadInfo downloadForUpdate(
			final RequestDownloadInfo requestDownloadInfo) {

		// Runs the update path for non-firmware components in the same order as the firmware path.
		// Here the ValidityEntry rule refuses only a ModuleId without product ids, and feeds
		// without a ValidityEntry are accepted.
		if (logger.isDebugEnabled()) {
			logger.debug("SdkActivationControllerWrapper#downloadForUpdate start");
		}

		// パラメータ補正
		temp_requestParameter = requestDownloadInfo.getRequestParameter();
		correctRequestDownloadInfo(
				requestDownloadInfo, METHOD_VALIDITY_VERIFICATION_TO_UPDATE);

		// ResponseDownloadInfo作成
		ResponseDownloadInfo responseDownloadInfo = new ResponseDownloadInfo();

		// 引数チェック
		SdkActivationException componentJudgmentCheckException =
			checkComponentJudgmentArgument(requestDownloadInfo);

		// NULLでない場合引数エラーなので、レスポンスに処理NGと返して処理を終える。
		if (componentJudgmentCheckException != null) {
			logger.error(componentJudgmentCheckException.getMessage());

			responseDownloadInfo.setException(componentJudgmentCheckException);

		} else {

			// 追加して引数チェック

			// ValidityEntryがModuleIdのみの組み合わせでないこと<br>
			SdkActivationException validityEntryChecksdkActivationException =
				checkValidityEntryForDownloadForUpdate(requestDownloadInfo);

			// NULLでない場合引数エラーなので、レスポンスに処理NGと返して処理を終える。
			if (validityEntryChecksdkActivationException != null) {
				logger.error(validityEntryChecksdkActivationException.getMessage());
				responseDownloadInfo.setException(validityEntryChecksdkActivationException);

			} else {

				// コンポーネントの判定のコアメソッド呼び出し
				HashMap<String, Object> responseComponentJudgeMap =
                    new HashMap<String, Object>();
				componentJudgmentCore(requestDownloadInfo,
                    responseComponentJudgeMap);

				// ResponseDownloadInfoにレスポンスを格納
				this.getResponseFromMap(responseDownloadInfo, responseComponentJudgeMap);

				//    =========================================
				//    ■ここからコンポーネントダウンロード処理<br>
				controller.downloadComponent(
					requestDownloadInfo,
                    responseDownloadInfo);

				if (logger.isDebugEnabled()) {
					logger.debug("SdkActivationControllerWrapper#downloadForUpdate end");
				}
			}
		}

		return responseDownloadInfo;
	}

	/**
	 * 各メソッドのコネクションチェック用のクラス
	 *
	 */
	class ConnectResult {
		/** コネクションチェック結果 */
		private Boolean enable;
		/** コネクションチェックの例外 */
		private SdkActivationException exception;

		/**
		 * コンストラクタ
		 *
		 * @param enable コネクションチェック結果
		 * @param exception コネクションチェックの例外
		 */
		public ConnectResult(final Boolean enable, final SdkActivationException exception) {
			// Holds one connection-check outcome per URL for connectServer: the reachability flag
			// and the exception read from the response bean right after a check. As an inner
			// class, each instance also keeps a reference to the wrapper that created it.
			this.enable = enable;
			this.exception = exception;
		}

		/**
		 * 例外を取得する。
		 *
		 * @return 例外
		 */
		public SdkActivationException getException() {
			return exception;
		}

		/**
		 * コネクションチェック結果を取得する。
		 *
		 * @return コネクションチェック結果
		 */
		public Boolean isEnable() {
			return enable;
		}

		/**
		 * コネクションチェック結果を設定する。
		 *
		 * @param enable コネクションチェック結果
		 */
		public void setEnable(final Boolean enable) {
			this.enable = enable;
		}

		/**
		 * 例外を設定する。
		 *
		 * @param e 例外
		 */
		public void setException(final SdkActivationException e) {
			this.exception = e;
		}
	}

}
