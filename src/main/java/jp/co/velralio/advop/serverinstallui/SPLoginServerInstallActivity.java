/*
 * A base activity that keeps ControllerRequestService bound while it is in the foreground.
 * onResume binds and onPause unbinds. When the connection arrives, the subclass hook
 * onCtlRequestServiceConnected runs, and it may then call getSsdkVersion; the answer returns
 * through onReceiveSsdkVersion. The remaining helpers check a validity result for pending
 * application or firmware updates.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

import jp.co.velralio.advop.installer.zoo.ControllerRequestService;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstall.bean.ValidityCheckResult;
import jp.co.velralio.advop.serverinstall.bean.ValidityCheckResultEntry;
import jp.co.velralio.advop.serverinstall.bean.ValidityFirmwareInfo;
import jp.co.velralio.advop.serverinstall.bean.ValidityPackageInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahDependComponentInfo;

public abstract class SPLoginServerInstallActivity extends Activity {
	private static final String TAG = "Inst:Srv:SPServInstAct";
	/**
	 * Null until connected and again after a disconnect; getSsdkVersion uses it directly, so call
	 * it only after onCtlRequestServiceConnected.
	 */
	private ControllerRequestService mCtlRequestService;
	private boolean mBound;
	
	@Override
	protected void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
		
		Intent intent = new Intent(this, ControllerRequestService.class);
		// Stores bindService's return, so onPause unbinds only after a bind that was accepted.
		mBound = bindService(intent, mConnection, BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		// Unbinds whenever the bind made in onResume succeeded, even if not yet connected.
		if(mBound){
			unbindService(mConnection);
			mBound = false;
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected");
			// The cast requires a binder that is a ControllerRequestService.LocalBinder.
			ControllerRequestService.LocalBinder binder = (ControllerRequestService.LocalBinder) service;
			mCtlRequestService = binder.getService();
			onCtlRequestServiceConnected();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected");
			mCtlRequestService = null;
		}
	};
	
	protected abstract void onCtlRequestServiceConnected();
	
	protected final void getSsdkVersion(){
		mCtlRequestService.requestSsdkVersion(new ControllerRequestService.SsdkVersionListener() {
			@Override
			public void onReceiveSsdkVersion(boolean result, String ssdkVersion) {
				Log.i(TAG, "rcvSsdkVersion result:" + result + " version:" + ssdkVersion);
				// Stays null when the request failed, so subclasses must check result before using
				// the info.
				ComponentInfo info = null;
				if(result){
					info = new ComponentInfo();
					info.setTitle("SmartSDK_API");
					info.setModuleId("SmartSDK_API");
					info.setVersion(ssdkVersion);
					info.setTerm("FIRMWARE");
				}
				SPLoginServerInstallActivity.this.onReceiveSsdkVersion(result,info);
			}
		});
	}
	
	protected abstract void onReceiveSsdkVersion(boolean result,ComponentInfo ssdkInfo);
	
	/**
	 * Only the first entry of the first result is read. For each update package it appends one
	 * CheetahDependComponentInfo built from title and new version to dependList, which must be
	 * non-null and writable. It returns true exactly when that package list is non-empty.
	 */
	protected final boolean hasApplicationUpdate(List<ValidityCheckResult> checkResult,List<CheetahDependComponentInfo> dependList){
		boolean hasUpdate = false;
		if(checkResult == null 
				|| checkResult.size() == 0 
				|| checkResult.get(0).getValidityCheckResultEntryList().size() == 0){
			return hasUpdate;
		}
		
		// The entry list is cast element by element to ValidityCheckResultEntry.
		List<ValidityPackageInfo> list = ((ValidityCheckResultEntry) checkResult.get(0).getValidityCheckResultEntryList().get(0)).getValidityUpdatePackageInfoList();
		if(list == null || list.size() == 0){
			return hasUpdate;
		}
		hasUpdate = true;
		for(ValidityPackageInfo validityPackageInfo : list){
			String targetPackageName = validityPackageInfo.getProductId();
			Log.d(TAG, "productId:" + targetPackageName);
			dependList.add(new CheetahDependComponentInfo(validityPackageInfo.getTitle(), validityPackageInfo.getNewVersion()));
		}
		return hasUpdate;
	}
	
	/**
	 * Same first-entry rule as hasApplicationUpdate, but it only reports whether the firmware
	 * update list is non-empty and collects nothing.
	 */
	protected final boolean hasPlatformUpdate(List<ValidityCheckResult> checkResult){
		boolean hasUpdate = false;
		if(checkResult == null 
				|| checkResult.size() == 0 
				|| checkResult.get(0).getValidityCheckResultEntryList().size() == 0){
			return hasUpdate;
		}
		
		List<ValidityFirmwareInfo> list = ((ValidityCheckResultEntry) checkResult.get(0).getValidityCheckResultEntryList().get(0)).getValidityUpdateFirmwareInfoList();
		if(list == null || list.size() == 0){
			return hasUpdate;
		}
		hasUpdate = true;
		return hasUpdate;
	}
}
