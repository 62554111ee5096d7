/*
 * Routes broadcasts by action to the installer's services. At boot it enables the back button by
 * broadcast and saves the remote firmware update result once when the "is_install" flag is set. It
 * also moves the "package" state from UPDATE to AFTER_UPDATE, and turns a FIRMUPDATING zoo state
 * into FIRMUPDATE_WAITING while starting PullFirmwareUpdateResultService. Resource-change actions
 * carry their resource in RESOURCE_OBJECT; it is wrapped in a request class whose fields are
 * copied into extras for the chosen service. The "package" preference file holds the update and
 * zoo states that later branches test.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.cats.resources.AppInstallReq;
import jp.co.velralio.advop.cats.resources.CheetahFirmVersionListReq;
import jp.co.velralio.advop.cats.resources.CheetahUpdateReq;
import jp.co.velralio.advop.cats.resources.NatSetting;
import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;
import jp.co.velralio.advop.installer.zoo.InstallState;
import jp.co.velralio.advop.installer.zoo.MarketInstallService;
import jp.co.velralio.advop.installer.zoo.PullFirmwareUpdateResultService;
import jp.co.velralio.advop.installer.zoo.ServerInstallActivity;

public class NatSettingReceiver extends BroadcastReceiver {
	private final static String TAG = "Inst:NatSetRcv";

	private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	private static final String ACTION_CHANGE_RESOURCE = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE";
	private static final String ACTION_CHANGE_RESOURCE_APP_INSTALL = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.AppInstallReq";
	private static final String ACTION_CHANGE_RESOURCE_NAT = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.NatSetting";
    private static final String ACTION_CHANGE_RESOURCE_FIRMVERSIONLIST_REQ = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.CheetahFirmVersionListReq";
    private static final String ACTION_CHANGE_RESOURCE_UPDATE_REQL = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.CheetahUpdateReq";
    private static final String ACTION_CHANGE_SETTING = "android.intent.action.ACTION_ETHERNET_SETTINGS_CHANGED";
    private static final String ACTION_CHANGE_RESOURCE_SYSCONFIG = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysconfig";
	private static final String BACK_ENABLED = "back_enabled";
	private static final String ACTION_FORCE_BACKBUTTON ="jp.co.velralio.advop.settings.button_change" ;

	/**
	 * Extra keys of the resource-change broadcasts. Only RESOURCE_OBJECT is read here; it holds a
	 * NatSetting or, for the other resources, a HashMap that the request classes wrap.
	 */
	public static final String INTENT_EXTRA_KEY_RESOURCE_NAME = "RESOURCE_NAME";
	public static final String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Received:" + intent.getAction());

		Intent backButtontionIntent = null;
		
		// getAction() is called on every branch without a null check, so each intent delivered
		// here must carry an action.
		if (intent.getAction().equals(ACTION_BOOT_COMPLETED)) {
			Log.i(TAG, "sendIntent:" + BACK_ENABLED);
			// Sent as an ordered broadcast with no permission, result receiver or initial data;
			// back_enabled=true is its only extra.
			backButtontionIntent = new Intent(ACTION_FORCE_BACKBUTTON);
			backButtontionIntent.putExtra(BACK_ENABLED, true);
			context.sendOrderedBroadcast(backButtontionIntent, null, null,
					null, 0, null, null);
			
			SharedPreferences prefs = context.getSharedPreferences(
					"install", Context.MODE_PRIVATE);
            SharedPreferences.Editor e = prefs.edit();
            // When set, the remote firmware update result is saved and the flag is committed back
            // to false, so the save happens on one boot only.
            boolean isInstall = prefs.getBoolean("is_install", false);
            if(isInstall){
            	LogWriterUtil.saveRemoteFirmUpdateResult(context);
            	e.putBoolean("is_install", false);
            	e.commit();
            }
            
            SharedPreferences package_prefs = context.getSharedPreferences(
            		"package", Context.MODE_PRIVATE);
            SharedPreferences.Editor package_editor = package_prefs.edit();
            // BEFORE_UPDATE is the default, so a device with no saved state is left as is; only
            // UPDATE is rewritten.
            int updateState = package_prefs.getInt("state", PackageInstallService.State.BEFORE_UPDATE.getInt());
            //UPDATE状態で起動した場合はAFTER_UPDATEへ
            if(updateState == PackageInstallService.State.UPDATE.getInt()){
            	package_editor.putInt("state", PackageInstallService.State.AFTER_UPDATE.getInt());
            	package_editor.commit();
            }
            //Zoo stateを判定
            if(InstallState.FIRMUPDATING.getId() == package_prefs.getInt("zoo_state", InstallState.WAITING.getId())){
            	Log.i(TAG, InstallState.getString(package_prefs.getInt("zoo_state", InstallState.WAITING.getId()))
            			+ "->" + InstallState.FIRMUPDATE_WAITING.toString());
            	
            	// The new state is committed before startService, then the result service is
            	// started with the BLOCK_OPERATION action.
            	package_editor.putInt("zoo_state", InstallState.FIRMUPDATE_WAITING.getId());//firmupdate_waitingへ
            	package_editor.commit();
        		/*アップデート結果確認サービス起動*/
        		Intent startServiceIntent = new Intent(context, PullFirmwareUpdateResultService.class);
        		startServiceIntent.setAction("jp.co.velralio.advop.installer.zoo.BLOCK_OPERATION");
        		context.startService(startServiceIntent);
        		
            }
		} else if (intent.getAction().equals(ACTION_CHANGE_RESOURCE_NAT)) {
			// Only a doSetting of 0 starts NatSettingService. The ACTION extra carries this
			// action, which is not NO_ACTION, so the service queries the NAT state instead of
			// treating the start as its own wake-up.
			NatSetting natSetting = (NatSetting)intent.getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT);
			if (natSetting.getDoSetting() == 0) {
				Intent natSettingIntent = new Intent(context,
						NatSettingService.class);
				natSettingIntent.putExtra("ACTION", intent.getAction());
				context.startService(natSettingIntent);
			}
		} else if (intent.getAction().equals(ACTION_CHANGE_RESOURCE_APP_INSTALL)) {
			AppInstallReq appInstallReq = new AppInstallReq((HashMap<String,Object>)intent.getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT));
			Intent installIntent = null;
			// The target service depends on whether an install from Zoo is in progress:
			// MarketInstallService if so, else RemoteInstallService. Both get the same extras.
			if(ServerInstallActivity.isInstallingFromZoo()) {
				//Zoo経由のインストールの場合
				installIntent = new Intent(context,
					MarketInstallService.class);
			} else {
				installIntent = new Intent(context,
					RemoteInstallService.class);
			}
			installIntent.putExtra("apli_id", appInstallReq.getApliID());
			installIntent.putExtra("service_id", appInstallReq.getServiceID());
			installIntent.putExtra("entry_id", appInstallReq.getEntryId());
			
			/* debug log */
			int apli_id = appInstallReq.getApliID();
			int service_id = appInstallReq.getServiceID();
			int request_kind =appInstallReq.getReqKind();
			String path =appInstallReq.getPath();
			String productId = appInstallReq.getproductID();
			long entryId = appInstallReq.getEntryId();
			Log.i(TAG,"apliid:"+apli_id+"service_id:"+service_id+"request_kind:"+request_kind+"path:"+path+"productid:"+productId);
			Log.i(TAG,"entry:"+entryId);
			/* ここまで*/
			
			if (request_kind == 0
					|| request_kind == 5
					|| request_kind == 4
					|| request_kind == 2) {
				installIntent.putExtra("path", appInstallReq.getPath());
			} else if (request_kind == 3
					|| request_kind == 1
					|| request_kind == 6) {
				installIntent.putExtra("product_id", appInstallReq.getproductID());
			}
			installIntent.putExtra("request_kind", request_kind);
			context.startService(installIntent);
		} else if (intent.getAction().equals(ACTION_CHANGE_RESOURCE_FIRMVERSIONLIST_REQ)) {
            CheetahFirmVersionListReq req = new CheetahFirmVersionListReq((HashMap<String,Object>)intent.getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT));
            // Only a request value of 1 starts CheetahInfoReferenceService, with no extras.
            if (req.getRequest() == 1) {
                Intent cheetahInfoReferenceIntent = new Intent(context,
                        CheetahInfoReferenceService.class);
                context.startService(cheetahInfoReferenceIntent);
            }
        } else if (intent.getAction().equals(ACTION_CHANGE_RESOURCE_UPDATE_REQL)) {
            CheetahUpdateReq updateReq = new CheetahUpdateReq((HashMap<String,Object>) intent.getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT));
            // Only an update request of 1 acts. The saved "state" picks the service: BEFORE_UPDATE
            // or BEFORE_WRITE_LOG start PackageInstallService, AFTER_UPDATE starts
            // PackageInstallResultService, and any other state, such as UPDATE, starts nothing.
            // For example, a device that booted while in UPDATE was moved to AFTER_UPDATE by the
            // boot branch, so its next request reaches the result service.
            if (updateReq.getUpdateReq() == 1) {
                int updateState;
                SharedPreferences prefs = context.getSharedPreferences(
                		"package", Context.MODE_PRIVATE);
                SharedPreferences.Editor e = prefs.edit();
                updateState = prefs.getInt("state", PackageInstallService.State.BEFORE_UPDATE.getInt());
				if(updateState == PackageInstallService.State.BEFORE_UPDATE.getInt()
					|| updateState == PackageInstallService.State.BEFORE_WRITE_LOG.getInt()){
					Intent packageInstallService = new Intent(context, PackageInstallService.class);
					// Both services receive the same path, fw_num and mode extras from the
					// request.
					packageInstallService.putExtra("path", updateReq.getFilePath());
					packageInstallService.putExtra("fw_num", updateReq.getFirmwareNum());
					packageInstallService.putExtra("mode", updateReq.getMode());
					context.startService(packageInstallService);
				} else if (updateState == PackageInstallService.State.AFTER_UPDATE.getInt()) {
					Intent packageInstallResultServiceIntent = new Intent(context,
							PackageInstallResultService.class);
					packageInstallResultServiceIntent.putExtra("path", updateReq.getFilePath());
					packageInstallResultServiceIntent.putExtra("fw_num", updateReq.getFirmwareNum());
					packageInstallResultServiceIntent.putExtra("mode", updateReq.getMode());
					context.startService(packageInstallResultServiceIntent);
				}
                e.commit();
            }
        } else if (intent.getAction().equals(ACTION_CHANGE_SETTING)) {
			// An ethernet settings change starts NatSettingService the same way, but with no
			// resource object and no doSetting check.
			Intent natSettingIntent = new Intent(context,
					NatSettingService.class);
			natSettingIntent.putExtra("ACTION", intent.getAction());
			context.startService(natSettingIntent);
		} else if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.GET_CTL_HDD_AVAILABILITY")) {
			// The HDD availability comes from the result extras left by earlier receivers of this
			// ordered broadcast. getResultExtras(true) makes an empty Bundle if there are none, so
			// is_available then reads false.
			Bundle extra = getResultExtras(true);
			boolean availableHdd = extra.getBoolean("is_available");
			Log.i(TAG, "availableHdd="+availableHdd);
			Intent installIntent = new Intent(context, RemoteInstallService.class);
			if(availableHdd){
				// Passed as the string "true" or "false", not as a boolean extra.
				installIntent.putExtra("availableHDD", "true");
			} else {
				installIntent.putExtra("availableHDD", "false");
			}
			// The request fields are copied from this intent's extras, with 0 for a missing int
			// and null for a missing string.
			installIntent.putExtra("apli_id", intent.getIntExtra("apli_id", 0));
			installIntent.putExtra("service_id", intent.getIntExtra("service_id", 0));
			installIntent.putExtra("request_kind", intent.getIntExtra("request_kind", 0));
			installIntent.putExtra("path", intent.getStringExtra("path"));
			installIntent.putExtra("product_id", intent.getStringExtra("product_id"));
			context.startService(installIntent);
		}
	}
}
