/*
 * Answers two "ask" broadcasts by vetoing them. Calling abortBroadcast on an ordered broadcast
 * stops delivery to lower-priority receivers. Any other value lets the broadcast continue.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SystemModeAskBroadcastReceiver extends BroadcastReceiver {

    private static final String EXTRA_MODE = "MODE";
    private static final String EXTRA_POWER_MODE = "POWER_MODE";

    static final String INTENT_ACTION_POWER_MODE_ASK = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";
    static final String INTENT_ACTION_APPLI_OFFLINE_ASK = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_ASK";

    @Override
    public void onReceive(Context context, Intent intent) {

    	String action = intent.getAction();

    	// The action is read first, but equals is only called on it after this null check.
    	if (intent.getAction() == null) {
            return;
    }
    	if(action.equals(INTENT_ACTION_POWER_MODE_ASK)){
    		int power_mode = intent.getIntExtra(EXTRA_POWER_MODE, -1);
    		// Power mode 4 is refused; a missing extra defaults to -1 and is let through.
    		if(power_mode == 4){
    			ApkUpdateUtils.putDebugLog("PowerModeAsk ans NG");
                this.abortBroadcast();
    		}
    	}else if(action.equals(INTENT_ACTION_APPLI_OFFLINE_ASK)){
    		int mode = intent.getIntExtra(EXTRA_MODE, -1);
    		// Mode 3 is refused; a missing extra defaults to -1 and is let through.
    		if(mode == 3){
    			ApkUpdateUtils.putDebugLog("AppliOfflineAsk ans NG");
                this.abortBroadcast();
    		}
    	}

        return;
    }
}
