/*
 * Forwards each broadcast it receives to EventHandleService as a service start, copying the
 * broadcast's extras and action so the service can dispatch on the same action.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.installer.event.EventHandleService;

public class AutoUpdateRequestReceiver extends BroadcastReceiver {
	private static final String TAG = "Inst:AutoUpdReqRcv";
	
	@Override
	public void onReceive(Context context, Intent intent) {	
		Log.i(TAG, "onReceive action:" + intent.getAction());
		Intent callIntent = new Intent(context, EventHandleService.class);
		// putExtras(Intent) copies only the extras, not the data or categories.
		callIntent.putExtras(intent);
		// select action for eventhandleservice
		callIntent.setAction(intent.getAction());
		context.startService(callIntent);
	}	
}
