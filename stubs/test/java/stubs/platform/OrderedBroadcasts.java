// Stands for Android's ordered-broadcast queue: the platform copies an intent when it is sent and
// hands ordered broadcasts to their receivers one after another. Robolectric keeps the sender's
// Intent and starts every ordered broadcast at once, setting a receiver's pending result as soon as
// the step before it ended, so two in flight to one receiver end each other ("Broadcast already
// finished"). Registered for every run by the shadows key of src/test/resources/robolectric.properties.
package stubs.platform;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayDeque;
import java.util.Deque;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The ordered sends the app uses (no AsUser form): each goes out with a copy of the intent and of
 * the initial extras, and only after the chain of the one before it ended, i.e. after its result
 * receiver ran, or after its last receiver when the sender gave none (a receiver that does nothing
 * then closes the chain). The final step runs on a {@link LastStep} handler, which sends the next
 * one; an abort, which makes Robolectric skip the result receiver, ends the chain as well.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class OrderedBroadcasts extends ShadowContextImpl {

    /** the sends waiting for the chain in flight to end, each by its final step */
    private static final Deque<LastStep> sQueue = new ArrayDeque<LastStep>();
    /** the final step of the chain in flight, or null */
    private static LastStep sInFlight;
    /** the application the queue belongs to: each test has its own */
    private static Application sOwner;

    @Implementation
    protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        sendOrderedBroadcast(intent, receiverPermission, null, null, 0, null, null);
    }

    @Implementation
    protected void sendOrderedBroadcast(Intent intent, final String receiverPermission,
            BroadcastReceiver resultReceiver, Handler scheduler, final int initialCode,
            final String initialData, Bundle initialExtras) {
        final Intent copy = new Intent(intent);
        final Bundle extras = initialExtras == null ? null : new Bundle(initialExtras);
        final BroadcastReceiver last = resultReceiver != null ? resultReceiver : new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent broadcast) {
            }
        };
        final LastStep step = new LastStep(scheduler != null ? scheduler.getLooper() : Looper.getMainLooper());
        step.send = new Runnable() {
            @Override
            public void run() {
                sendNow(copy, receiverPermission, last, step, initialCode, initialData, extras);
            }
        };
        synchronized (sQueue) {
            if (sOwner != RuntimeEnvironment.getApplication()) {
                // Robolectric calls the resetters of its own shadows only
                reset();
                sOwner = RuntimeEnvironment.getApplication();
            }
            sQueue.add(step);
        }
        next(null);
    }

    private void sendNow(Intent intent, String receiverPermission, BroadcastReceiver resultReceiver,
            Handler scheduler, int initialCode, String initialData, Bundle initialExtras) {
        super.sendOrderedBroadcast(intent, receiverPermission, resultReceiver, scheduler, initialCode,
                initialData, initialExtras);
    }

    /** Drops the waiting sends and forgets the chain in flight. */
    public static void reset() {
        synchronized (sQueue) {
            sQueue.clear();
            sInFlight = null;
            sOwner = null;
        }
    }

    /**
     * After the chain that {@code ended} closed (null: none), sends the next waiting broadcast
     * unless a chain is still in flight.
     */
    private static void next(LastStep ended) {
        LastStep step;
        synchronized (sQueue) {
            if (ended != null) {
                if (ended != sInFlight) {
                    // a chain of an earlier test
                    return;
                }
                sInFlight = null;
            }
            if (sInFlight != null || sQueue.isEmpty()) {
                return;
            }
            step = sQueue.poll();
            sInFlight = step;
        }
        step.send.run();
    }

    /** Runs the final step of a chain on the sender's looper, then the next send. */
    private static final class LastStep extends Handler {

        /** hands the broadcast to Robolectric, with this as the final step's handler */
        Runnable send;

        LastStep(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            try {
                super.dispatchMessage(msg);
            } finally {
                next(this);
            }
        }
    }
}
