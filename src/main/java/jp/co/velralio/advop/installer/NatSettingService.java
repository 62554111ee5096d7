/*
 * Reads the ethernet service's NAT state through reflection and passes it to
 * CatsClient.doNatSetting on a background thread, retrying until the call reports 1. onCreate
 * starts a Handler loop that restarts the service with NO_ACTION every WAKE_TIME ms. Such starts
 * do nothing, while starts with any other ACTION poll the state, mapping 1 to NAT_OFF and 2 to
 * NAT_ON. natSettingDoing keeps onStart from starting a second worker while one runs, and
 * natCatsSetValue and natSettingTimes pass the newest value and a reset try count to the running
 * worker.
 */
package jp.co.velralio.advop.installer;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.NatSettingResult;

public class NatSettingService extends Service {

	/**
	 * Delay in milliseconds between the self-restarts posted by serviceWakeUp.
	 */
	private static final int WAKE_TIME = 5000;
	// Polls of the NAT state, a second each, on the main thread: well under the 20 s in which
	// onStart must return
	private static final int NAT_STATE_POLL_MAX = 10;
	private static String NO_ACTION = "NO_ACTION";
	private static final String TAG = "Inst:NatSetSrv";
	private static final String ACTION_NAT_SET = "jp.co.velralio.advop.installer.NAT_SET_STATE";
	private static final String ACTION_PANEL_WAKUP = "jp.co.velralio.advop.legacy.PANEL_WAKEUP_INFO";
	private static final int NAT_OFF = 0;
	private static final int NAT_ON = 1;
	private Intent natSetState;
	CatsClient catsClient = null;

	NatSettingResult natCatsSetResult = null;

	private volatile int natCatsSetValue = 0;
	private volatile int natSettingTimes = 0;
	private boolean firstNatSet = false;
	private boolean natSettingDoing = false;
	private Handler wakeHandler = new Handler();
	/**
	 * Reposts itself after each restart, so once onCreate posts it, the restart repeats every
	 * WAKE_TIME ms. removeCallbacks first drops any pending copy, so only one stays queued.
	 */
	private final Runnable serviceWakeUp = new Runnable() {
		public void run() {
			Log.d(TAG,"import serviceWakeUp RUN start");
			Intent send_intent = new Intent(NatSettingService.this,NatSettingService.class);
			send_intent.putExtra("ACTION", NO_ACTION);
			startService(send_intent);
			wakeHandler.removeCallbacks(serviceWakeUp);
			wakeHandler.postDelayed(serviceWakeUp, WAKE_TIME);
		}
	};
	


	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		catsClient = new CatsClient(20000);
		natCatsSetResult = new NatSettingResult();
		wakeHandler.postDelayed(serviceWakeUp, WAKE_TIME);

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		Integer natSettingValue = -1;
		// A null intent counts as NO_ACTION, so only starts that carry an ACTION extra reach the
		// NAT query.
		String intentAction = (intent != null) ? intent.getStringExtra("ACTION") : NO_ACTION;

		Log.i(TAG, "onStart ACTION=" + intentAction + "firstNaSet:"
				+ firstNatSet);
		if(!intentAction.equals(NO_ACTION)){
		/* ネットワーク情報取得Serviceへのservice取得 */
		Object mEthernetmanager = getSystemService("ethernet");

		Method getEthSt = null;
		// Starting at 0 makes the poll loop run at least once.
		natSettingValue = 0;
		int natStatePolls = 0;
		// Poll the NAT state via reflection until a positive value is returned, at most
		// NAT_STATE_POLL_MAX times
		while(0 >= natSettingValue && natStatePolls++ < NAT_STATE_POLL_MAX){
			try {
				getEthSt = mEthernetmanager.getClass().getMethod("getNatState");
			} catch (SecurityException e) {
				Log.e(TAG, "<SecurityException>", e);
			} catch (NoSuchMethodException e) {
				Log.e(TAG, "<NoSuchMethodException>", e);
			}

			try {
				natSettingValue = (Integer)getEthSt.invoke(mEthernetmanager);
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "<IllegalArgumentException>", e);
			} catch (IllegalAccessException e) {
				Log.e(TAG, "IllegalAccessException", e);
			} catch (InvocationTargetException e) {
				Log.e(TAG, "InvocationTargetException", e);
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(TAG, "<InterruptedException>", e);
			}
		}
		// For example, a polled 2 sets natCatsSetValue to NAT_ON. Another positive value, such as
		// 3, only logs a warning, and the last natCatsSetValue is sent again.
		if(natSettingValue == 1){
			natCatsSetValue =  NAT_OFF;
		}else if(natSettingValue == 2){
			natCatsSetValue =  NAT_ON;
		}else{
			Log.w(TAG, "natSettingValue error!! natSettingValue=" + natSettingValue);
		}
		// A state still unknown after the polls sets nothing
		if (0 >= natSettingValue) {
			return;
		}
		
		Log.d(TAG, "natSettingValue =" + natCatsSetValue);
		Log.d(TAG, "natSettingDoing =" + natSettingDoing);
		// Only a start with no worker running launches one; other starts take the else branch.
		if (natSettingDoing == false) {
			natSettingDoing = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "nat Set Run Start natSettingDoing="+natSettingDoing+" natSettingTimes= "+natSettingTimes);
					natSettingTimes = 0;
					boolean catsSetRet = false;
					// Up to 30 tries, each after a 3 s sleep, so about 90 s plus call time before
					// giving up. natCatsSetValue is read on each try, so a newer state from
					// onStart is used.
					while (catsSetRet != true && natSettingTimes < 30) {

						try {
							Thread.sleep(3000);
							natCatsSetResult = catsClient
									.doNatSetting(natCatsSetValue);
							if (natCatsSetResult != null) {
								int natSetRet = natCatsSetResult.getResult();
								Log.i(TAG, "try cats nat setting"
										+ natSettingTimes + " times natRet="
										+ natSetRet);
								if (natSetRet == 1) {
									catsSetRet = true;
									firstNatSet = true;
								}
							} else {
								Log.i(TAG,
										"try cats nat setting" + " natRet= null");
							}
						} catch (IOException e) {
							Log.e(TAG, "<IOException>", e);
							catsSetRet = false;
						} catch (InterruptedException e) {
							Log.e(TAG, "<InterruptedException>", e);
							catsSetRet = false;
						}
						natSettingTimes++;
					}
					// Cleared on every exit, whether by success or by running out of tries, so the
					// next ACTION start can launch a worker.
					natSettingDoing = false;
				}
			}).start();

		} else {
			// Resetting the count gives the running worker up to 30 more tries.
			natSettingTimes = 0;			
		}
		}
	
	}

	
}
