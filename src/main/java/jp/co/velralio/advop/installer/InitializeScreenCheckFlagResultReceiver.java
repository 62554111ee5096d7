/*
 * Reports the outcome of a screen check flag initialization to CatsClient. The "result" extra
 * becomes 1 for true, or 0 for false or absent, and the request fields read from the "sp_info"
 * bundle are echoed back through sendSpCommandRes on a new thread.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

import jp.co.velralio.advop.cats.CatsClient;

public class InitializeScreenCheckFlagResultReceiver extends BroadcastReceiver {
    private static final String EXTRA_RESULT = "result";
    private static final String EXTRA_SP_INFO = "sp_info";
    private static final String TAG = "Inst:InitChkFlgRcv";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Bundle spBundle = intent.getBundleExtra(EXTRA_SP_INFO);
        boolean result = intent.getBooleanExtra(EXTRA_RESULT, false);
        Log.i(TAG, "onReceive Action = " + intent.getAction() + " result = " + result);
        final int resultCodeValue;
        if (true == result) {
            resultCodeValue = 1;
        }
        else {
            resultCodeValue = 0;
        }
        // Assumes the "sp_info" bundle is present; keys missing from it read as 0, or as null for
        // "data".
        final int kind = spBundle.getInt("kind");
        final int reqId = spBundle.getInt("reqid");
        final int spNo = spBundle.getInt("spno");
        final int spSubSpNo = spBundle.getInt("spsubno");
        final String spData = spBundle.getString("data");

        Log.i(TAG, "kind:" + kind + " reqId:" + reqId + " spNo:" + spNo + " spSubNo:" + spSubSpNo + " spData:" + spData);
        // Kept off the thread that runs onReceive, which must return quickly.
        new Thread(new Runnable() {
            @Override
            public void run() {
                CatsClient cc = new CatsClient(30000);
                // At most two attempts: success breaks out, an IOException is logged and retried
                // once, and a second failure drops the report.
                for (int i = 0; i < 2; i++) {
                    try {
                        cc.sendSpCommandRes(kind, reqId, spNo, spSubSpNo, resultCodeValue, spData);
                        break;
                    }
                    catch (IOException e) {
                        Log.e(TAG, "Can't notify to cats", e);
                    }
                }
            }
        }).start();
    }
}
