/*
 * Produces the installed-application JSON on each start command and broadcasts the outcome. The
 * result intent carries the file path, or an empty string, and the code 0 or -1. The work runs
 * synchronously on the main thread inside onStartCommand. Binding is not supported, and
 * START_NOT_STICKY keeps the service from being restarted after it is killed.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

public class ApplicationInfoListService extends Service {

	private final String TAG = "Inst:Srv:AppInfoListSrv";

	private final String ACTION_RESULT = "jp.co.velralio.advop.installer.APPS_INFO_RESULT";
	private final String EXTRA_NAME = "filepath";
	private final String EXTRA_RESULT = "result";
	private final int RESULT_SUCCESS = 0;
	private final int RESULT_FAILURE = -1;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Log.i(TAG, "onStartCommand");

		ApplicationInfoList appInfoList = new ApplicationInfoList();
		appInfoList.setContext(this);

		String filePath = appInfoList.getApplicationInfoListPath();

		Intent result = new Intent();
		result.setAction(ACTION_RESULT);
		// A null path from getApplicationInfoListPath becomes "" here, and the same emptiness test
		// picks the failure code.
		result.putExtra(EXTRA_NAME, TextUtils.isEmpty(filePath) ? "" : filePath);
		result.putExtra(EXTRA_RESULT, TextUtils.isEmpty(filePath) ? RESULT_FAILURE : RESULT_SUCCESS);
		sendBroadcast(result);

		return START_NOT_STICKY;
	}
}
