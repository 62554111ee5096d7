/*
 * Broadcast receiver that sets a process-wide forcing-transition flag for any intent delivered to
 * it, whatever its action. It then calls each listener registered on this instance. The flag is
 * static and is only ever set to true, so once any instance receives a broadcast,
 * isForcingTranstion keeps reporting true. Listeners are stored per instance in a plain list.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AdvopOwnerForceTransitionReceiver extends BroadcastReceiver {

    public static String ACTION_ADVOP_OWNER_FORCE_TRANSITION = "jp.co.velralio.advop.legacy.ADVOP_OWNER_FORCE_TRANSITION";

    private static String TAG = "Inst:OwnForceTransRcv";
    private static boolean isForcingTransition = false;
    private List<AdvopOwnerForceTransitionListener> listeners = new ArrayList<AdvopOwnerForceTransitionListener>();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive" + intent.getAction());

        setForcingTransition(true);

        // Listeners run one after another on the thread that calls onReceive.
        for (AdvopOwnerForceTransitionListener listener : listeners) {
            listener.onReceiveForceTranstion();
        }
    }

    public static boolean isForcingTranstion() {
        return isForcingTransition;
    }

    private static synchronized void setForcingTransition(
            boolean isForceTranstion) {
        isForcingTransition = isForceTranstion;
    }

    /**
     * Duplicates are not checked, so registering the same listener twice gives two callbacks per
     * broadcast.
     */
    public void registListener(AdvopOwnerForceTransitionListener listener) {
        listeners.add(listener);
    }

    /**
     * List.remove drops only the first equal entry, so a listener registered twice still remains
     * once after a single call.
     */
    public void unregistListener(AdvopOwnerForceTransitionListener listener) {
        if (listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public interface AdvopOwnerForceTransitionListener {

        void onReceiveForceTranstion();
    }

}
