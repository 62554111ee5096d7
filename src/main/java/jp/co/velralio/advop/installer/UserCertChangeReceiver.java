/*
 * Reacts to a local login notification by storing its limit_func_sys bits in cerState. It then
 * sends an ordered CER_SETTING_ASK broadcast with CerSettingReceiver as the final receiver. That
 * receiver compares the current setting from the result extras with the stored state to decide
 * whether to send a proxy clear intent. It separately decides whether to start
 * SPLoginWatchService.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class UserCertChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "Inst:UsrCertChangeRcv";
	Context con = null;
    private static int BIT_USER = 0x0010;
    private static int BIT_C_SERVICE = 0x0080;
    private static int BIT_C_DEVELOPPER = 0x0100;
    private static String SYS_LIMIT_FUNC_STATE = "local_limit_func_sys_state";
	/**
	 * Written in onReceive and read later by the inner CerSettingReceiver, which sees it through
	 * its enclosing instance.
	 */
	int cerState;

	@Override
	public void onReceive(Context context, Intent intent) {
		con = context;
		Log.i(TAG, "received");
		boolean isRemote = intent.getBooleanExtra("is_remote_login", false);
		Log.i(TAG, "action" +intent.getAction()+" isRemote:" + isRemote);
		// Remote logins trigger nothing.
		if (!isRemote) {
			cerState = intent.getIntExtra("limit_func_sys", 0);
			Intent intent2 = new Intent("jp.co.velralio.advop.auth.CER_SETTING_ASK");
			intent2.putExtra("kind", "sys");
			CerSettingReceiver cerReceiver = new CerSettingReceiver();
			con.sendOrderedBroadcast(intent2,	null, cerReceiver, null, 0, null, null);
		}
	}

	class CerSettingReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle mResultExtras = getResultExtras(true);
        	// A missing key reads as 0, which has the user bit clear.
        	int cerSetting = mResultExtras.getInt("limit_func_sys");
    		Log.i(TAG, "received");
    		Log.i(TAG, "cerSetting =" + cerSetting + " cerState =" + cerState);

    		Log.i(TAG, "cerState:" + Integer.toBinaryString(cerState));
    		Log.i(TAG, "cerSetting:" + Integer.toBinaryString(cerSetting));
    		// For example, setting 0x0010 with state 0x0010 sends the intent; the same setting
    		// with state 0x0090 does not, because the values differ.
    		if ((cerSetting & BIT_USER) == BIT_USER){
    			if(cerSetting == cerState){
        			Log.i(TAG, "sendIntent");
        			ProxyClearIntentSender proxyClearIntentSender = new ProxyClearIntentSender();
    				proxyClearIntentSender.sendProxyClearIntent(con);
    			}
    		}
    		// The watch service starts unless the stored state has both bits set; for example,
    		// 0x0180 skips it, while 0x0080 alone starts it.
    		if((cerState & (BIT_C_SERVICE | BIT_C_DEVELOPPER)) != (BIT_C_SERVICE | BIT_C_DEVELOPPER)){
				Intent serviceLoginIntent = new Intent(context, SPLoginWatchService.class);
				context.startService(serviceLoginIntent);
			}

		}
	}
}
