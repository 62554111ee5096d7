/*
 * Measures free space on the data partition less a fixed 500 MiB reserve. It then checks that
 * space against twice an install size and shows an error dialog on shortfall. Callers pass the
 * result of getInternalMemoryAvailableSize into checkMemory.
 */
package jp.co.velralio.advop.serverinstallui.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.File;

import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstallui.requester.CheetahRequester;

public class MemoryUtil {
	private final static String TAG = "Inst:Srv:MemoryUtil";

	ISdkActivationLogger logger = null;
	Context con = null;
	CheetahRequester requester = null;
	/**
	 * 500 × 1024 × 1024 = 524,288,000 bytes, which still fits in an int.
	 */
	private static final int reserveSize = 500 * 1024 * 1024;	//単位はByte
	/**
	 * Factor applied to the install size before comparing it with free space.
	 */
	private static final int internalMemoryMultiple = 2;

	public MemoryUtil(ISdkActivationLogger logger, Context con) {
		this.logger = logger;
		this.con = con;
	}

	/**
	 * 内部メモリの空き容量を取得する
	 *
	 * @return 内部メモリの空き容量（Byte単位）
	 */
	public long getInternalMemoryAvailableSize() {

		long size = 0;
		// -1 is returned when the data directory is unavailable.
		size = -1;

		File path = Environment.getDataDirectory();
		if (path != null) {
			StatFs stat = new StatFs(path.getPath());
			long blockSize = stat.getBlockSize();
			long availableBlocks = stat.getAvailableBlocks();

			// Block size times available blocks gives free bytes. Subtracting the reserve can make
			// the result negative, which then fails every check in checkMemory.
			size = blockSize * availableBlocks - reserveSize;
		}
		return size;
	}

	/**
	 * メモリにインストール可能なサイズかチェックする。
	 *
	 * @param memoryInternalSize 内部メモリの空き容量
	 * @param fileSize インストールサイズ
	 * @return true: インストール可能、false: 容量不足
	 */
	public boolean checkMemory(long memoryInternalSize, int fileSize) {
		boolean canInstall = true;
		Log.i(TAG,"InternalMem free: "
				+ memoryInternalSize + ", Install Size : " + fileSize + ", Install Size(Multiple) : " + internalMemoryMultiple);

		// The cast to long keeps the doubling from overflowing int. With fileSize 300,000,000 and
		// 500,000,000 bytes free, 600,000,000 exceeds the free space, so the dialog is shown and
		// false is returned.
		if ((long) fileSize * internalMemoryMultiple > memoryInternalSize) {
			AlertDialog.Builder alert = new AlertDialog.Builder(con);
			alert.setTitle(con.getString(R.string.inst_srv_error));
			alert.setMessage(con.getString(R.string.not_enough_memory));
			// The OK button has an empty listener, so pressing it only dismisses the dialog.
			alert.setPositiveButton(R.string.inst_srv_bt_ok,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			alert.show();
			canInstall = false;
		}
		return canInstall;
	}

}
