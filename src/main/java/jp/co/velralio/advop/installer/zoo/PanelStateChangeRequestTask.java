/*
 * Asks for the panel to be turned on and blocks until the outcome is known, returning it as a
 * PanelState. call() registers a result receiver, sends an ordered request broadcast whose final
 * receiver records a failure reason, and waits on one latch that either receiver releases. The
 * wait has no timeout. Receivers registered without a handler run on the main thread, so call()
 * must run on another thread.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

public class PanelStateChangeRequestTask implements Callable<GetPanelStateTask.PanelState> {

	private static final String TAG = "Inst:PanelStChRq";

	//
	// Constants
	//
	private static final String ACTION_PANEL_STATE_REQ = "jp.co.velralio.advop.monitorservice.PANEL_STATE_REQUEST";
	private static final String ACTION_PANEL_STATE_RESULT = "jp.co.velralio.advop.monitorservice.PANEL_STATE_RESULT";

	private static final int FAILURE_RECEIVE = -1;
	private static final int SUCCESS_RECEIVE = 0;
	//
	// Instance fields
	//
	private Context mContext;

	
	public PanelStateChangeRequestTask(Context context) {
		mContext = context;
	}
	
	@Override
	public GetPanelStateTask.PanelState call() throws Exception {
		// パネルステート変更リクエスト
		CountDownLatch cdl = new CountDownLatch(1);
		
		PanelStateRequestReceiver reqReceiver = new PanelStateRequestReceiver(cdl);
		PanelStateResultReceiver resultReceiver = new PanelStateResultReceiver(cdl);
		
		//結果レシーバーの登録
		IntentFilter filter = new IntentFilter(ACTION_PANEL_STATE_RESULT);
		// Registered before the request is sent, so a result broadcast that arrives quickly is not
		// missed.
		mContext.registerReceiver(resultReceiver, filter);
		
		// Intent送信
		Intent intent = new Intent(ACTION_PANEL_STATE_REQ);
		intent.putExtra("REQUEST_APPLI_NAME", mContext.getPackageName());
		intent.putExtra("STATE", GetPanelStateTask.PanelState.ON.getValue());
		// reqReceiver is the ordered broadcast's final receiver, and the initial result code is 0
		// (SUCCESS_RECEIVE). It releases the latch only if some receiver set the code to
		// FAILURE_RECEIVE; otherwise call() keeps waiting for the result broadcast.
		mContext.sendOrderedBroadcast(intent, null, reqReceiver, null, 0, null, null);
		
		// リクエスト失敗応答または結果通知のどちらかを待つ
		try {
			cdl.await();
		} finally {
			// Unregistered in finally, so an interrupted await does not leave the receiver
			// registered.
			mContext.unregisterReceiver(resultReceiver);
		}
		
		// Remains NO_REASON when no failure reply arrived, which means the latch was released by
		// the result broadcast.
		PanelStateReqFailReason reason = reqReceiver.getReason();
		
		GetPanelStateTask.PanelState panelState = null;
		// NO_REASON takes the reported state, ALREADY_PANEL_ON counts as ON, and any other reason
		// gives UNKNWON.
		if (reason == PanelStateReqFailReason.NO_REASON) {
			panelState = resultReceiver.getPanelState();
		} else if (reason == PanelStateReqFailReason.ALREADY_PANEL_ON){
			panelState = GetPanelStateTask.PanelState.ON;
		} else {
			Log.w(TAG,"PanelStateRequest is not accepted Reason:" + reason.name());
			panelState = GetPanelStateTask.PanelState.UNKNWON;
		}
		return panelState;
	}
	
	private enum PanelStateReqFailReason{
		ILLEGAL_INPUT(0),
		ALREADY_PANEL_ON(1),
		NOT_SUPPORT(2),
		CANT_ACCEPT(3),		
		NO_REASON(99);
		
		private int mDefinition;
		
		PanelStateReqFailReason(int def){
			mDefinition = def;
		}
		
		public int getValue(){
			return mDefinition;
		}
		
		/**
		 * This overload takes an int; a value matching no constant, such as 7, maps to NO_REASON,
		 * which call() handles the same as no failure reply.
		 */
		public static PanelStateReqFailReason valueOf(int value) {
			for (PanelStateReqFailReason item : PanelStateReqFailReason.values()) {
				if (item.getValue() == value) {
					return item;
				}
			}
			return NO_REASON;
		}
	}
	
	
	private class PanelStateRequestReceiver extends BroadcastReceiver {
		private PanelStateReqFailReason mReason = PanelStateReqFailReason.NO_REASON;
		private CountDownLatch mCdl;
		
		public PanelStateRequestReceiver(CountDownLatch cdl){
			mCdl = cdl;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "onReceive Response");
			if (getResultCode() == FAILURE_RECEIVE) {
				Bundle extras = getResultExtras(false);
				// Bundle.getInt returns 0 when the key is absent, which maps to ILLEGAL_INPUT.
				int reason = extras.getInt("FAIL_REASON"); 
				mReason = PanelStateReqFailReason.valueOf(reason);
				mCdl.countDown();
			}
		}
		
		public PanelStateReqFailReason getReason() {
			return mReason;
		}	
	}
	
	private class PanelStateResultReceiver extends BroadcastReceiver {
		private CountDownLatch mCdl;
		private GetPanelStateTask.PanelState mState;
		
		public PanelStateResultReceiver(CountDownLatch cdl){
			mCdl = cdl;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// ID is only logged; a missing PANEL_STATE falls back to UNKNWON's value.
			int id = intent.getIntExtra("ID", FAILURE_RECEIVE);
			int changedState = intent.getIntExtra("PANEL_STATE", GetPanelStateTask.PanelState.UNKNWON.getValue());
			mState = GetPanelStateTask.PanelState.valueOf(changedState);
			// The latch is released before the log line, so call() may already be reading mState.
			mCdl.countDown();
			Log.i(TAG, "Request Result: " + "ID = " + id + " PanelState = " + mState.name());
		}
		
		public GetPanelStateTask.PanelState getPanelState() {
			return mState;
		}
		
	}
}
