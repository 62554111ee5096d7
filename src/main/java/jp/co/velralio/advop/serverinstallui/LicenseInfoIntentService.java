/*
 * Answers a license-info request for one package by broadcasting a reply intent. A caller starts
 * the service with startLicenseInfoIntentService. onHandleIntent then runs on the IntentService
 * worker thread and checks the action. handleRequestLicenseInfo looks up the application info and
 * adds its activation state; for activated apps it also adds license type, expiration date and
 * term. sendResult broadcasts the bundle under ACTION_RES_LICENSE_INFO. RESULT is -1 for a null
 * intent, a wrong action, a null package or an unknown package, and 0 otherwise.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

public class LicenseInfoIntentService extends IntentService {	
	
	/**
	 * Action of every reply broadcast, success or failure, so receivers need only filter on this
	 * one action.
	 */
	public static final String ACTION_RES_LICENSE_INFO = "jp.co.velralio.isdk.sdkservice.system.AppManager.RES_LICENSE_INFO";
	public static final String EXTRA_RESULT = "RESULT";
	
	private static final String EXTRA_LICENSE_TYPE = "LICENSE_TYPE";
	private static final String TIME_NON_AUTO = "LIMITED_DURATION";
	private static final String TRIAL = "TRIAL";
	private static final String EXTRA_EXPIRATION_TERM = "EXPIRATION_TERM";
	private static final String EXTRA_DATE = "DATE";
	/**
	 * Used for every license type other than the two mapped below, and for that type no date or
	 * term is added.
	 */
	private static final String CLIENT_LOCK = "UNLIMITED";
	private static final String EXTRA_PACKAGE_NAME = "PACKAGE_NAME";
	
	private static final String TAG = "Inst:LicInfoSrv";
	
	public static void startLicenseInfoIntentService(Context context, String packageName){
		Intent intent = new Intent(context, LicenseInfoIntentService.class);
		intent.setAction("jp.co.velralio.isdk.sdkservice.system.AppManager.REQ_LICENSE_INFO");
		intent.putExtra(EXTRA_PACKAGE_NAME, packageName);
		context.startService(intent);
	}
	
	public LicenseInfoIntentService() {
		super("LicenseInfoIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Both failure branches here send only RESULT -1, with no PACKAGE_NAME, so a receiver
		// cannot tell which request failed.
		if(intent != null){
			final String action = intent.getAction();
			if("jp.co.velralio.isdk.sdkservice.system.AppManager.REQ_LICENSE_INFO".equals(action)){
				String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
				handleRequestLicenseInfo(packageName);
			}else{
				Intent resIntent = new Intent(ACTION_RES_LICENSE_INFO);
				resIntent.putExtra(EXTRA_RESULT, -1);
				sendBroadcast(resIntent);
			}
		}else{
			Intent resIntent = new Intent(ACTION_RES_LICENSE_INFO);
			resIntent.putExtra(EXTRA_RESULT, -1);
			sendBroadcast(resIntent);
		}
		
	}
	
	private void handleRequestLicenseInfo(String packageName) {
		Bundle info = new Bundle();
		
		if(packageName == null) {
			Log.e(TAG, "packageName is null");
			info.putInt(EXTRA_RESULT, -1);
			sendResult(info);
		} else {
			Log.i(TAG, "packageName=" + packageName);
			// The package name is echoed in the reply so a receiver can match it to its request.
			info.putString(EXTRA_PACKAGE_NAME, packageName);

			CheetahApplicationInfo appInfo = ApplicationInfoReceiver
					.findCheetahApplicationInfo(packageName,
							new ServerInstallLogger());

			if (appInfo == null) {
				Log.e(TAG, "app info is null");
				info.putInt(EXTRA_RESULT, -1);
				sendResult(info);
			} else {
				ApplicationInfoActivateState state = appInfo.getActivationState();
				info.putString("ACTIVATION_STATE", state.toString());
				// Non-activated apps still get RESULT 0, but only with ACTIVATION_STATE and
				// PACKAGE_NAME and no license fields.
				if (ApplicationInfoActivateState.ACTIVATED.equals(state)) {
					Bundle licInfo = getLicenceInfo(appInfo);
					info.putAll(licInfo);
				}
				info.putInt(EXTRA_RESULT, 0);
				sendResult(info);
			}
		}
	}
	
	private Bundle getLicenceInfo(CheetahApplicationInfo appinfo){
		String licenseType;
		String expirationDateStr;
		String expirationTerm;
		
		Bundle bundle = new Bundle();

		// ApplicationInfoLicenseType.TIME_NON_AUTO is sent as "LIMITED_DURATION", TRIAL as
		// "TRIAL", and anything else, including null, as "UNLIMITED".
		if(ApplicationInfoLicenseType.TIME_NON_AUTO.equals(appinfo.getLicenseType())){
			licenseType = TIME_NON_AUTO;
		}else if (ApplicationInfoLicenseType.TRIAL.equals(appinfo.getLicenseType())){
			licenseType = TRIAL;
		}else {
			licenseType = CLIENT_LOCK;
		}
		bundle.putString(EXTRA_LICENSE_TYPE, licenseType);
		// Stays 0 in the log for unlimited licenses or an unparsable term.
		int term = 0;
		if(!CLIENT_LOCK.equals(licenseType)){
			expirationDateStr = appinfo.getExpirationDateStr();
			bundle.putString(EXTRA_DATE, expirationDateStr);
			try{
				expirationTerm = appinfo.getExpirationTerm();
				// If the term is not an integer, EXPIRATION_TERM is left out of the bundle while
				// DATE is already set.
				term = Integer.parseInt(expirationTerm);
				bundle.putInt(EXTRA_EXPIRATION_TERM, term);
			}catch(NumberFormatException e){
				Log.e(TAG, appinfo.getExpirationTerm() +" cannot parse integer", e );
			}
		}
		Log.i(TAG," LicenseType:" + licenseType + 
				" date:" + appinfo.getExpirationDateStr() +
				" term:" + term);
		return bundle;
	}
	
	/**
	 * Copies the whole bundle as extras, so keys from getLicenceInfo sit beside RESULT at the top
	 * level.
	 */
	private void sendResult(Bundle info){
		Intent resIntent = new Intent(ACTION_RES_LICENSE_INFO);
		resIntent.putExtras(info);
		sendBroadcast(resIntent);
	}
}
