package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * Receives broadcast and starts package install service if package update is needed.
 * <h3>Class Abstract</h3>
 */
public class PackageInstallServiceRebootReceiver extends BroadcastReceiver {

    private static final String TAG = "Inst:PkgInstRebootRcv";
    private static final String GRIFFIN_PKG_UPDATE_PATH = "/hdd/ts/firm/CheetahDir/";
    private static final String KEY_EXTRA_PATH = "path";
    private static final String KEY_EXTRA_MODE = "mode";
    /** Package install service start mode: Unknown mode. */
    public static final int UPDATE_MODE_UNKNOWN = -1;

    /**
     * Check package update state and start package install service if package update is needed.
     */
    @Override
    public void onReceive(Context context, Intent intent)  {
        Log.i(TAG, intent.getAction());

        SharedPreferences sp = context.getSharedPreferences("package",   0);
        // A missing state counts as BEFORE_UPDATE, so the service starts only when UPDATE was
        // recorded before the reboot.
        int state = sp.getInt("state", PackageInstallService.State.BEFORE_UPDATE.getInt());

        if (state == PackageInstallService.State.UPDATE.getInt()) {
            // Both values come from the same "package" preferences. The defaults apply when they
            // were never stored: mode then becomes UPDATE_MODE_UNKNOWN (-1).
            String path = sp.getString(KEY_EXTRA_PATH, GRIFFIN_PKG_UPDATE_PATH);
            int mode = sp.getInt(KEY_EXTRA_MODE, UPDATE_MODE_UNKNOWN);
            Intent i = new Intent(context, PackageInstallService.class);
            i.putExtra(KEY_EXTRA_PATH, path);
            // The extras reuse the preference key names "path" and "mode".
            i.putExtra(KEY_EXTRA_MODE, mode);
            context.startService(i);
        }


    }

}
