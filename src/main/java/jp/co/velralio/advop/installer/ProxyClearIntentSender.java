package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Class that sends the proxy setting credential clear intent.
 * <h3>Class Abstract</h3>
 */
public class ProxyClearIntentSender {

    private static final String ACTION_DEL_PROXY_SETTINGS_AUTH =
            "com.android.settings.DEL_PROXY_SETTINGS_AUTH";
    private static final String TAG = "Inst:ProxyClSnd";

    /**
     * Send Proxy setting credential clear intent.
     * @param con Application context
     */
    public void sendProxyClearIntent(Context con) {
        Log.i(TAG, "received");

        // send ordered-broadcast
        Intent intent = new Intent(ACTION_DEL_PROXY_SETTINGS_AUTH);
        ProxyClearResultReceiver rec = new ProxyClearResultReceiver();
        // rec is the final receiver of this ordered broadcast, so it runs after all other
        // receivers and sees the result code they left. The initial code is 0.
        con.sendOrderedBroadcast(intent, null, rec, null, 0, null, null);

    }

    class ProxyClearResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context con, Intent intent) {
            // The code is only logged and never reaches the caller of sendProxyClearIntent.
            int ret = getResultCode();
            Log.i(TAG, "ret = " + ret);

        }
    }

}
