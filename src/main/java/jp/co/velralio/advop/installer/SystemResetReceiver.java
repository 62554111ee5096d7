package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * On receipt, queries the system certification setting. A proxy clear is sent only if bit 0x0010
 * is clear in the answer.
 */
public class SystemResetReceiver extends BroadcastReceiver {
	private static final String TAG = "Inst:SysRstRcv";
	Context con = null;
    static int BIT_USER = 0x0010;

	@Override
	public void onReceive(Context context, Intent intent) {
		con = context;
		Log.i(TAG, "received");
		Intent intent2 = new Intent("jp.co.velralio.advop.auth.CER_SETTING_ASK");
		intent2.putExtra("kind", "sys");
		CerSettingReceiver cerReceiver = new CerSettingReceiver();
		// cerReceiver runs last, after every other receiver of the ordered broadcast, on the main
		// thread.
		con.sendOrderedBroadcast(intent2,	null, cerReceiver, null, 0, null, null);
	}

	class CerSettingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i("CerSettingReceiver", "received");
        	// Read from the result extras the ordered broadcast's receivers set. A missing value
        	// counts as 0, which has the bit clear, so the proxy clear intent is sent.
        	int cerSetting = getResultExtras(true).getInt("limit_func_sys", 0);
    		if ((cerSetting & BIT_USER) == 0) {
    			Log.i(TAG, "sendIntent");
    			ProxyClearIntentSender proxyClearIntentSender = new ProxyClearIntentSender();
				proxyClearIntentSender.sendProxyClearIntent(con);
    		}
		}
	}
}
