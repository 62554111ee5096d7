/*
 * Keeps two receivers registered from construction until terminate(), one for power-mode ask
 * broadcasts and one for panel-state ask broadcasts. While any module holds a block tag in the
 * reject list, each receiver aborts the ordered broadcast and returns this package's name.
 * requestAppliOffline runs a switch between online and offline on its own thread, retrying
 * AppliOfflineUtil.doApliOffline2, and reports once to the listener. While offline, a timer sends
 * "go_on" every minute. terminate() must be called to return online and to unregister the
 * receivers that the constructor registered.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MachineStateManager {
	
	private static final String TAG = "Inst:Z:MachinMng";
	/**
	 * Used as both the delay and the period, so the first "go_on" comes 60 000 ms after going
	 * offline, and another follows every 60 000 ms after that.
	 */
	private static final int GO_ON_INTERVAL = 60 * 1000;
	
	private final Context mContext;
	private BroadcastReceiver mPowerModeAskReceiver = null;
	private BroadcastReceiver mPanelStateAskReceiver = null;
	
	private Timer mAppliOfflineTimer = null;
	
	/**
	 * A non-null value marks a request in progress; a request made with a null listener leaves it
	 * null, so it does not block the next request.
	 */
	private AppliOfflineResultListener mAppliOfflineResultListener = null;
	/**
	 * Duplicates are kept: ArrayList.remove(Object) drops one occurrence, so a tag blocked twice
	 * needs two cancel calls before transitions are allowed again.
	 */
	private List<String> mPowerModeRejectList = new ArrayList<String>();
	
	/**
	 * Changed only by setOffline or after doApliOffline2 returns 0, so a failed switch leaves the
	 * previous mode.
	 */
	private OfflineMode mOfflineMode = OfflineMode.ONLINE;
	
	public static interface AppliOfflineResultListener {
		// アプリオフライン処理結果リスナー
		public void onCompleteAppliOffline(boolean isSuccess);
	}
	
	public static enum OfflineMode {
		ONLINE,
		OFFLINE
	}


	public MachineStateManager(Context context) {
		Log.i(TAG, "init");
		// The application context is used for both registration and unregistration, so the same
		// context object is used for each.
		mContext = context.getApplicationContext();
		
		registerReceivers();
	}
	
	/**
	 * パワーモード・パネルステートの変更受信を終了する.
	 * ・アプリ終了時にはレシーバの登録を解除しオンラインにする。
	 */
	public void terminate() {
		Log.i(TAG, "terminate");
		
		// Returns before the switch finishes; the switch runs on its own thread and may complete
		// after the receivers are unregistered. If a request with a listener is still pending,
		// this call is dropped with no callback.
		requestAppliOffline(OfflineMode.ONLINE, null);
		
		/* パワーモード・パネルステート変更受信、終了処理 */
		unregisterReceivers();
		
	}
	
	/**
	 * パワーモード、パネルステートの遷移をreject可能状態にする.
	 * 
	 * @param tag パワーモード遷移をブロックするモジュールのクラス名
	 */
	public void blockPowerModeTransition(String tag) {
		Log.i(TAG, "blockPowerModeTransition tag:" + tag);
		
		synchronized (mPowerModeRejectList) {
			// 拒否リストに追加
			mPowerModeRejectList.add(tag);
		}
		
	}
	
	/**
	 * パワーモード、パネルステートの遷移をreject可能状態を拒否状態に戻す.
	 * 
	 * @param tag パワーモード遷移拒否処理を拒否状態に戻すモジュールのクラス名
	 */
	public void cancelPowerModeTransitionBlock(String tag) {
		Log.i(TAG, "cancelPowerModeTransitionBlock tag:" + tag);
		
		synchronized (mPowerModeRejectList) {
			// 拒否リストから削除
			mPowerModeRejectList.remove(tag);
		}
		
	}
	
	/**
	 * アプリオフライン設定を変更する.
	 * 
	 * @param mode オフライン要求の場合OfflineMode.OFFLINEを設定
	 *             オンライン要求の場合OfflineMode.ONLINEを設定
	 * @param listener リクエスト結果のリスナ
	 */
	public void requestAppliOffline(OfflineMode mode, AppliOfflineResultListener listener) {
		Log.i(TAG, "requestAppliOffline: " + mode);
		
		if(mAppliOfflineResultListener != null) {
			// リクエスト中の連続呼び出しは非サポートとし、即時エラーコールバック
			Log.w(TAG, "requestAppliOffline fail: continuous call");
			if(listener != null) {
				listener.onCompleteAppliOffline(false);
			}
		} else {
			mAppliOfflineResultListener = listener;
			// Each request gets a new thread; the task body synchronizes on this manager, so
			// concurrent requests run one after another.
			new Thread(new AppliOfflineTask(mode)).start();
		}
		
	}
	
	/**
	 * オフライン状態を取得する
	 * @return 現在のオフライン状態
	 */
	public boolean isOffline() {
		return OfflineMode.OFFLINE.equals(mOfflineMode);
	}

	/**
	 * オフライン状態を設定する
	 */
	public void setOffline(OfflineMode offlineMode) {
		mOfflineMode = offlineMode;
	}

	private void startOfflineTimer() {
		Log.i(TAG, "startOfflineTimer");
		// Cancels any earlier timer first, so at most one "go_on" timer is active.
		if(mAppliOfflineTimer != null) {
			cancelOfflineTimer();
		}
		mAppliOfflineTimer = new Timer();
		mAppliOfflineTimer.schedule(new OfflineTimerTask(), GO_ON_INTERVAL, GO_ON_INTERVAL);
	}

	private void cancelOfflineTimer() {
		Log.i(TAG, "cancelOfflineTimer");
		if(mAppliOfflineTimer != null) {
			mAppliOfflineTimer.cancel();
			mAppliOfflineTimer.purge();
			mAppliOfflineTimer = null;
		}
	}
	
	private static class OfflineTimerTask extends TimerTask {
		@Override
        public void run() {
			int ret = AppliOfflineUtil.doApliOffline2("go_on");
			Log.i(TAG, "go_on ret:" + ret);
		}
	}
	
	private class AppliOfflineTask implements Runnable{

		private static final int RETRY_INTERVAL = 1000;
		private static final int RETRY_MAX_COUNT = 5;
		private OfflineMode mRequestOfflineMode;

		AppliOfflineTask(OfflineMode mode) {
			mRequestOfflineMode = mode;
		}
		
		@Override
		public void run() {
			// Mode checks, timer changes and mode updates all happen under this lock, which
			// serializes overlapping tasks.
			synchronized (MachineStateManager.this) {
			if(!MachineStateManager.this.mOfflineMode.equals(mRequestOfflineMode)) {
				 //一度オフライン予約をキャンセルする
				cancelOfflineTimer();
				
				int res = -1;
				boolean isSuccess = true;
				String mode = "online";
				
				if(OfflineMode.OFFLINE.equals(mRequestOfflineMode)) {
					mode = "ex_offline";
				}
				
				// Makes up to 5 attempts and sleeps 1000 ms after every failure, including the
				// last one, so five failures take about 5 s. An interrupt is logged and the loop
				// continues.
				for(int i=0; i< RETRY_MAX_COUNT; i++) {
					res = AppliOfflineUtil.doApliOffline2(mode);
					if(res == 0) {
						MachineStateManager.this.mOfflineMode = mRequestOfflineMode;
						break;
					} else {
						try {
							Thread.sleep(RETRY_INTERVAL);
						} catch (InterruptedException e) {
							Log.e(MachineStateManager.TAG, "<InterruptedException>", e);
						}
					}
				}
				
				Log.i(TAG, "OfflineTask res:" + res);
				
				// リスナーがnullの時はon/offlineを行っているだけ
				if(res != 0) {
					isSuccess = false;
				}
				
				// The listener is told before the timer starts; a success result means only that
				// one attempt returned 0.
				notifyCompleteAppliOffline(isSuccess);

				// The keep-alive timer starts only after a successful switch to offline.
				if(mRequestOfflineMode == OfflineMode.OFFLINE && res == 0) {
					MachineStateManager.this.startOfflineTimer();
				}
			} else {
				Log.w(TAG, "need not to change offline mode: " + mRequestOfflineMode);
				// The requested mode already matches, so success is reported without calling
				// doApliOffline2.
				notifyCompleteAppliOffline(true);
			}
			}
		}
		
		/**
		 * アプリオフライン完了通知を実施する.
		 * 
		 * @param isSuccess 処理結果　true：成功　false：失敗
		 */
		private void notifyCompleteAppliOffline(boolean isSuccess) {
			
			// The field is cleared before the callback, so the listener may issue a new request
			// from inside onCompleteAppliOffline without being rejected as a continuous call.
			AppliOfflineResultListener listener = mAppliOfflineResultListener;
			if(listener != null) {
				mAppliOfflineResultListener = null;
				listener.onCompleteAppliOffline(isSuccess);
			}
			
		}
		
	}
	
	/**
	 * パワーモード・パネルステートの遷移受信を登録する.
	 */
	private void registerReceivers() {
		
		// パワーモード遷移受信設定
		IntentFilter filter = new IntentFilter();
		filter.addAction(PowerModeAskReceiver.ACTION_POWER_MODE_ASK);
		
		mPowerModeAskReceiver = new PowerModeAskReceiver();
		mContext.registerReceiver(mPowerModeAskReceiver, filter);
		
		// パネルステート遷移受信設定
		IntentFilter filterPanel = new IntentFilter();
		filterPanel.addAction(PanelStateAskReceiver.ACTION_PANEL_STATE_ASK);
		
		mPanelStateAskReceiver = new PanelStateAskReceiver();
		mContext.registerReceiver(mPanelStateAskReceiver, filterPanel);
		
	}
	
	/**
	 * パワーモード・パネルステートの遷移受信を終了する.
	 */
	private void unregisterReceivers() {
		if(mPowerModeAskReceiver != null) {
			mContext.unregisterReceiver(mPowerModeAskReceiver);
			mPowerModeAskReceiver = null;
		}

		if(mPanelStateAskReceiver != null) {
			mContext.unregisterReceiver(mPanelStateAskReceiver);
			mPanelStateAskReceiver = null;
		}
	}
	
	/**
	 * パネルステート遷移受信クラス.
	 * パネルステートの変更通知を受信し処理実行可否を通知する.
	 */
	private class PanelStateAskReceiver extends BroadcastReceiver {
		
		private static final String ACTION_PANEL_STATE_ASK = "jp.co.velralio.advop.monitorservice.PANEL_STATE_ASK";
		/**
		 * The key string is used exactly as the broadcasting side expects it, spelling included.
		 */
		private static final String KEY_RESPONSE_APPLI_NAME = "RESPONCE_APPLI_NAME";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive:" + intent.getAction());
			
			synchronized (mPowerModeRejectList) {
				if(!mPowerModeRejectList.isEmpty()) {
					Log.i(TAG, "rejectPanelStateTransition");
					
					// getResultExtras(true) creates the result Bundle if none exists.
					// abortBroadcast then stops later receivers, and the sender sees this
					// package's name under the response key.
					Bundle extras = getResultExtras(true);
				    extras.putString(KEY_RESPONSE_APPLI_NAME, mContext.getPackageName());
				    abortBroadcast();
				}
			}
			
		}
		
	}
	
	/**
	 * パワーモード遷移受信クラス.
	 * パワーモードの変更通知を受信し処理実行可否を通知する.
	 */
	private class PowerModeAskReceiver extends BroadcastReceiver {
		
		private static final String ACTION_POWER_MODE_ASK = "jp.co.velralio.advop.monitorservice.POWER_MODE_ASK";
		private static final String KEY_RESPONSE_APPLI_NAME = "RESPONCE_APPLI_NAME";
		
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive:" + intent.getAction());
			
			synchronized (mPowerModeRejectList) {
				// An empty list lets the ordered broadcast pass untouched; any single tag is
				// enough to reject.
				if(!mPowerModeRejectList.isEmpty()) {
					Log.i(TAG, "rejectPowerModeTransition");
					
					Bundle extras = getResultExtras(true);
				    extras.putString(KEY_RESPONSE_APPLI_NAME, mContext.getPackageName());
				    abortBroadcast();
				}
			}
			
		}
		
	}
}
