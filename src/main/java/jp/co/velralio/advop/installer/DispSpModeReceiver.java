/*
 * Receives the SP mode display broadcast and records in a static flag, shared across the process,
 * whether its disp extra is "on". It then hands the same intent to each registered listener. Other
 * code reads the flag through isVisibleSpMode, and listeners are added and removed per receiver
 * instance.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DispSpModeReceiver extends BroadcastReceiver {

    public static String ACTION_DISP_SP_INFO = "jp.co.velralio.advop.legacy.DISP_SP_INFO";

    public static final String KEY_DISP = "disp";
    public static final String DISP_ON = "on";
    public static final String DISP_OFF = "off";

    private static final String TAG = "Inst:DispSpModeRcv";

    private static boolean isVisibleSpMode = false;

    private List<DispSpModeListener> listeners = new ArrayList<DispSpModeListener>();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive" + intent.getAction());

        String state = intent.getStringExtra(KEY_DISP);

        // Anything other than exactly "on", including a missing extra, counts as not visible.
        if (DISP_ON.equals(state)) {
            setVisibleSpMode(true);
        } else {
            setVisibleSpMode(false);
        }

        // Listeners run after the flag is updated, so a listener that reads isVisibleSpMode sees
        // the new state.
        for (DispSpModeListener listener : listeners) {
            listener.onReceiveDispSpMode(intent);
        }
    }

    private synchronized static void setVisibleSpMode(boolean isVisible){
        isVisibleSpMode = isVisible;
    }

    public static boolean isVisibleSpMode(){
        return isVisibleSpMode;
    }

    public void registListener(DispSpModeListener listener){
        listeners.add(listener);
    }

    /**
     * remove drops only the first occurrence, so a listener that was added twice stays registered
     * once.
     */
    public void unregistListener(DispSpModeListener listener){
        if(listeners.contains(listener)){
            listeners.remove(listener);
        }
    }

    public interface DispSpModeListener {
        public void onReceiveDispSpMode(Intent intent);
    }

}
