/*
 * Listens for the PullFwUpdateResult resource-change broadcast and rebuilds the result from the
 * serialized map in its extras. It then forwards the result and the reason to
 * PullFirmwareUpdateResultService through startService.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.cats.resources.PullFwUpdateResult;

public class PullFirmwareUpdateResultReceiver extends BroadcastReceiver {

	private static final String TAG = "Inst:Z:FwuResRcv";

	private static final String ACTION_PULL_FW_UPDATE_RESULT = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.PullFwUpdateResult";

	public static final String INTENT_EXTRA_KEY_RESOURCE_NAME = "RESOURCE_NAME";
	public static final String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive: " + intent.getAction());
		// Broadcasts with any other action are logged and otherwise ignored.
		if (intent.getAction().equals(ACTION_PULL_FW_UPDATE_RESULT)) {
			PullFwUpdateResult pullFwUpdateResult = new PullFwUpdateResult(
					(HashMap) intent.getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT));

			if (pullFwUpdateResult != null) {
				// ファーム更新結果をサービスへ通知
				Intent serviceIntent = new Intent(context, PullFirmwareUpdateResultService.class);
				// The service receives a fixed action string and the two values under the extras
				// "result" and "reason".
				serviceIntent.setAction("jp.co.velralio.advop.installer.zoo.ACTION_APLI_INSTALL");
				serviceIntent.putExtra("result",
						pullFwUpdateResult.getResult());
				serviceIntent.putExtra("reason",
						pullFwUpdateResult.getReason());
				context.startService(serviceIntent);
			}

		}
	}
}
