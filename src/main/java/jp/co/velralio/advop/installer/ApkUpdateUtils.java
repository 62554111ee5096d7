/*
 * Static logging helpers that write every message under one tag. Debug messages are dropped unless
 * the compile-time DEBUG constant is true, while verbose, info, warning and error messages always
 * reach the log.
 */
package jp.co.velralio.advop.installer;

import android.util.Log;

public class ApkUpdateUtils {

    private static final String TAG = "Inst:ApkUpdUtl";

    private static final boolean DEBUG = false;

    public static void putVerboseLog(String str) {
        Log.v(TAG, str);
    }

    public static void putDebugLog(String str) {
        if (DEBUG == true) {
            Log.d(TAG, str);
        }
    }

    public static void putInfoLog(String str) {
        Log.i(TAG, str);
    }

    public static void putWarnLog(String str) {
        Log.w(TAG, str);
    }

    public static void putErrorLog(String str) {
        Log.e(TAG, str);
    }

}
