/*
 * Forwards each received broadcast to SetUpdateAllowedService, copying all of the broadcast's
 * extras into the service intent so the product IDs and the allowed flag reach onHandleIntent
 * unchanged.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * This is a receiver for setting allowance application.<br>
 */
public class SetUpdateAllowedReceiver extends BroadcastReceiver {

    private static final String TAG = "Inst:SetUpdAllowdRcv";

    @Override
    public void onReceive(Context context, Intent bootIntent) {

        Log.i(TAG, "onReceive");

        Intent intent = new Intent(context, SetUpdateAllowedService.class);
        intent.putExtras(bootIntent);
        context.startService(intent);
    }
}
