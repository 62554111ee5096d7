/*
 * Represents one installed package whose APK assets are copied into the overlay directory. expand
 * copies each ".apk" asset to "<overlay>/<package>_<asset>" and creates a marker file
 * "<overlay>/<package>"; mIsExpanded reflects that marker. delete removes the marker and the
 * copies, then appends the names of matching files from the idmap directory to a shared flag file
 * in the overlay directory. The constructor reads the marker's presence once, and after that only
 * expand and delete update the flag.
 */
package jp.co.velralio.advop.langinstaller;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import jp.co.velralio.advop.serverinstallui.util.FileIOUtil;

public class LanguagePack {
	public static final String OVERLAY_DIR;
	public static final String IDMAP_DIR;
	public static final String FLAG_FILE_NAME;
	public static final String APPLICATION_UPDATE_FLAG_FILE;
	public static final String REMOVE_ID_MAP_METHOD_NAME;
	public static final int DELETE_ID_MAP_SUCCESS = 0;

	static {
		OVERLAY_DIR = File.separator + "data" + File.separator + "overlay";
		IDMAP_DIR = File.separator + "data" + File.separator + "resource-cache";
		FLAG_FILE_NAME = "updatedApp";
		APPLICATION_UPDATE_FLAG_FILE = OVERLAY_DIR + File.separator + FLAG_FILE_NAME;
		REMOVE_ID_MAP_METHOD_NAME = "rmIdmap";
	}

	private static final String TAG = "Inst:LangPack";

	private static final String APK_EXTENSION = ".apk";
	private String mPackageName;
	private String mLanguageName;
	private boolean mIsExpanded = false;
	private Context mContext;
	/**
	 * Marker path, for example package "com.ex.ja" gives "/data/overlay/com.ex.ja".
	 */
	private String mExpandedFilePath;

	public LanguagePack(String packageName, String language, Context context) {
		if (context == null || packageName == null || language == null) {
			throw new IllegalArgumentException("All param must not be null");
		}
		mPackageName = packageName;
		mLanguageName = language;
		mContext = context;
		mExpandedFilePath = OVERLAY_DIR + File.separator + mPackageName;
		mIsExpanded = findExpandedFile();
	}

	private boolean findExpandedFile() {
		File file = new File(mExpandedFilePath);
		return file.exists();
	}

	public boolean isExpandedLanguagePack() {
		return mIsExpanded;
	}

	/**
	 * createNewFile returns false when the marker already exists, so expand reports failure unless
	 * delete ran first.
	 */
	private boolean createExpandedFile() {
		File expandedFile = new File(mExpandedFilePath);
		boolean createNewFile = false;

		try {
			createNewFile = expandedFile.createNewFile();
		} catch (IOException e) {
			Log.w(TAG, "Create expanded file failure", e);
		}

		return createNewFile;
	}

	public boolean expand() {
		boolean result = false;
		Log.i(TAG, "Expand LanguagePack :" + this.toString());

		// Loads another package's resources to reach its assets; an unknown package returns false
		// at once.
		PackageManager pm = mContext.getPackageManager();
		Resources resources = null;
		try {
			resources = pm.getResourcesForApplication(mPackageName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, mPackageName + " is not found", e);
			return result;
		}

		if (resources == null) {
			Log.e(TAG, "getResource is Failed");
		} else {
			AssetManager as = resources.getAssets();
			String[] filelist = fetchFileListFromAssets(as);
			// An empty or unreadable asset list leaves result false and creates no marker.
			if (filelist.length > 0) {
				boolean isSuccessExpand = expandLanguageModule(filelist, as);
				// The marker is created whether or not every copy succeeded; the result and
				// mIsExpanded become true only when both steps succeed.
				boolean isSuccessCreateExpandFile = createExpandedFile();
				Log.d(TAG, "expand:isSuccessExpand = " + isSuccessExpand + " isSuccessCreateExpandFile = " + isSuccessCreateExpandFile);
				if (isSuccessCreateExpandFile && isSuccessExpand) {
					mIsExpanded = true;
				}
				result = isSuccessCreateExpandFile && isSuccessExpand;
			}
		}
		return result;
	}

	private boolean expandLanguageModule(String[] filelist, AssetManager as) {
		boolean isSuccessExpand = true;
		for (String fileName : filelist) {
			// Example: package "com.ex.ja" with asset "ja.apk" is copied to
			// "/data/overlay/com.ex.ja_ja.apk".
			String destPath = OVERLAY_DIR + File.separator + mPackageName + "_" + fileName;
			// The check is contains, not a suffix test, so any name holding ".apk" anywhere is
			// copied; other entries such as asset folders are skipped.
			if (!fileName.contains(APK_EXTENSION)) {
				Log.w(TAG, fileName + " is not apk file");
				continue;
			}
			try {
				FileIOUtil.copyTransferFromAssets(as, destPath, fileName);
			} catch (IOException e) {
				Log.w(TAG, "Copying LanguageModule is Failure, FileName:" + fileName, e);
				// One failed copy makes the whole result false, but the remaining files are still
				// copied.
				isSuccessExpand = false;
				continue;
			}
			File file = new File(destPath);
			// Copies are readable by all users and writable only by the owner.
			file.setReadable(true, false);
			file.setWritable(true, true);
		}
		return isSuccessExpand;
	}

	private String[] fetchFileListFromAssets(AssetManager as) {
		String[] filelist = new String[0];
		try {
			// list("") returns the top-level asset entries. On IOException the empty array is
			// kept, which makes expand return false.
			filelist = as.list("");
		} catch (IOException e) {
			Log.e(TAG, "Get FileList Error Asset of " + mPackageName);
		}
		return filelist;
	}

	public void delete() {
		Log.i(TAG, "delete Language File");
		deleteExpandedFile();
		// Rechecks the disk, so the flag stays true if the marker could not be deleted.
		mIsExpanded = findExpandedFile();
		createFileForDeleting();
	}

	private void deleteExpandedFile() {
		Log.i(TAG, "deleteExpandedFile");

		File expandFile = new File(mExpandedFilePath);
		boolean isDeleteSuccess = expandFile.delete();
		if (!isDeleteSuccess) {
			Log.w(TAG, "deleteExpanded File Failure");
		}

		File overlayDir = new File(OVERLAY_DIR);
		File[] overlayFileList = overlayDir.listFiles();
		// listFiles returns null when the directory is missing or cannot be listed.
		if (overlayFileList == null) {
			Log.i(TAG, "File not exists  in Path:" + OVERLAY_DIR);
		} else {
			for (File file : overlayFileList) {
				// Matches the marker and every overlay entry named with the package name and "_",
				// so both are deleted.
				if (file.getName().equals(mPackageName) || file.getName().startsWith(mPackageName + "_")) {
					boolean success = file.delete();
					if (!success) {
						Log.w(TAG, "delete File Failure FileName:" + file.getName());
					}
				}
			}
		}
	}

	private void createFileForDeleting() {
		Log.i(TAG, "deleteIdMap");

		File resourceDir = new File(IDMAP_DIR);
		File[] resourceFileList = resourceDir.listFiles();
		File updateFlag = new File(APPLICATION_UPDATE_FLAG_FILE);
		if (!updateFlag.exists()) {
			try {
				updateFlag.createNewFile();
			} catch (IOException e) {
				Log.w(TAG, "Failed to create update flag file", e);
			}
		}

		FileWriter fw = null;
		try {
			// Opened in append mode, so repeated deletes add more lines. Each idmap file whose
			// name contains "<package>_" is written on its own line.
			fw = new FileWriter(updateFlag, true);
			if (resourceFileList != null) {
				for (File file : resourceFileList) {
					if (file.getName().contains(mPackageName + "_")) {
						fw.write(file.getName() + "\n");
					}
				}
			}
		} catch (FileNotFoundException e) {
			Log.w(TAG, APPLICATION_UPDATE_FLAG_FILE + " is not found");
		} catch (IOException e) {
			Log.w(TAG, "Failed to create update flag", e);
		} finally {
			if (fw != null) {
				try {
					fw.close();
				} catch (IOException e) {
					Log.w(TAG, "Failed to close the FileWriter", e);
				}
			}
		}

		// Permissions are widened to read and write for all users even when creating or writing
		// the flag file failed.
		updateFlag.setReadable(true, false);
		updateFlag.setWritable(true, false);
	}

	public String getLanguageName() {
		return mLanguageName;
	}

	public String getPackageName() {
		return mPackageName;
	}

	@Override
	public String toString() {
		return "PackageName:" + mPackageName + " Language:" + mLanguageName + " isExpanded:" + mIsExpanded;
	}

}
