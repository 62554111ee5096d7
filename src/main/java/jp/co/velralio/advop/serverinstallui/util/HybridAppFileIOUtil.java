/*
 * Copies a transferred file into a fixed hybrid-app directory under a new name built from the
 * product ID and the current time, keeping the source file's extension. copyTransferToHdd first
 * calls makeFile, which sets mDestFilePath and creates the empty target, then hands that path to
 * the inherited copyTransfer. getDestinationPath later reports the same field, and deleteAllFiles
 * empties the directory.
 */
package jp.co.velralio.advop.serverinstallui.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class HybridAppFileIOUtil extends FileIOUtil {
	private static final String TAG = "Inst:Srv:HybridIOUtil";
	private static final String DEST_DIRECTORY_PATH = "/mnt/hdd/jp.co.velralio.advop.installer/hybridapps";

	private String mDestFilePath;

	public boolean copyTransferToHdd(String transferFrom, String productId) throws IOException {
		Log.d(TAG, "copyTransfer");

		boolean result = false;
		String extention = "";

		// The extension is the text after the last dot of the file name: "pkg.apk" gives "apk".
		// With no dot in the name it is empty and the file gets no extension.
		int extIndex = transferFrom.lastIndexOf(".");
		// A dot that comes before the last separator belongs to a directory name, as in
		// "/a.b/pkg", so that case also gives no extension.
		if (extIndex == -1 || extIndex < transferFrom.lastIndexOf(File.separator)) {
			extention = "";
		} else {
			extention = transferFrom.substring(extIndex + 1);
		}
		if (makeFile(productId, extention)) {
			copyTransfer(transferFrom, mDestFilePath);
			result = true;
		} else {
			Log.e(TAG, "copyTransfer failed");
		}

		return result;
	}

	private boolean makeFile(String productId, String ext) {
		Log.d(TAG, "makeFile");

		boolean result = false;
		if (ext.length() > 0) {
			ext = "." + ext;
		}

		// The name is the product ID, an underscore, the epoch milliseconds and the extension:
		// "P1" at 1000 ms with "apk" gives "<dir>/P1_1000.apk". The field is set before creation
		// is tried, so it holds this path even when creation fails.
		mDestFilePath = DEST_DIRECTORY_PATH + "/" + productId + "_"
				+ new Date().getTime() + ext;
		File file = new File(mDestFilePath);
		File dir = new File(DEST_DIRECTORY_PATH);

		if (!file.exists()) {
			try {
				dir.mkdirs();

				if (file.createNewFile()) {
					result = true;
				}
			} catch (IOException e) {
				Log.e(TAG, mDestFilePath + " createNewFile fail");
			}

		} else {
			// A file already at that path counts as success and is reused.
			result = true;
		}

		return result;
	}

	public boolean deleteAllFiles() {
		Log.d(TAG, "deleteAllFiles");

		boolean result = true;
		File dir = new File(DEST_DIRECTORY_PATH);

		if (dir.exists() && dir.isDirectory()) {
			for (File file : dir.listFiles()) {
				if (!file.delete()) {
					Log.e(TAG, file.getName() + " delete fail");
					result = false;
					// Deletion stops at the first file that cannot be removed, so the remaining
					// files stay and the result is false.
					break;
				}
			}
		}

		return result;
	}

	public String getDestinationPath() {
		Log.d(TAG, "getDestinationPath");
		// Null until makeFile has run at least once.
		return mDestFilePath;
	}

}
