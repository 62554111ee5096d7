/*
 * Runs a repeated arbitration request. start moves WAITING to ASKING and schedules an
 * ArbitrationTask, given this Adjuster, every five seconds. receiveResult counts REJECT answers
 * until one is accepted or the retry limit passes. It then moves to FINISHED, sends a local
 * broadcast carrying the original intent extras plus a boolean RESULT, and cancels the timer. The
 * state checks turn calls made out of order into logged no-ops, so each Adjuster runs its cycle
 * only once.
 */
package jp.co.velralio.advop.installer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Timer;

public class Adjuster {
	public static final String ACTION_LOCAL_ARBITATION_FINISH = "jp.co.velralio.advop.installer.local.ARBITATION_FINISH";
	public static final int UPDATE = 0;
	public static final int UNINSTALL = 1;
	public static final boolean ACCEPT = true;
	public static final boolean REJECT = false;
	/**
	 * 36 retries at the 5000 ms interval span about 180 seconds.
	 */
	public static final int MAX_RETRY_COUNT = 36;
	private static final int INTERVAL= 5000;

	private static final String TAG = "Inst:Adj";
	private int count = 0;
	private Bundle bundle = null;
	Timer timer = null;
	Context activityContext;
	
	private State state;
	
	private enum State {
		WAITING,
		ASKING,
		FINISHED
	}
	
	public Adjuster(Context context, Intent intent) {
		Log.d(TAG, "new Adjuster");
		
		activityContext = context;
			
		// The extras may be null; they are copied back onto the finish broadcast.
		bundle = intent.getExtras();

		state = State.WAITING;
	}
	
	public void start() {
		Log.d(TAG, "start");
		
		if (state != State.WAITING) {
			Log.d(TAG, "STATE ERROR: state="+state+", action=start()");
			return;
		}
		
		Log.d(TAG, "WAITING->ASKING");
		state = State.ASKING;

        timer = new Timer();
        ArbitrationTask arbitrationTask = new ArbitrationTask(activityContext, this);
        // The first run has no delay, then it repeats every INTERVAL ms until receiveResult
        // cancels the timer.
        timer.schedule(arbitrationTask, 0, INTERVAL);
	}
	
	public void receiveResult(boolean resultCode) {
		if (state != State.ASKING){
			Log.d(TAG, "STATE ERROR: state="+state+", action=receiveResult()");
			return;
		}
		
		Log.d(TAG, "onReceive: resultCode="+(resultCode==REJECT?"REJECT":"ACCEPT")+", count="+count);
		
		// A REJECT only increments count while count is below 36. After 36 REJECTs, the next
		// answer finishes with RESULT false, even if that answer is ACCEPT, because the check
		// below tests count rather than resultCode.
		if ((resultCode == REJECT) && (count < MAX_RETRY_COUNT)) {
			Log.d(TAG, "ASKING->ASKING");
			count++;
			return;
		}
		
		Log.d(TAG, "ASKING->FINISHED");
		state = State.FINISHED;
		Intent intent = new Intent(ACTION_LOCAL_ARBITATION_FINISH);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		if (count >= MAX_RETRY_COUNT) {		
		    intent.putExtra("RESULT", false);
		} else {
		    intent.putExtra("RESULT", true);
		}
		LocalBroadcastManager.getInstance(activityContext).sendBroadcast(intent);
		// The state stays FINISHED after the reset, so a later start() is refused.
		count = 0;
		timer.cancel();
	}
	
	public Bundle getBundle() {
		return bundle;
	}
}
