/*
 * Runs on the IntentService worker thread and handles only the GET_SERIAL_NO action. It asks
 * CatsClient for the machine serial, then broadcasts INSTALL_FROM_SD to the package installer
 * package, carrying all extras of the incoming intent plus the serial under "serialNo".
 */
package jp.co.velralio.advop.installer;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import jp.co.velralio.advop.cats.CatsClient;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class GetSerialNoIntentService extends IntentService {
    private static final String TAG = "Inst:GetSerialNoIntServ";
    private static final String ACTION_GET_SERIAL_NO = "jp.co.velralio.advop.installer.action.GET_SERIAL_NO";
    private static final String ACTION_INSTALL_FROM_SD = "com.android.packageinstaller.INSTALL_FROM_SD";
    private static final String PACKAGE_INSTALLER = "com.android.packageinstaller";
    private static final String EXTRA_SERIAL_NO = "serialNo";

    /**
     * The name given to super names the worker thread. Intents are handled there one at a time, so
     * the blocking serial lookup stays off the main thread.
     */
    public GetSerialNoIntentService() {
        super("Inst:GetSerialNoIntServ");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String action = intent.getAction();
        Log.i(TAG, "onHandleIntent: " + action);
        if (ACTION_GET_SERIAL_NO.equals(action)) {
            Log.d(TAG, action);
            // Stays empty when getMachineSerial throws, so the broadcast is still sent and carries
            // an empty serial rather than none.
            String serialNo = "";
            final CatsClient mCatsClient = new CatsClient();
            if (mCatsClient != null) {
                try {
                    serialNo = mCatsClient.getMachineSerial();
                    Log.i(TAG, "serialNo =" + serialNo);
                } catch (IOException e) {
                    Log.e(TAG, "Thrown from CatsClient#getMachineSerial: " + e.getMessage());
                }
            } else {
                Log.e(TAG, "CatsClient cannot be instantiated.");
            }
            Intent resultIntent = new Intent(ACTION_INSTALL_FROM_SD);
            resultIntent.setPackage(PACKAGE_INSTALLER);
            Bundle bundle = intent.getExtras();
            Log.i(TAG, "Extras bundle is" + ((bundle != null) ? "" : " NOT") + " found.");
            if (bundle != null) {
                resultIntent.putExtras(bundle);
            }
            // Put after the copied extras, so a "serialNo" already in the incoming intent is
            // replaced by the looked-up value.
            resultIntent.putExtra(EXTRA_SERIAL_NO, serialNo);
            sendBroadcast(resultIntent);
        }
    }

}
