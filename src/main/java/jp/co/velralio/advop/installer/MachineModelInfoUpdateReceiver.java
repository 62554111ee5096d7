package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Broadcast receiver to update the master file.<br>
 * Passes the type, generation and destination obtained from the Intent to the master file update.<br>
 */

public class MachineModelInfoUpdateReceiver extends BroadcastReceiver {

	private static final String TAG = "Inst:MMIUpdRcv";
	
    /** Action name */
	private static final String ACTION_UPDATE_MACHINE_MODEL_INFO =
			"jp.co.velralio.advop.installer.UPDATE_MACHINE_MODEL_INFO";

	/** Extra name */
	private static final String EXTRA_TYPE =
			"type";
	private static final String EXTRA_GENERATION =
			"generation";
	private static final String EXTRA_DESTINATION_RESET =
			"destination_reset";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive " + intent.getAction());
		if (ACTION_UPDATE_MACHINE_MODEL_INFO.equals(intent.getAction())) {
			int type = intent.getIntExtra(EXTRA_TYPE, -1);
			int generation = intent.getIntExtra(EXTRA_GENERATION, -1);
			boolean destinationReset =
					intent.getBooleanExtra(EXTRA_DESTINATION_RESET, false);
			int destination = -1;
			if (destinationReset) {
				// Destination value used for a reset
				destination = 99;
			}
			InstallValidationCheck.getInstance()
					.updateMasterFile(type, generation, destination);
		}
	}
}
