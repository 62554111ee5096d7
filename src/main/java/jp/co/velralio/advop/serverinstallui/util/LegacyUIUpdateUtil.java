/*
 * Helpers for one fixed legacy UI package. They check whether the installed copy runs under the
 * system shared user ID, build an intent that asks for its remote uninstall, and check whether an
 * app list or a result intent refers to it.
 */
package jp.co.velralio.advop.serverinstallui.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

public class LegacyUIUpdateUtil {

    private static final String TAG = "Inst:LUIUpdateUtil";

    public static final String LUI_PACKAGE_NAME = "jp.co.velralio.advop.legacy";

    private static final String ANDROID_UID_SYSTEM = "android.uid.system";

    private static final String EXTRA_PKG_NAME = "PKG_NAME";

    public static boolean isLuiUidSystem(Context context) {
        boolean result = false;

        // Flag 0 fetches basic package info, which includes sharedUserId.
        List<PackageInfo> applist = context.getPackageManager().getInstalledPackages(0);
        Iterator<PackageInfo> it = applist.iterator();
        while (it.hasNext()) {
            PackageInfo pk = it.next();
            if (pk != null && LUI_PACKAGE_NAME.equals(pk.packageName)) {
                Log.i(TAG, "sharedUserId = " + pk.sharedUserId);
                if (ANDROID_UID_SYSTEM.equals(pk.sharedUserId)) {
                    result = true;
                }
                // The scan stops at the legacy package whether or not the ID matched, so true
                // means it is installed and shares the system UID. If it is absent the result
                // stays false.
                break;
            }
        }

        Log.i(TAG, "isLuiUidSystem" + result);
        return result;
    }

    public static Intent createLuiUninstallIntent() {
        Intent intentobj = new Intent();
        // The request names its targets through a string list extra. Here that list holds only the
        // legacy package.
        intentobj.setAction("com.android.packageinstaller.REQ_REMOTE_UNINSTALL");
        ArrayList<String> list = new ArrayList<String>();
        list.add(LUI_PACKAGE_NAME);
        intentobj.putStringArrayListExtra("TARGET_PACKAGE_NAME_LIST", list);
        return intentobj;
    }

    public static boolean containLui(CheetahApplicationInfo[] appInfoList) {
        boolean result = false;

        if (appInfoList != null) {
            for (int i = 0; i < appInfoList.length; i++) {
                // Returns true at the first element whose package name equals the legacy package.
                // An empty array gives false.
                if (LUI_PACKAGE_NAME.equals(appInfoList[i].getPackageName())) {
                    result = true;
                    break;
                }
            }
        } else {
            Log.e(TAG, "appInfoList is null");
        }

        return result;
    }

    public static boolean containLui(Intent dataIntent) {
        boolean result = false;

        if (dataIntent != null) {
            String packageName = dataIntent.getExtras().getString(EXTRA_PKG_NAME);
            // Comparing from the constant side means a missing PKG_NAME extra gives false.
            if (LUI_PACKAGE_NAME.equals(packageName)) {
                result = true;
            }
        }

        return result;
    }

}
