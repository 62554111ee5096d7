/*
 * Answers lookups between product IDs, package names, application names and application info over
 * a map keyed by product ID. The constructor copies the caller's map into its own HashMap, so
 * entries added to or removed from the caller's map later are not seen here. Lookups by product ID
 * are direct map gets. Lookups by package name scan every entry, skip null values and keep the
 * last match.
 */
package jp.co.velralio.advop.serverinstallui.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;

public class InstalledAppInfoUtil {
	private static final String TAG = "Inst:Srv:AppInfoUtil";

	private Map<String, CheetahApplicationInfo> mInstalledAppMap;

	public InstalledAppInfoUtil(Map<String, CheetahApplicationInfo> appinfoMap) {
		// Only the map is copied. The CheetahApplicationInfo objects are shared with the caller.
		mInstalledAppMap = new HashMap<>(appinfoMap);
	}

	/**
	 * Get Application Name from Product ID
	 *
	 * @param pid
	 * @return Application Name
	 */
	public String getApplicationNameFromProductId(String pid) {

		Log.d(TAG, "getAppNameFromPid");

		String applicationName = null;

		// An unknown product ID and a key mapped to null both give a null name.
		CheetahApplicationInfo doc = mInstalledAppMap.get(pid);
		if (doc == null) {
			applicationName = null;
		} else {
			applicationName = doc.getApplicationName();
			Log.i(TAG, "getNameFromPid pid:" + pid + "name:" + applicationName);
		}

		return applicationName;
	}

	public String getProductIdFromPackageName(String pkgName) {

		String pid = null;

		// The loop does not stop at a match. If several product IDs share a package name, the one
		// returned is the last in HashMap iteration order, which is not defined.
		for(Map.Entry<String, CheetahApplicationInfo> entry : mInstalledAppMap.entrySet()) {
			if (entry.getValue() != null && entry.getValue().getPackageName()
					.equals(pkgName)) {
				pid = entry.getKey();
			}
		}
		Log.i(TAG, "getPidFromPkg pkg:" + pkgName + "pid:" + pid);
		return pid;
	}

	/**
	 * Get Application Name From Package Name
	 *
	 * @param pkgName
	 *            String Package Name
	 * @return Application Name
	 */
	public String getApplicationNameFromPackageName(String pkgName) {

		String applicationName = null;

		// Same scan-and-keep-last rule as the product ID lookup. A match whose application name is
		// null also gives null.
		for(Map.Entry<String, CheetahApplicationInfo> entry : mInstalledAppMap.entrySet()) {

			if (entry.getValue() != null && entry.getValue().getPackageName()
					.equals(pkgName)) {
				applicationName = entry.getValue().getApplicationName();
			}
		}

		Log.i(TAG, "getAppNameFromPkg pkg:" + pkgName + "name:"
				+ applicationName);
		return applicationName;
	}

	public String getPackageNameFromProductId(String pid) {

		Log.d(TAG, "getPackageNameFromProductId");

		String pkgName = null;

		// Returns null for an unknown product ID.
		CheetahApplicationInfo applicationInfo = mInstalledAppMap.get(pid);
		if (applicationInfo != null) {
			pkgName = applicationInfo.getPackageName();
		}

		Log.i(TAG, "getPkgNameFromPid pid:" + pid + "pkg:" + pkgName);

		return pkgName;
	}

	public CheetahApplicationInfo findCheetahApplicationInfoFromPackageName(String packageName) {
		Log.d(TAG, "findCheetahApplcationInfoFromPackageName packageName = " + packageName);

		String installedPackageName = "";
		CheetahApplicationInfo AppInfomation = null;

		// Returns the whole info object rather than one field. No match gives null, and with
		// duplicate package names the last entry iterated wins.
		for(Map.Entry<String, CheetahApplicationInfo> entry : mInstalledAppMap.entrySet()) {
			if (entry == null || entry.getValue() == null) {
				continue;
			}

			installedPackageName = entry.getValue().getPackageName();

			if (installedPackageName.equals(packageName)) {
				AppInfomation = entry.getValue();
			}
		}

		return AppInfomation;
	}
}
