/*
 * A timer task that asks, by ordered broadcast, whether a package's operation may go ahead, and
 * passes the answer back to its Adjuster. The ordered broadcast starts with an empty result
 * bundle. ResultReceiver reads RESULT from that bundle once all receivers have run. If no receiver
 * sets RESULT, the answer defaults to true. Without a request bundle, the task reports true
 * directly.
 */
package jp.co.velralio.advop.installer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.TimerTask;

public class ArbitrationTask extends TimerTask {
	private static final String TAG = "Inst:ArbtTask";
	private static final String SUPPRESS_ASK = "jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS";
	private class ResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A final receiver of an ordered broadcast sees whatever result extras earlier
			// receivers left; an absent RESULT counts as true.
			boolean result = getResultExtras(true).getBoolean("RESULT", true);
			Log.d(TAG, "onReceive: ResultCode=" + result);
			adjuster.receiveResult(result);
		}
	}
	private Context context = null;
	private Adjuster adjuster = null;

	public ArbitrationTask(Context context, Adjuster adjuster) {
		super();
		this.context = context;
		this.adjuster = adjuster;
	}

	@Override
	public void run() {
		if(adjuster == null) {
			Log.i(TAG, "Adjuster null");
		} else {
			ResultReceiver receiver = new ResultReceiver();
			Bundle bundle = adjuster.getBundle();
			if( bundle != null ) {
				Intent intent = new Intent(SUPPRESS_ASK);
				intent.putExtra("PKG_NAME", bundle.getString("PKG_NAME"));
				// A MODE missing from the request is sent as -1.
				intent.putExtra("MODE", bundle.getInt("MODE", -1));

				if (context != null) {
					// An empty Bundle is passed as the initial result extras, with
					// Activity.RESULT_OK as the starting code, so getResultExtras in
					// ResultReceiver has a bundle to read from.
					Log.d(TAG, "sendOrderedBroadcast:" + SUPPRESS_ASK);
					// send broadcast
					context.sendOrderedBroadcast(intent, null, receiver, null, Activity.RESULT_OK, null, new Bundle());
				}
			} else {
				Log.i(TAG, "Bundle null");
				// With nothing to ask about, the Adjuster is told the request succeeded.
				adjuster.receiveResult(true);
			}
		}
	}
}
