/*
 * Sends a LUI start or finish notice to CATS on a background thread and reports the outcome on the
 * UI thread. doInBackground checks the mode and calls CatsClient.notifyLuiUpdate. onPostExecute
 * then passes the boolean result to the subclass's onCompleteNotifyLuiUpdate.
 */
package jp.co.velralio.advop.installer;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import jp.co.velralio.advop.cats.CatsClient;

/** Class that notifies LUI update asynchronously. */
public abstract class NotifyLuiUpdateTask extends AsyncTask<Integer, Void, Boolean> {

    private static final String TAG = "Inst:NotifyLuiUpdate";
    private static final int CATS_READ_TIMEOUT = 60 * 1000;
    /**
     * This counts total attempts. With 2, the loop runs for retry 0 and 1, so a call that throws
     * IOException both times returns false.
     */
    private static final int CATS_ACCESS_RETRY_LIMIT = 2;
    public static final int LUI_UPDATE_START = 0;
    public static final int LUI_UPDATE_FINISH = 1;

    @Override
    protected Boolean doInBackground(Integer... params) {

        Boolean result = false;
        if (params == null) {
            Log.e(TAG, "params == null");
            return result;
        }
        // Only the first value is checked. A mode other than start or finish returns false without
        // contacting CATS.
        if ((params[0].intValue() != LUI_UPDATE_START)
            && (params[0].intValue() != LUI_UPDATE_FINISH)) {

            Log.e(TAG, "Illegal params");
            return result;
        }

        // request CATS
        CatsClient cats = new CatsClient(CATS_READ_TIMEOUT);
        for (int retry = 0; retry < CATS_ACCESS_RETRY_LIMIT; retry++) {
            try {
                cats.notifyLuiUpdate(params[0]);
                result = true;
                // Leaving after the first success keeps the notice from being sent twice.
                break;
            } catch (IOException e) {
                Log.e(TAG, "NotifyLuiUpdate Failed Retry Count" + String.valueOf(retry));
                result = false;
            }
        }
        return result;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        onCompleteNotifyLuiUpdate(result);
    }

    /**
     * Trigger of notify CATS update result.
     * @param isSuccess notification result
     */
    public abstract void onCompleteNotifyLuiUpdate(boolean isSuccess);


}
