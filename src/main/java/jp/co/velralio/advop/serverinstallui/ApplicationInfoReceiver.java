/*
 * Answers ordered broadcasts about an application listed in the application info document. Given a
 * package name, it returns that app's activation state or product ID in the result extras with
 * code 0, or code -1 when the package name is absent or not found. License-info requests are
 * handed to LicenseInfoIntentService before any lookup and set no result code.
 * findCheetahApplicationInfo is static so it can be used without a receiver.
 */
package jp.co.velralio.advop.serverinstallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;

public class ApplicationInfoReceiver extends BroadcastReceiver {

	private final static String TAG = "Inst:AppInfoRcv";
	private final static String ACTION_GET_ACTIVATE_STATE = "jp.co.velralio.advop.serverinstallui.APPLICATION_INFO_RECEIVER";
	private final static String ACTION_GET_PRODUCT_ID = "jp.co.velralio.advop.serverinstallui.GET_PRODUCT_ID";
	public static final int RESULT_SUCCESS = 0;
	public static final int RESULT_FAILURE = -1;
	public static final String EXTRA_PACKAGE_NAME = "PACKAGE_NAME";
	public static final String EXTRA_ACTIVATION_STATE = "ACTIVATION_STATE";
	private static final String KEY_PRODUCT_ID = "PRODUCT_ID";

	private ISdkActivationLogger logger = null;
	public static final String ACTION_REQ_LICENSE_INFO = "jp.co.velralio.isdk.sdkservice.system.AppManager.REQ_LICENSE_INFO";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive:" + intent.getAction());

		if (intent.getAction().equals(ACTION_REQ_LICENSE_INFO)) {
			String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
			LicenseInfoIntentService.startLicenseInfoIntentService(context, packageName);
			return;
		}
		// Failure is the default, so every early return below leaves code -1.
		setResultCode(RESULT_FAILURE);

		//要求元から送信されたパッケージ名を取得
		Bundle data = intent.getExtras();
		// Missing extras are handled the same way as a missing package name.
		String pkgName = (data != null) ? data.getString(EXTRA_PACKAGE_NAME) : null;
		if (pkgName == null) {
			Log.e(TAG, "package is not found.");
			setResultCode(RESULT_FAILURE);
			return;
		}
		Log.i(TAG, "pkgName:" + pkgName);

		//パッケージ名に該当するものがXMLにあるかチェック
		logger = new ServerInstallLogger();
		CheetahApplicationInfo info = findCheetahApplicationInfo(pkgName, logger);

		if (info == null) {
			Log.e(TAG, "CheetahApplicationInfo is not found.");
			setResultCode(RESULT_FAILURE);
			return;
		}
		//該当したパッケージが存在する場合はアクティブ状態を返却する
		if (intent.getAction().equals(ACTION_GET_ACTIVATE_STATE)) {
			ApplicationInfoActivateState state = info.getActivationState();
			// Passing false returns the extras left by earlier receivers of the ordered broadcast,
			// or null; the key is added to them rather than replacing them.
			Bundle ret = getResultExtras(false);
			if (ret == null) {
				ret = new Bundle();
			}
			ret.putString(EXTRA_ACTIVATION_STATE, state.toString());
			setResultExtras(ret);
			Log.i(TAG, "activationState:" + state);
			setResultCode(RESULT_SUCCESS);
		}else if (intent.getAction().equals(ACTION_GET_PRODUCT_ID)) {
			String pid = info.getProductID();
			Bundle ret = getResultExtras(false);
			if (ret == null) {
				ret = new Bundle();
			}
			ret.putString(KEY_PRODUCT_ID, pid);
			setResultExtras(ret);
			Log.i(TAG, "pid:" + pid);
			setResultCode(RESULT_SUCCESS);
		} else {
			setResultCode(RESULT_FAILURE);
		}
		Log.i(TAG, "end");
	}

	/**
	 * 指定したパッケージ名に対応する {@link CheetahApplicationInfo} をアプリケーション情報XMLから見つける。
	 *
	 * @param packageName パッケージ名
	 * @param logger ロガー
	 * @return パッケージ名に対応する {@link CheetahApplicationInfo} 。
	 *         見つからない場合または読み込みに失敗した場合は null が返却される。
	 */
	public static CheetahApplicationInfo findCheetahApplicationInfo(String packageName, ISdkActivationLogger logger) {
		// アプリケーション情報XMLを読み込む
		CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(logger);
		HashMap<String, CheetahApplicationInfo> cheetahApplicationInfoHashMap = null;

		try {
			// A read failure is only logged, so the map stays null and the method returns null.
			cheetahApplicationInfoHashMap = doc.readCheetahApplicationInfo();
		} catch (Exception e) {
			Log.e(TAG, "readCheetahApplicationInfo() throws Exception", e);
		}

		if(cheetahApplicationInfoHashMap != null){
			// 該当したパッケージが存在するかチェックする
			CheetahApplicationInfo info = null;
			Iterator<String> it = cheetahApplicationInfoHashMap.keySet().iterator();

			while(it.hasNext()){
				CheetahApplicationInfo tmpInfo = cheetahApplicationInfoHashMap.get((String) it.next());

				// An entry with children is matched only through its children's package names, and
				// the parent entry is returned. For example, a request for child c2 of parent P
				// yields P, so the activation state or product ID reported is P's.
				List<CheetahApplicationInfo> appInfoChildList = tmpInfo.getApplicationInfoList();

				// 子アプリケーションが存在する場合はループで更に探索
				if (appInfoChildList != null && appInfoChildList.size() > 0) {
					for (CheetahApplicationInfo tmpChildInfo : appInfoChildList) {
						if (packageName.equals(tmpChildInfo.getPackageName())) {
							info = tmpInfo;
							break;
						}
					}
					if (info != null) {
						break;
					}
				}
				else if (packageName.equals(tmpInfo.getPackageName())) {
					info = tmpInfo;
					break;
				}
			}
			return info;
		}else{
			return null;
		}

	}
}
