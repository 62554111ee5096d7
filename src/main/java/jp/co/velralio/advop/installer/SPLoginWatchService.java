/*
 * Runs a service-mode login session. On first start it registers three receivers and switches the
 * device to "ex_offline" in a background task. On a success code it locks screen transitions and
 * the back button, starts a 5-second keep-alive timer and asks for the certification state. The
 * static islogin flag and the instance flag spLoginFinish gate each step: once a broadcast sets
 * spLoginFinish, doAfterCare cancels the timer and runs an "online" task whose callback unlocks
 * the screen and stops the service. Offline stop and restart broadcasts change the device mode
 * mid-session and answer with result broadcasts, while controlHomeKey is a standalone static
 * helper for a sysfs home-key switch.
 */
package jp.co.velralio.advop.installer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AppliOfflineExecute;
import jp.co.velralio.advop.installer.zoo.AppliOfflineUtil;

/**
 * SPログイン監視サービス
 */
public class SPLoginWatchService extends Service {
    //-------------------------------------------------------------------------
    //定数
    /**ログクラス文字列指定*/
    private static final String TAG = "Inst:SPLgWSrv";
    //アクション
    private static final String ACTION_KEY_REJECT
    = "jp.co.velralio.advop.legacy.ENABLE_KEY_REJECT";
    /**
     * Sent as an ordered broadcast with extra "enabled": false after a successful login and true
     * in ServiceLogoutCallback.
     */
    private static final String ACTION_FORCE_TRANSITION
    = "jp.co.velralio.advop.legacy.ENABLE_FORCE_TRANSITION";
    private static final String JP_CO_RICOH_ADVOP_LEGACY_SUPPRESS_INFO
    = "jp.co.velralio.advop.legacy.SUPPRESS_INFO";
    private static final String JP_CO_RICOH_ADVOP_AUTH_CER_STATE_SYS
    = "jp.co.velralio.advop.auth.CER_STATE_SYS";
    private static final String JP_CO_RICOH_ADVOP_MONITORSERVICE_SUPPRESS_INFO
    = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";
    /**
     * Sent as an ordered broadcast with extra "back_enabled", false on login and true on logout,
     * alongside ACTION_FORCE_TRANSITION.
     */
    private static final String ACTION_FORCE_BACKBUTTON
    = "jp.co.velralio.advop.settings.button_change";
    private static final String ACTION_DISABLE_DISP_CHANGE
    = "jp.co.velralio.advop.monitorservice.SET_DISABLE_DISP_CHANGE";
    private static final String JP_CO_RICOH_ADVOP_AUTH_CER_STATE_ASK
    = "jp.co.velralio.advop.auth.CER_STATE_ASK";
    /**
     * The STOP and RESTART actions are received by OfflineBroadcastReceiver; the two RES_ actions
     * are the replies, each carrying a boolean under KEY_RESULT.
     */
    public static final String ACTION_STOP_SERVICE_OFFLINE
    = "jp.co.velralio.advop.installer.STOP_SERVICE_OFFLINE";
    public static final String ACTION_RESTART_SERVICE_OFFLINE
    = "jp.co.velralio.advop.installer.RESTART_SERVICE_OFFLINE";
    public static final String ACTION_RES_STOP_SERVICE_OFFLINE
    = "jp.co.velralio.advop.installer.RES_STOP_SERVICE_OFFLINE";
    public static final String ACTION_RES_RESTART_SERVICE_OFFLINE
    = "jp.co.velralio.advop.installer.RES_RESTART_SERVICE_OFFLINE";
    //Intent Extra
    public static final String KEY_RESULT = "result";
    /**
     * These three extras build the CER_STATE_ASK request sent after login: kind "sys" plus
     * isInstFinalCheck true, which CerStateResultReceiver reads back.
     */
    private static final String EXTRA_VALUE_CER_STATE_SYS = "sys";
    private static final String EXTRA_CER_STATE_ASK_KIND = "kind";
    private static final String IS_FINAL_CHECK = "isInstFinalCheck";
    /** Intent extra 名：アプリ名 */
    private static final String INTENT_EXTRA_APP_NAME = "appli_name";
    /** Intent extra 名：タイトルの戻るボタン有効指定 */
    private static final String INTENT_EXTRA_ENABLE_TITLE_BACK
    = "ENABLE_TITLE_BACK";
    /** Intent extra 名：有効/無効状態指定のキー名 */
    private static final String INTENT_EXTRA_DISABLE = "disable";
    private static final String BACK_ENABLED = "back_enabled";
    private static final String ENABLED = "enabled";

    /**
     * Default home-key switch path; controlHomeKey uses HOMEKEY_FILE_PATH_G2 instead when SDK_INT
     * is 17 or higher.
     */
    public static final String HOMEKEY_FILE_PATH
    = "/sys/devices/platform/mfppanel_keypad/home_key_en";
    private static final String ANDROID_SETTINGS_SETTINGS
    = "android.settings.SETTINGS";
    /**
     * The keep-alive timer ticks every WAKE_TIME ms and sends "go_on" once ticks times WAKE_TIME
     * reaches GO_ON_INTERVAL, so on every 12th tick (12 × 5000 = 60000).
     */
    private static final int GO_ON_INTERVAL = 60 * 1000;
    private static final int WAKE_TIME = 5000;

    /** MACTide G2 の SDK バージョン */
    public static final int G2_BUILD_VERSION = 17;
    /** ホームキーのファイルパス (MACTide G2用）*/
    public static final String HOMEKEY_FILE_PATH_G2
    = "/sys/devices/platform/imx-i2c.2/i2c-2/2-0048/home_key_en";
    //限定機能のSystem領域のControl Bit：サービスモード
    static int BIT_C_SERVICE = 0x80;
    /**
     * Both bits must be set in limit_func_sys for the session to count as still active: 0x180
     * passes the check, while 0x80 alone or 0x100 alone does not.
     */
    static int BIT_C_DEVELOPPER = 0x100;
    //-------------------------------------------------------------------------
    //変数
    //ログイン状態フラグ（サービスモード）
    public static volatile boolean islogin = false;
    //取り消したときにSP_LOGINを実行しない
    private boolean spLoginFinish = false;
    /**
     * Set to -1 before the login task starts; the callbacks work from their own ret parameter, not
     * this field.
     */
    int ret = 0;
    //CATSクライアントオブジェクト
    CatsClient catsClient = null;
    //アプリ・オフライン実行クラス
    AppliOfflineExecute offlineRet = null;
    /**
     * タイマー
     */
    private static Timer sGoOnTimer = null;
    /**
     * タイマータスク
     */
    private static GoOnTimerTask sGoOnTimerTask = null;
    /**
     * タイマー起動回数
     */
    private static int timerTaskCount = 0;
    //-------------------------------------------------------------------------
    //オーバーライド関数
    /*
     * バインディング時の処理
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so clients cannot bind; the service only runs through startService.
        return null;
    }
    /*
     * サービス生成時の処理
     */
    @Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG,"onCreate");

		//CATSクライアントオブジェクト
		catsClient = new CatsClient(30000);
		offlineRet = new AppliOfflineExecute();
	}

    /*
     * インテントの起動要求発行時の処理
     */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i(TAG,"onStart islogin=" + islogin + ", spLoginFinish=" + spLoginFinish);
		// GoOnTimerTask calls startService every 5 seconds, so onStart runs repeatedly. This guard
		// makes those repeats no-ops and keeps receivers from being registered twice. Once
		// spLoginFinish is set, this instance never logs in again.
		if(!islogin && !spLoginFinish) {
			// Set before the async login starts, so an onStart that arrives while the task is
			// still running is ignored.
			islogin = true;

			IntentFilter filter1 = new IntentFilter();
			filter1.addAction(JP_CO_RICOH_ADVOP_AUTH_CER_STATE_SYS);
			logoutReceiver = new LogoutReceiver();
			registerReceiver(logoutReceiver,filter1);

			IntentFilter filter2 = new IntentFilter();
			filter2.addAction(JP_CO_RICOH_ADVOP_MONITORSERVICE_SUPPRESS_INFO);
			filter2.addAction(JP_CO_RICOH_ADVOP_LEGACY_SUPPRESS_INFO);
			shutDownBroadcastReceiver = new ShutDownBroadcastReceiver();
			registerReceiver(shutDownBroadcastReceiver,filter2);

			IntentFilter filter3 = new IntentFilter();
			filter3.addAction(ACTION_STOP_SERVICE_OFFLINE);
			filter3.addAction(ACTION_RESTART_SERVICE_OFFLINE);
			offlineBroadcastReceiver = new OfflineBroadcastReceiver();
			registerReceiver(offlineBroadcastReceiver,filter3);

			//SP Mode ログイン
			this.ret = -1;

			ServiceLoginTask serviceLoginTask = new ServiceLoginTask();
			// Runs on the thread pool rather than the default serial executor, so the login does
			// not wait behind other AsyncTasks.
			serviceLoginTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * SP Login API実行結果問い合わせ
	 * @param ret
	 */
    private void ServiceLoginCallback(int ret) {
		// Codes 0, -5 and -10 count as a successful switch to offline. Any other code clears
		// islogin, broadcasts SP_MODE_LOGOUT, plays the failure tone and stops the service.
		if(ret == 0 || ret == -5 || ret == -10){
            //取り消ししてSP Loginが終った場合
			if(spLoginFinish){
				doAfterCare();
                return;
            }else{
                //アプリ画面無効・遷移を無効化
            	Intent intent = new Intent(
            			SPLoginWatchService.ACTION_FORCE_TRANSITION);
            	Intent intent2 = new Intent(
            			SPLoginWatchService.ACTION_FORCE_BACKBUTTON);

            	Intent setDisableIntent = new Intent(ACTION_DISABLE_DISP_CHANGE);
            	setDisableIntent.putExtra(INTENT_EXTRA_APP_NAME, getPackageName());
            	setDisableIntent.putExtra(INTENT_EXTRA_DISABLE, true);
            	sendBroadcast(setDisableIntent);

            	intent.putExtra(SPLoginWatchService.ENABLED, false);
            	intent2.putExtra(SPLoginWatchService.BACK_ENABLED, false);
            	// Ordered broadcasts with no result receiver, so each registered receiver sees the
            	// change in priority order.
            	this.sendOrderedBroadcast(intent, null, null, null, 0, null, null);
            	this.sendOrderedBroadcast(intent2, null, null, null, 0, null, null);

            	//ログイン成功ビープ音
            	ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
            	boolean rbl = 	tg.startTone(107);
            	Log.i(TAG,"Tone Type 107 result = " + rbl);
            	try {
            		// Waits one second so the tone can sound before release(). This runs on the
            		// main thread, because onPostExecute does.
            		Thread.sleep(1000);
            	} catch (InterruptedException e) {
            		Log.e(TAG,"<InterruptedException>",e);
            	}
            	tg.release();

            	//ログイン継続タイマー開始
            	startGoOnTimer();

				Intent intent3 = new Intent(
						SPLoginWatchService.JP_CO_RICOH_ADVOP_AUTH_CER_STATE_ASK);
				intent3.putExtra(SPLoginWatchService.EXTRA_CER_STATE_ASK_KIND,
						SPLoginWatchService.EXTRA_VALUE_CER_STATE_SYS);
				intent3.putExtra(SPLoginWatchService.IS_FINAL_CHECK, true);
				// The empty Bundle is the initial result extras that responders along the ordered
				// chain can fill with limit_func_sys. CerStateResultReceiver reads the final
				// bundle.
				this.sendOrderedBroadcast(intent3, null, new CerStateResultReceiver(),
						null, 0, null, new Bundle());
            }
		}else{
			// islogin is static and outlives this instance, so clearing it lets the next service
			// instance start a fresh login.
			islogin = false;
			//SPモード→ユーザーモードへ遷移
			Intent intent = new Intent("jp.co.velralio.advop.auth.SP_MODE_LOGOUT");
			this.sendBroadcast(intent);

		//ログイン失敗ビープ音
		ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
     	boolean rbl = tg.startTone(108);
     	Log.i(TAG,"Tone Type 108 result = " + rbl);
     	try {
    		Thread.sleep(1000);
    	} catch (InterruptedException e) {
    		Log.e(TAG,"ServiceLoginCallback() <InterruptedException>",e);
    	}
		tg.release();

		// stopSelf leads to onDestroy, which cancels the timer and unregisters the receivers
		// registered in onStart.
		this.stopSelf();
		}
	}

	public void stopServiceOffline() {
		Log.d(TAG, "stopServiceOffline");
		// The keep-alive timer is cancelled before switching online, so no "go_on" is sent while
		// the session is paused; restartServiceOfflineCallback starts it again.
		this.cancelGoOnTimer();

		StopServiceOfflineTask stopServiceOfflineTask = new StopServiceOfflineTask();
		stopServiceOfflineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private void stopServiceOfflineCallback(int result) {
		Intent intent = new Intent(ACTION_RES_STOP_SERVICE_OFFLINE);
		// Stop treats -4 as success in addition to 0, -5 and -10; every other code replies with
		// result false.
		if(result != 0 && result != -4 && result != -5 && result != -10) {
			Log.i(TAG,"stop service offline error");
			intent.putExtra(KEY_RESULT,false);
		} else {
			intent.putExtra(KEY_RESULT,true);
		}
		this.sendBroadcast(intent);
	}
	public void restartServiceOffline() {
		Log.d(TAG, "restartServiceOffline");
		RestartServiceOfflineTask restartServiceOfflineTask = new RestartServiceOfflineTask();
		restartServiceOfflineTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private void restartServiceOfflineCallback(int result) {
		Intent intent = new Intent(ACTION_RES_RESTART_SERVICE_OFFLINE);

		if(result == 0 || result == -4 || result == -5 || result == -10) {
			// If the session ended while the restart ran, the offline switch is undone and no
			// RES_RESTART reply is sent.
			if(spLoginFinish) {
				doAfterCare();
	        	return;
			}
			this.startGoOnTimer();
			intent.putExtra(KEY_RESULT,true);
			this.sendBroadcast(intent);
		} else {
			Log.i(TAG,"restart service offline error");
			// A failed restart ends the session the same way a failed login does, replying false
			// before stopSelf.
			islogin = false;
			Intent intent1 = new Intent("jp.co.velralio.advop.auth.SP_MODE_LOGOUT");
			this.sendBroadcast(intent1);
			//エラートーン再生
			ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_SYSTEM, 100);
			boolean rbl = 	tg.startTone(108);
			Log.i(TAG,"Tone Type 108 result = " + rbl);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Log.e(TAG,"<InterruptedException>",e);
			}
			tg.release();

			intent.putExtra(KEY_RESULT,false);
			this.sendBroadcast(intent);
			this.stopSelf();
			return;
		}
	}

	public class ShutDownBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Either action broadcasts SP_MODE_LOGOUT and sets spLoginFinish. Only the
			// monitorservice SUPPRESS_ASK action, and only while logged in, also writes false into
			// the result extras and runs doAfterCare. For the legacy action, a pending login or
			// restart callback sees the flag later.
			Log.i(TAG,"ShutDownBroadcastReceiver:Action=" + intent.getAction());
			Intent intent2 = new Intent("jp.co.velralio.advop.auth.SP_MODE_LOGOUT");
			sendBroadcast(intent2);
			spLoginFinish = true;
			if(islogin){
				if (intent.getAction().equalsIgnoreCase(
						JP_CO_RICOH_ADVOP_MONITORSERVICE_SUPPRESS_INFO)) {
					Log.i(TAG,"ShutDownBroadcastReceiver:resultSetFalse");
					// getResultExtras(false) can return null when the ordered broadcast has no
					// result bundle. In that case the package-keyed entry is simply not written.
					Bundle res = getResultExtras(false);
					if (res != null) {
						res.putBoolean(getPackageName(), false);
					}
					doAfterCare();
				}
			}
		}
	}

	/**
	 * サービスモードログインタスク
	 */
	class ServiceLoginTask extends AsyncTask<Void,Void,Integer>{
		@Override
		protected Integer doInBackground(Void... params) {
			int ret = AppliOfflineUtil.doApliOffline2("ex_offline");
			Log.i(TAG,"getApliOffline(offline) ret:" + ret);
			return Integer.valueOf(ret);
		}
		@Override
		protected void onPostExecute(Integer result) {
			ServiceLoginCallback(result.intValue());
		}
	}
	/**
	 * サービスモードログアウトタスク
	 */
	class ServiceLogoutTask extends AsyncTask<Void,Void,Integer>{

        /**
         * tryCount 5 is the most "online" attempts this task makes before giving up.
         */
        int tryCount = 5;
		@Override
		protected Integer doInBackground(Void... params) {
			int ret = -1;

			// Retries until the code is 0, sleeping one second after every call, including the
			// successful one. For example, results -4, -4, 0 mean three calls and a return of 0.
			// If no call returns 0, the fifth call's code is returned.
			for(int count = 0; ret != 0 && count < tryCount; count++) {
				ret = AppliOfflineUtil.doApliOffline2("online");
				Log.i(TAG,"getApliOffline(online) ret:" + ret);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					Log.e(TAG,"<InterruptedException>",e);
				}
			}
			return Integer.valueOf(ret);
		}
		@Override
		protected void onPostExecute(Integer result) {
			ServiceLogoutCallback(result.intValue());
		}
	}

	class RestartServiceOfflineTask extends AsyncTask<Void,Void,Integer>{

		@Override
		protected Integer doInBackground(Void... params) {
			int ret = AppliOfflineUtil.doApliOffline2("ex_offline");
			Log.i(TAG,"getApliOffline(offline) ret:" + ret);
			return Integer.valueOf(ret);
		}
		@Override
		protected void onPostExecute(Integer result) {
			restartServiceOfflineCallback(result.intValue());
		}
	}

	class StopServiceOfflineTask extends AsyncTask<Void,Void,Integer>{
        int tryCount = 5;
		@Override
		protected Integer doInBackground(Void... params) {
			int ret = -1;
			//Onlineに変更
			for(int count = 0; count < tryCount;count++) {
				ret = AppliOfflineUtil.doApliOffline2("online");
				Log.i(TAG,"getApliOffline(online) ret:" + ret);

		        if((0 == ret) || (-4 == ret)) {
		            break;
		        }
		        try {
		            Thread.sleep(1000);
		        } catch (InterruptedException e) {
		        	Log.e(TAG,"<InterruptedException>",e);
		        }
			}
			return Integer.valueOf(ret);
		}
		@Override
		protected void onPostExecute(Integer result) {
			stopServiceOfflineCallback(result.intValue());
		}
	}

	/**
	 * SP Mode ログアウト後処理
	 */
	public void doAfterCare() {
		Log.i(TAG,"doAfterCare");
		// Several receivers and callbacks can call doAfterCare. Only the first call while islogin
		// is true cancels the timer and starts the logout task; later calls only log.
		if (islogin) {
			islogin = false;
			cancelGoOnTimer();
			ServiceLogoutTask serviceLogoutTask = new ServiceLogoutTask();
			serviceLogoutTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * SP modeログアウト処理
	 * @param ret
	 */
	public void ServiceLogoutCallback(int ret) {
		//アプリ画面変更OKへ変更
		Intent intent = new Intent(
				SPLoginWatchService.ACTION_FORCE_TRANSITION);
		// The result of the logout attempts is not checked: transitions, the back button and
		// display change are re-enabled and the service stops whatever ret is.
		Intent intent2 = new Intent(
				SPLoginWatchService.ACTION_FORCE_BACKBUTTON);
		Intent intent3 = new Intent(ACTION_DISABLE_DISP_CHANGE);

		intent3.putExtra(INTENT_EXTRA_APP_NAME, getPackageName());
		intent3.putExtra(INTENT_EXTRA_DISABLE, false);
		sendBroadcast(intent3);
		intent.putExtra(SPLoginWatchService.ENABLED, true);
		intent2.putExtra(SPLoginWatchService.BACK_ENABLED, true);

		this.sendOrderedBroadcast(intent, null, null, null, 0, null, null);
		this.sendOrderedBroadcast(intent2, null, null, null, 0, null, null);

		this.stopSelf();
	}
	/**
	 * LogoutBroadcastReceiver
	 *
	 */
	LogoutReceiver logoutReceiver;
	/**
	 * These fields stay null until onStart actually begins a login, which is why onDestroy checks
	 * each one before unregistering.
	 */
	OfflineBroadcastReceiver offlineBroadcastReceiver;
	ShutDownBroadcastReceiver shutDownBroadcastReceiver;
	class LogoutReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG,"LogoutReceiver:onReceive");
			spLoginFinish = true;
			// A missing extra gives 0, so no bits are set and doAfterCare is skipped.
			// spLoginFinish is set regardless, so a login that completes later still logs itself
			// out.
			int cerState = intent.getIntExtra("limit_func_sys",0);

			Log.i(TAG,"cerState:" + Integer.toBinaryString(cerState) +
					" isLogin = " + islogin);

			if((BIT_C_SERVICE | BIT_C_DEVELOPPER) == ((BIT_C_SERVICE
					| BIT_C_DEVELOPPER) & cerState)){
				doAfterCare();
			}
		}
	}

	/** CERブロードキャスト受信インナークラス */
	private class CerStateResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Passing true creates an empty bundle when no responder supplied one, so cerState
			// then defaults to 0.
			Bundle b = getResultExtras(true);
			int cerState = b.getInt("limit_func_sys",0);
			// Read from the original request intent, which ServiceLoginCallback always sends with
			// true.
			boolean isFinalCheck = intent.getBooleanExtra(IS_FINAL_CHECK, false);

			Log.i(TAG,"CerStateResRcv:" + Integer.toBinaryString(cerState) + " login="
					+ islogin + " isFinalCheck=" + isFinalCheck);

			if((BIT_C_SERVICE | BIT_C_DEVELOPPER) == ((BIT_C_SERVICE
					| BIT_C_DEVELOPPER) & cerState)){
				//SP モードログインしたままの場合
				Log.w(TAG,"CerStateResRcv: logout");
				spLoginFinish = true;
				doAfterCare();
			}else if(isFinalCheck){
				//最終確認結果が off だったら、設定アプリを起動する
				Log.w(TAG,"CerStateResRcv: StartActivity.");
				// Reached when the service-mode bits are not both set on the final check. The
				// flags are needed because the activity is started from the service context, and
				// title back is disabled.
				Intent intent2 = new Intent(ANDROID_SETTINGS_SETTINGS);
				intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	            intent2.putExtra(INTENT_EXTRA_ENABLE_TITLE_BACK,false);
				startActivity(intent2);
			}
		}
	}

	private class OfflineBroadcastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG,"OfflineBroadcastReceiver:Action=" + intent.getAction());
			// Only these two actions are registered for this receiver; each one starts its own
			// background task and answers later with a RES_ broadcast.
			if(ACTION_STOP_SERVICE_OFFLINE.equals(intent.getAction())) {
				stopServiceOffline();
			} else if(ACTION_RESTART_SERVICE_OFFLINE.equals(intent.getAction())) {
				restartServiceOffline();
			}
		}

	}

	class GoOnTimerTask extends TimerTask{

		@Override
		public void run() {
	        // timerTaskCount is static and updated on the Timer thread. It is reset only after
	        // "go_on" is sent, not when the timer is restarted.
	        timerTaskCount++;
			Intent intent = new Intent(SPLoginWatchService.this, SPLoginWatchService.class);
	        // Restarting the service each tick keeps it started; onStart returns early because
	        // islogin is still true.
	        startService(intent);
	        if(timerTaskCount * WAKE_TIME >= GO_ON_INTERVAL) {
				int ret = AppliOfflineUtil.doApliOffline2("go_on");
				Log.i(TAG,"getApliOffline(go_on) ret =" + ret);
				timerTaskCount = 0;
	        }
		}

	}
	/**
	 * Any previous timer is cancelled first, so a login followed by a restart never leaves two
	 * timers sending "go_on". The first tick comes after WAKE_TIME, not immediately.
	 */
	private synchronized void startGoOnTimer() {
		Log.d(TAG, "startGoOnTimer[" + sGoOnTimer + "]");
        if(sGoOnTimer != null) {
            sGoOnTimer.cancel();
            sGoOnTimer.purge();
        }
        sGoOnTimer = new Timer();
        sGoOnTimerTask = new GoOnTimerTask();

        sGoOnTimer.schedule(sGoOnTimerTask, WAKE_TIME,WAKE_TIME);
	}

    /**
     * Nulling the static fields makes a second cancel, for example from doAfterCare and then
     * onDestroy, a harmless no-op.
     */
    private synchronized void cancelGoOnTimer() {
        Log.d(TAG, "cancelGoOnTimer[" + sGoOnTimer + "]");
        if(sGoOnTimer != null) {
            sGoOnTimer.cancel();
            sGoOnTimer.purge();
            sGoOnTimer = null;
            sGoOnTimerTask = null;
        }
    }

    @Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG,"onDestroy");
        // The timer is cancelled first so no tick calls startService on a service that is being
        // destroyed.
        cancelGoOnTimer();
        if(shutDownBroadcastReceiver != null) {
            unregisterReceiver(shutDownBroadcastReceiver);
        }
        if(logoutReceiver != null) {
            unregisterReceiver(logoutReceiver);
        }
        if(offlineBroadcastReceiver != null) {
            unregisterReceiver(offlineBroadcastReceiver);
        }
	}
    /**
     * ホームキーの有効/無効を切り替える
     * @return 失敗時は -1、成功時は読み込んだ文字数
     */
    public static int controlHomeKey(boolean enable){
    	// Reads up to 20 chars of the switch file and compares only the first char with the
    	// requested state. It writes "1\n" or "0\n" only when the state differs. For example, a
    	// file holding "1\n" with enable false is rewritten to "0\n", and the method returns 2.
    	FileWriter fw = null;
    	FileReader fr = null;
    	char[] homeEnableInfo = new char[20];
    	String homeFilePath = HOMEKEY_FILE_PATH;
    	Log.i(TAG,"controlHomeKey call enable =" + enable);

		// On SDK 17 or higher the G2 device path replaces the default path.
		if (Build.VERSION.SDK_INT >= G2_BUILD_VERSION) {
			homeFilePath = HOMEKEY_FILE_PATH_G2;
		}

		File file = new File(homeFilePath);

    	if (file.exists() == false) {
    		Log.i(TAG,"controlHomeKey file not exist");
    		return -1;
    	}

    	int fileRead = -1;
    	try {
    		fr = new FileReader(file);
    		fileRead = fr.read(homeEnableInfo);
    		Log.i(TAG,"fileRead =" + fileRead + " ad=" + String.valueOf(homeEnableInfo));
            // read returns -1 for an empty file, which is treated as a failure.
            if(fileRead < 0) {
            	return -1;
            }
    	}catch(FileNotFoundException e){
    		return -1;
    	}catch(IOException e){
    		Log.e(TAG,"<IOException>",e);
    		return -1;
    	}finally{
    		if(fr != null) {
    			try {
    				fr.close();
    			}catch(IOException e) {
        			Log.e(TAG,"<IOException>",e);
    			}
    		}
    	}
    	// A request that matches the current state also returns -1, the same value as an I/O
    	// failure.
    	if((homeEnableInfo[0] == '1' && enable == true)
    			|| (homeEnableInfo[0] == '0' && enable == false)) {
    		Log.i(TAG,"controlHomeKey same settingError");
    		return -1;
    	}

		try {
			fw = new FileWriter(file);
			if(enable){
				fw.write("1\n");
				Log.i(TAG,"fileWrite 1");
			}else{
				fw.write("0\n");
				Log.i(TAG,"fileWrite 0");
			}
		}catch(IOException e){
			Log.e(TAG,"<IOException>",e);
			return -1;
		}finally{
			if(fw != null) {
				try {
					fw.close();
				}catch(IOException e) {
	    			Log.e(TAG,"<IOException>",e);
				}
			}
		}

		// This is the number of chars read before the write, not the number written.
		return fileRead;
    }

}
