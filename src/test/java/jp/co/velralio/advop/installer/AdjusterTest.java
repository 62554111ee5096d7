/*
 * Drives Adjuster under Robolectric. started() registers a local receiver that collects
 * ACTION_LOCAL_ARBITATION_FINISH intents and a global receiver that answers the suppress request,
 * then starts an Adjuster for com.example.app. Each test feeds outcomes through receiveResult and
 * idles the main looper so that posted broadcasts arrive before finished is counted.
 */
package jp.co.velralio.advop.installer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdjusterTest {

    /**
     * The local receiver fills this list on the main looper, one entry per finish broadcast; it is
     * read only after idling.
     */
    private final List<Intent> finished = new ArrayList<>();

    private Adjuster started() {
        Context context = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter(Adjuster.ACTION_LOCAL_ARBITATION_FINISH));
        // the component asked by ArbitrationTask refuses, so only the test's own results let it finish
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Writes into the ordered broadcast's result extras, so the request
                // ArbitrationTask sends comes back with RESULT false.
                getResultExtras(true).putBoolean("RESULT", false);
            }
        }, new IntentFilter("jp.co.velralio.isdk.sdkservice.install.SYS_REQ_SUPPRESS"));
        Adjuster adjuster = new Adjuster(context, new Intent().putExtra("PACKAGE_NAME", "com.example.app"));
        adjuster.start();
        return adjuster;
    }

    @Test
    public void acceptFinishesWithTrueAndKeepsTheRequestExtras() {
        Adjuster adjuster = started();
        // One REJECT below the retry limit does not finish the adjuster, so nothing has been
        // broadcast yet.
        adjuster.receiveResult(Adjuster.REJECT);
        assertTrue(finished.isEmpty());
        adjuster.receiveResult(Adjuster.ACCEPT);
        // A second ACCEPT after the first must not cause a second finish; the size check of 1
        // below catches a duplicate.
        adjuster.receiveResult(Adjuster.ACCEPT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.size());
        assertTrue(finished.get(0).getBooleanExtra("RESULT", false));
        assertEquals("com.example.app", finished.get(0).getStringExtra("PACKAGE_NAME"));
    }

    @Test
    public void givesUpWithFalseAfterTheLastRetry() {
        Adjuster adjuster = started();
        // Exactly MAX_RETRY_COUNT rejections use up the retries. The ACCEPT that follows is
        // expected to change nothing: one finish, carrying false.
        for (int i = 0; i < Adjuster.MAX_RETRY_COUNT; i++) {
            adjuster.receiveResult(Adjuster.REJECT);
        }
        shadowOf(Looper.getMainLooper()).idle();
        adjuster.receiveResult(Adjuster.ACCEPT);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, finished.size());
        assertEquals(false, finished.get(0).getBooleanExtra("RESULT", true));
    }
}
