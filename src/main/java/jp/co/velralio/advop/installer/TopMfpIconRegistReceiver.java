/*
 * On each received broadcast, starts three pieces of work and returns at once. A background thread
 * waits ten seconds and then starts the firmware validation check service. The language pack
 * validation service starts immediately. The event service also starts immediately and receives a
 * copy of the incoming action and extras.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import jp.co.velralio.advop.installer.event.EventHandleService;
import jp.co.velralio.advop.langinstaller.ValidateLanguageService;

/**
 * Receives the TopMfp icon registration notification.
 *
 */
public class TopMfpIconRegistReceiver extends BroadcastReceiver{
private static final String TAG = "Inst:TopMfpIcon";

	/**
	 * Delay in milliseconds used by Thread.sleep.
	 */
	private static final long TEN_SECOND = 10 * 1000;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "onReceive" + intent.getAction());

		// Wait 10 seconds, then start the firmware validation check service
		WaitStartFirmValidationThread waitStartFirmValidatin = new WaitStartFirmValidationThread(context);
		// The wait runs on its own thread so onReceive does not block for ten seconds.
		waitStartFirmValidatin.start();

		// Start the language pack validation service
		startValidateService(context);

		// Start the event service
		startEventService(context, intent);
	}

	private void startValidateService (Context context) {
		Intent intent = new Intent(context, ValidateLanguageService.class);
		context.startService(intent);
	}

	private void startEventService (Context context, Intent extraIntent) {
		Intent intent = new Intent(context, EventHandleService.class);
		// Copying the extras and the action lets EventHandleService handle the same event that
		// reached this receiver.
		intent.putExtras(extraIntent);
		intent.setAction(extraIntent.getAction());
		context.startService(intent);
	}

	/**
	 * Static nested class, so it keeps only the Context it was given and no reference to the
	 * receiver.
	 */
	private static class WaitStartFirmValidationThread extends Thread {
		Context context;

		public WaitStartFirmValidationThread(Context con) {
			context = con;
		}

		@Override
		public void run() {
			try {
				// An interrupt only shortens the wait; the service is still started afterwards.
				Thread.sleep(TEN_SECOND);
			} catch (InterruptedException e) {
				// ignore
			}
			Intent intent = new Intent(context, FirmValidationCheckService.class);
			context.startService(intent);
		}

	}

};
