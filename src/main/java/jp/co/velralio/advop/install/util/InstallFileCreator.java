/*
 * Picks the install-file variant that handles a given file. The file is first parsed into
 * application info. If parsing throws or yields null, a no-op variant is returned. Otherwise the
 * RIS variant is returned when the package name is listed in RIS_PACKAGES, and the plain Cheetah
 * variant for any other package.
 */
package jp.co.velralio.advop.install.util;

import android.content.Context;
import android.util.Log;

import java.io.File;

import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;

public class InstallFileCreator {

    private static final String TAG = "Inst:FileCreator";

    /**
     * Package names whose install files are handled as RIS packages.
     */
    public static final String[] RIS_PACKAGES = { // RIS package name
            "com.velralio.petra.a.fn.ra",
            "com.velralio.petra.s.package_sfm_cheetah_fullnative",
            "com.velralio.slnx.emb.print.fn",
            "com.velralio.slnx.app.reIniServletSop",
            "com.velralio.slnx.emb.devicemanager",
            "com.velralio.slnx.emb.bootstrap" };

    /**
     * Never returns null. A parse exception is logged and swallowed, so callers cannot tell a
     * failed parse apart from a package whose hooks do nothing.
     */
    public static InstallFile createInstallFile(Context context,
            File installFile) {
        CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(
                null);
        CheetahApplicationInfo app = null;

        try {
            app = doc.createCheetahApplicationInfo(context, installFile);
        } catch (Exception e) {
            Log.e(TAG, "Failed to create application info", e);
        }
        if (app == null) {
            return new NullInstallFile();
        }
        // Only the RIS variant receives the file and the parsed info, because only its preprocess
        // needs them.
        if (isRisPackage(app.getPackageName())) {
            return new RisInstallFile(installFile, app);
        }
        return new CheetahInstallFile();
    }

    /**
     * Exact, case-sensitive match against RIS_PACKAGES. A null name matches nothing, because
     * String.equals(null) is false.
     */
    public static boolean isRisPackage(String pkgName) {
        for (String pn : RIS_PACKAGES) {
            if (pn.equals(pkgName)) {
                return true;
            }
        }
        return false;
    }
}
