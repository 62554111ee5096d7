/*
 * Fallback event for unrecognized actions; running it only writes a warning log.
 */
package jp.co.velralio.advop.installer.event;

import android.util.Log;

public class NullEvent implements InstallerEvent{

    private static final String TAG = "Inst:NullInstEv";

    @Override
    public void execute(){
        Log.w(TAG, "Failed to find request event");
    }
}
