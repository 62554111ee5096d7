/*
 * Reacts to a broadcast announcing a change in the CatsNvInfoA resource. It rebuilds the resource
 * from the intent's serialized map and compares its value with the stored model flags from
 * CheetahModelInfo. When they differ, or the stored flags cannot be read, it starts
 * AppInitUninstallService. The service request is packed as a Bundle of SP command fields under
 * one extra.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.HashMap;

import jp.co.velralio.advop.cats.resources.CatsNvInfoA;

public class CheetahModelInfoReceiver extends BroadcastReceiver {
    private static final String TAG = "Inst:CheetahModelInfoReceiver";

    private static final String ACTION_CHANGE_RESOURCE_CATS_NV_INFO_A =
            "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.CatsNvInfoA";
    private static final String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

    /**
     * Extra keys for the SP command Bundle sent to AppInitUninstallService.
     */
    public static final String INTENT_EXTRA_KEY_SPREQ_KIND   = "kind";
    public static final String INTENT_EXTRA_KEY_SPREQ_SPNO   = "spno";
    public static final String INTENT_EXTRA_KEY_SPREQ_SPSUBNO = "spsubno";
    public static final String INTENT_EXTRA_KEY_SPREQ_REQID  = "reqid";
    public static final String INTENT_EXTRA_KEY_SPREQ_DATA   = "data";
    public static final String INTENT_EXTRA_KEY_SPREQ_REPLY  = "reply";
    public static final String INTENT_EXTRA_KEY_SP_COMMAND_REQ = "sp_command_req";
    /**
     * Put in the reply field of the request Bundle.
     */
    public static final int    INTENT_EXTRA_VAL_SPREQ_REPLY_OFF = 0;

    private static final int SP_INITUNINSTALL = 0x1681;
    private static final int SP_SUB_INITUNINSTALL_EXECUTE = 1;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals(ACTION_CHANGE_RESOURCE_CATS_NV_INFO_A)){
            Log.i(TAG, "onReceive: " + intent.getAction());

            CatsNvInfoA notify = new CatsNvInfoA(
                    (HashMap)intent.getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT));
            int notifiedCatsNvInfoA = notify.getValue();
            Log.i(TAG, "onReceive:" +
                    " value:0x" + Integer.toHexString(notifiedCatsNvInfoA) +
                    " name:" + CatsNvInfoA.getResourceName() +
                    " string:" + notify.toString());

            CheetahModelInfo cheetahModelInfo = CheetahModelInfo.getInstance();
            // compare returns false both for a different value and for an unreadable file, so
            // either case leads to the service start below.
            if( cheetahModelInfo != null && !cheetahModelInfo.compare(notifiedCatsNvInfoA) ) {
                Log.i(TAG, "onReceive: startService(AppInitUninstallService)");
                Bundle b = new Bundle();
                b.putInt(INTENT_EXTRA_KEY_SPREQ_SPNO, SP_INITUNINSTALL);
                b.putInt(INTENT_EXTRA_KEY_SPREQ_SPSUBNO, SP_SUB_INITUNINSTALL_EXECUTE);
                // The new value travels as a decimal string; for example, 0x15 is sent as "21".
                b.putString(INTENT_EXTRA_KEY_SPREQ_DATA, Integer.toString(notifiedCatsNvInfoA));
                b.putInt(INTENT_EXTRA_KEY_SPREQ_REPLY, INTENT_EXTRA_VAL_SPREQ_REPLY_OFF);

                Intent startServiceIntent = new Intent();
                startServiceIntent.setClass(context, AppInitUninstallService.class);
                startServiceIntent.putExtra(INTENT_EXTRA_KEY_SP_COMMAND_REQ, b);
                context.startService(startServiceIntent);
            } else {
                Log.i(TAG, "onReceive: no need to uninstall");
            }
        }
    }
}
