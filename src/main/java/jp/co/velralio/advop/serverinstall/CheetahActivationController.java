/*
 * Bridges this program's request beans and the activation library wrapper. Each public operation
 * follows the same three steps: convert the request into the library's request bean, call the
 * matching wrapper method, and wrap the reply in this program's response type. Any exception
 * becomes a result of CheetahInternalError. Activation also extracts a license zip from each
 * downloaded file, verifies it, reads its key/value entries into the shared licFile map, copies
 * selected values into the response, and deletes the files. The public getters that read a license
 * path reuse the same zip loading and the same licFile field.
 */
package jp.co.velralio.advop.serverinstall;

import com.velralio.mdm.common.sdk.activation.ISdkActivationControllerWrapper;
import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.ActivationEntry;
import com.velralio.mdm.common.sdk.activation.bean.ComponentCategory;
import com.velralio.mdm.common.sdk.activation.bean.ComponentEntry;
import com.velralio.mdm.common.sdk.activation.bean.ComponentPrefs;
import com.velralio.mdm.common.sdk.activation.bean.ComponentSystemInfo;
import com.velralio.mdm.common.sdk.activation.bean.DeviceEntry;
import com.velralio.mdm.common.sdk.activation.bean.DeviceFeed;
import com.velralio.mdm.common.sdk.activation.bean.DeviceTypeJudgeEntry;
import com.velralio.mdm.common.sdk.activation.bean.LicenseInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestActivationInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestCheckInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestConnectServerInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestDownloadInfo;
import com.velralio.mdm.common.sdk.activation.bean.RequestParameter;
import com.velralio.mdm.common.sdk.activation.bean.RequestProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseActivationInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseCheckInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseConnectServerInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseDownloadInfo;
import com.velralio.mdm.common.sdk.activation.bean.ResponseProductKeyInfo;
import com.velralio.mdm.common.sdk.activation.bean.RestCommunicationInfo;
import com.velralio.mdm.common.sdk.activation.bean.ValidityEntry;
import com.velralio.mdm.common.sdk.activation.bean.inner.SdkActivationLoggerNull;
import com.velralio.mdm.common.sdk.activation.impl.SdkActivationControllerWrapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.serverinstall.bean.ClientInfo;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstall.bean.ConnectionInfo;
import jp.co.velralio.advop.serverinstall.bean.DeviceInfo;
import jp.co.velralio.advop.serverinstall.bean.ProductInfo;
import jp.co.velralio.advop.serverinstall.bean.ProxyInfo;
import jp.co.velralio.advop.serverinstall.bean.ServerInfo;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.util.UnZipUtil;
import jp.co.velralio.advop.serverinstall.util.Verification;

/**
 * Cheetah本体を呼び出すコントローラクラス。<br>
 */

public class CheetahActivationController implements ICheetahActivationController {

	/**
	 * Serves as the "no value" marker. License fields start as this value, getLicenseZipFile
	 * returns it on failure, and the FromLicenceFilePath getters compare their argument with it to
	 * decide when to return null.
	 */
	public static final String STRING_EMPTY = "";

	/**
	 * Keys looked up in the map loaded from the license zip. When a key is absent, the matching
	 * response field or getter result keeps its empty default instead of failing.
	 */
	protected static final String LICENSE_UID_KEY         = "license.uid";             //$NON-NLS-1$
	protected static final String LICENSE_TYPE_KEY        = "license.licenseType";     //$NON-NLS-1$
	protected static final String EXPIRATION_DATE_KEY     = "license.expirationDate";  //$NON-NLS-1$
	protected static final String EXPIRATION_TERM_KEY     = "license.expirationTerm";  //$NON-NLS-1$
	protected static final String PRODUCT_ID_KEY          = "license.targetProductId"; //$NON-NLS-1$
    
    /**
     * Placed as the public key value of the one ComponentSystemInfo that getRequestActivationInfo
     * builds for every activate and deActivation request.
     */
    protected final String PUBLIC_KEY_GP21 = "gp21";
    
    /**
     * Replaced in the constructor, so every method can log without checking for null.
     */
    protected ISdkActivationLogger logger = null;
    /**
     * Built once in the constructor and shared by every remote operation of this controller.
     */
    protected final ISdkActivationControllerWrapper wrapper;
    /**
     * Holds the contents of the last license zip loaded by getZipFileData. Every caller sets it to
     * null just before loading, so a failed load reads as null rather than as data left from an
     * earlier file.
     */
    protected Map<String, String> licFile;

    /**
     * コンストラクタ<br>
     * オープンAPIのラッパクラスを生成する。
     */
    public CheetahActivationController(ISdkActivationLogger logger) {
    	// A null argument is swapped for SdkActivationLoggerNull. Later code calls logger.info,
    	// error and warn directly, which needs this.
    	if (logger == null) {
    		this.logger = new SdkActivationLoggerNull(null);	
    	} else {
        	this.logger = logger;    		
    	}
        // The wrapper gets the resolved logger, never the raw argument, so it receives a non-null
        // logger as well.
        wrapper = new SdkActivationControllerWrapper(this.logger);
    }
    
    /**
     * ライセンス有効化リクエストIF用のライセンス情報リストを詰め替える。<br>
     * @param productInfoList ライセンスキー情報リスト
     * @return ライセンス情報リスト
     */
    private List<LicenseInfo> getActivationLicenseInfoList(List<ProductInfo> productInfoList) {
        // Makes one LicenseInfo per ProductInfo, copying the UID, product ID and key in input
        // order. An empty input list gives an empty result, and a null list throws, which the
        // public caller turns into CheetahInternalError.
        List<LicenseInfo> licenseInfoList = new ArrayList<>();
        for (ProductInfo productInfo : productInfoList) {
            String licenseUid = productInfo.getLicenseUID();
            String productId = productInfo.getProductID();
            String productKey = productInfo.getProductKey();

            LicenseInfo licenseInfo = new LicenseInfo();
            licenseInfo.setLicenseUid(licenseUid);
            licenseInfo.setProductId(productId);
            licenseInfo.setProductKey(productKey);
            licenseInfoList.add(licenseInfo);
        }
        return licenseInfoList;
    }

    /**
     * コンポーネントカテゴリーを詰め替える。<br>
     * @param component コンポーネント情報
     * @return コンポーネントカテゴリー
     */
    private ComponentCategory getComponentCategory(ComponentInfo component) {
        // Only the term is carried into the category; the other ComponentInfo fields go to the
        // entry title and to the prefs.
        ComponentCategory category = new ComponentCategory();
        category.setTerm(component.getTerm());
        return category;
    }

    /**
     * コンポーネントエントリーを詰め替える。<br>
     * @param component コンポーネント情報
     * @return コンポーネントエントリー
     */
    private ComponentEntry getComponentEntry(ComponentInfo component) {
        // Builds the title, category and prefs from the same ComponentInfo, so one input component
        // becomes exactly one library entry.
        ComponentEntry componentEntry = new ComponentEntry();
        componentEntry.setTitle(component.getTitle());
        componentEntry.setComponentCategory(getComponentCategory(component));
        componentEntry.setComponentPrefs(getComponentPrefs(component));
        return componentEntry;
    }

    /**
     * コンポーネントエントリーリストにコンポーネント情報リストを詰め替える。<br>
     * @param components コンポーネント情報リスト
     * @return コンポーネントエントリーリスト
     */
    private List<ComponentEntry> getComponentEntryList(List<ComponentInfo> components) {
        // Keeps the input order; each ComponentInfo adds exactly one entry to the list.
        List<ComponentEntry> componentEntryList = new ArrayList<>();
        for (ComponentInfo component : components) {
            componentEntryList.add(getComponentEntry(component));
        }
        return componentEntryList;
    }

    /**
     * コンポーネント設定プロパティを詰め替える。<br>
     * @param component コンポーネント情報
     * @return コンポーネント設定プロパティ
     */
    private ComponentPrefs getComponentPrefs(ComponentInfo component) {
        // Copies the four identifying fields (product, module, version, part number) unchanged.
        ComponentPrefs componentPrefs = new ComponentPrefs();
        String productId = component.getProductId();
        String moduleId = component.getModuleId();
        String version = component.getVersion();
        String partNo = component.getPartNo();
        componentPrefs.setProductId(productId);
        componentPrefs.setModuleId(moduleId);
        componentPrefs.setVersion(version);
        componentPrefs.setPartNo(partNo);
        return componentPrefs;
    }

    /**
     * コンポーネントシステム情報を詰め替える。<br>
     * @param deviceInfo デバイス情報
     * @return コンポーネントシステム情報
     */
    private ComponentSystemInfo getComponentSystemInfo(DeviceInfo deviceInfo) {
        // Copies the language on this path, used by check and download requests.
        // getRequestActivationInfo builds its own ComponentSystemInfo with the lock code and an
        // empty language instead.
        ComponentSystemInfo componentSystemInfo = new ComponentSystemInfo();
        String modelCode = deviceInfo.getModelCode();
        String serialNo = deviceInfo.getSerialNo();
        String language = deviceInfo.getLanguage();
        String id2Code = deviceInfo.getId2Code();

        componentSystemInfo.setModelCode(modelCode);
        componentSystemInfo.setSerialNo(serialNo);
        componentSystemInfo.setLanguage(language);
        componentSystemInfo.setId2Code(id2Code);
        return componentSystemInfo;
    }

    /**
     * デバイスエントリーを詰め替える。<br>
     * @param deviceInfo デバイス情報
     * @return デバイスエントリー
     */
    private DeviceEntry getDeviceEntry(DeviceInfo deviceInfo) {
        // Wraps the system info so the device sits inside the feed as its DeviceEntry.
        DeviceEntry deviceEntry = new DeviceEntry();
        deviceEntry.setComponentSystemInfo(getComponentSystemInfo(deviceInfo));
        return deviceEntry;
    }

    /**
     * デバイスフィードを詰め替える。<br>
     * @param requestComponentServer コンポーネントサーバーリクエストIF
     * @return デバイスフィード
     */
    private DeviceFeed getDeviceFeed(RequestComponentServer requestComponentServer) {
        // Builds the one feed that getRequestCheckInfo and getRequestDownloadInfo each put in
        // their feed list.
        DeviceFeed deviceFeed = new DeviceFeed();
        deviceFeed.setComponentEntryList(getComponentEntryList(requestComponentServer.getComponentInfoList()));
        
        // The same list instance goes into both the device-type entry and the validity entry, so
        // both checks see exactly the same product IDs.
        List<String> productIdList = requestComponentServer.getProductIdList();
        DeviceTypeJudgeEntry deviceTypeJudgeEntry = new DeviceTypeJudgeEntry();
        deviceTypeJudgeEntry.setProductIdList(productIdList);
        deviceFeed.setDeviceTypeJudgeEntry(deviceTypeJudgeEntry);

        ValidityEntry deviceValidityEntry = new ValidityEntry();
        deviceValidityEntry.setProductIdList(productIdList);
        deviceFeed.setValidityEntry(deviceValidityEntry);

        // The request's device description becomes the feed's device entry through getDeviceEntry
        // and getComponentSystemInfo.
        DeviceInfo deviceInfo = requestComponentServer.getDeviceInfo();
        deviceFeed.setDeviceEntry(getDeviceEntry(deviceInfo));
        
        return deviceFeed;
    }

    /**
     * コンポーネントサーバー向けチェックリクエストIF用のチェック情報に詰め替える。<br>
     * @param requestComponentServer コンポーネントサーバーリクエストIF
     * @return チェック情報
     */
    private RequestCheckInfo getRequestCheckInfo(RequestComponentServer requestComponentServer) {
        // Shared by componentJudgment and deviceAndComponentJudgment; those two methods differ
        // only in which wrapper method they call afterwards.
        RequestCheckInfo requestCheckInfo = new RequestCheckInfo();

        //  REST Communication Info of the component server conveys to deviceAndComponentJudgment
        //  and validityVerification as connection information.
        ConnectionInfo connectionInfo = requestComponentServer.getConnectionInfo();
        // Builds the component-server settings once and sets them for both the device judgment and
        // the validity verification, so both use the same URL, proxy and timeouts.
        RestCommunicationInfo restCommunicationInfoServerComponent = getRestCommunicationInfoComponentServer(connectionInfo);
        requestCheckInfo.setRestCommunicationInfoJudgedevice(restCommunicationInfoServerComponent);
        requestCheckInfo.setRestCommunicationInfoValidityVerification(restCommunicationInfoServerComponent);

        ClientInfo clientInfo = requestComponentServer.getClientInfo();
        // Client and OS details go into the request parameter through getRequestParameter.
        requestCheckInfo.setRequestParameter(getRequestParameter(clientInfo));
 
        // The feed list always holds exactly one feed, built from this single request.
        List<DeviceFeed> deviceFeedList = new ArrayList<>();
        deviceFeedList.add(getDeviceFeed(requestComponentServer));

        requestCheckInfo.setDeviceFeedList(deviceFeedList);

        return requestCheckInfo;
    }

    
    /**
     * サーバー接続設定リクエストIF用の接続設定情報に詰め替える。<br>
     * @param requestConnectServer サーバー接続設定リクエストIF
     * @return 接続設定情報
     */
    private RequestConnectServerInfo getRequestConnectServerInfo(RequestConnectServer requestConnectServer) {
        // Builds the activation-server and component-server settings from the same ConnectionInfo.
        // Only the ServerInfo fields differ; proxy and timeouts are identical.
        RequestConnectServerInfo requestConnectServerInfo = new RequestConnectServerInfo();

        ConnectionInfo connectionInfo = requestConnectServer.getConnectionInfo();
        RestCommunicationInfo restCommunicationInfoServerAct = getRestCommunicationInfoActivationServer(connectionInfo);
        RestCommunicationInfo restCommunicationInfoServerComponent = getRestCommunicationInfoComponentServer(connectionInfo);
        requestConnectServerInfo.setRestCommunicationInfoActivationServer(restCommunicationInfoServerAct);
        requestConnectServerInfo.setRestCommunicationInfoComponentServer(restCommunicationInfoServerComponent);

        return requestConnectServerInfo;
    }

    /**
     * 有効化処理リクエストIF用のダウンロード情報に詰め替える。<br>
     * @param requestComponentDownload コンポーネントダウンロードリクエストIF
     * @return ダウンロード情報
     */
    private RequestDownloadInfo getRequestDownloadInfo(RequestComponentDownload requestComponentDownload) {
        // RequestComponentDownload is passed to getDeviceFeed, which takes a
        // RequestComponentServer. Download requests therefore carry the same component, product
        // and device data as check requests.
        RequestDownloadInfo requestDownloadInfo = new RequestDownloadInfo();

        ConnectionInfo connectionInfo = requestComponentDownload.getConnectionInfo();
        RestCommunicationInfo restCommunicationInfoServerComponent = getRestCommunicationInfoComponentServer(connectionInfo);
        // Like the check request, one component-server setting object serves both the judgment and
        // the validity verification.
        requestDownloadInfo.setRestCommunicationInfoJudgedevice(restCommunicationInfoServerComponent);
        requestDownloadInfo.setRestCommunicationInfoValidityVerification(restCommunicationInfoServerComponent);

        // The caller's download path becomes the folder where the library stores downloaded
        // components.
        requestDownloadInfo.setDownloadDestinationFolder(requestComponentDownload.getDownloadPath());

        ClientInfo clientInfo = requestComponentDownload.getClientInfo();
        requestDownloadInfo.setRequestParameter(getRequestParameter(clientInfo));

        List<DeviceFeed> deviceFeedList = new ArrayList<>();
        deviceFeedList.add(getDeviceFeed(requestComponentDownload));
        requestDownloadInfo.setDeviceFeedList(deviceFeedList);

        return requestDownloadInfo;
    }

    /**
     * リクエストパラメータに詰め替える。<br>
     * @param clientInfo クライアント情報
     * @return リクエストパラメータ
     */
    private RequestParameter getRequestParameter(ClientInfo clientInfo) {

        // Copies the nine client and OS fields one to one, with no defaults or checks.
        RequestParameter requestParameter = new RequestParameter();

        requestParameter.setClientType(clientInfo.getClientType());
        requestParameter.setClientVersion(clientInfo.getClientVersion());
        requestParameter.setCountryCode(clientInfo.getCountryCode());
        requestParameter.setOsInfoInstallationDate(clientInfo.getOsInfoInstallationDate());
        requestParameter.setOsInfoLanguage(clientInfo.getOsInfoLanguage());
        requestParameter.setOsInfoServicePackVersion(clientInfo.getOsInfoServicePackVersion());
        requestParameter.setOsInfoTimeZone(clientInfo.getOsInfoTimeZone());
        requestParameter.setOsInfoType(clientInfo.getOsInfoType());
        requestParameter.setOsInfoVersion(clientInfo.getOsInfoVersion());

        return requestParameter;
    }

    /**
     * プロダクトキー取得リクエストIF用のプロダクトキー情報に詰め替える。<br>
     * @param requestGetProductKeyInfo プロダクトキー取得リクエストIF
     * @return プロダクトキー情報
     */
    private RequestProductKeyInfo getRequestProductKeyInfo(RequestGetProductKeyInfo requestGetProductKeyInfo) {
        // Both activation-server setters receive the same object, built from the activation
        // ServerInfo.
        RequestProductKeyInfo requestProductKeyInfo = new RequestProductKeyInfo();

        ConnectionInfo connectionInfo = requestGetProductKeyInfo.getConnectionInfo();
        RestCommunicationInfo restCommunicationInfoServerAct = getRestCommunicationInfoActivationServer(connectionInfo);
        requestProductKeyInfo.setRestCommunicationInfoActivationServer(restCommunicationInfoServerAct);
        requestProductKeyInfo.setRestCommunicationInfoGetProductKeyInfo(restCommunicationInfoServerAct);
        
        // The language is always sent empty for product key lookups.
        requestProductKeyInfo.setLanguage(STRING_EMPTY);
        
        // Copies the keys into a new list, so the library request does not hold the caller's list.
        // A null key list throws here, and getProductKeyInfo turns that into CheetahInternalError.
        List<String> productKeyList = new ArrayList<>();
        List<String> paramList = requestGetProductKeyInfo.getProductKeyList();
        for (String entry : paramList) {
            productKeyList.add(entry);
        }
        requestProductKeyInfo.setProductKeyList(productKeyList);

        return requestProductKeyInfo;
    }
    
    /**
     * REST通信情報を詰め替える。<br>
     * @param connectionInfo 接続設定情報
     * @param serverInfo サーバ設定情報
     * @return REST通信情報
     */
    private RestCommunicationInfo getRestCommunicationInfo(ConnectionInfo connectionInfo, ServerInfo serverInfo) {
        // Merges settings for one server with connection-wide settings. The URL, hosts, base
        // directories and credentials come from serverInfo; proxy and timeouts come from
        // connectionInfo.
        RestCommunicationInfo restCommunicationInfo = new RestCommunicationInfo();
        
        String url = serverInfo.getUrl();
        String connectionCheckHostName = serverInfo.getConnectionCheckHostname();
        String hostName = serverInfo.getHostname();
        String username = serverInfo.getUsername();
        String password = serverInfo.getPassword();
        String connectionCheckBaseDir = serverInfo.getConnectionCheckBasedir();
        String baseDir = serverInfo.getBaseDir();

        restCommunicationInfo.setUrl(url);
        restCommunicationInfo.setConnectionCheckHostName(connectionCheckHostName);
        restCommunicationInfo.setHostName(hostName);
        restCommunicationInfo.setConnectionCheckBaseDir(connectionCheckBaseDir);
        restCommunicationInfo.setBaseDir(baseDir);
        restCommunicationInfo.setUsername(username);
        restCommunicationInfo.setPassword(password);
        
        // Proxy settings are taken from the connection, not from the server. Every server built
        // from one ConnectionInfo therefore uses the same proxy, including its NTLM and Kerberos
        // fields.
        ProxyInfo proxyInfo = connectionInfo.getProxyInfo();
        String proxyHost = proxyInfo.getProxyHost();
        String proxyPort = proxyInfo.getProxyPort();
        String proxyUser = proxyInfo.getProxyUser();
        String proxyPassword = proxyInfo.getProxyPassword();
        String proxyNtlmDomain = proxyInfo.getProxyNtlmDomain();
        String proxyKrb5Realm = proxyInfo.getProxyKrb5Realm();
        String proxyKrb5Kdc = proxyInfo.getProxyKrb5Kdc();
        String proxyKrb5Conf = proxyInfo.getProxyKrb5Conf();

        restCommunicationInfo.setProxyHost(proxyHost);
        restCommunicationInfo.setProxyPort(proxyPort);
        restCommunicationInfo.setProxyUser(proxyUser);
        restCommunicationInfo.setProxyPassword(proxyPassword);
        restCommunicationInfo.setProxyNtlmDomain(proxyNtlmDomain);
        restCommunicationInfo.setProxyKrb5Realm(proxyKrb5Realm);
        restCommunicationInfo.setProxyKrb5Kdc(proxyKrb5Kdc);
        restCommunicationInfo.setProxyKrb5Conf(proxyKrb5Conf);

        // Timeouts are passed on as the strings supplied, with no parsing or range check here.
        String connectionTimeout = connectionInfo.getConnectionTimeout();
        String socketTimeout = connectionInfo.getSocketTimeout();

        restCommunicationInfo.setConnectionTimeout(connectionTimeout);
        restCommunicationInfo.setSocketTimeout(socketTimeout);

        return restCommunicationInfo;
    }

    /**
     * REST通信情報（有効化サーバー）を詰め替える。<br>
     * @param connectionInfo 接続設定情報
     * @return REST通信情報
     */
    private RestCommunicationInfo getRestCommunicationInfoActivationServer(ConnectionInfo connectionInfo) {
        // Selects the activation ServerInfo; used by activation, deactivation, product key and
        // connect requests.
        return getRestCommunicationInfo(connectionInfo, connectionInfo.getServerInfoActivation());
    }

    /**
     * REST通信情報(コンポーネントサーバー)を詰め替える。<br>
     * @param connectionInfo 接続設定情報
     * @return REST通信情報
     */
    private RestCommunicationInfo getRestCommunicationInfoComponentServer(ConnectionInfo connectionInfo) {
        // Selects the component ServerInfo; used by check, download and connect requests.
        return getRestCommunicationInfo(connectionInfo, connectionInfo.getServerInfoComponent());
    }
    
    /**
     * REST通信情報(グローバルサーバー)を詰め替える。<br>
     * @param connectionInfo 接続設定情報
     * @return REST通信情報
     */
    private RestCommunicationInfo getRestCommunicationInfoGlobalServer(ConnectionInfo connectionInfo) {
        // Selects the global ServerInfo, using the same merge rules as the other two servers.
        return getRestCommunicationInfo(connectionInfo, connectionInfo.getServerInfoGlobal());
    }

    /* (non-Javadoc)
     * @see jp.co.velralio.advop.serverinstall.ICheetahActivationController#activate(jp.co.velralio.advop.serverinstall.RequestActivation)
     */
    @Override
    public List<ResponseActivation> activate(RequestActivation requestActivation) {
    	// Each public operation logs a start line and, before returning, one result line per
    	// response.
    	logger.info("CheetahActivationController#activate Start");
    	
        List<ResponseActivation> responseActivationList;

        try {
        	
            //  convert RequestActivation to RequestActivationInfo for calling activation.
            RequestActivationInfo requestActivationInfo = getRequestActivationInfo(requestActivation);

            //  call activation of activation-library.
            List<ResponseActivationInfo> responseActivationInfoList = wrapper.activation(requestActivationInfo);

            //  convert data type for response of activation-library to response type of activation-ipr.
            responseActivationList = new ArrayList<>();
            // Each library response becomes one ResponseActivation, in the same order. Every
            // library response gets its own try/finally, so its files are deleted before the next
            // one is handled.
            for (ResponseActivationInfo responseActivationInfo : responseActivationInfoList) {
            	
            	// responseのライセンス情報をZIPファイルから解凍して取得する
            	String responseDownloadPath = STRING_EMPTY;
                // License fields start empty. cheetahRet starts as CheetahInternalError and is
                // used only if the server reports success but no UID could be read.
                String uid = STRING_EMPTY;
                String licenseType = STRING_EMPTY;
                String expirationDate = STRING_EMPTY;
                String expirationTerm = STRING_EMPTY;
                CheetahActivationReturnCode cheetahRet = CheetahActivationReturnCode.CheetahInternalError;
            	try {
	            	// Without a download file, no zip is processed and the license fields stay
	            	// empty.
	            	if (responseActivationInfo.getDownloadFile() != null) {

	            		// licフォルダからzipファイルを取得
	            		responseDownloadPath = getLicenseZipFile(responseActivationInfo.getDownloadFile());

	            		// licフォルダにzipファイルが無かった場合はライセンス情報を空のままとする
	            		if (!STRING_EMPTY.equals(responseDownloadPath)) {
	            			// zipファイル検証
	            			if (!verifyZipFile(responseDownloadPath)) {
	            				// A failed verification is recorded here and skips extraction. The
	            				// code reaches this only when the zip path is non-empty.
	            				cheetahRet = CheetahActivationReturnCode.CheetahVerificationError;
	            			} else {
	            				// zipファイル解凍
	            				licFile = null;
	            				// licFile was just reset to null, so if loading fails it stays
	            				// null and the UID remains empty.
	            				getZipFileData(responseDownloadPath);
	            				if (licFile != null) {
	            					// Each key is optional; a missing key leaves that field empty
	            					// rather than null.
	            					if (licFile.containsKey(LICENSE_UID_KEY)) uid = licFile.get(LICENSE_UID_KEY);
	            					if (licFile.containsKey(LICENSE_TYPE_KEY)) licenseType = licFile.get(LICENSE_TYPE_KEY);
	            					if (licFile.containsKey(EXPIRATION_DATE_KEY)) expirationDate = licFile.get(EXPIRATION_DATE_KEY);
	            					if (licFile.containsKey(EXPIRATION_TERM_KEY)) expirationTerm = licFile.get(EXPIRATION_TERM_KEY);
	            				}
	            			}
	            		}
	            	}
            		// The UID read from the zip is passed to the response constructor. The other
            		// three license fields are set through setters below.
            		ResponseActivation responseActivation = new ResponseActivation(responseActivationInfo, uid);
                    responseActivation.setLicenseType(licenseType);
            		responseActivation.setExpirationDate(expirationDate);
            		responseActivation.setExpirationTerm(expirationTerm);
                    // Only a server-success result is checked. Example: success with no zip in the
                    // folder leaves uid empty, so the result becomes CheetahInternalError; success
                    // with a failed verification becomes CheetahVerificationError. Other results
                    // are kept as they are.
                    switch (responseActivation.getResults()) {
                    case EDCServerSuccess:
                    	//ZipFileからのuidが取得できなかったのならば、エラーへ。
                    	if (STRING_EMPTY.equals(uid)) {
                            responseActivation.setResults(cheetahRet);
                    	}
                        break;
                    default:
                        break;
                    }
                    // The response is added only after its result is final, so the list never
                    // holds a partly adjusted entry.
                    responseActivationList.add(responseActivation);
            	} finally {
	            	// ZIPファイル削除
	            	if (responseDownloadPath != null) {
		                // Runs whether extraction succeeded or threw, so the extracted zip and the
		                // downloaded file are both removed before the next entry or before the
		                // outer catch.
		                deleteFile(new File(responseDownloadPath));
	            	}
	                // The downloaded file is deleted even when no zip could be taken out of it.
	                if (responseActivationInfo.getDownloadFile() != null) {
		                deleteFile(new File(responseActivationInfo.getDownloadFile()));
	                }
            	}
            }
        } catch (Exception e) {
            // An exception from building the request, calling the library or handling any one
            // entry discards entries already built. The caller then gets a one-element list
            // holding CheetahInternalError.
            logger.error("<<Exception>>", e);
            responseActivationList = new ArrayList<>();
            ResponseActivation responseActivation = new ResponseActivation();
            //  If an exception occurs, always set CheetahInternalError as a return code.
            responseActivation.setResults(CheetahActivationReturnCode.CheetahInternalError);
            responseActivationList.add(responseActivation);
        }
        
        // Logs each entry's final result after any overwrite in the success case, so the log
        // matches what is returned.
        for (ResponseActivation r : responseActivationList) {
        	logger.info("CheetahActivationController#activate ReturnCode:" + r.getResults());
        }
        return responseActivationList;
    }

    /* (non-Javadoc)
     * @see jp.co.velralio.advop.serverinstall.ICheetahActivationController#componentJudgment(jp.co.velralio.advop.serverinstall.RequestComponentServer)
     */
    @Override
    public ResponseValidityCheck componentJudgment(RequestComponentServer requestComponentServer) {
    	// Same flow as deviceAndComponentJudgment but calls the wrapper's componentJudgment.
    	logger.info("CheetahActivationController#componentJudgment Start");
        ResponseValidityCheck responseChk;

        try {
            //  convert RequestComponentServer to RequestCheckInfo for calling componentJudgment.
            RequestCheckInfo requestCheckInfo = getRequestCheckInfo(requestComponentServer);

            //  call componentJudgment of activation-library.
            ResponseCheckInfo responseCheckInfo = wrapper.componentJudgment(requestCheckInfo);

            // The library reply is wrapped directly; this method does not examine or adjust its
            // result.
            responseChk = new ResponseValidityCheck(responseCheckInfo);
        } catch (Exception e) {
            logger.error("<<Exception>>", e);
            // On failure an empty response is returned, carrying only the internal-error result.
            responseChk = new ResponseValidityCheck();
            //  If an exception occurs, always set CheetahInternalError as a return code.
            responseChk.setResults(CheetahActivationReturnCode.CheetahInternalError);
        }
    	logger.info("CheetahActivationController#componentJudgment ReturnCode:" + responseChk.getResults());
        return responseChk;
    }

    /* (non-Javadoc)
     * @see jp.co.velralio.advop.serverinstall.ICheetahActivationController#connectServer(jp.co.velralio.advop.serverinstall.RequestConnectServer)
     */
    @Override
    public ResponseConnectServer connectServer(RequestConnectServer requestConnectServer) {
    	logger.info("CheetahActivationController#connectServer Start");
        
        // Always assigned by the try or the catch, so the result log and the return always have an
        // object.
        ResponseConnectServer resConnectServer = null;
        
        try {
            //  convert RequestConnectServer to RequestConnectServerInfo for calling connectServer.
            RequestConnectServerInfo requestConnectServerInfo = getRequestConnectServerInfo(requestConnectServer);

            //  call connectServer of activation-library.
            ResponseConnectServerInfo responseConnectServerInfo = wrapper.connectServer(requestConnectServerInfo);

            //  convert data type for response of activation-library to response type of activation-ipr.
            resConnectServer = new ResponseConnectServer(responseConnectServerInfo);
        } catch (Exception e) {
            logger.error("<<Exception>>", e);
            resConnectServer = new ResponseConnectServer();
            //  If an exception occurs, always set CheetahInternalError as a return code.
            resConnectServer.setResults(CheetahActivationReturnCode.CheetahInternalError);
        }
    	// Reports the result taken from the library reply, or the internal error set in the catch.
    	logger.info("CheetahActivationController#connectServer ReturnCode:" + resConnectServer.getResults());
        return resConnectServer;
    }

    /* (non-Javadoc)
     * @see jp.co.velralio.advop.serverinstall.ICheetahActivationController#deActivation(jp.co.velralio.advop.serverinstall.RequestActivation)
     */
    @Override
    public List<ResponseActivation> deActivation(RequestActivation requestActivation) {
    	// Shares getRequestActivationInfo with activate, so the request contents are identical;
    	// only the wrapper call and the reply handling differ.
    	logger.info("CheetahActivationController#deActivation Start");
        List<ResponseActivation> responseActivationList;

        try {
        	
            //  convert RequestActivation to RequestActivationInfo for calling deActivation.
            RequestActivationInfo requestActivationInfo = getRequestActivationInfo(requestActivation);

         // call deActivation of activation-library.
            List<ResponseActivationInfo> responseActivationInfoList = wrapper.deActivation(requestActivationInfo);
            
            //  convert data type for response of activation-library to response type of activation-ipr.
            responseActivationList = new ArrayList<>();
            for (ResponseActivationInfo responseActivationInfo : responseActivationInfoList) {
                try {
                    // Deactivation passes a null UID and reads no license zip, so no verification
                    // or license fields apply here.
                    responseActivationList.add(new ResponseActivation(responseActivationInfo, null));
            	} finally {
	            	// ダウンロードファイル削除
	                if (responseActivationInfo.getDownloadFile() != null) {
		                // Any file the library reports as downloaded is still deleted for each
		                // entry, even if building the response throws.
		                deleteFile(new File(responseActivationInfo.getDownloadFile()));
	                }
            	}
            }
        } catch (Exception e) {
            // As in activate, one exception replaces the whole list with a single
            // CheetahInternalError entry.
            logger.error("<<Exception>>", e);
            responseActivationList = new ArrayList<>();
            ResponseActivation responseActivation = new ResponseActivation();
            //  If an exception occurs, always set CheetahInternalError as a return code.
            responseActivation.setResults(CheetahActivationReturnCode.CheetahInternalError);
            responseActivationList.add(responseActivation);
        }
        
        for (ResponseActivation responseActivation : responseActivationList) {
        	logger.info("CheetahActivationController#deActivation ReturnCode:" + responseActivation.getResults());
        }
        
        return responseActivationList;
    }

    /* (non-Javadoc)
     * @see jp.co.velralio.advop.serverinstall.ICheetahActivationController#deviceAndComponentJudgment(jp.co.velralio.advop.serverinstall.RequestComponentServer)
     */
    @Override
    public ResponseValidityCheck deviceAndComponentJudgment(RequestComponentServer requestComponentServer) {

    	// Uses the same RequestCheckInfo as componentJudgment: one feed and component-server
    	// settings for both checks.
    	logger.info("CheetahActivationController#deviceAndComponentJudgment Start");
    	ResponseValidityCheck responseValidity;

        try {
            //  convert RequestComponentServer to RequestCheckInfo for calling deviceAndComponentJudgment.
            RequestCheckInfo requestCheckInfo = getRequestCheckInfo(requestComponentServer);

            //  call deviceAndComponentJudgment of activation-library.
            ResponseCheckInfo responseCheckInfo = wrapper.deviceAndComponentJudgment(requestCheckInfo);

            // Wraps the library reply without changing it.
            responseValidity = new ResponseValidityCheck(responseCheckInfo);
        } catch (Exception e) {
            logger.error("<<Exception>>", e);
            responseValidity = new ResponseValidityCheck();
            //  If an exception occurs, always set CheetahInternalError as a return code.
            responseValidity.setResults(CheetahActivationReturnCode.CheetahInternalError);
        }
    	logger.info("CheetahActivationController#deviceAndComponentJudgment ReturnCode:" + responseValidity.getResults());
        return responseValidity;
    }

    /* (non-Javadoc)
     * @see jp.co.velralio.advop.serverinstall.ICheetahActivationController#downloadForNew(jp.co.velralio.advop.serverinstall.RequestComponentDownload)
     */
    @Override
    public ResponseComponentDownload downloadForNew(RequestComponentDownload requestComponentDownload) {
    	// Same request building as downloadForUpdate; only the wrapper method differs.
    	logger.info("CheetahActivationController#downloadForNew Start");
        ResponseComponentDownload responseComDownload;

        try {
        	
            //  convert RequestComponentDownload to RequestDownloadInfo for calling downloadForNew.
            RequestDownloadInfo requestDownloadInfo = getRequestDownloadInfo(requestComponentDownload);

            //  call downloadForNew of activation-library.
            ResponseDownloadInfo responseDownloadInfo = wrapper.downloadForNew(requestDownloadInfo);

            // The library reply is wrapped as is; the files are placed in the download path given
            // in the request.
            responseComDownload = new ResponseComponentDownload(responseDownloadInfo);
        } catch (Exception e) {
            logger.error("<<Exception>>", e);
            responseComDownload = new ResponseComponentDownload();
            //  If an exception occurs, always set CheetahInternalError as a return code.
            responseComDownload.setResults(CheetahActivationReturnCode.CheetahInternalError);
        }
    	logger.info("CheetahActivationController#downloadForNew ReturnCode:" + responseComDownload.getResults());
        return responseComDownload;
    }

    /* (non-Javadoc)
     * @see jp.co.velralio.advop.serverinstall.ICheetahActivationController#downloadForUpdate(jp.co.velralio.advop.serverinstall.RequestComponentDownload)
     */
    @Override
    public ResponseComponentDownload downloadForUpdate(RequestComponentDownload requestComponentDownload) {
    	// Mirrors downloadForNew but calls the wrapper's update download.
    	logger.info("CheetahActivationController#downloadForUpdate Start");
        ResponseComponentDownload responseComDownload;

        try {
            //  convert RequestComponentDownload to RequestDownloadInfo for calling downloadForUpdate.
            RequestDownloadInfo requestDownloadInfo = getRequestDownloadInfo(requestComponentDownload);

            //  call downloadForUpdate of activation-library.
            ResponseDownloadInfo responseDownloadInfo = wrapper.downloadForUpdate(requestDownloadInfo);

            // The library reply is wrapped without changes, just as in downloadForNew.
            responseComDownload = new ResponseComponentDownload(responseDownloadInfo);
        } catch (Exception e) {
            logger.error("<<Exception>>", e);
            responseComDownload = new ResponseComponentDownload();
            //  If an exception occurs, always set CheetahInternalError as a return code.
            responseComDownload.setResults(CheetahActivationReturnCode.CheetahInternalError);
        }
    	logger.info("CheetahActivationController#downloadForUpdate ReturnCode:" + responseComDownload.getResults());
        return responseComDownload;
    }

    /**
     * ライセンスファイルから有効期限を取得する。<br>
     * @param licenceFilePath ライセンスファイルのパス
     * @return 有効期限（パスが空の場合はnull）
     */
    public String getExpirationDateFromLicenceFilePath(String licenceFilePath) {
    	// Three outcomes: an empty path gives null; a load failure or a missing key gives an empty
    	// string; otherwise the stored date. For example, a readable zip without the date key
    	// returns an empty string, not null.
    	String returnEpireDate = STRING_EMPTY;
    	if (STRING_EMPTY.equals(licenceFilePath)) {
    		returnEpireDate = null;
    	} else {
    		// ZIPファイル解凍
    		licFile = null;
    		getZipFileData(licenceFilePath);
            if ((licFile != null) && licFile.containsKey(EXPIRATION_DATE_KEY)) {
            	returnEpireDate = licFile.get(EXPIRATION_DATE_KEY);
            }
    	}
    	return returnEpireDate;
    }

    /**
     * ライセンスファイルから有効期間を取得する。<br>
     * @param licenceFilePath ライセンスファイルのパス
     * @return 有効期間（パスが空の場合はnull）
     */
    public String getExpirationTermFromLicenceFilePath(String licenceFilePath) {
    	// Same three outcomes as the date getter, using the expiration-term key.
    	String returnExpirationTerm = STRING_EMPTY;
    	if (STRING_EMPTY.equals(licenceFilePath)) {
    		returnExpirationTerm = null;
    	} else {
    		// ZIPファイル解凍
    		licFile = null;
    		getZipFileData(licenceFilePath);
            if ((licFile != null) && licFile.containsKey(EXPIRATION_TERM_KEY)) {
            	returnExpirationTerm = licFile.get(EXPIRATION_TERM_KEY);
            }
    	}
    	return returnExpirationTerm;
    }

    /**
     * ライセンスファイルからライセンス種別を取得する。<br>
     * @param licenceFilePath ライセンスファイルのパス
     * @return ライセンス種別（パスが空の場合はnull）
     */
    public String getLicenseTypeFromLicenceFilePath(String licenceFilePath) {
    	// Same pattern, returning the license type, empty if the key is absent.
    	String returnLicenseType = STRING_EMPTY;
    	if (STRING_EMPTY.equals(licenceFilePath)) {
    		returnLicenseType = null;
    	} else {
    		// ZIPファイル解凍
    		licFile = null;
    		getZipFileData(licenceFilePath);
            if ((licFile != null) && licFile.containsKey(LICENSE_TYPE_KEY)) {
            	returnLicenseType = licFile.get(LICENSE_TYPE_KEY);
            }
    	}
    	return returnLicenseType;
    }

    /**
     * ダウンロードファイルと同じフォルダにライセンスZIPファイルを取り出す。<br>
     * @param downloadFile ダウンロードファイルのパス
     * @return ライセンスZIPファイルのパス（失敗時は空文字）
     */
    public String getLicenseZipFile(String downloadFile) {
    	// Returns the path that UnZipUtil reports, or empty if the file cannot be opened or read.
    	// activate treats an empty result as "no license zip".
    	BufferedInputStream bis = null;
    	FileInputStream fis = null;
    	String returnPath = STRING_EMPTY;
    	
    	try {
    		fis = new FileInputStream(downloadFile);
    		bis = new BufferedInputStream(fis);
    		UnZipUtil unZipUtil = new UnZipUtil(logger);
    		// Uses the download file's parent folder as the extraction target. The extracted zip
    		// therefore sits next to the download, which activate deletes afterwards.
    		returnPath = unZipUtil.getLicenseZipFile(new File(downloadFile).getParent() , bis);
    	} catch (FileNotFoundException e) {
    		// Errors are logged and not rethrown, so returnPath keeps its empty value.
    		logger.error("<<Exception>>", e);
    	} catch (IOException e) {
    		logger.error("It fails in the decompression of the ZIP file. ", e);
    	} finally {
    		// Closes the buffered stream first; any close failure is only logged and does not
    		// change the returned path.
    		try {
    			if (bis != null) {
    				bis.close();
    			}
    			if (fis!= null) {
    				fis.close();	
    			}
    		} catch (IOException e) {
    			logger.error("It fails to shut Stream." + e.getMessage());
    		}
    	}

    	return returnPath;
    }

    /**
     * ライセンスファイルから対象プロダクトIDを取得する。<br>
     * @param licenceFilePath ライセンスファイルのパス
     * @return プロダクトID（パスが空の場合はnull）
     */
    public String getProductIDFromLicenceFilePath(String licenceFilePath) {
    	// Same pattern, using the product ID key; this key is read only by this getter, not by
    	// activate.
    	String returnProductID = STRING_EMPTY;
    	if (STRING_EMPTY.equals(licenceFilePath)) {
    		returnProductID = null;
    	} else {
    		// ZIPファイル解凍
    		licFile = null;
    		getZipFileData(licenceFilePath);
            if ((licFile != null) && licFile.containsKey(PRODUCT_ID_KEY)) {
            	returnProductID = licFile.get(PRODUCT_ID_KEY);
            }
    	}
    	return returnProductID;
    }

    /* (non-Javadoc)
     * @see jp.co.velralio.advop.serverinstall.ICheetahActivationController#getProductKeyInfo(jp.co.velralio.advop.serverinstall.RequestGetProductKeyInfo)
     */
    @Override
    public ResponseGetProductKeyInfo getProductKeyInfo(RequestGetProductKeyInfo requestGetProductKeyInfo) {
    	// Converts the request, asks the library for product key details, and wraps the reply.
    	logger.info("CheetahActivationController#getProductKeyInfo Start");
        ResponseGetProductKeyInfo resProductKeyInfo;

        try {
            //  convert RequestGetProductKeyInfo to RequestProductKeyInfo 
            //  for calling getProductKeyInfo.
            RequestProductKeyInfo requestProductKeyInfo = getRequestProductKeyInfo(requestGetProductKeyInfo);

            //  call getProductKeyInfo of activation-library.
            ResponseProductKeyInfo responseProductKeyInfo = wrapper.getProductKeyInfo(requestProductKeyInfo);

            // Any exception, including a null key list, falls to the catch and yields
            // CheetahInternalError.
            resProductKeyInfo = new ResponseGetProductKeyInfo(responseProductKeyInfo);
        } catch (Exception e) {
            logger.error("<<Exception>>", e);
            resProductKeyInfo = new ResponseGetProductKeyInfo();
            //  If an exception occurs, always set CheetahInternalError as a return code.
            resProductKeyInfo.setResults(CheetahActivationReturnCode.CheetahInternalError);
        }
    	logger.info("CheetahActivationController#getProductKeyInfo ReturnCode:" + resProductKeyInfo.getResults());
        return resProductKeyInfo;
    }

    /**
     * ライセンス有効化リクエストIF用のライセンス有効化情報に詰め替える。<br>
     * @param requestActivation ライセンス有効化リクエストIF
     * @return ライセンス有効化情報
     */
    protected RequestActivationInfo getRequestActivationInfo(RequestActivation requestActivation) {

        // Shared by activate and deActivation: one activation entry holding all licenses and one
        // device description.
        RequestActivationInfo requestActivationInfo = new RequestActivationInfo();

        //  REST Communication Info of the activation server conveys as connection information.
        ConnectionInfo connectionInfo = requestActivation.getConnectionInfo();
        // One activation-server settings object is set for both the activation server and the
        // activation call itself.
        RestCommunicationInfo restCommunicationInfoServerAct = getRestCommunicationInfoActivationServer(connectionInfo);
        requestActivationInfo.setRestCommunicationInfoActivationServer(restCommunicationInfoServerAct);
        requestActivationInfo.setRestCommunicationInfoActivation(restCommunicationInfoServerAct);

        // The request's download path is handed to the library as the download file.
        requestActivationInfo.setDownloadFile(requestActivation.getDownloadPath());

        ActivationEntry activationEntry = new ActivationEntry();
        // All licenses from the request go into this single entry, in request order.
        activationEntry.setLicenseInfoList(getActivationLicenseInfoList(requestActivation.getProductInfoList()));

        // Only model code, serial number, lock code and ID2 code come from the device. The other
        // fields are filled with empty strings, zero sizes and the fixed public key value.
        ComponentSystemInfo componentSystemInfo = new ComponentSystemInfo();
        DeviceInfo deviceInfo = requestActivation.getDeviceInfo();
        String modelCode = deviceInfo.getModelCode();
        String serialNo = deviceInfo.getSerialNo();
        String lockCode = deviceInfo.getLockCode();
        String id2Code = deviceInfo.getId2Code();
        componentSystemInfo.setModelCode(modelCode);
        componentSystemInfo.setSerialNo(serialNo);
        componentSystemInfo.setLockCode(lockCode);
        componentSystemInfo.setId2Code(id2Code);
        componentSystemInfo.setComment(STRING_EMPTY);
        componentSystemInfo.setDestination(STRING_EMPTY);
        componentSystemInfo.setHeapSize(0);
        componentSystemInfo.setLanguage(STRING_EMPTY);
        componentSystemInfo.setLocation(STRING_EMPTY);
        componentSystemInfo.setPnp(STRING_EMPTY);
        componentSystemInfo.setPublicKey(PUBLIC_KEY_GP21);
        componentSystemInfo.setRequestRejected(STRING_EMPTY);
        componentSystemInfo.setStackSize(0);

        activationEntry.setComponentSystemInfo(componentSystemInfo);

        // The request always carries exactly one activation entry.
        requestActivationInfo.addActivationEntry(activationEntry);

        return requestActivationInfo;
    }

    /**
     * ライセンスファイルからライセンスUIDを取得する。<br>
     * @param licenceFilePath ライセンスファイルのパス
     * @return ライセンスUID（パスが空の場合はnull）
     */
    public String getUIDFromLicenceFilePath(String licenceFilePath) {
    	// Same pattern as the other license getters, returning the license UID.
    	String returnUid = STRING_EMPTY;
    	if (STRING_EMPTY.equals(licenceFilePath)) {
    		returnUid = null;
    	} else {
    		// ZIPファイル解凍
    		licFile = null;
    		getZipFileData(licenceFilePath);
            if ((licFile != null) && licFile.containsKey(LICENSE_UID_KEY)) {
            	returnUid = licFile.get(LICENSE_UID_KEY);
            }
    	}
    	return returnUid;
    }
    
    /**
     * ライセンスZIPファイルを解凍し、内容をlicFileに読み込む。<br>
     * @param path ライセンスZIPファイルのパス
     */
    protected void getZipFileData(String path) {
        // Loads the zip's key/value content into licFile as a side effect; there is no return
        // value.
        BufferedInputStream bis = null;
        FileInputStream fis = null;
        try {
        	fis = new FileInputStream(path);
        	bis = new BufferedInputStream(fis);
            UnZipUtil unZipUtil = new UnZipUtil(logger);
            // licFile is replaced only when loading succeeds. On an exception it keeps the value
            // the caller set beforehand, which is null in every caller shown.
            licFile = unZipUtil.loadLicenseFile(bis);
        } catch (FileNotFoundException e) {
            // Errors are logged and swallowed; callers find out only through licFile still being
            // null.
            logger.error("<<Exception>>", e);
        } catch (IOException e) {
            logger.error("It fails in the decompression of the ZIP file. ", e);
        } finally {
            try {
                if (bis != null) {
                    bis.close();
                }
                if (fis!= null) {
                	fis.close();	
                }
            } catch (IOException e) {
                logger.error("It fails to shut Stream." + e.getMessage());
            }
        }
    }
    
    /**
     * ライセンスZIPファイルの署名を検証する。<br>
     * @param responseDownloadPath ライセンスZIPファイルのパス
     * @return 検証に成功した場合true
     */
    protected boolean verifyZipFile(String responseDownloadPath) {
        // Creates a new verifier for each call; activate goes on to extraction only when this
        // returns true.
        Verification verification = new Verification(logger);
        return verification.dsaVerifyFrom(responseDownloadPath);
	}

	/**
	 * ファイルを削除する。ディレクトリの場合は配下のファイルを削除する。<br>
	 * @param file 削除対象
	 */
	protected void deleteFile(File file){
        // Works recursively: for a directory, every child is deleted and subfolders are emptied,
        // but the directory itself is not removed. Any exception is logged and swallowed, so
        // cleanup in activate's finally block never throws.
        try {
            if(file.exists()) {
                if(file.isDirectory()) {
                    File[] childfile = file.listFiles();
                    for(int i = 0 ; i < childfile.length ; i++) {
                        deleteFile(childfile[i]);
                    }
                } else {
                    // A failed delete of a single file is logged as a warning and the walk goes
                    // on.
                    if(!file.delete()) {
                    	logger.warn(file.getPath() + "削除失敗");
                    }
                }
            }
        } catch (Exception e) {
            logger.error("<<Exception>>", e);
        }
    }

}
