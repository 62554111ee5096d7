/*
 * Starts ApplicationInfoListService for any broadcast it receives, whatever the action, so the
 * JSON list work runs in the service instead of in this receiver.
 */
package jp.co.velralio.advop.serverinstallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ApplicationInfoListReceiver extends BroadcastReceiver {

	private final static String TAG = "Inst:Srv:AppInfoListRcv";


	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive");

		Intent serviceIntent = new Intent(context, ApplicationInfoListService.class);
		context.startService(serviceIntent);
	}
}
