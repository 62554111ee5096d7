/*
 * Runs one license update for an installed application, given a package name and a product key,
 * and reports an integer result in a broadcast tagged with that package name. onStartCommand
 * checks the key and binds to ControllerRequestService; the bind callback starts a thread that
 * looks up the key, matches it against AppInfo.xml records and collects the matched applications'
 * groups. Groups without a hybrid member are updated directly; otherwise the Java VM and its ROM
 * version are checked before HybridActivationController and HybridAppMngRequester continue on
 * further threads. A synchronized flag rejects overlapping starts.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.HybridAppMngResult;
import jp.co.velralio.advop.cats.resources.JavaVmInfo;
import jp.co.velralio.advop.cats.resources.JavaVmRomInfoRes;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.zoo.ControllerRequestService;
import jp.co.velralio.advop.installer.zoo.HybridAppMngRequester;
import jp.co.velralio.advop.installer.zoo.ServerInstallActivity;
import jp.co.velralio.advop.installer.zoo.ServerInstallUtil;
import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.HybridActivationController;
import jp.co.velralio.advop.serverinstall.ResponseActivation;
import jp.co.velralio.advop.serverinstall.ResponseGetProductKeyInfo;
import jp.co.velralio.advop.serverinstall.bean.ProductIdInfo;
import jp.co.velralio.advop.serverinstall.bean.ProductKeyEntryInfo;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.requester.CheetahRequester;

public class UpdateLicenseService extends Service{
	private static final String TAG = "Inst:Srv:LicSrv";
    /**
     * Action of the result broadcasts; receivers read the package name extra and the integer
     * stored under EXTRA_RESULT.
     */
    private static final String ACTION_RESULT = "jp.co.velralio.isdk.sdkservice.system.AppManager.RES_UPDATE_LICENSE";
    private static final String EXTRA_RESULT = "RESULT";
    /**
     * After hyphens are removed and letters upper-cased, the key must be exactly 25 ASCII letters
     * or digits, for example five hyphen-separated groups of five characters.
     */
    private static final String MATCH_PRODUCT_KEY_STRING = "^[0-9a-zA-Z]{25}$";
    /**
     * Intent Extra: Package name
     */
    static final String EXTRA_PACKAGE_NAME = "PACKAGE_NAME";
    /**
     * Intent Extra: Product key
     */
    static final String EXTRA_PRODUCT_KEY = "PRODUCT_KEY";
    /**
     * Set from the start intent, sent back in each result broadcast and compared with AppInfo
     * package names ignoring case.
     */
    private String mPackageName;
    /**
     * Holds the key only after it has been normalized and has passed MATCH_PRODUCT_KEY_STRING; the
     * worker threads read it later.
     */
    private String mProductKey;
    /**
     * Copied from the single product key entry during validation and written into each record
     * updated afterwards, in both the mono and the hybrid path.
     */
    private String mExpirationTerm = "";
	/**
	 * Non-null only while bound; each path that unbinds also nulls it, so the null checks keep a
	 * second unbind from happening.
	 */
	private ControllerRequestService mCtlRequestService = null;
    /**
     * In-progress guard, read and written only through the synchronized accessors because worker
     * threads clear it through sendResultBroadcast.
     */
    private boolean isUpdatingLicense = false;
	private Context mContext = null;
    /**
     * Passed to the CatsClient built in isJavaVMEnable.
     */
    private static final int CATS_READ_TIME = 60000; 

    @Override
	public void onCreate() {
		super.onCreate();
		// Kept so the worker threads and the inner task can hand the service to requester calls as
		// their Context.
		mContext = this;
	}
    
    /**
     * Process on connecting Controller Request Service.
     */
    private void onCtlRequestServiceConnected() {
        // ServiceConnection callbacks arrive on the main thread, so the product key check runs on
        // a thread of its own.
        Thread t = new Thread(new ProductIdValidityCheckTask());
        t.start();
    }
    
    /**
     * ProductID validity check task.
     */
	private class ProductIdValidityCheckTask implements Runnable {
		public void run() {
			Log.d(TAG, "ProductIdValidityCheckTask start");

			CheetahRequester requester = new CheetahRequester(new CheetahActivationController(mLogger), mLogger);
			ResponseGetProductKeyInfo responseProductKey = requester.cheetahGetProductKeyInfo(mProductKey, mContext);
			CheetahActivationReturnCode retCode = responseProductKey.getResults();
			Log.i(TAG, "checkProductIdValidity: " + retCode);
			// A failed lookup is mapped through the CheetahActivationReturnCode overload; a code
			// that overload does not map sends nothing, but the service is still stopped.
			if (!CheetahActivationReturnCode.EDCServerSuccess.equals(retCode)) {
				sendResultBroadcast(retCode);
				stopSelf();
			} else {
				// Read AppInfo
				CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(mLogger);
				Map<String, CheetahApplicationInfo> infos;
				try {
					infos = doc.readCheetahApplicationInfo();
				} catch (Exception e) {
					Log.e(TAG, "AppInfo.xml read error", e);
					// Without AppInfo.xml no application can be matched, so the request ends with
					// OTHER_ERROR (99).
					sendResultBroadcast(ResultCode.OTHER_ERROR);
					stopSelf();
					return;
				}

				boolean isValid = false;
				String licenseType;
				// Starts as true and is overwritten by the license type comparison of the last
				// matching product id in the loop below.
				boolean isUpdate = true;

				// Check validity
				if (responseProductKey.getProductKeyEntryInfoList().size() == 1) {
					ProductKeyEntryInfo productKeyInfo = responseProductKey.getProductKeyEntryInfoList().get(0);
					mExpirationTerm = productKeyInfo.getExpirationTerm();
					licenseType = productKeyInfo.getLicenseType();
					for (ProductIdInfo productIdInfo : productKeyInfo.getProductIdInfoList()) {
						// A product id counts only when AppInfo has a record for it and that
						// record's package name equals the requested one, ignoring case.
						if (infos.containsKey(productIdInfo.getProductId())) {
							// Check whether the packageName of the registered application matches
							CheetahApplicationInfo info = infos.get(productIdInfo.getProductId());
							if (info.getPackageName().equalsIgnoreCase(mPackageName)) {
								isValid = true;
								// Check whether the Licensetype matches
								isUpdate = licenseType.equalsIgnoreCase(info.getLicenseType()
										.convertProductKeyInfoResponse());
							}
						}
					}
				}

				if (!isValid) {
					sendResultBroadcast(ResultCode.INCONSISTENT_PRODUCT_KEY);
					stopSelf();
				} else {
					ApplicationInfoApplicationType type = ApplicationInfoApplicationType.MONO;					
					// The set covers whole groups, so a key that matches one application also
					// updates its group mates, and a single hybrid member sends the whole set down
					// the hybrid path.
					Map<String,CheetahApplicationInfo> updateApps = extractUpdateApplication(responseProductKey,doc,infos);
					if(isContainHybridApplication(updateApps)){
						type = ApplicationInfoApplicationType.HYBRID;
					}
					if(ApplicationInfoApplicationType.MONO.equals(type)){
						CheetahActivationController controller = new CheetahActivationController(mLogger);
						List<ResponseActivation> responses = updateLicense(isUpdate, mProductKey, updateApps, controller);
						  try {
							  // Successful responses are written to AppInfo.xml before any failure
							  // is reported, so partial success is kept even when the broadcast
							  // carries an error.
							  updateLicesenInfomation(doc,updateApps,responses);
				            } catch (Exception e) {
				            	Log.e(TAG, "AppInfo.xml modify error", e);
				            	sendResultBroadcast(ResultCode.OTHER_ERROR);
				            	stopSelf();
				            	return;
				            }
				            // The first failing response decides the broadcast code; later
				            // responses are not examined.
				            for (ResponseActivation responseActivate : responses) {
			                	if(CheetahActivationReturnCode.EDCServerSuccess != responseActivate.getResults()) {
			                		Log.e(TAG, "activation result=" + responseActivate.getActivationResults());
			                		sendResultBroadcast(responseActivate.getResults());
				            		stopSelf();
			                		return;
			                	}			                	
			                }
				            sendResultBroadcast(ResultCode.SUCCESS);
				            stopSelf();				            
						return;
					}
					Log.d(TAG,"UpdateHybridApplicationLicense");
					//JavaVMが有効か判断
					if(!isJavaVMEnable()){
						sendResultBroadcast(ResultCode.JAVAVM_DISABLE);
		                ServerInstallActivity.setInstallingFromZoo(false);
	            		stopSelf();
					}else{
						requestJavaVMRomInfo(isUpdate, updateApps);
					}
					
				}
			}
		}
	}
    
    /**
     * Update Licesn infomation.
     * @param doc  Reader and writer class of AppInfo.xml
     * @param updateApps Update Applications
     * @param responses ResponseActivation
     * @throws Exception
     */
    private void updateLicesenInfomation(CheetahApplicationInfoDocument doc,Map<String,CheetahApplicationInfo> updateApps,List<ResponseActivation> responses) throws Exception {
        // Responses other than EDCServerSuccess are skipped, including the single SDKInternalError
        // response updateLicense returns after an exception. Each success is looked up in
        // updateApps by product id and written at once, so an exception from a later write leaves
        // earlier writes in place.
        for (ResponseActivation response : responses) {
        	if(CheetahActivationReturnCode.EDCServerSuccess.equals(response.getResults())){
        		CheetahApplicationInfo info = updateApps.get(response.getProductId());
        		info.setActivationState(ApplicationInfoActivateState.ACTIVATED);
        		info.setLicenseUID(response.getLisenceUid());
        		info.setLicenseType(response.getLicenseType());
        		info.setExpirationDate(response.getExpirationDate());
        		info.setExpirationTerm(mExpirationTerm);
        		doc.modifyCheetahApplicationInfo(info);
        	}
        }
    }
    
    /**
     * Check whether it contains Hybrid Application.
     * @param updateApplication Group update Application information.
     * @return true: hybrid application includede false: monoapplication only
     */
    private boolean isContainHybridApplication(Map<String,CheetahApplicationInfo> updateApplication){
    	// A null map is treated as a programming error and raises AssertionError instead of
    	// returning false.
    	if( updateApplication == null ){
    		throw new AssertionError();
    	}
    	for(Map.Entry<String, CheetahApplicationInfo> entry:updateApplication.entrySet() ){
    		// Returns at the first HYBRID member; an empty map gives false, so the mono path then
    		// runs with nothing to update.
    		if( ApplicationInfoApplicationType.HYBRID.equals(entry.getValue().getApplicationType())){
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Extract next update application information.
     * @param responseProductKey ResponseGetProductKeyInfo
     * @param doc Reader and writer class of AppInfo.xml
     * @param infos Map of CheetahApplicationInfo
     * @return Map of CheetahApplicationInfo
     */
    private Map<String,CheetahApplicationInfo> extractUpdateApplication(ResponseGetProductKeyInfo responseProductKey,CheetahApplicationInfoDocument doc,Map<String, CheetahApplicationInfo> infos){
    	Log.d(TAG,"extractUpdateApplication");
    	Map<String,CheetahApplicationInfo>updateApps = new HashMap<String,CheetahApplicationInfo>();
        for (ProductKeyEntryInfo productKeyInfo : responseProductKey.getProductKeyEntryInfoList()) {
            for (ProductIdInfo productIdInfo : productKeyInfo.getProductIdInfoList()) {
            	//ProductIDから属するグループ情報を取得する
            	String productId = productIdInfo.getProductId();
            	// Product ids named by the key but missing from AppInfo are ignored; each known id
            	// pulls in its whole group from the document.
            	if (infos.containsKey(productId)) {            		
            		List<CheetahApplicationInfo>group = doc.getGroupInfoFromProductID(productId);
            		for(CheetahApplicationInfo info: group){
		                Log.i(TAG, "Group ProductID:" + info.getProductID());
		                // Keyed by product id, so an application reached through several ids of
		                // the same group is stored once.
		                updateApps.put(info.getProductID(),info);
            		}
        		}
            }
        }
    	return updateApps;
    }
    
    /**
     * Update license information.
     * @param isUpdate flag for distinguish between update and activate
     * @param productKey ProductKey
     * @param applicationInfos Map of applicationInfo
     * @param controller controller for license information
     * @return list of responseActivate
     */
    private List<ResponseActivation> updateLicense(boolean isUpdate,String productKey,Map<String,CheetahApplicationInfo> applicationInfos,CheetahActivationController controller) {
        Log.i(TAG, "start update license");

        CheetahRequester requester = new CheetahRequester(controller, mLogger);
        // Same download path resource whose parent directory onStartCommand and onDestroy delete.
        String downloadPath = getString(R.string.inst_srv_download_path);
        
        Log.d(TAG, "activation" + " path:" + downloadPath);
        
        // Both arrays are filled in one pass, so productIDs[i] and LicenseUIDs[i] describe the
        // same application; the map's iteration order fixes the order of the requests.
        String[]productIDs = new String[applicationInfos.size()];
        String[]LicenseUIDs = new String[applicationInfos.size()];
        int index = 0;
        for (Map.Entry<String, CheetahApplicationInfo> entry : applicationInfos.entrySet()) {
        	productIDs[index] = entry.getValue().getProductID();
        	LicenseUIDs[index ] = entry.getValue().getLicenseUID();
            index++;
        }
        
        List<ResponseActivation> responses = null;
        ResponseActivation     response = null;
        try {
        	Log.d(TAG, "isUpdate = " + isUpdate);
            // Every application gets the same kind of call; with isUpdate true and three
            // applications, three cheetahUpdateLicense calls return three responses in array
            // order.
            if(isUpdate){
            	responses = new ArrayList<ResponseActivation>();
            	for(index=0;index<productIDs.length;index++){
            		ResponseActivation res = requester.cheetahUpdateLicense(productIDs[index], productKey, LicenseUIDs[index], downloadPath, mContext);
            		responses.add(res);
            	}
            }else{
            	responses = new ArrayList<ResponseActivation>();
            	for(index=0;index<productIDs.length;index++){
            		ResponseActivation res = requester.cheetahActivation(productIDs[index], productKey, downloadPath, mContext);
            		responses.add(res);
            	}
            }
        } catch (Exception e) {
            Log.e(TAG, "activation" + " <Exception>", e);
            // Any exception drops the responses already collected and returns a single
            // SDKInternalError response without a product id, which the mapping overload reports
            // as ACCESS_FAILED (-2).
            response = new ResponseActivation();
        	response.setResults(CheetahActivationReturnCode.SDKInternalError);
        	responses = new ArrayList<ResponseActivation>();
        	responses.add(response);
            return responses;
        }
        
        return responses;
    }    
    
    /**
     * check JavaVM Setting.
     * @return true: JavaVM is enable, false: JavaVM is disable.
     */
    private boolean isJavaVMEnable() {
    	CatsClient catsClient = new CatsClient(CATS_READ_TIME);
    	boolean isEnable = true;
    	JavaVmInfo vmInfo;
    	try {
			vmInfo = catsClient.getJavaVmInfo();
			// Any setting value other than 1 counts as disabled, and so does an IOException from
			// CatsClient, so a failed query also ends with JAVAVM_DISABLE.
			if (1 != vmInfo.getSettingInfo()) {
				isEnable = false;
				Log.i(TAG, "java vm disable");
			}
		} catch (IOException e) {
			isEnable = false;
            Log.e(TAG, "checkJavaVMSetting", e);
		}
		return isEnable;
	}    
    
    /**
     * Request JavaVM Rom information.
     * @param isUpdate task update or activate
     * @param updateApps applications needing activate
     */
    private void requestJavaVMRomInfo(final boolean isUpdate,final Map<String,CheetahApplicationInfo> updateApps){
    	// Returns at once and the listener runs later, so mCtlRequestService must still be bound
    	// at this point.
    	mCtlRequestService.requestJavaVmRomInfo(
                new ControllerRequestService.JavaVmRomInfoListener() {
                    @Override
                    public void onReceiveJavaVmRomInfo(boolean result,
                            JavaVmRomInfoRes javaVmRomInfoRes) {
                        // An empty or null ROM version ends the request with JAVAVM_DISABLE (1)
                        // instead of running the hybrid update.
                        if(TextUtils.isEmpty(javaVmRomInfoRes.getVersion())){
            				Log.i(TAG, "java vm disable");            				
            				sendResultBroadcast(ResultCode.JAVAVM_DISABLE);
                            ServerInstallActivity.setInstallingFromZoo(false);
        	            	stopSelf();
                        }else{                        
                        	// The license calls run on a fresh thread instead of inside the
                        	// controller listener.
                        	Thread t = new Thread(new Runnable(){
                        		public void run(){
                        			updateHybridAppLicense( isUpdate,  updateApps);
                        		}                        		
                        	});
                        	t.start();
                        }
                    }
    	});    	
    }
    
    private void updateHybridAppLicense(boolean isUpdate,Map<String,CheetahApplicationInfo> updateApps){
    	// The controller is not needed after the ROM check, so the binding is released before the
    	// license calls, and later sendResultBroadcast calls skip the unbind.
    	if (mCtlRequestService != null) {
            unbindService(mConnection);
            mCtlRequestService = null;
        }
    	CheetahActivationController controller = new HybridActivationController(mLogger);
        // Same update or activate logic per application as the mono path, but through
        // HybridActivationController.
        List<ResponseActivation> responses = updateLicense(isUpdate, mProductKey, updateApps, controller);
        List<HybridAppMngRequester.HybridAppMngRequest> targetApps = new ArrayList<HybridAppMngRequester.HybridAppMngRequest>();
    	
        for (ResponseActivation responseActivate : responses) {
        	// Only successful responses, with the license file path each carries, go to the hybrid
        	// manager; failed ones stay in the list for the final check in the listener.
        	if(CheetahActivationReturnCode.EDCServerSuccess == responseActivate.getResults()) {
        		String productId = responseActivate.getProductId();
        		Log.d(TAG,"responseActivate.getLicenseFilePath()="+responseActivate.getLicenseFilePath());
        		String filePath = responseActivate.getLicenseFilePath();

        		Log.d(TAG,"update Hybrid AppLicense pid="+productId+" filePath="+filePath);
        		HybridAppMngRequester.HybridAppMngRequest appInfo
        			= new HybridAppMngRequester.HybridAppMngRequest( productId, filePath);
        		targetApps.add(appInfo);
        	}
        }
        
        // The listener gets the full response list, failures included, so it can report them after
        // the hybrid management results arrive.
        HybridAppMngRequester hybridAppMngRequester = new HybridAppMngRequester(getApplicationContext(), 4, targetApps, new HybridAppLicenseUpdateResultListener(responses));
        hybridAppMngRequester.execute();
    }
    
    /**
     * Continues the hybrid path once HybridAppMngRequester reports a result per product, and sends
     * the final broadcast of that path.
     */
    private class HybridAppLicenseUpdateResultListener implements HybridAppMngRequester.HybridAppManageResultListener{
    	private List<ResponseActivation> responses = null;
    	
    	public HybridAppLicenseUpdateResultListener( List<ResponseActivation> responses){
    		this.responses = responses;
    	}
    	    	
    	public void onCompleteHybridAppManagement(final Map<String, HybridAppMngResult> result){
    		
    		// Handling moves to a new thread, where the AppInfo.xml reads and writes take place.
    		Thread t = new Thread( new Runnable(){
    			public void run(){
    				manageHybridApplication(result);
    			}
    		});
    		t.start();
    		
    	}
    	
    	private void manageHybridApplication(Map<String, HybridAppMngResult> result){
    		/*
    		 * ハイブリッドアプリ管理の結果処理
    		 */
    		boolean existFailedJavaVMActivate = false;
        	// Per entry: result 1 rewrites the record from its response and marks a failure; any
        	// other result runs the recovery write, whose exception also marks a failure; a null
        	// result marks a failure and stops the scan of the remaining entries.
        	for(Map.Entry<String, HybridAppMngResult> entry: result.entrySet()){
        		if(entry.getValue() != null){
        			if(entry.getValue().getResult()==1){
        				//Javaアクティベーションに失敗した場合、AppInfo.xmlを修正する。
        				updateAppInfo(entry.getKey());
        				existFailedJavaVMActivate = true;
        			}else{
        				try{
        					recoveryHybridApplicationInfo(entry);
        				}catch(Exception e){
        					Log.e(TAG,"recoveryHybridApplication",e);
        					existFailedJavaVMActivate = true;//これを実施しているときに例外が発生したのであれば復旧失敗とみなす
        				}
        			}
        		}else{
        			existFailedJavaVMActivate = true;
        			break;
        		}
        	}
    

        	/* 
        	 * ハイブリッド管理処理後の初期処理判定
        	 */
            for (ResponseActivation responseActivate : responses) {
            	if(CheetahActivationReturnCode.EDCServerSuccess != responseActivate.getResults()) {
            		sendResultBroadcast(responseActivate.getResults());
            		ServerInstallActivity.setInstallingFromZoo(false);
	            	stopSelf();
            		return;
            	}
            }
            /*
             * 本処理結果の判定
             */
            if( existFailedJavaVMActivate ){
            	sendResultBroadcast(ResultCode.HYBRID_FAILED);
            }else{
            	sendResultBroadcast(ResultCode.SUCCESS);            	
            }
            ServerInstallActivity.setInstallingFromZoo(false);
	        stopSelf();
    	}
    	
    	/**
    	 * Writes only from responses whose product id matches; when none match, nothing is
    	 * written.
    	 */
    	private void updateAppInfo(String productId){
        	CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(mLogger);
        	for (ResponseActivation response : responses) {
        		if(productId.equals(response.getProductId())){
        			modifyCheetahApplicationInfo(productId,doc,response);
        		}
        	}
        }
        /**
         * Lookup and write failures are logged and swallowed, so they add nothing to the failure
         * flag the caller already set.
         */
        private void modifyCheetahApplicationInfo(String productId,CheetahApplicationInfoDocument doc,ResponseActivation response){
        	CheetahApplicationInfo info = null;
        	try{
        		info = doc.getCheetahApplicationInfo(productId);
        	}catch(Exception e){
        		Log.e(TAG,"Can't get ApplicationInfo. productId="+productId,e);
        	}
        	if(null != info) {
	        	// Only a successful response carries license data to write; a failed one leaves
	        	// the record as it was.
	        	if(CheetahActivationReturnCode.EDCServerSuccess.equals(response.getResults())){
	        		info.setActivationState(ApplicationInfoActivateState.ACTIVATED);
	        		info.setLicenseUID(response.getLisenceUid());
	        		info.setLicenseType(response.getLicenseType());
	        		info.setExpirationDate(response.getExpirationDate());
	        		info.setExpirationTerm(mExpirationTerm);
	        		try{
	        			doc.modifyCheetahApplicationInfo(info);
	        		}catch(Exception e){
	        			Log.e(TAG,"Can't modify AppInfo.xml. productId="+productId,e);
	        		}
	        	} 
	
        	}
        }
    	
    	/**
    	 * Re-reads AppInfo.xml and rewrites only the activation state and expiration term of this
    	 * product; a product id missing from the file gives a null record, and the resulting
    	 * exception is counted as a failure by manageHybridApplication.
    	 */
    	private void recoveryHybridApplicationInfo(Map.Entry<String, HybridAppMngResult> entry) throws Exception{
    		CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(mLogger);
    		String productId = entry.getKey();
    		Map<String,CheetahApplicationInfo> infos = doc.readCheetahApplicationInfo();
    		CheetahApplicationInfo info = infos.get(productId);
        	info.setActivationState(ApplicationInfoActivateState.ACTIVATED);
        	info.setExpirationTerm(mExpirationTerm);
        	doc.modifyCheetahApplicationInfo(info);
    	}

    }
    
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestory");  
        // Releases the binding if no result path did, then deletes the download directory's
        // parent, as onStartCommand does before binding.
        if (mCtlRequestService != null) {
            unbindService(mConnection);
            mCtlRequestService = null;
        }
        File file = new File(getString(R.string.inst_srv_download_path)).getParentFile();
        ServerInstallUtil.deleteFile(file);
        super.onDestroy();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes this a started-only service that clients cannot bind to.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        Log.d(TAG, "onStartCommand");
        // A second start while one is running is answered with REQUEST_PROCESSING (2) for its own
        // package name, without touching the running request's fields.
        if (isUpdatingLicense()) {
        	sendUpdatingLicenseResponse(intent);
        } else {
            ServerInstallActivity.setInstallingFromZoo(true);
            // The flag is set before the parameter checks; each BAD_PARAM broadcast clears it
            // again through sendResultBroadcast.
            setUpdatingLicense(true);

            // Confirmation to Intent
            mPackageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
            String productkey = intent.getStringExtra(EXTRA_PRODUCT_KEY);
            // Parameter failures broadcast BAD_PARAM (-1) but do not call stopSelf.
            if (TextUtils.isEmpty(mPackageName)) {
                Log.w(TAG, "PackageName is null");
                sendResultBroadcast(ResultCode.BAD_PARAM);
            } else if (TextUtils.isEmpty(productkey)) {
                Log.w(TAG, "productkey is null");
                sendResultBroadcast(ResultCode.BAD_PARAM);
            } else {
                // A lowercase key typed with hyphens becomes 25 upper-case characters before
                // matching; 24 characters or a symbol fail the pattern and give BAD_PARAM.
                productkey = productkey.replaceAll("-", "");
                productkey = productkey.toUpperCase(Locale.ENGLISH);
                if (!productkey.matches(MATCH_PRODUCT_KEY_STRING)) {
                    Log.w(TAG, "invalid productkey");
                    sendResultBroadcast(ResultCode.BAD_PARAM);
                } else {
                    mProductKey = productkey;
                    Log.d(TAG, "mProductKey set");

                    File file = new File(getString(R.string.inst_srv_download_path)).getParentFile();
                    // Clears files left by an earlier run before any new download.
                    ServerInstallUtil.deleteFile(file);
                    // Created for each request before binding, so every worker that receives
                    // mLogger uses this instance.
                    mLogger = new ServerInstallLogger();
                    // Bind to Controller
                    Intent controllerRequestIntent = new Intent(this, ControllerRequestService.class);
                    bindService(controllerRequestIntent, mConnection, BIND_AUTO_CREATE);
                }
            }
        }
        // START_NOT_STICKY: after the process is killed, the system does not restart the service
        // with a null intent.
        return START_NOT_STICKY;
    }
    
    /**
     * Broadcast result code
     * @param result ProductKeyInfo Response result
     */
    private void sendResultBroadcast(CheetahActivationReturnCode result) {
    	// Codes not listed, EDCServerSuccess included, leave code at SUCCESS, so this overload
    	// sends nothing for them and leaves the flag and the binding as they are.
    	ResultCode code = ResultCode.SUCCESS;
    	if (CheetahActivationReturnCode.EDCServerIncorrectKey == result) {
    		Log.w(TAG, "Warning: Incorrect Key Error(E04)");
    		code = ResultCode.E04;
		} else if (CheetahActivationReturnCode.EDCServerNotRegisteredProductKey == result) {
			code = ResultCode.E05;
		} else if (CheetahActivationReturnCode.EDCServerInvalidLicense == result) {
			code = ResultCode.E06;
		} else if (CheetahActivationReturnCode.EDCServerNotRegisteredApplicationId == result) {
			code = ResultCode.E07;
		} else if (CheetahActivationReturnCode.EDCServerNoReminderOfLicense == result) {
			code = ResultCode.E09;
		} else if (CheetahActivationReturnCode.EDCServerApplicationAlreadyActivated == result) {
			code = ResultCode.E10;
		} else if (CheetahActivationReturnCode.EDCServerLicenseUnissued == result) {
			code = ResultCode.E12;
		} else if (CheetahActivationReturnCode.EDCServerIncorrectSerialNumber == result) {
			code = ResultCode.E13;
		} else if (CheetahActivationReturnCode.EDCServerNotAvailableUpdateDate == result) {
			code = ResultCode.E14;
		} else if (CheetahActivationReturnCode.EDCServerUpdateImpossible == result) {
			code = ResultCode.E16;
		} else if (CheetahActivationReturnCode.EDCServerIllegalProductKey == result) {
			code = ResultCode.E17;
		} else if (CheetahActivationReturnCode.EDCServerReissueTrialLicense == result) {
    		Log.w(TAG, "Warning: Incorrect Key Error(E18)");
			code = ResultCode.E18;
		} else if (CheetahActivationReturnCode.EDCServerLicenseLimitOver == result) {
			code = ResultCode.E21;
		} else if (CheetahActivationReturnCode.EDCServerExpirationProductKey == result) {
			code = ResultCode.E23;
		} else if (CheetahActivationReturnCode.SDKInternalError == result ||
				CheetahActivationReturnCode.SDKNetworkErrorTimeOut == result ||
				CheetahActivationReturnCode.SDKNetworkErrorSsl == result ||
				CheetahActivationReturnCode.SDKNetworkErrorProxyAuthenticationRequired == result ||
				CheetahActivationReturnCode.SDKNetworkErrorProxyGatewayTimeOut == result  ||
				CheetahActivationReturnCode.SDKNetworkErrorMaintenance == result ||
				CheetahActivationReturnCode.SDKNetworkErrorServerBadResponse == result ||
				CheetahActivationReturnCode.SDKNetworkErrorOther == result ) {
			code = ResultCode.ACCESS_FAILED;
		}

    	if (ResultCode.SUCCESS != code) {
			sendResultBroadcast(code);
		}
    }
    
    /**
     * Broadcast result code
     * @param result result code
     */
    private void sendResultBroadcast(ResultCode result) {
    	Log.d(TAG, "sendRes:" + result.getValue()
    			+" pkg:"+mPackageName);
        Intent intent = new Intent();
        intent.setAction(ACTION_RESULT);
        intent.putExtra(EXTRA_PACKAGE_NAME, mPackageName);
        intent.putExtra(EXTRA_RESULT, result.getValue());
        sendBroadcast(intent);
        // A broadcast through this overload ends the request by clearing the installing state and
        // the in-progress flag and unbinding, so callers only add stopSelf.
        ServerInstallActivity.setInstallingFromZoo(false);
        setUpdatingLicense(false);
        if (mCtlRequestService != null) {
            unbindService(mConnection);
            mCtlRequestService = null;
        }
    }
    
    /**
     * Integer values sent in EXTRA_RESULT. E-codes are negative hex whose decimal magnitude
     * matches the name: E10 is -0xa = -10, E16 is -0x10 = -16 and E21 is -0x15 = -21. The positive
     * values are 1 for JAVAVM_DISABLE, 2 for REQUEST_PROCESSING, 3 for HYBRID_FAILED and 99 for
     * OTHER_ERROR.
     */
    private enum ResultCode {
        /*  value field */
    	REQUEST_PROCESSING(2),   /* Request Processing*/
        SUCCESS(0),
        BAD_PARAM(-1),
        ACCESS_FAILED(-2),
        INCONSISTENT_PRODUCT_KEY(-3),
    	JAVAVM_DISABLE(1),
    	HYBRID_FAILED(3),
        E04(-0x4),
        E05(-0x5),
        E06(-0x6),
        E07(-0x7),
        E09(-0x9),
        E10(-0xa),
        E12(-0xc),
        E13(-0xd),
        E14(-0xe),
        E16(-0x10),
        E17(-0x11),
        E18(-0x12),
        E21(-0x15),
        E23(-0x17),
        OTHER_ERROR(99);

        /** result code value */
        private int mValue;

        /**
         * Constructor
         * @param value result code value
         */
        ResultCode(int value) {
            mValue = value;
        }

        /**
         * Get result code value
         * @return result code value
         */
        public int getValue() {
            return mValue;
        }
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(TAG, "onServiceConnected");

            ControllerRequestService.LocalBinder binder = (ControllerRequestService.LocalBinder) service;
            // The cast needs ControllerRequestService to return its LocalBinder in this process;
            // mCtlRequestService must be set before the worker thread starts.
            mCtlRequestService = binder.getService();
            onCtlRequestServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "onServiceDisconnected");
            // Nulled before broadcasting, so sendResultBroadcast does not unbind a connection that
            // is already lost.
            mCtlRequestService = null;
            /** Unknown Error */
            sendResultBroadcast(ResultCode.OTHER_ERROR);
            stopSelf();
        }
    };
    
    /**
     * Log保存動作を行う
     */
    protected ISdkActivationLogger mLogger = null;

    /**
     * Replies directly instead of going through sendResultBroadcast, so the running request's
     * flag, binding and mPackageName stay intact.
     */
    private void sendUpdatingLicenseResponse(Intent intent) {
        String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
        Log.w(TAG,
                "License update has been already called. sendRes:" + ResultCode.REQUEST_PROCESSING.getValue() + " request from:"
                        + packageName);
        Intent i = new Intent(ACTION_RESULT);
        i.putExtra(EXTRA_PACKAGE_NAME, packageName);
        i.putExtra(EXTRA_RESULT, ResultCode.REQUEST_PROCESSING.getValue());
        sendBroadcast(i);
    }
        
    private synchronized void setUpdatingLicense(boolean isUpdatingLicense) {
        this.isUpdatingLicense = isUpdatingLicense;
    }

    private synchronized boolean isUpdatingLicense() {
        return this.isUpdatingLicense;
    }
}
