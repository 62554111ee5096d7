/*
 * No-op install-file variant returned when application info cannot be built from the file; each
 * hook only writes a debug log.
 */
package jp.co.velralio.advop.install.util;

import android.util.Log;

public class NullInstallFile implements InstallFile {

    private static final String TAG = "Inst:NullFile";

    @Override
    public void preprocess() {
        Log.d(TAG, "NullFile, do nothing");
    }

    @Override
    public void postprocess() {
        Log.d(TAG, "NullFile, do nothing");
    }

}
