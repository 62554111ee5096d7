/*
 * Before a RIS package is installed, the install file is unpacked into a per-package directory
 * under /data/ricoh/extension. Files from nested folders are copied up to the top level, then
 * directories and APK/DALP files are removed. The result is kept only if at most three files
 * remain. A failed decode or too many files deletes the directory again, while a failed mkdir only
 * logs. The outcome is visible only in the log.
 */
package jp.co.velralio.advop.install.util;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.util.FileIOUtil;

public class RisInstallFile implements InstallFile {

    private static final String TAG = "Inst:RisInstFile";

    /**
     * Supplies the package name that selects the target directory.
     */
    private CheetahApplicationInfo mInfo;
    private File mInstallFile;

    public RisInstallFile(File f, CheetahApplicationInfo info) {
        mInstallFile = f;
        mInfo = info;
    }

    @Override
    public void preprocess() {
        // The boolean result is discarded, so a failed extraction does not stop the caller.
        storePreferenceFile(mInstallFile, mInfo.getPackageName());
    }

    @Override
    public void postprocess() {
        // do nothing.
    }

    /**
     * Extracts the install file into the package's extension directory.
     */
    private boolean storePreferenceFile(File appFile, String packageName) {
        boolean ret = false;
        File storeDir = new File("/data/ricoh/extension/" + packageName);
        // Any earlier contents are removed first, so files from a previous install do not survive
        // into the new one.
        if (storeDir.exists()) {
            // delete original one
            FileIOUtil.deleteDirectory(storeDir.getPath());
        }
        // create directory
        boolean isSuccessMakeDir = storeDir.mkdir();
        // File.mkdir creates only the last path level, so this branch is taken if the parent
        // extension directory does not exist; no cleanup follows.
        if (!isSuccessMakeDir) {
            Log.w(TAG, "Failed to mkdir:" + storeDir.getPath());
        } else {
            // unzip
            boolean isSuccessDecode = FileIOUtil.decode(appFile, storeDir);
            if (!isSuccessDecode) {
                Log.w(TAG, "Failed to decode : " + appFile.getName());
                deleteStoredDirectory(packageName);
            } else {
                File[] list = storeDir.listFiles();
                // move files
                try {
                    // Files at any depth are copied into storeDir itself. A copy error is logged,
                    // and processing continues with whatever was already copied.
                    fetchFiles(list, storeDir);
                } catch (IOException e) {
                    Log.w(TAG, "Failed to move files", e);
                }
                // ownerOnly is false, so every user gets read and execute (traverse) rights on the
                // directory.
                storeDir.setReadable(true, false);
                storeDir.setExecutable(true, false);

                // filter apk file and dalp file
                for (File file : storeDir.listFiles()) {
                    if (file.isDirectory()) {
                        // delete directory
                        FileIOUtil.deleteDirectory(file.getPath());
                    } else if (FileIOUtil.isApkFile(file)
                            || FileIOUtil.isDalpFile(file)) {
                        file.delete();
                    } else {
                        file.setExecutable(true, false);
                        file.setReadable(true, false);
                    }
                }
                // count files
                if (storeDir.listFiles() == null
                        || storeDir.listFiles().length > 3) {
                    Log.w(TAG, "It exceeds the maximum number of files");
                    deleteStoredDirectory(packageName);
                } else {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * fetch files to designated directory.
     */
    private void fetchFiles(File[] files, File outDir) throws IOException {
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    fetchFiles(file.listFiles(), outDir);
                } else {
                    // move file
                    FileIOUtil.copyTransfer(file.getPath(),
                            outDir.getPath() + "/" + file.getName());
                }
            }
        }
    }

    /**
     * Public and static, so a package's stored directory can be removed without an instance. It
     * does nothing when the directory is absent.
     */
    public static void deleteStoredDirectory(String packageName) {
        Log.i(TAG, "delete " + packageName + " stored file");
        // delete stored directory.
        File storeDir = new File("/data/ricoh/extension/" + packageName);
        if (storeDir.exists()) {
            FileIOUtil.deleteDirectory(storeDir.getPath());
        }
    }
}
