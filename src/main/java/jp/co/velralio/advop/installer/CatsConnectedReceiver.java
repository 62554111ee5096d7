/*
 * On each broadcast, reads the saved install state from the "package" preferences and acts on it.
 * In the BEFORE_WRITE_LOG state it starts PackageInstallResultService. In the BEFORE_UPDATE state,
 * which is also used when no state is saved, it writes a system-update log. Any other state does
 * nothing.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import jp.co.velralio.advop.installer.PackageInstallService.State;
import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;

public class CatsConnectedReceiver extends BroadcastReceiver {

	private final static String TAG = "Inst:CatsCnctRcv";

	public static final String TAG_PACKAGE = "package";

	@Override
	public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive");
		SharedPreferences shared = context.getSharedPreferences(TAG_PACKAGE, Context.MODE_PRIVATE);

		//状態判定
		int stateInt = shared.getInt("state", State.BEFORE_UPDATE.getInt());
		// The stored value is an int and is converted back to a State before the comparisons
		// below.
		State state = State.valueOf(stateInt);

		if( state.equals(State.BEFORE_WRITE_LOG) ){
			Intent i = new Intent(context, PackageInstallResultService.class);
			context.startService(i);
		}else if(state.equals(State.BEFORE_UPDATE)){
			// BEFORE_UPDATE is also the default, so a device with no saved state takes this
			// branch.
			LogWriterUtil.writeCheetahSystemUpdatetLog(context);
		}
	}
}
