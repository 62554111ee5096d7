/*
 * Finds installed packages that declare a language in their metadata, expands each one that is not
 * yet expanded, and then removes overlay entries and idmap files that no longer belong to an
 * installed pack. doInBackground does all of this on a worker thread, in that order. onPostExecute
 * passes the list of packs expanded in this run to the abstract onCompleteValidateLanguagePack,
 * which runs on the main thread. A pack is in that list whether or not its expansion worked, so
 * the callback must check each pack itself. Packs that were already expanded are never returned.
 */
package jp.co.velralio.advop.langinstaller;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

/**
 * パッケージに登録されている言語パックを有効化する
 * 
 */
public abstract class ValidateLanguagePackTask extends
		AsyncTask<Context, Void, List<LanguagePack>> {

	private static final String TAG = "Inst:ValidLangTask";

	@Override
	protected List<LanguagePack> doInBackground(Context... params) {
		// The task must be executed with a Context as its first argument; params[0] fails
		// otherwise.
		Context context = params[0];
		PackageManager pm = context.getPackageManager();
		List<PackageInfo> installedPackageList = pm.getInstalledPackages(0);
		List<String> pkgNameList = new ArrayList<String>();
		List<LanguagePack> langPackList = new ArrayList<LanguagePack>();

		// The names are collected once, so metadata lookup and stale-file cleanup both work from
		// the same snapshot of installed packages.
		for (PackageInfo pkgInfo : installedPackageList) {
			pkgNameList.add(pkgInfo.packageName);
		}

		for (String pkgName : pkgNameList) {
			String lang = MetaDataUtils.getLanguageFromMetaData(context,
					pkgName);
			// A null or empty language means the package is not a language pack and is skipped.
			if (lang == null || lang.isEmpty()) {
				continue;
			}

			LanguagePack langPack = new LanguagePack(pkgName, lang, context);
			Log.i(TAG, "Installed LangPack:" + langPack.toString());
			// Already-expanded packs are neither expanded again nor returned, so the result holds
			// only packs that this run tried to expand.
			if (!langPack.isExpandedLanguagePack()) {
				langPack.expand();
				langPackList.add(langPack);
			}
		}
		// Cleanup runs after the expansion loop, so the overlay directory is listed as it stands
		// after expansion.
		deleteLostLanguageResource(pkgNameList, context);
		return langPackList;
	}

	private void deleteLostLanguageResource(List<String> pkgNameList,
			Context context) {
		Log.d(TAG, "deleteLostLanguageResource");
		if (pkgNameList == null) {
			throw new NullPointerException("PackageList must not be null");
		}

		File langModuleDir = new File(LanguagePack.OVERLAY_DIR);
		File idmapDir = new File(LanguagePack.IDMAP_DIR);

		File[] moduleFileList = langModuleDir.listFiles();
		// listFiles returns null when the directory is missing or unreadable, and an empty array
		// lets cleanup continue. An empty overlay list gives an empty valid set, which makes every
		// idmap file a removal candidate.
		if (moduleFileList == null) {
			moduleFileList = new File[0];
		}
		File[] idmapFileList = idmapDir.listFiles();
		if (idmapFileList == null) {
			idmapFileList = new File[0];
		}

		// A package counts as valid only if it is installed and also has an overlay entry whose
		// name equals its package name exactly.
		List<String> validLangPackList = fetchValidPackageList(moduleFileList,
				pkgNameList);

		deleteLostLanguageModule(validLangPackList);

		deleteLostIdmap(context, idmapFileList, validLangPackList);
	}

	/**
	 * Removes every idmap file whose name does not contain a valid package name followed by "_".
	 * Removal goes through a PackageManager method found by reflection.
	 */
	private void deleteLostIdmap(Context context, File[] idmapFileList,
			List<String> validLangPackList) {
		PackageManager pm = context.getPackageManager();
		Method removeIdmap = null;

		try {
			// The method is looked up on the runtime class of the PackageManager. If it is absent,
			// all idmaps are left in place, although module cleanup has already run.
			removeIdmap = pm.getClass().getMethod("rmIdmap", String.class);
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "Not Support:removeIdMap", e);
			return;
		}

		for (File file : idmapFileList) {
			boolean isValid = false;
			for (String pkgName : validLangPackList) {
				// A file is kept when its name contains a valid package name followed by "_".
				if (file.getName().contains(pkgName + "_")) {
					isValid = true;
				}
			}

			// For example, with valid "com.a", the file "com.a_x.idmap" is kept and
			// "com.b_x.idmap" is removed.
			if (!isValid) {
				try {
					int result = (Integer) removeIdmap.invoke(pm, file
							.getName());
					// A non-zero return is only logged, and the loop moves on to the next file.
					if (result != 0) {
						Log.w(TAG, "Delete Idmap Failure File Name:"
								+ file.getName());
					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "Remove IdMap Error", e);
					// Any reflection failure ends the loop, so the remaining idmap files are left
					// untouched.
					break;
				} catch (IllegalAccessException e) {
					Log.e(TAG, "Remove IdMap Error", e);
					break;
				} catch (InvocationTargetException e) {
					Log.e(TAG, "Remove IdMap Error", e);
					break;
				}
			}
		}
	}

	/**
	 * Keeps an overlay entry whose name equals a valid package or starts with it followed by "_".
	 * For example, with valid "com.a", the entries "com.a" and "com.a_1" stay and "com.b" is
	 * deleted. An entry named "updatedApp" is never deleted.
	 */
	private void deleteLostLanguageModule(List<String> validLangPackList) {
		if (validLangPackList == null) {
			throw new NullPointerException("PackageList must not be null");
		}
		// The directory is listed again here instead of reusing the caller's array. If it cannot
		// be listed, nothing is deleted.
		File[] moduleFileList = new File(LanguagePack.OVERLAY_DIR).listFiles();
		if (moduleFileList == null) {
			return;
		}
		for (File file : moduleFileList) {
			boolean isValid = false;
			for (String pkgName : validLangPackList) {
				if (file.getName().equals(pkgName) || file.getName().startsWith(pkgName + "_")) {
					isValid = true;
				}
			}
			if (!isValid) {
				if (!file.getName().equals("updatedApp")) {
					// The delete result is ignored. File.delete removes only files and empty
					// directories.
					file.delete();
				}
			}
		}
	}

	/**
	 * Entries keep the order that listFiles gives, and a name appears once per matching directory
	 * entry.
	 */
	private List<String> fetchValidPackageList(File[] langModuleList,
			List<String> pkgNameList) {
		List<String> validLangPackList = new ArrayList<String>();
		for (File file : langModuleList) {
			if (pkgNameList.contains(file.getName())) {
				validLangPackList.add(file.getName());
			}
		}

		return validLangPackList;
	}

	@Override
	protected void onPostExecute(List<LanguagePack> langPackList) {
		// AsyncTask calls this on the main thread with the list from doInBackground.
		onCompleteValidateLanguagePack(langPackList);
	}

	/**
	 * Implementations receive only packs this run tried to expand, and they must check
	 * isExpandedLanguagePack to find the ones that failed.
	 */
	public abstract void onCompleteValidateLanguagePack(
			List<LanguagePack> langPackList);

}
