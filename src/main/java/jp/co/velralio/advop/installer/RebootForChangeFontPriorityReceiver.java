/*
 * Handles a broadcast by logging it and, depending on its boolean REBOOT extra, either logging
 * that a reboot was requested or starting ApkUpdateService.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts ApkUpdateService when the broadcast asks for no reboot.
 */
public class RebootForChangeFontPriorityReceiver extends BroadcastReceiver{
    private static final String INTENT_EXTRA_KEY_REBOOT = "REBOOT";

    @Override
    public void onReceive(Context context, Intent intent) {
        ApkUpdateUtils.putInfoLog(getClass().getSimpleName() + "onReceive");

        // A missing extra defaults to true, so only a broadcast that explicitly sets REBOOT to
        // false starts the service.
        boolean extraValueReboot =intent.getBooleanExtra(INTENT_EXTRA_KEY_REBOOT, true);
        if (extraValueReboot) {
            ApkUpdateUtils.putDebugLog("REBOOT is true");
        } else {
            // start the install service.
            Intent startServiceIntent = new Intent();
            startServiceIntent.setClass(context, ApkUpdateService.class);
            context.startService(startServiceIntent);
        }
    }
}
