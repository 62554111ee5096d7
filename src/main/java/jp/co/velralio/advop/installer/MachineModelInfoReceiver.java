package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Receiver of 'Get machine model information' intent.<br>
 * Returns the type, generation and destination of the machine model information.
 */

public class MachineModelInfoReceiver extends BroadcastReceiver {

	private static final String TAG = "Inst:MMIRcv";
	
    /** Action name */
	private static final String ACTION_GET_MACHINE_MODEL_INFO =
			"jp.co.velralio.advop.installer.GET_MACHINE_MODEL_INFO";
	
	/** Result of intent */
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_FAILURE = -1;

	/** Extra name */
	private static final String EXTRA_TYPE =
			"type";
	private static final String EXTRA_GENERATION =
			"generation";
	private static final String EXTRA_DESTINATION =
			"destination";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive " + intent.getAction());
		if (ACTION_GET_MACHINE_MODEL_INFO.equals(intent.getAction())) {
			Bundle bundle = new Bundle();
			InstallValidationCheck.MachineModelInfo mmi = InstallValidationCheck.getInstance().getMachineModelInfo();
			if (mmi == null) {
				// Notify failure of intent
				setResultCode(RESULT_FAILURE);
			} else {
				// Set result information
				bundle.putString(EXTRA_TYPE, mmi.type);
				bundle.putString(EXTRA_GENERATION, mmi.generation);
				bundle.putString(EXTRA_DESTINATION, mmi.destination);
				setResultExtras(bundle);
				// Notify success of intent
				setResultCode(RESULT_SUCCESS);
			}
		}
	}
}
