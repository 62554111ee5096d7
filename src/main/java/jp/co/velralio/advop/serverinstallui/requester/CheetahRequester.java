/*
 * Builds request objects for the install server and hands each one to the activation controller,
 * returning the controller's response as is or, for activation calls, the first element of its
 * result list. Each public method pairs with a private builder that assembles connection info and,
 * as the request type needs, a download path, client info, product IDs, a component list and
 * device info, all fetched fresh on every call. Component lists come from the stored application
 * info read through CheetahApplicationInfoDocument, plus a fixed firmware entry. Caller-supplied
 * components are appended unless one of them carries the "_noZoo" version marker. The class keeps
 * no state between calls beyond the controller and logger set in the constructor.
 */
package jp.co.velralio.advop.serverinstallui.requester;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.inner.SdkActivationLoggerNull;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.velralio.advop.installer.RemoteInstallService;
import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.ICheetahActivationController;
import jp.co.velralio.advop.serverinstall.RequestActivation;
import jp.co.velralio.advop.serverinstall.RequestComponentDownload;
import jp.co.velralio.advop.serverinstall.RequestComponentServer;
import jp.co.velralio.advop.serverinstall.RequestConnectServer;
import jp.co.velralio.advop.serverinstall.RequestGetProductKeyInfo;
import jp.co.velralio.advop.serverinstall.ResponseActivation;
import jp.co.velralio.advop.serverinstall.ResponseComponentDownload;
import jp.co.velralio.advop.serverinstall.ResponseConnectServer;
import jp.co.velralio.advop.serverinstall.ResponseGetProductKeyInfo;
import jp.co.velralio.advop.serverinstall.ResponseValidityCheck;
import jp.co.velralio.advop.serverinstall.bean.ClientInfo;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstall.bean.ConnectionInfo;
import jp.co.velralio.advop.serverinstall.bean.DeviceInfo;
import jp.co.velralio.advop.serverinstall.bean.ProductInfo;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoApplicationType;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.bean.CheetahDeviceInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahRequestParameter;
import jp.co.velralio.advop.serverinstallui.bean.CheetahServerConnectInfo;

/**
 * Thin facade: every public method builds exactly one request and makes exactly one controller
 * call, so what happens on a failed server exchange is decided by the controller, not here.
 */
public class CheetahRequester {

	/**
	 * Log tag for the missing-app error in getProductKeyInfoList's caller path and the "_noZoo"
	 * decision in checkAndAddAdditionalComponentList.
	 */
	private static final String TAG = "Inst:Srv:Requester";

	/**
	 * Set once in the constructor and never checked; if the constructor is given null, every
	 * public method fails with NullPointerException at its delegation call.
	 */
	private ICheetahActivationController controller = null;

	/**
	 * Passed to every CheetahApplicationInfoDocument this class creates; the constructor
	 * guarantees it is never null.
	 */
	private ISdkActivationLogger logger = null;

	public CheetahRequester(CheetahActivationController controller,
			ISdkActivationLogger logger) {
		this.controller = controller;
		// A null logger is swapped for SdkActivationLoggerNull so the document readers always
		// receive a logger object.
		if (logger == null) {
			this.logger = new SdkActivationLoggerNull(null);
		} else {
			this.logger = logger;
		}
	}

	/**
	 * サーバ接続通信
	 *
	 * @param context
	 * @return
	 */
	public ResponseConnectServer cheetahConnectServer(Context context) {

		// Server connection needs only the connection info; no product, client or device data is
		// sent.
		RequestConnectServer request = createConnectServerRequest(context);
		ResponseConnectServer response = controller.connectServer(request);

		return response;
	}

	/**
	 * アプリのアクティベーション
	 *
	 * @param productID
	 * @param productKey
	 * @param downloadPath
	 * @param context
	 * @return
	 * @throws Exception
	 *             ファイルが無い場合
	 */
	public ResponseActivation cheetahActivation(String productID,
			String productKey, String downloadPath, Context context)
			throws Exception {
		// Goes through the four-argument builder, which passes a null licenseUID, so the request
		// carries no license UID.
		RequestActivation request = createActivationRequest(productID,
				productKey, downloadPath, context);
		// The controller returns a list and only element 0 is used; an empty list throws
		// IndexOutOfBoundsException and an element of another type throws ClassCastException.
		return (ResponseActivation) controller.activate(request).get(0);
	}

	/**
	* Update of license
	* @param productID
	* @param productKey
	* @param licenseUID
	* @param downloadPath
	* @param context
	* @return
	* @throws Exception
	*/
	public ResponseActivation cheetahUpdateLicense(String productID,
			String productKey, String licenseUID, String downloadPath, Context context) throws Exception {
		// Unlike plain activation this passes licenseUID through; a null or empty licenseUID is
		// skipped by the builder, giving the same request as cheetahActivation.
		RequestActivation request = createUpdateLicenseRequest(productID, productKey, licenseUID, downloadPath, context);
		return (ResponseActivation) controller.activate(request).get(0);
	}

	/**
	 * アプリのアクティベーション解除
	 *
	 * @param productID
	 * @param downloadPath
	 * @param context
	 * @return
	 * @throws Exception
	 *             ファイルが無い場合
	 */
	public ResponseActivation cheetahDeActivation(String productID,
			String downloadPath, Context context) throws Exception {
		// The builder takes the license UID from stored application info and sends an empty
		// product key, so this throws if productID has no stored entry.
		RequestActivation request = createDeActivationRequest(productID,
				downloadPath, context);
		return (ResponseActivation) controller.deActivation(request).get(0);
	}

	/**
	 * プロダクトキーの正当性チェック
	 *
	 * @param productKey
	 * @return
	 */
	public ResponseGetProductKeyInfo cheetahGetProductKeyInfo(String productKey,
			Context context) {

		// The single key is wrapped in a one-element list, since the request type holds a list of
		// keys.
		RequestGetProductKeyInfo request = createGetProductKeyInfoRequest(
				productKey, context);
		ResponseGetProductKeyInfo response = controller
				.getProductKeyInfo(request);

		return response;
	}

	/**
	 * EOSバージョンチェック
	 *
	 * @param productIdList
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public ResponseValidityCheck cheetahDeviceAndComponentJudgment(
			List<String> productIdList, Context context) throws Exception {

		// Passing an empty list means nothing is appended, so the request holds the stored
		// components plus the firmware entry.
		RequestComponentServer request = createDeviceAndComponentJudgmentRequest(
				productIdList, new ArrayList<ComponentInfo>(), context);
		ResponseValidityCheck response = controller
				.deviceAndComponentJudgment(request);

		return response;
	}

	/**
	 * EOSバージョンチェック + 外部から追加コンポーネントリスト付き
	 * @param productIdList
	 * @param additionalComponentInfo
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public ResponseValidityCheck cheetahDeviceAndComponentJudgment(List<String> productIdList, List<ComponentInfo> additionalComponentInfo, Context context) throws Exception {

		// A null additional list is ignored by checkAndAddAdditionalComponentList, so it behaves
		// like the two-argument overload.
		RequestComponentServer request = createDeviceAndComponentJudgmentRequest(productIdList, additionalComponentInfo, context);
		ResponseValidityCheck response = controller
				.deviceAndComponentJudgment(request);

		return response;
	}

	/**
	 * EOSバージョンチェック（引数でcomponentListを渡さない版)
	 *
	 * @param productIdList
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public ResponseValidityCheck cheetahDeviceAndComponentJudgmentNoComponentList(
			List<String> productIdList, Context context) throws Exception {

		// Sends only the single placeholder component: no stored applications and no firmware
		// entry.
		RequestComponentServer request = createDeviceAndComponentJudgmentRequestNoComponentList(
				productIdList, context);
		ResponseValidityCheck response = controller
				.deviceAndComponentJudgment(request);

		return response;
	}

	/**
	 * 新規インストール時のアプリダウンロード
	 *
	 * @param productIdList
	 * @param downloadPath
	 * @param context
	 * @return
	 */
	public ResponseComponentDownload cheetahDownloadForNew(List<String> productIdList, String downloadPath, Context context) throws Exception {

		// Empty additional list, so the component list is the stored applications plus the
		// firmware entry.
		RequestComponentDownload request = createDownloadForNewRequest(productIdList, downloadPath, new ArrayList<ComponentInfo>(), context);
		ResponseComponentDownload response = controller
				.downloadForNew(request);
		return response;
	}

	/**
	 * 新規インストール時のアプリダウンロード + 外部から追加コンポーネントリスト付き
	 *
	 * @param productIdList
	 * @param downloadPath
	 * @param additionalComponentInfo
	 * @param context
	 * @return
	 */
	public ResponseComponentDownload cheetahDownloadForNew(List<String> productIdList, String downloadPath, List<ComponentInfo> additionalComponentInfo, Context context) throws Exception {

		// The caller's components are appended after the stored ones unless any has a "_noZoo"
		// version.
		RequestComponentDownload request = createDownloadForNewRequest(productIdList, downloadPath, additionalComponentInfo, context);
		ResponseComponentDownload response = controller
				.downloadForNew(request);
		return response;
	}

	/**
	 * 新規インストール時のアプリダウンロード(引数にComponentListを渡さない)
	 *
	 * @param productIdList
	 * @param downloadPath
	 * @param context
	 * @return
	 */
	public ResponseComponentDownload cheetahDownloadForNewNoComponentList(
			List<String> productIdList, String downloadPath, Context context)
			throws Exception {

		// Like cheetahDeviceAndComponentJudgmentNoComponentList, the component list is just the
		// placeholder entry.
		RequestComponentDownload request = createDownloadForNewRequestNoComponentList(
				productIdList, downloadPath, context);
		ResponseComponentDownload response = controller
				.downloadForNew(request);
		return response;
	}

    /**
     * アップデート分の適合性チェック
     *
     * @param productIdList
     * @param context
     * @return
     * @throws Exception
     */
	public ResponseValidityCheck cheetahComponentJudgment(
			List<String> productIdList, Context context) throws Exception {

		// isHybridExcepted is false here, so stored components of HYBRID type stay in the list.
		RequestComponentServer request = createComponentJudgmentRequest(
				productIdList, new ArrayList<ComponentInfo>(), false, context);
		ResponseValidityCheck response = controller.componentJudgment(request);

		return response;
	}

	/**
	 * アップデート分の適合性チェック + 外部から追加コンポーネントリスト付き
	 * @param productIdList
	 * @param additonalComponentInfo
	 * @param isHybridExcepted
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public ResponseValidityCheck cheetahComponentJudgment(
			List<String> productIdList, List<ComponentInfo> additonalComponentInfo, boolean isHybridExcepted, Context context) throws Exception {

		// With isHybridExcepted true, stored HYBRID components are removed before the caller's
		// additions are appended, so additions are never filtered for type.
		RequestComponentServer request = createComponentJudgmentRequest(productIdList, additonalComponentInfo, isHybridExcepted, context);
		ResponseValidityCheck response = controller.componentJudgment(request);

		return response;
	}

    /**
     * アップデート時のアプリダウンロード
     *
     * @param productIdList
     * @param downloadPath
     * @param context
     * @return
     */
	public ResponseComponentDownload cheetahDownloadForUpdate(
			List<String> productIdList, String downloadPath, Context context)
			throws Exception {

		// Empty additional list, so only the stored components and the firmware entry are sent.
		RequestComponentDownload request = createDownloadForUpdateRequest(
				productIdList, downloadPath, new ArrayList<ComponentInfo>(), context);
		ResponseComponentDownload response = controller.downloadForUpdate(request);

		return response;
	}

	/**
	* アップデート時のアプリダウンロード + 外部から追加コンポーネントリスト付き
	* @param productIdList
	* @param downloadPath
	* @param additionalComponentInfo
	* @param context
	* @return
	* @throws Exception
	*/
	public ResponseComponentDownload cheetahDownloadForUpdate(List<String> productIdList, String downloadPath, List<ComponentInfo> additionalComponentInfo, Context context) throws Exception {

		// Same builder as the three-argument overload; only the additional list differs.
		RequestComponentDownload request = createDownloadForUpdateRequest(productIdList, downloadPath, additionalComponentInfo, context);
		ResponseComponentDownload response = controller.downloadForUpdate(request);

		return response;
	}

	/**
	 * サーバ接続のリクエスターの作成
	 *
	 * @return
	 */
	private RequestConnectServer createConnectServerRequest(Context context) {
		// Connection info is the only content of this request.
		RequestConnectServer request = new RequestConnectServer();

		// プロキシの接続情報の作成
		ConnectionInfo connectionInfo = getConnectionInfo(context);
		request.setConnectionInfo(connectionInfo);

		return request;
	}

	/**
	 * アクティベーションのリクエスター作成
	 *
	 * @param productID
	 * @param productKey
	 * @param downloadPath
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private RequestActivation createActivationRequest(String productID,
			String productKey, String downloadPath, Context context)
			throws Exception {
		// A null licenseUID fails TextUtils.isEmpty, so no license UID is set on the product info.
		return createActivationRequest(productID, productKey,
						null, downloadPath, context);
	}

	/**
	 * アクティベーションのリクエスター作成(licenseUID 指定あり）
	 *
	 * @param productID
	 * @param productKey
	 * @param licenseUID
	 * @param downloadPath
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private RequestActivation createActivationRequest(String productID,
			String productKey, String licenseUID,
			String downloadPath, Context context)
			throws Exception {
		// Builds one ProductInfo from the arguments directly; unlike deactivation it does not read
		// stored application info, so it works for products not yet stored.
		RequestActivation request = new RequestActivation();

		// プロキシの接続情報の作成
		ConnectionInfo connectionInfo = getConnectionInfo(context);
		request.setConnectionInfo(connectionInfo);

		// DL先の作成
		request.setDownloadPath(downloadPath);

		// プロダクト情報の作成
		List<ProductInfo> productInfoList = new ArrayList<ProductInfo>();
		ProductInfo productInfo = new ProductInfo();
		productInfo.setProductID(productID);
		productInfo.setProductKey(productKey);
		// TextUtils.isEmpty treats null and "" alike, so both leave the license UID unset on the
		// ProductInfo.
		if (!TextUtils.isEmpty(licenseUID)) {
			productInfo.setLicenseUID(licenseUID);
		}
		productInfoList.add(productInfo);
		request.setProductInfoList(productInfoList);

		// デバイス情報の作成
		DeviceInfo deviceInfo = getDeviceInfo();
		request.setDeviceInfo(deviceInfo);

		return request;
	}

	/**
	* Create requester for Update License.
	*
	* @param productID
	* @param productKey
	* @param licenseUID
	* @param downloadPath
	* @param context
	* @return
	* @throws Exception
	*/
	private RequestActivation createUpdateLicenseRequest(String productID,
			String productKey, String licenseUID, String downloadPath, Context context) throws Exception {

		// Given the same arguments this produces the same request shape as the five-argument
		// createActivationRequest; the controller call is the same activate.
		RequestActivation request = new RequestActivation();

		// Create connection information of proxy
		ConnectionInfo connectionInfo = getConnectionInfo(context);
		request.setConnectionInfo(connectionInfo);

		// DL先の作成
		request.setDownloadPath(downloadPath);

		// プロダクト情報の作成
		List<ProductInfo> productInfoList = new ArrayList<ProductInfo>();
		ProductInfo productInfo = new ProductInfo();
		productInfo.setProductID(productID);
		productInfo.setProductKey(productKey);
		if (!TextUtils.isEmpty(licenseUID)) {
			productInfo.setLicenseUID(licenseUID);
		}
		productInfoList.add(productInfo);
		request.setProductInfoList(productInfoList);

		// デバイス情報の作成
		DeviceInfo deviceInfo = getDeviceInfo();
		request.setDeviceInfo(deviceInfo);

		return request;
	}

	/**
	 * アクティベーションの解除リクエスター作成
	 *
	 * @param productID
	 * @param downloadPath
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private RequestActivation createDeActivationRequest(String productID,
			String downloadPath, Context context) throws Exception {
		// Deactivation fills product info from stored data rather than the arguments, so it needs
		// the app to be recorded locally.
		RequestActivation request = new RequestActivation();

		// プロキシの接続情報の作成
		ConnectionInfo connectionInfo = getConnectionInfo(context);
		request.setConnectionInfo(connectionInfo);

		// DL先の作成
		request.setDownloadPath(downloadPath);

		// プロダクト情報の作成
		List<ProductInfo> productInfoList = getProductInfoList(productID, "");
		request.setProductInfoList(productInfoList);

		// デバイス情報の作成
		DeviceInfo deviceInfo = getDeviceInfo();
		request.setDeviceInfo(deviceInfo);

		return request;
	}

	/**
	 * プロダクトキー情報の取得のリクエスター作成
	 *
	 * @param productKey
	 * @return
	 */
	private RequestGetProductKeyInfo createGetProductKeyInfoRequest(
			String productKey, Context context) {
		RequestGetProductKeyInfo request = new RequestGetProductKeyInfo();

		// プロキシの接続情報の作成
		ConnectionInfo connectionInfo = getConnectionInfo(context);
		request.setConnectionInfo(connectionInfo);

		// プロダクトキーのリスト作成
		List<String> productKeyList = new ArrayList<String>();
		// Exactly one key is sent per request; a null productKey would be added as a null element.
		productKeyList.add(productKey);
		request.setProductKeyList(productKeyList);

		return request;
	}

	/**
	 * EOS判定に必要なリクエスター作成
	 *
	 * @param productIdList
	 * @param additionalComponentList
	 * @param context
	 * @return
	 * @throws Exception
	 */
    private RequestComponentServer createDeviceAndComponentJudgmentRequest(List<String> productIdList, List<ComponentInfo> additionalComponentList, Context context) throws Exception {
	    // Request for the combined device and component check: connection, client, product IDs,
	    // components and device info.
	    RequestComponentServer request = new RequestComponentServer();

		// プロキシの接続情報の作成
		ConnectionInfo connectionInfo = getConnectionInfo(context);
		request.setConnectionInfo(connectionInfo);

		// ClientInfoを作成
		ClientInfo clientInfo = getClientInfo(context);
		request.setClientInfo(clientInfo);

		// プロダクトIDの配列をセット
		request.setProductIdList(productIdList);

        // コンポーネント情報を作成
        List<ComponentInfo> componentInfoList = getComponentInfoList();
		// 外部から追加コンポーネント情報があるならば、それを使う
		checkAndAddAdditionalComponentList(componentInfoList, additionalComponentList);
		// Stored components come first, then any accepted additions; the firmware entry sits
		// between them because getComponentInfoList appends it last.
		request.setComponentInfoList(componentInfoList);

		// DeviceInfoを作成
		DeviceInfo deviceInfo = getDeviceInfo();
		request.setDeviceInfo(deviceInfo);

		return request;
	}

	/**
	 * EOS判定に必要なリクエスター作成(引数にComponentListを渡さない)
	 *
	 * @param productIdList
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private RequestComponentServer createDeviceAndComponentJudgmentRequestNoComponentList(List<String> productIdList, Context context) throws Exception {
		// Same fields as the full variant, but the component list ignores stored applications and
		// caller additions.
		RequestComponentServer request = new RequestComponentServer();

		// プロキシの接続情報の作成
		ConnectionInfo connectionInfo = getConnectionInfo(context);
		request.setConnectionInfo(connectionInfo);

		// ClientInfoを作成
		ClientInfo clientInfo = getClientInfo(context);
		request.setClientInfo(clientInfo);

		// プロダクトIDの配列をセット
		request.setProductIdList(productIdList);

		// コンポーネント情報を作成
		List<ComponentInfo> componentInfoList = getEmptyComponentInfoList();
		// Holds only the placeholder entry built from the TEMP_ constants.
		request.setComponentInfoList(componentInfoList);

		// DeviceInfoを作成
		DeviceInfo deviceInfo = getDeviceInfo();
		request.setDeviceInfo(deviceInfo);

		return request;
	}

	/**
	 * 新規インストール時に必要なリクエスター作成
	 *
	 * @param productIdList
	 * @param downloadPath
	 * @param additionalComponentList
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private RequestComponentDownload createDownloadForNewRequest(List<String> productIdList, String downloadPath, List<ComponentInfo> additionalComponentList, Context context) throws Exception {
		// Download variant of the component request: it also carries the target download path.
		RequestComponentDownload request = new RequestComponentDownload();

		// DL先の作成
		request.setDownloadPath(downloadPath);

		// プロキシの接続情報の作成
		ConnectionInfo connectionInfo = getConnectionInfo(context);
		request.setConnectionInfo(connectionInfo);

		// ClientInfoを作成
		ClientInfo clientInfo = getClientInfo(context);
		request.setClientInfo(clientInfo);

		// プロダクトIDの配列をセット
		request.setProductIdList(productIdList);

		// コンポーネント情報を作成
		List<ComponentInfo> componentInfoList = getComponentInfoList();
		// 外部から追加コンポーネント情報があるならばそれを使う
		checkAndAddAdditionalComponentList(componentInfoList, additionalComponentList);
		// Additions follow the stored components and firmware entry, subject to the "_noZoo"
		// check.
		request.setComponentInfoList(componentInfoList);

		// DeviceInfoを作成
		DeviceInfo deviceInfo = getDeviceInfo();
		request.setDeviceInfo(deviceInfo);

		return request;
	}

	/**
	 * 新規インストール時に必要なリクエスター作成(引数にcomponentListを渡さない版)
	 *
	 * @param productIdList
	 * @param downloadPath
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private RequestComponentDownload createDownloadForNewRequestNoComponentList(
			List<String> productIdList, String downloadPath, Context context)
			throws Exception {
		// No stored or additional components are sent, only the placeholder entry.
		RequestComponentDownload request = new RequestComponentDownload();

		// DL先の作成
		request.setDownloadPath(downloadPath);

		// プロキシの接続情報の作成
		ConnectionInfo connectionInfo = getConnectionInfo(context);
		request.setConnectionInfo(connectionInfo);

		// ClientInfoを作成
		ClientInfo clientInfo = getClientInfo(context);
		request.setClientInfo(clientInfo);

		// プロダクトIDの配列をセット
		request.setProductIdList(productIdList);

		// コンポーネント情報を作成
		List<ComponentInfo> componentInfoList = getEmptyComponentInfoList();
		// The placeholder list has one element and no firmware entry.
		request.setComponentInfoList(componentInfoList);

		// DeviceInfoを作成
		DeviceInfo deviceInfo = getDeviceInfo();
		request.setDeviceInfo(deviceInfo);

		return request;
	}

	/**
	 * アップデート時に必要なリクエスター作成
	 *
	 * @param productIdList
	 * @param additionalComponentList
	 * @param isHybridExcepted
	 * @param context
	 * @return
	 * @throws Exception
	 */
    private RequestComponentServer createComponentJudgmentRequest(List<String> productIdList, List<ComponentInfo> additionalComponentList, boolean isHybridExcepted, Context context) throws Exception {
	    // Builds the update check request; isHybridExcepted controls whether stored HYBRID
	    // components are filtered out before additions are appended.
	    RequestComponentServer request = new RequestComponentServer();

		// プロキシの接続情報の作成
		ConnectionInfo connectionInfo = getConnectionInfo(context);
		request.setConnectionInfo(connectionInfo);

		// ClientInfoを作成
		ClientInfo clientInfo = getClientInfo(context);
		request.setClientInfo(clientInfo);

		// プロダクトIDの配列をセット
		request.setProductIdList(productIdList);

        // コンポーネント情報を作成
        List<ComponentInfo> componentInfoList = getComponentInfoList();

        // isHybridExceptedがtrueの場合には、コンポーネント一覧から Hybrid を外す
		if(isHybridExcepted) {
			// 保持しているCheetah-App情報を取得
			CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(logger);
			// The stored application info is read again here, separately from the read inside
			// getComponentInfoList, to look up each component's application type.
			HashMap<String, CheetahApplicationInfo> cheetahApplicationInfoHashMap = doc.readCheetahApplicationInfo();

			// 保持しているコンポーネントリストのからHybridのコンポーネントを除外する
			for(Iterator<ComponentInfo> itr = componentInfoList.iterator(); itr.hasNext();) {
				// Entries with a null product ID are kept, since the null check short-circuits
				// before the map lookup.
				String productId = itr.next().getProductId();
				// An entry is removed only if its product ID has stored info whose type equals
				// HYBRID; calling equals on the constant avoids a null type throwing. Example: [A
				// app, B hybrid, firmware] becomes [A, firmware]. Removal goes through the
				// iterator, since list.remove inside the loop would throw
				// ConcurrentModificationException.
				if((productId != null) && (cheetahApplicationInfoHashMap.get(productId) != null)
						&& ApplicationInfoApplicationType.HYBRID.equals(cheetahApplicationInfoHashMap.get(productId).getApplicationType())) {
					// stock saved list has Hybrid(Hybrid-App) -> remove it
					itr.remove();
				}
			}
		}

		// 外部から追加コンポーネント情報があるならば、それを使う
        checkAndAddAdditionalComponentList(componentInfoList, additionalComponentList);
		// Filtering runs before additions are appended, so caller-supplied HYBRID entries are
		// kept.
		request.setComponentInfoList(componentInfoList);

		// DeviceInfoを作成
		DeviceInfo deviceInfo = getDeviceInfo();
		request.setDeviceInfo(deviceInfo);

		return request;
	}

	/**
	 * アップデート時に必要なリクエスター作成
	 * @param productIdList
	 * @param downloadPath
	 * @param additionalComponentList
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private RequestComponentDownload createDownloadForUpdateRequest(List<String> productIdList, String downloadPath, List<ComponentInfo> additionalComponentList, Context context) throws Exception {
		// Same content as the new-install download request; the controller's downloadForUpdate
		// call is what differs.
		RequestComponentDownload request = new RequestComponentDownload();

		// DL先の作成
		request.setDownloadPath(downloadPath);

		// プロキシの接続情報の作成
		ConnectionInfo connectionInfo = getConnectionInfo(context);
		request.setConnectionInfo(connectionInfo);

		// ClientInfoを作成
		ClientInfo clientInfo = getClientInfo(context);
		request.setClientInfo(clientInfo);

		// プロダクトIDの配列をセット
		request.setProductIdList(productIdList);

		// コンポーネント情報を作成
		List<ComponentInfo> componentInfoList = getComponentInfoList();
		// 外部から追加コンポーネント情報があるならば、それを使う
		checkAndAddAdditionalComponentList(componentInfoList, additionalComponentList);
		// Stored components, then firmware, then any additions without a "_noZoo" version.
		request.setComponentInfoList(componentInfoList);

		// DeviceInfoを作成
		DeviceInfo deviceInfo = getDeviceInfo();
		request.setDeviceInfo(deviceInfo);

		return request;
	}

	/**
	 * 接続先のプロキシの接続情報を取得します。
	 *
	 * @param context
	 * @return
	 */
	private ConnectionInfo getConnectionInfo(Context context) {
	    // A new CheetahServerConnectInfo is made per call, so each request reads the connection
	    // settings as they are at that moment.
	    CheetahServerConnectInfo cheetahServerConnectInfo = new CheetahServerConnectInfo();
		ConnectionInfo connectionInfo = cheetahServerConnectInfo.getConnectionInfo(context);
		return connectionInfo;
	}

	/**
	 * リクエストのクライアント情報を取得します。
	 *
	 * @param context
	 * @return
	 * @throws IOException
	 */
	private ClientInfo getClientInfo(Context context) throws IOException {
	    // CheetahRequestParameter is built from the context each time; its IOException propagates
	    // to the public caller.
	    CheetahRequestParameter cheetahRequestParameter = new CheetahRequestParameter(context);
		ClientInfo clientInfo = cheetahRequestParameter.getClientInfo();
		return clientInfo;
	}

	/**
	 * リクエストのプロダクト情報のリストを取得します。
	 *
	 * @param productID
	 * @param productKey
	 * @return
	 * @throws Exception
	 *             ファイルが無い場合
	 */
	private List<ProductInfo> getProductInfoList(String productID,
			String productKey) throws Exception {

		// 保持しているCheetah-App情報を取得
		CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(
				logger);
		// Keys of this map are product IDs, matched against the productID argument.
		HashMap<String, CheetahApplicationInfo> cheetahApplicationInfoHashMap = doc
				.readCheetahApplicationInfo();
		List<ProductInfo> productInfoList = new ArrayList<ProductInfo>();

		// 該当するアプリ情報が無い場合例外
		if (!cheetahApplicationInfoHashMap.containsKey(productID)) {
			Log.e(TAG, "not exists app info");
			// The exception has no message; the error log line is the only hint of the cause.
			throw new Exception();
		}

		// パラメータのproductIDに該当するものを取得
		CheetahApplicationInfo info = cheetahApplicationInfoHashMap
				.get(productID);
		ProductInfo productInfo = new ProductInfo();
		// The license UID always comes from stored data, unlike activation where the caller
		// supplies it.
		String licenseUID = info.getLicenseUID();
		productInfo.setProductID(productID);
		productInfo.setProductKey(productKey);
		productInfo.setLicenseUID(licenseUID);

		productInfoList.add(productInfo);

		return productInfoList;
	}

	/**
	 * リクエストのコンポーネント情報のリストを取得します。
	 *
	 * @return
	 * @throws Exception
	 */
	private List<ComponentInfo> getComponentInfoList() throws Exception {
		// Reads all stored application info; the result always has at least one app entry or the
		// placeholder, plus the firmware entry.
		CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(
				logger);
		HashMap<String, CheetahApplicationInfo> cheetahApplicationInfoHashMap = doc
				.readCheetahApplicationInfo();
		List<ComponentInfo> componentInfoList = new ArrayList<ComponentInfo>();

		// 保持しているCheetah-Appが０個の場合ダミーの値を返す
		if (cheetahApplicationInfoHashMap.size() == 0) {
			ComponentInfo componentInfo = new ComponentInfo();
			componentInfo.setTitle(TEMP_APPLICATION_NAME);
			componentInfo.setProductId(TEMP_PRODUCT_ID);
			componentInfo.setTerm(TEMP_TERM);
			componentInfo.setVersion(TEMP_VERSION);
			componentInfoList.add(componentInfo);

		} else {

			// APP Info を読みだし
			Collection<CheetahApplicationInfo> values = cheetahApplicationInfoHashMap
					.values();
			// HashMap values have no defined order, so the order of app components in the request
			// can vary between runs.
			for (CheetahApplicationInfo info : values) {

				String title = info.getApplicationName();
				String productId = info.getProductID();
				String term = info.getTerm();
				String version = info.getVersion();

				ComponentInfo componentInfo = new ComponentInfo();
				componentInfo.setTitle(title);
				componentInfo.setProductId(productId);
				componentInfo.setTerm(term);
				componentInfo.setVersion(version);

				componentInfoList.add(componentInfo);
			}
		}

		// The firmware entry is appended in both branches; it sets a module ID and part number but
		// no product ID.
		ComponentInfo firmwareComponentInfo = new ComponentInfo();
		firmwareComponentInfo.setTitle("M2a_System");
		firmwareComponentInfo.setModuleId("M2a_System");
		firmwareComponentInfo.setTerm(TERM_FIRMWARE);
		// Version and part number come from static RemoteInstallService calls made at request
		// time.
		firmwareComponentInfo.setVersion(RemoteInstallService.getSystemVersion());
		firmwareComponentInfo.setPartNo(RemoteInstallService.getSystemPartNumber());
		componentInfoList.add(firmwareComponentInfo);

		return componentInfoList;
	}

	/**
	 * リクエストのコンポーネント情報のリストを取得します。
	 * 保持しているCheetah-App情報は使わず、ダミーの値のみを返す。
	 *
	 * @return
	 * @throws Exception
	 */
	private List<ComponentInfo> getEmptyComponentInfoList() throws Exception {

		new CheetahApplicationInfoDocument(logger);
		List<ComponentInfo> componentInfoList = new ArrayList<ComponentInfo>();

		// Exactly one entry, the placeholder, and unlike getComponentInfoList no firmware entry is
		// added.
		ComponentInfo componentInfo = new ComponentInfo();

		componentInfo.setTitle(TEMP_APPLICATION_NAME);
		componentInfo.setProductId(TEMP_PRODUCT_ID);
		componentInfo.setTerm(TEMP_TERM);
		componentInfo.setVersion(TEMP_VERSION);

		componentInfoList.add(componentInfo);

		return componentInfoList;
	}

    /**
	 * 追加されるコンポーネントリストがある場合には、それをパラメータcomponentInfoListに追加する。
	 * ただしバージョンに "_noZoo" を含むもの(F1)がある場合は追加しない。
	 * @param componentInfoList
	 * @param additionalComponentList
	 */
	private void checkAndAddAdditionalComponentList(List<ComponentInfo> componentInfoList, List<ComponentInfo> additionalComponentList) {
		// Null in either argument means no change; an empty additional list passes through and
		// adds nothing.
		if (componentInfoList == null || additionalComponentList == null) {
			return;
		}

		// Marker searched for as a substring of each additional component's version.
		final CharSequence SUFFIX_F1_SSDK_VERSION = "_noZoo";
		boolean isF1 = false;
		// Null entries and entries with a null version are skipped during the scan; the scan stops
		// at the first marked entry.
		for (ComponentInfo additionalComponentInfo : additionalComponentList) {
			if (additionalComponentInfo == null || additionalComponentInfo.getVersion() == null) {
				continue;
			}
			// contains matches anywhere in the string, e.g. version "2.1_noZoo" matches while
			// "2.1" does not.
			if(additionalComponentInfo.getVersion().contains(SUFFIX_F1_SSDK_VERSION)) {
				isF1 = true;
				Log.i(TAG, "_noZoo:F1");
				break;
			}
		}
		// All or nothing: one marked entry blocks the whole list. Example: [X "1.0", Y
		// "2.0_noZoo"] adds neither; [X "1.0", Z "3.0"] adds both. When added, null entries are
		// copied along too.
		if(!isF1) {
			componentInfoList.addAll(additionalComponentList);
			Log.i(TAG, "_noZoo:not F1");
		}
    }

	/**
	 * リクエストのデバイス情報を取得します。
	 *
	 * @return
	 * @throws IOException
	 */
	private DeviceInfo getDeviceInfo() throws IOException {
		// A new CheetahDeviceInfo per call; its IOException propagates to the builder and public
		// caller.
		CheetahDeviceInfo cheetahDeviceInfo = new CheetahDeviceInfo();
		DeviceInfo deviceInfo = cheetahDeviceInfo.getDeviceInfo();
		return deviceInfo;
	}

	/**
	 * Placeholder title used when no stored application info is sent.
	 */
	private static final String TEMP_APPLICATION_NAME = "TEMP APP";
	/**
	 * Placeholder product ID paired with the title above in placeholder components.
	 */
	private static final String TEMP_PRODUCT_ID = "0123456789";
	private static final String STRING_EMPTY = "";
	/**
	 * Term given to placeholder components.
	 */
	private static final String TEMP_TERM = "TYPEJ_APPLICATION";
	/**
	 * Version given to placeholder components.
	 */
	private static final String TEMP_VERSION = "1.00";
	/**
	 * Term that marks the firmware entry appended by getComponentInfoList.
	 */
	private static final String TERM_FIRMWARE = "FIRMWARE";
}
