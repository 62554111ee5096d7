/*
 * Reads manifest meta-data through PackageManager. It answers whether an app is marked as not
 * uninstallable, which version the installer's own manifest declares, and which language pack an
 * app names. Lookups that find no package or no meta-data fall back to false, null or an empty
 * string, depending on the method, rather than throwing.
 */
package jp.co.velralio.advop.serverinstallui.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class MetaDataUtils {

	private static final String TAG = "Inst:MetaUtil";
	public static final String LIMIT_UNINSTALL = "jp.co.velralio.installer.metaData.limitUninstallFromWim";
	private static final String IWNN_IME_PACKAGENAME = "jp.co.omronsoft.iwnnime.ml";
	private static final String IWNN_IME_LANGUAGEPACK_PACKAGENAME = "jp.co.omronsoft.iwnnime.languagepack";
	private static final String ZOO_VERSION = "jp.co.velralio.installer.metaData.supportZooVersion";
	private static final String KEY_LANGUAGE_PACK = "jp.co.velralio.metadata.language_pack";

	public static boolean isLimitedUnistall(Context context, String packageName) {
		// Starting at true makes the iWnn packages return limited without any lookup.
		boolean result = true;

		if (context != null && packageName != null) {
			// Packages matched by isIwnnPackage are always treated as limited.
			if (isIwnnPackage(packageName)) {
				return result;
			}

			ApplicationInfo applicationInfo = null;
			try {
				applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "isLimitedUninstall error", e);
				// An uninstalled package is reported as not limited.
				return false;
			}

			if (applicationInfo == null) {
				Log.e(TAG, "ApplicationInfo == null");
				return false;
			}

			Bundle metaData = applicationInfo.metaData;
			if (metaData == null) {
				// A manifest with no meta-data is treated as not limited.
				return false;
			}

			// A missing key defaults to false, so only an explicit true marks the package as
			// limited.
			boolean isLimit = metaData.getBoolean(LIMIT_UNINSTALL, false);
			if (!isLimit) {
				result = false;
			}
		} else {
			Log.e(TAG, "context or packageName == null");
			// Null arguments give false rather than an exception.
			result = false;
		}

		return result;
	}

	public static String getZooVersion(Context context) {
		String zooVersion = null;
		if (context == null) {
			Log.e(TAG, "context == null");
		} else {
			ApplicationInfo applicationInfo = null;
			try {
				// Reads the installer's own package, not an arbitrary one.
				applicationInfo = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(),
								PackageManager.GET_META_DATA);
			} catch (PackageManager.NameNotFoundException e) {
				Log.e(TAG, "getZooVersion error", e);
				return zooVersion;
			}
			if (applicationInfo == null) {
				Log.e(TAG, "ApplicationInfo == null");
			} else {
				Bundle metaData = applicationInfo.metaData;
				if (metaData != null) {
					// When meta-data exists but the key is absent, the default -1 becomes the
					// string "-1.0". Null is returned only when the lookup fails or there is no
					// meta-data.
					float version = metaData.getFloat(ZOO_VERSION, -1);
					Log.i(TAG, "getZooVersion:" + version);
					zooVersion = String.valueOf(version);
				}
			}
		}

		return zooVersion;
	}

	public static String getLanguageFromMetaData(Context context, String application) {

		if (context == null|| application == null) {
			// Unlike the other methods, null arguments throw here instead of returning a fallback.
			throw new NullPointerException("context or packageName is null");
		}

		String language = "";
		Bundle metaData = validateMetaData(context, application);

		// validateMetaData returns an empty Bundle for an unknown package and may return null when
		// the manifest has no meta-data. Both cases leave the result as "".
		if (metaData != null && !metaData.isEmpty()) {
			language = metaData.getString(KEY_LANGUAGE_PACK, "");
			if (language.isEmpty()) {
				language = "";
			}
		}

		return language;
	}

	private static boolean isIwnnPackage(String packageName) {

		boolean result = false;

		// The IME package must match exactly, while the language-pack name only has to occur
		// inside the package name, so any package name containing it matches.
		if (packageName.equals(IWNN_IME_PACKAGENAME) || packageName.contains(IWNN_IME_LANGUAGEPACK_PACKAGENAME)) {
			result = true;
		}

		return result;
	}

	private static Bundle validateMetaData(Context context, String packageName) {
		// An empty Bundle is the fallback when the package cannot be found.
		Bundle metaData = new Bundle();

		ApplicationInfo applicationInfo = null;
		try {
			applicationInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			Log.w(TAG, packageName + " is not found");
			return metaData;
		}

		if (applicationInfo == null) {
			Log.w(TAG, "ApplicationInfo is null");
			return metaData;
		} else {
			// This is the manifest's own meta-data and may be null, so callers must check for null
			// as well as for an empty Bundle.
			metaData = applicationInfo.metaData;
			return metaData;
		}
	}
}
