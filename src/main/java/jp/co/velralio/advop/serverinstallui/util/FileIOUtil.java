/*
 * File helpers used around installation: copying files and asset entries, creating and recursively
 * deleting directories, extracting zip archives, and picking an APK or DALP file out of a package.
 * decode extracts every entry under outDir, passing each entry name through resolveEntryFile
 * first, and reports any failure as false instead of throwing. fetchApkFileFromZip and
 * fetchDalpFileFromZip choose what to do by file extension, using the isApkFile and isZipFile
 * checks, and hand zip archives to UnZipUtil. The extension checks also require a readable regular
 * file.
 */
package jp.co.velralio.advop.serverinstallui.util;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.velralio.advop.serverinstall.util.UnZipUtil;
import jp.co.velralio.advop.serverinstallui.ServerInstallLogger;

import org.xml.sax.SAXException;

public class FileIOUtil {

	private static final String TAG = "Inst:Srv:IOUtil";

	/**
	 * srcから receiverへファイルを転送する
	 *
	 * @param src
	 * @param receiver
	 * @throws IOException
	 */
	public static void copyTransfer(String src, String receiver)
			throws IOException {
		Log.i(TAG, "copyTransfer:" + src + " to " + receiver);
		// Opening the destination stream truncates the file, so copying a path onto the same path
		// string would empty the source before it is read; equal strings therefore return early.
		if (src.equals(receiver)) {
			return;
		}

		FileInputStream fis = new FileInputStream(src);
		FileChannel srcChannel = fis.getChannel();
		FileOutputStream fos = null;
		FileChannel dstChannel = null;
		try {
			fos = new FileOutputStream(receiver);
			dstChannel = fos.getChannel();
			// Copies the whole source through the channels, from position 0 for size() bytes. The
			// finally block closes the channels and streams even when the copy throws.
			srcChannel.transferTo(0, srcChannel.size(), dstChannel);
		} finally {
			if (srcChannel != null) {
				srcChannel.close();
			}
			if (dstChannel != null) {
				dstChannel.close();
			}
			if (fis != null) {
				fis.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
	}

	/**
	 * pathからディレクトリを作る
	 *
	 * @param path
	 */
	public static boolean makeDirectory(String path) {
		Log.d(TAG, "makeDirectory");
		File dirObj = new File(path);
		// Returns true when the path already exists or mkdirs creates it, and false only when
		// creation fails.
		if (!dirObj.exists() && !dirObj.mkdirs()) {
			Log.e(TAG, "mkdirs fail");
			return false;
		}
		return true;
	}

	/**
	 * srcから receiverへファイルを転送する
	 *
	 * @param am
	 * @param receiver
	 * @param src
	 * @throws IOException
	 */
	public static void copyTransferFromAssets(AssetManager am, String receiver,
			String src) throws IOException {

		InputStream la = am.open(src);
		FileOutputStream fos = null;
		// Copies in 4 KB chunks until read returns -1 at the end of the asset.
		int DEFAULT_BUFFER_SIZE = 1024 * 4;
		byte[] b = new byte[DEFAULT_BUFFER_SIZE];
		int n;

		try {
			fos = new FileOutputStream(receiver);
			while (-1 != (n = la.read(b))) {
				fos.write(b, 0, n);
			}
		} finally {
			if (fos != null) {
				fos.close();
			}
			if (la != null) {
				la.close();
			}
		}
	}

	public static void deleteDirectory(String path) {
		File directory = new File(path);
		recursiveDeleteFile(directory);
	}

	/**
	 * Deletes depth first, removing children before their directory, because delete does not
	 * remove a non-empty directory. A missing path does nothing.
	 */
	private static void recursiveDeleteFile(File file) {
		// ファイルやディレクトが存在しない場合
		if (!file.exists()) {
			return;
		}

		// ディレクトリの場合
		if (file.isDirectory()) {
			// 子供のファイル・ディレクトリに対して、同じ動作を繰り返す
			for (File f : file.listFiles()) {
				recursiveDeleteFile(f);
			}
		}
		// 自分自身を消す
		file.delete();
	}

	/**
	 * zipファイルを展開する
	 *
	 * @param zipFile
	 * @param outDir
	 */
	public static boolean decode(File zipFile, File outDir) {
		FileInputStream fis = null;
		ZipInputStream zis = null;
		FileOutputStream fos = null;

		try {
			fis = new FileInputStream(zipFile);
			zis = new ZipInputStream(fis);
			ZipEntry zipentry = null;
			while ((zipentry = zis.getNextEntry()) != null) {
				String entryName;
				File desFile;
				if (zipentry.isDirectory()) {
					entryName = zipentry.getName();
					desFile = resolveEntryFile(outDir, entryName);
					desFile.mkdirs();
				} else {
					entryName = zipentry.getName();
					desFile = resolveEntryFile(outDir, entryName);
					// Parent directories are created for each file because an archive may list a
					// file without a separate entry for its directory.
					File tempDesFile = desFile.getParentFile();
					tempDesFile.mkdirs();
					fos = new FileOutputStream(desFile);

					int size = 0;
					final int size2 = 256;
					byte[] buf = new byte[size2];
					while ((size = zis.read(buf)) > 0) {
						fos.write(buf, 0, size);
					}
					fos.close();
					fos = null;
				}
				zis.closeEntry();
			}
			zis.close();
		} catch (Exception ex) {
			Log.e(TAG, "Failed to open zip file", ex);
			return false;
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception ex) {
					Log.w(TAG, "Failed to close InputStream", ex);
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ex) {
					Log.w(TAG, "Failed to close OutputStream", ex);
				}
			}
		}

		return true;
	}

	/**
	 * Rejects an entry whose canonical path lies outside outDir. For outDir /data/out, entry
	 * "../x" resolves to /data/x and throws, while "a/b" resolves to /data/out/a/b and is
	 * accepted.
	 */
	private static File resolveEntryFile(File outDir, String entryName)
			throws IOException {
		File desFile = new File(outDir, entryName);
		String basePath = outDir.getCanonicalPath();
		String targetPath = desFile.getCanonicalPath();
		// The trailing separator stops a sibling such as /data/outside/f from passing the prefix
		// test for /data/out.
		String basePrefix = basePath.endsWith(File.separator) ? basePath
				: basePath + File.separator;
		if (!targetPath.equals(basePath) && !targetPath.startsWith(basePrefix)) {
			throw new IOException("Zip entry is outside of the output directory: "
					+ entryName);
		}
		return desFile;
	}

	public static File fetchApkFileFromZip(File dalpFile) throws IOException {

		// An .apk is returned unchanged, and a .zip yields the first file that
		// UnZipUtil.loadApkFile returns. Anything else, including an unreadable file, throws
		// IllegalArgumentException.
		if (isApkFile(dalpFile)) {
			Log.i(TAG, dalpFile.getName() + "is already apkFile");
			return dalpFile;
		} else if (isZipFile(dalpFile)) {

			UnZipUtil unZipUtil = new UnZipUtil(new ServerInstallLogger());
			List<File> ret = unZipUtil.loadApkFile(dalpFile.getPath());
			return ret.get(0);
		} else {
			Log.e(TAG, dalpFile.getName() + " is neither zip nor apk");
			throw new IllegalArgumentException();
		}
	}

	public static File fetchDalpFileFromZip(File dalpFile) throws IOException,
			SAXException, ParserConfigurationException {

		if (isZipFile(dalpFile)) {

			UnZipUtil unZipUtil = new UnZipUtil(new ServerInstallLogger());
			File ret = unZipUtil.loadDalpFile(dalpFile.getPath());
			return ret;
		} else {
			Log.e(TAG, dalpFile.getName() + "is not zipFile");
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The extension check is case-sensitive, so "APP.APK" does not count as an APK.
	 */
	public static boolean isApkFile(File file) {
		return file.isFile() && file.canRead()
				&& file.getPath().endsWith(".apk");
	}

	public static boolean isZipFile(File file) {
		return file.isFile() && file.canRead()
				&& file.getPath().endsWith(".zip");
	}

	public static boolean isDalpFile(File file) {
		return file.isFile() && file.canRead()
				&& file.getPath().endsWith(".dalp");
	}

}
