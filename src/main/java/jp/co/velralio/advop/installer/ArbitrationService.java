/*
 * Runs one Adjuster per arbitration request and relays each outcome. Adjuster reports back through
 * a local ARBITATION_FINISH broadcast. A success, or a failure without the DIALOG flag, becomes a
 * SUPPRESS_RESULT broadcast with RESULT set to SUCCESS or FAILURE. A failure with DIALOG opens
 * ArbitrationDialogActivity, which sends that broadcast itself after the user answers.
 * pendingCount keeps the service alive until every started request has reported.
 */
package jp.co.velralio.advop.installer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class ArbitrationService extends Service {
	private static final String TAG = "Inst:ArbitSrv";
	ArbitationResultReceiver resultReceiver = null;
	Adjuster adjuster = null;
	/**
	 * Incremented per started request and decremented per finish broadcast; the service stops
	 * itself when the count reaches zero or below.
	 */
	int pendingCount = 0;
	static final int SUCCESS = 1;
	static final int FAILURE = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i(TAG, "ArbitrationService start");
		// a restart after the process was killed carries no request
		if (intent == null) {
			stopSelf();
			return;
		}
		// The local receiver is registered only once, even when several requests arrive, and
		// onDestroy unregisters it.
		if( resultReceiver == null )
		{
			resultReceiver = new ArbitationResultReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("jp.co.velralio.advop.installer.local.ARBITATION_FINISH");
			LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, intentFilter);
		}
		pendingCount++;
		// Only the latest Adjuster is held in this field, while pendingCount still counts every
		// one that was started.
		adjuster = new Adjuster(this, intent);
		adjuster.start();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		if( resultReceiver != null ) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
			resultReceiver = null;
		}
		super.onDestroy();
	}

	private class ArbitationResultReceiver extends BroadcastReceiver {
		@Override
	    public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive");
			adjuster = null;
			pendingCount--;
			// RESULT is a boolean on this local broadcast; it becomes the int SUCCESS or FAILURE
			// on the outgoing one.
			Boolean result = intent.getBooleanExtra("RESULT", false);
			// In the dialog branch, no broadcast is sent here; the dialog activity sends it once
			// the user answers.
			if( !result && intent.getBooleanExtra("DIALOG",false) ) {
				Intent resultIntent = new Intent(context,ArbitrationDialogActivity.class);
				resultIntent.putExtras(intent.getExtras());
				resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(resultIntent);
			} else {
				Intent resultIntent = new Intent("jp.co.velralio.advop.installer.SUPPRESS_RESULT");
				resultIntent.putExtras(intent.getExtras());
				resultIntent.putExtra("RESULT", result ? SUCCESS:FAILURE);
				sendBroadcast(resultIntent);
			}
			// With two overlapping requests, the first finish leaves the count at 1 and the
			// service keeps running; the second finish brings it to 0 and stops it.
			if( pendingCount <= 0 ) stopSelf();
		}
	}
}
