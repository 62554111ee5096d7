/*
 * Bound Android service that sends controller requests (Java VM ROM info, SSDK version, firmware
 * update, its cancel and check, and firm back) through a CatsClient and passes the answers back to
 * caller-supplied listeners. Each public request method stores the listener under that kind's lock
 * and starts a background thread for the CatsClient call. If the call throws IOException, a
 * failure helper reports a false result and clears the listener. Otherwise the answer arrives
 * later as a broadcast, caught by inner receivers registered in onCreate and unregistered in
 * onDestroy. Each receiver wraps the serialized HashMap extra in a resource object and calls the
 * stored listener, which for most kinds is then cleared so it fires once.
 */
package jp.co.velralio.advop.installer.zoo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.util.HashMap;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.CancelPullFwuRes;
import jp.co.velralio.advop.cats.resources.CheckPullFwuResult;
import jp.co.velralio.advop.cats.resources.FirmBackRcvRes;
import jp.co.velralio.advop.cats.resources.JavaVmRomInfoRes;
import jp.co.velralio.advop.cats.resources.PullFwuRcvRes;
import jp.co.velralio.advop.cats.resources.SsdkVersionRes;

public class ControllerRequestService extends Service {

	private static final String TAG = "Inst:Z:CtlReqSrv";
	/**
	 * Passed once to the CatsClient constructed below; that client is then shared by every request
	 * thread in this service.
	 */
	private static final int CATS_CONNECT_TIMEOUT = 30000; // CATSの接続タイムアウト

	/**
	 * Returned from every onBind; an in-process client casts it to LocalBinder and calls
	 * getService to reach the public request methods directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	/**
	 * A single client instance; requests started close together call it concurrently from separate
	 * worker threads.
	 */
	private CatsClient mCatsClient = new CatsClient(CATS_CONNECT_TIMEOUT);
	/**
	 * Receiver instances are kept in fields so that unregisterReceivers removes exactly the
	 * objects that were registered.
	 */
	private BroadcastReceiver mJavaVmRomInfoReceiver;
	private BroadcastReceiver mSsdkVersionReceiver;
	private BroadcastReceiver mResponceFwuReceiver;
	private BroadcastReceiver mCancelFwuReceiver;
	private BroadcastReceiver mCheckFwuReceiver;
	private BroadcastReceiver mFirmBackResultReceiver;

	/**
	 * Each listener field holds at most one pending callback for its request kind; a new request
	 * overwrites any listener still waiting, so the earlier caller gets no answer.
	 */
	private JavaVmRomInfoListener mJavaVmRomInfoLinster;
	private SsdkVersionListener mSsdkVersionListener;
	private ResponseFirmUpdateListener mResponseFwuListener;
	private CancelFirmUpdateListener mCancelFwuListener;
	private CheckFirmUpdateListener mCheckFwuListener;
	private FirmBackResultListener mFirmBackResultListener;

	/**
	 * These five locks guard the matching listener fields, which are touched by the caller's
	 * thread, the worker thread and the receiver running on the main thread.
	 */
	private Object mLockJavaVmRomInfoListener = new Object();
	private Object mLockSsdkVersionListener = new Object();

	private Object mLockResponseFwuListener = new Object();
	private Object mLockCancelFwuListener = new Object();
	private Object mLockCheckFwuListener = new Object();

	/**
	 * Mapped from the isReserved flag in requestFirmUpdate and sent as the first argument of
	 * pullFwUpdateReq.
	 */
	private static final int REQUEST_PARAM_FWU_IMMEDIATELY = 0; //即時反映
	private static final int REQUEST_PARAM_FWU_RESERVED = 1;  //予約

	@Override
	public void onCreate() {
		super.onCreate();
		Log.d(TAG, "onCreate");
		// Registering here keeps every receiver live for the whole service lifetime, so it is in
		// place before any bound client can start a request.
		registerReceivers();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
		// Receivers registered against this service must be removed before it goes away, otherwise
		// the context keeps references to them.
		unregisterReceivers();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Gives bound clients in the same process a direct reference to this service instance.
	 */
	public class LocalBinder extends Binder {
		public ControllerRequestService getService() {
			return ControllerRequestService.this;
		}
	}

	/**
	 * BroadcastReceiver登録
	 */
	private void registerReceivers() {
		// Each receiver gets its own filter with a single action; its onReceive checks the action
		// again before touching its listener.
		mJavaVmRomInfoReceiver = new JavaVmRomInfoReceiver();
		IntentFilter filter6 = new IntentFilter();
		filter6.addAction(JavaVmRomInfoReceiver.ACTION_DID_CHANGE_RES_JAVA_VM_ROM_INFO);
		registerReceiver(mJavaVmRomInfoReceiver, filter6);

		mSsdkVersionReceiver = new SsdkVersionReceiver();
		IntentFilter filter7 = new IntentFilter();
		filter7.addAction(SsdkVersionReceiver.ACTION_DID_CHANGE_RES_SSDK_VERSION);
		registerReceiver(mSsdkVersionReceiver, filter7);

		mResponceFwuReceiver = new ResponseFirmUpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ResponseFirmUpdateReceiver.ACTION_DID_CHANGE_RES_RESPONSE_FWU);
		registerReceiver(mResponceFwuReceiver, filter);

		mCancelFwuReceiver = new CancelFirmUpdateReceiver();
		IntentFilter filter2 = new IntentFilter();
		filter2.addAction(CancelFirmUpdateReceiver.ACTION_DID_CHANGE_RES_CANCEL_FWU);
		registerReceiver(mCancelFwuReceiver, filter2);

		mCheckFwuReceiver = new CheckFirmUpdateReceiver();
		IntentFilter filter3 = new IntentFilter();
		filter3.addAction(CheckFirmUpdateReceiver.ACTION_DID_CHANGE_RES_CHECK_FWU);
		registerReceiver(mCheckFwuReceiver, filter3);

		mFirmBackResultReceiver = new FirmBackResultReceiver();
		IntentFilter filter4 = new IntentFilter();
		filter4.addAction(FirmBackResultReceiver.ACTION_DID_CHANGES_RES_FIRM_BACK_RCV_RES);
		registerReceiver(mFirmBackResultReceiver, filter4);
	}

	/**
	 * BroadcastReceiver解除
	 */
	private void unregisterReceivers() {
		// The null checks skip any receiver field that was never assigned.
		if (mJavaVmRomInfoReceiver != null) {
			unregisterReceiver(mJavaVmRomInfoReceiver);
		}
		if (mSsdkVersionReceiver != null) {
			unregisterReceiver(mSsdkVersionReceiver);
		}
		if (mResponceFwuReceiver != null) {
			unregisterReceiver(mResponceFwuReceiver);
		}
		if (mCancelFwuReceiver != null) {
			unregisterReceiver(mCancelFwuReceiver);
		}
		if (mCheckFwuReceiver != null) {
			unregisterReceiver(mCheckFwuReceiver);
		}
		if (mFirmBackResultReceiver != null) {
			unregisterReceiver(mFirmBackResultReceiver);
		}
	}


	/**
	 * JavaVMROM情報を取得する
	 * @param l コールバック
	 */
	public void requestJavaVmRomInfo(JavaVmRomInfoListener l) {
		Log.i(TAG, "reqJavaVmRomInfo");
		// A stored null would look like "no pending request" to the receiver and the failure
		// helper, so the answer would be dropped silently; rejecting it here surfaces the mistake
		// to the caller.
		if (l == null) {
			throw new NullPointerException();
		}
		// The listener is stored before the thread starts, so it is in place before the broadcast
		// answer can arrive.
		synchronized (mLockJavaVmRomInfoListener) {
			mJavaVmRomInfoLinster = l;
		}

		// The CatsClient call runs off the caller's thread; a successful call hands nothing back
		// here, and the data only arrives through JavaVmRomInfoReceiver.
		new Thread(new Runnable() {
                @Override
                public void run() {
                        try {
                                mCatsClient.requestJavaVmRomInfo();
                        } catch (IOException e) {
				Log.e(TAG, "requestJavaVmRomInfo failed", e);
				// Only IOException is caught; the caller learns of the failure through the
				// listener rather than an exception.
				onFailedRequestJavaVmRomInfo();
                        }
                }
        }).start();
	}

	/**
	 * JavaVMROM情報取得失敗時の処理
	 */
	private void onFailedRequestJavaVmRomInfo() {
		Log.w(TAG, "onFailedRequestJavaVmRomInfo");
		synchronized (mLockJavaVmRomInfoListener) {
			if (mJavaVmRomInfoLinster != null) {
				// An empty map is wrapped so the listener still receives a non-null
				// JavaVmRomInfoRes together with success=false.
				JavaVmRomInfoRes javaVmRomInfo = new JavaVmRomInfoRes(new HashMap<String, Object>());
				mJavaVmRomInfoLinster.onReceiveJavaVmRomInfo(false, javaVmRomInfo);
				// Clearing the listener means a broadcast that arrives after this failure is only
				// logged and ignored.
				mJavaVmRomInfoLinster = null;
			}
		}
	}

	/**
	 * JavaVMROM情報取得のコールバック
	 */
	public interface JavaVmRomInfoListener {
		/**
		 * JavaVMROM情報取得完了
		 * @param success 成功の場合はtrue
		 * @param javaVmInfo JavaVMROM情報
		 */
		public void onReceiveJavaVmRomInfo(boolean success, JavaVmRomInfoRes javaVmInfo);
	}

	/**
	 * JavaVMROM情報返却イベントのBroadcastReceiver
	 */
	public class JavaVmRomInfoReceiver extends BroadcastReceiver {
		/**
		 * Also read by registerReceivers, so the filter and the action check in onReceive always
		 * use the same string.
		 */
		private static final String ACTION_DID_CHANGE_RES_JAVA_VM_ROM_INFO =
			"jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.JavaVmRomInfoRes";
		private static final String EXTRA_RESOURCE_OBJECT =
				"RESOURCE_OBJECT"; //リソース

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			Log.d(TAG, "onReceive: " + action);

			if (ACTION_DID_CHANGE_RES_JAVA_VM_ROM_INFO.equals(action)) {
				synchronized (mLockJavaVmRomInfoListener) {
					// A broadcast with no pending request, such as one after the listener was
					// already answered, is only logged.
					if (mJavaVmRomInfoLinster == null) {
						Log.w(TAG, "mJavaVmRomInfoListener is null");
					} else {
						@SuppressWarnings("unchecked")
						HashMap<String,Object> resource =
								(HashMap<String,Object>)intent.getSerializableExtra(EXTRA_RESOURCE_OBJECT);
						final JavaVmRomInfoRes javaVmInfo = new JavaVmRomInfoRes(resource);
						// Success is always true on this path; the content of the resource is not
						// checked before it is delivered.
						mJavaVmRomInfoLinster.onReceiveJavaVmRomInfo(true, javaVmInfo);
						// コールバックは一回のみなのでリスナーを解除
						mJavaVmRomInfoLinster = null;
					}
				}
			}
		}
	}

	/**
	 * SSDKバージョンを取得する
	 * @param l コールバック
	 */
	public void requestSsdkVersion(SsdkVersionListener l) {
		Log.i(TAG, "reqSsdkVersion");
		if (l == null) {
			throw new NullPointerException();
		}
		synchronized (mLockSsdkVersionListener) {
			mSsdkVersionListener = l;
		}

		new Thread(new Runnable() {
                @Override
                public void run() {
                        try {
                                // The return value is discarded; the version is only taken from
                                // the later broadcast.
                                mCatsClient.getSsdkVersion();
                        } catch (IOException e) {
				Log.e(TAG, "requestSsdkVersion failed", e);
				onFailedRequestSsdkVersion();
                        }
                }
        }).start();
	}

	/**
	 * SSDKバージョン取得失敗時の処理
	 */
	private void onFailedRequestSsdkVersion() {
		Log.w(TAG, "onFailedRequestSsdkVersion");
		synchronized (mLockSsdkVersionListener) {
			if (mSsdkVersionListener != null) {
				// On failure the version passed is null, so listeners must check success before
				// using it.
				mSsdkVersionListener.onReceiveSsdkVersion(false, null);
				mSsdkVersionListener = null;
			}
		}
	}

	/**
	 * SSDKバージョン取得のコールバック
	 */
	public interface SsdkVersionListener {
		/**
		 * SSDKバージョン取得完了
		 * @param success 成功の場合はtrue
		 * @param version SSDKバージョン
		 */
		public void onReceiveSsdkVersion(boolean success, String version);
	}

	/**
	 * SSDKバージョン返却イベントのBroadcastReceiver
	 */
	public class SsdkVersionReceiver extends BroadcastReceiver {
		private static final String ACTION_DID_CHANGE_RES_SSDK_VERSION =
			"jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SsdkVersionRes";
		private static final String EXTRA_RESOURCE_OBJECT =
				"RESOURCE_OBJECT"; //リソース


		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			Log.d(TAG, "onReceive: " + action);

			if (ACTION_DID_CHANGE_RES_SSDK_VERSION.equals(action)) {
				synchronized (mLockSsdkVersionListener) {
					if (mSsdkVersionListener == null) {
						Log.w(TAG, "mSsdkVersionListener is null");
					} else {
						@SuppressWarnings("unchecked")
						HashMap<String,Object> resource =
								(HashMap<String,Object>)intent.getSerializableExtra(EXTRA_RESOURCE_OBJECT);
						final SsdkVersionRes versionRes = new SsdkVersionRes(resource);
						// Success is derived from the resource's result code. For example, result
						// 0 gives (true, version), while result 2 gives (false, version); the
						// version is passed in both cases.
						final boolean success = versionRes.getResult() == 0;
						final String version = versionRes.getSsdkVersion();
						mSsdkVersionListener.onReceiveSsdkVersion(success, version);
						// コールバックは一回のみなのでリスナーを解除
						mSsdkVersionListener = null;
					}
				}
			}
		}
	}

	/**
	 * ファームアップを要求する。
	 * @param l コールバック
	 * @param isReserved   true予約/false即時
	 * @param start        開始日時
	 * @param end          終了日時
	 * @param marketVersion バージョン
	 */
	public void requestFirmUpdate(ResponseFirmUpdateListener l, final boolean isReserved,
			final String start, final String end, final int marketVersion) {
		// Rejecting null here keeps the stored listener non-null for the failure helper and the
		// receiver.
		Log.i(TAG, "reqFwu start:" + start + " end:" + end);
		if (l == null) {
			throw new NullPointerException();
		}
		synchronized (mLockResponseFwuListener) {
			mResponseFwuListener = l;
		}

		new Thread(new Runnable() {
                @Override
                public void run() {
                        try {
                        	// Example: isReserved=true sends 1 (reserved) and false sends 0
                        	// (immediate); start, end and marketVersion are passed through
                        	// unchanged.
                        	int reserved = (isReserved ? REQUEST_PARAM_FWU_RESERVED : REQUEST_PARAM_FWU_IMMEDIATELY);
                            mCatsClient.pullFwUpdateReq(reserved, start, end, marketVersion);
                        } catch (IOException e) {
				Log.e(TAG, "requestFirmUpdate failed", e);
				onFailedRequestFirmUpdate();
                        }
                }
        }).start();
	}

	/**
	 * ファームアップ要求失敗時の処理
	 */
	private void onFailedRequestFirmUpdate() {
		Log.w(TAG, "onFailedRequestFirmUpdate");
		synchronized (mLockResponseFwuListener) {
			if (mResponseFwuListener != null) {
				// Result 0 here comes with success=false, so a result of 0 only means success when
				// success is true.
				mResponseFwuListener.onReceiveResponseFirmUpdate(false, 0);
				mResponseFwuListener = null;
			}
		}
	}

	/**
	 * ファームアップ要求のコールバック
	 */
	public interface ResponseFirmUpdateListener {
		/**
		 * ファームアップ要求の結果取得完了
		 * @param success 成功の場合はtrue
		 * @param result: 0：成功、1：失敗、0以外：webapiの備考参照
		 */
		public void onReceiveResponseFirmUpdate(boolean success, int result);
	}

	/**
	 * ファームアップ要求返却イベントのBroadcastReceiver
	 */
	public class ResponseFirmUpdateReceiver extends BroadcastReceiver {
		private static final String ACTION_DID_CHANGE_RES_RESPONSE_FWU = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.PullFwuRcvRes";
		private static final String EXTRA_RESOURCE_OBJECT = "RESOURCE_OBJECT"; //リソース

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			Log.d(TAG, "onReceive: " + action);

			if (ACTION_DID_CHANGE_RES_RESPONSE_FWU.equals(action)) {
				synchronized (mLockResponseFwuListener) {
					if (mResponseFwuListener == null) {
						Log.w(TAG, "mResponseFwuListener is null");
					} else {
						@SuppressWarnings("unchecked")
						HashMap<String,Object> resource =
								(HashMap<String,Object>)intent.getSerializableExtra(EXTRA_RESOURCE_OBJECT);
						final PullFwuRcvRes fwuRes = new PullFwuRcvRes(resource);

						// Success is true whenever the broadcast arrives; the request outcome is
						// in the result code, which may still be nonzero.
						mResponseFwuListener.onReceiveResponseFirmUpdate(true, fwuRes.getResult());
						// コールバックは一回のみなのでリスナーを解除
						mResponseFwuListener = null;
					}
				}
			}
		}
	}

	/**
	 * ファームアップキャンセルを要求する。
	 * @param l コールバック
	 */
	public void cancelFirmUpdate(CancelFirmUpdateListener l) {
		Log.i(TAG, "cancelFwu");
		if (l == null) {
			throw new NullPointerException();
		}
		synchronized (mLockCancelFwuListener) {
			mCancelFwuListener = l;
		}

		new Thread(new Runnable() {
                @Override
                public void run() {
                        try {
                                // Cancel runs in two stages: the synchronous result goes to
                                // onRequestCancelFirmUpdate, and the final outcome comes later
                                // through CancelFirmUpdateReceiver calling
                                // onReceiveCancelFirmUpdateRes.
                                int result = mCatsClient.cancelPullFwUpdateReq();
                                synchronized (mLockCancelFwuListener) {
									if (mCancelFwuListener != null) {
										mCancelFwuListener.onRequestCancelFirmUpdate(true, result);
										// Example: result 0 gives onRequestCancelFirmUpdate(true,
										// 0) and keeps the listener for the broadcast; result 3
										// gives (true, 3) and clears it, so the second callback
										// never comes.
										if (result != 0) {
											// 要求が受け付けられなかった場合は結果通知を待たずにリスナーを解除
											mCancelFwuListener = null;
										}
									}
                                }
                        } catch (IOException e) {
            				Log.e(TAG, "cancelFirmUpdate failed", e);
            				onFailedCancelFirmUpdate();
                        }
                }
        }).start();
	}

	/**
	 * ファームアップキャンセル要求失敗時の処理
	 */
	private void onFailedCancelFirmUpdate() {
		Log.w(TAG, "onFailedCancelFirmUpdate");
		synchronized (mLockCancelFwuListener) {
			if (mCancelFwuListener != null) {
				// The failure is reported through the first-stage callback only;
				// onReceiveCancelFirmUpdateRes is not called.
				mCancelFwuListener.onRequestCancelFirmUpdate(false, 0);
				mCancelFwuListener = null;
			}
		}
	}

	/**
	 * ファームキャンセル要求のコールバック
	 */
	public interface CancelFirmUpdateListener {
		/**
		 * ファームキャンセル要求の結果取得完了
		 * @param success 成功の場合はtrue
		 * @param result: 0：成功、1：失敗、0以外：webapiの備考参照
		 */
		public void onRequestCancelFirmUpdate(boolean success, int result);
		/**
		 * ファームキャンセル結果受信時イベント
		 * @param success 結果
		 * @param reason 理由
		 */
		public void onReceiveCancelFirmUpdateRes(int success, int reason);
	}

	/**
	 * CancelFirmUpdate要求返却イベントのBroadcastReceiver
	 */
	public class CancelFirmUpdateReceiver extends BroadcastReceiver {
		private static final String ACTION_DID_CHANGE_RES_CANCEL_FWU = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.CancelPullFwuRes";
		private static final String EXTRA_RESOURCE_OBJECT = "RESOURCE_OBJECT"; //リソース

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			Log.d(TAG, "onReceive: " + action);

			if (ACTION_DID_CHANGE_RES_CANCEL_FWU.equals(action)) {
				synchronized (mLockCancelFwuListener) {
					// Also reached when the synchronous result was nonzero, because the listener
					// was cleared then.
					if (mCancelFwuListener == null) {
						Log.w(TAG, "mCancelFwuListener is null");
					} else {
						@SuppressWarnings("unchecked")
						HashMap<String,Object> resource =
								(HashMap<String,Object>)intent.getSerializableExtra(EXTRA_RESOURCE_OBJECT);
						final CancelPullFwuRes fwuRes = new CancelPullFwuRes(resource);

						// Result and reason come straight from the resource without being checked,
						// and are delivered as the second-stage callback.
						mCancelFwuListener.onReceiveCancelFirmUpdateRes(fwuRes.getResult(), fwuRes.getReason());
						// コールバックは一回のみなのでリスナーを解除
						mCancelFwuListener = null;
					}
				}
			}
		}
	}

	/**
	 * ファーム確認要求のコールバック
	 */
	public interface CheckFirmUpdateListener {
		/**
		 * ファーム確認要求の結果取得完了
		 * @param success 成功の場合はtrue
		 * @param result: 0：成功、1：失敗、0以外：webapiの備考参照
		 */
		public void onRequestCheckFirmUpdate(boolean success, int result);
		/**
		 * ファーム確認結果受信時のイベント
		 * @param start 開始日時
		 * @param end 終了日時
		 * @param next 次回日時
		 */
		public void onReceiveCheckFirmUpdateRes(String start, String end, String next);
	}

	/**
	 * 現在のFirmUpdate情報を取得する。
	 * @param l コールバック
	 */
	public void checkFirmUpdate(CheckFirmUpdateListener l) {
		Log.i(TAG, "checkFwu");
		if (l == null) {
			throw new NullPointerException();
		}
		synchronized (mLockCheckFwuListener) {
			mCheckFwuListener = l;
		}

		new Thread(new Runnable() {
                @Override
                public void run() {
                        try {
                                // Same two-stage pattern as cancelFirmUpdate: the synchronous
                                // result goes to onRequestCheckFirmUpdate, and the dates arrive
                                // later through CheckFirmUpdateReceiver.
                                int result = mCatsClient.checkPullFwUpdateReq();
                                synchronized (mLockCheckFwuListener) {
									if (mCheckFwuListener != null) {
										mCheckFwuListener.onRequestCheckFirmUpdate(true, result);
										// A nonzero result such as 1 clears the listener at once,
										// so a later check broadcast is only logged.
										if (result != 0) {
											// 要求が受け付けられなかった場合は結果通知を待たずにリスナーを解除
											mCheckFwuListener = null;
										}
                                    }
                                }
                        } catch (IOException e) {
            				Log.e(TAG, "checkFirmUpdate failed", e);
            				onFailedCheckFirmUpdate();
                        }
                }
        }).start();
	}

	/**
	 * ファームアップ確認要求失敗時の処理
	 */
	private void onFailedCheckFirmUpdate() {
		Log.w(TAG, "onFailedCheckFirmUpdate");
		synchronized (mLockCheckFwuListener) {
			if (mCheckFwuListener != null) {
				// Used both for an IOException and for an invalid broadcast, in both cases as
				// onRequestCheckFirmUpdate(false, 0).
				mCheckFwuListener.onRequestCheckFirmUpdate(false, 0);
				mCheckFwuListener = null;
			}
		}
	}

	/**
	 * ファーム確認要求返却イベントのBroadcastReceiver
	 */
	public class CheckFirmUpdateReceiver extends BroadcastReceiver {
		private static final String ACTION_DID_CHANGE_RES_CHECK_FWU = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.CheckPullFwuResult";
		private static final String EXTRA_RESOURCE_OBJECT = "RESOURCE_OBJECT"; //リソース

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			Log.d(TAG, "onReceive: " + action);

			if (ACTION_DID_CHANGE_RES_CHECK_FWU.equals(action)) {
				synchronized (mLockCheckFwuListener) {
					if (mCheckFwuListener == null) {
						Log.w(TAG, "mCancelFwuListener is null");
					} else {
						@SuppressWarnings("unchecked")
						HashMap<String,Object> resource =
								(HashMap<String,Object>)intent.getSerializableExtra(EXTRA_RESOURCE_OBJECT);
						final CheckPullFwuResult fwuRes = new CheckPullFwuResult(resource);
						String start = fwuRes.getStartDate();
						String end = fwuRes.getEndDate();
						String next = fwuRes.getNextDate();

						// A start or end of "0" is treated as invalid. Example: start "0" goes to
						// onFailedCheckFirmUpdate, so a listener that already got
						// onRequestCheckFirmUpdate(true, 0) now gets (false, 0) instead of the
						// dates. Java monitors are reentrant, so calling the helper while holding
						// mLockCheckFwuListener does not block. The next date is not checked.
						if ("0".equals(start) || "0".equals(end)) {
							Log.w(TAG, "invalid response");
							onFailedCheckFirmUpdate();
						} else {
							// The listener is cleared only on this path or through the failure
							// helper, so each check produces at most one final callback.
							mCheckFwuListener.onReceiveCheckFirmUpdateRes(start, end, next);
							// コールバックは一回のみなのでリスナーを解除
							mCheckFwuListener = null;
						}
					}
				}
			}
		}
	}

	/**
	 * ファームバック要求を実施する
	 * @param l コールバック
	 */
	public void requestFirmBack(FirmBackResultListener l) {
		Log.i(TAG, "reqFirmBack");
		if (l == null) {
			throw new NullPointerException();
		}
		// Unlike the other kinds, this listener is stored without a lock and is never cleared, so
		// it stays attached after a result or a failure.
		mFirmBackResultListener = l;

		new Thread(new Runnable() {
                @Override
                public void run() {
                        try {
                        	// Any return value is not used; the result comes through
                        	// FirmBackResultReceiver.
                        	mCatsClient.requestFirmBack();
                        } catch (IOException e) {
				Log.e(TAG, "reqFirmBack failed", e);
				onFailedFirmBack();
                        }
                }
        }).start();
	}

	/**
	 * ファームバック要求失敗時の処理
	 */
	private void onFailedFirmBack() {
		Log.w(TAG, "onFailedFirmBack");
		if (mFirmBackResultListener != null) {
			// The failure callback takes no arguments, and the listener stays set afterwards.
			mFirmBackResultListener.onFailedFirmBack();
		}
	}

	/**
	 * ファームバック要求後受信 イベントのBroadcastReceiver
	 */
	public class FirmBackResultReceiver extends BroadcastReceiver {
		private static final String ACTION_DID_CHANGES_RES_FIRM_BACK_RCV_RES =
			"jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.FirmBackRcvRes";
		private static final String EXTRA_RESOURCE_OBJECT = "RESOURCE_OBJECT"; //リソース

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			Log.d(TAG, "onReceive: " + action);

			// The listener check is part of the action condition, so a broadcast with no listener
			// is dropped without the warning the other receivers log.
			if (ACTION_DID_CHANGES_RES_FIRM_BACK_RCV_RES.equals(action)
					&& mFirmBackResultListener != null) {
				@SuppressWarnings("unchecked")
				HashMap<String,Object> resource =
						(HashMap<String,Object>)intent.getSerializableExtra(EXTRA_RESOURCE_OBJECT);
				// Each matching broadcast is delivered, because nothing here clears the listener
				// after the call.
				final FirmBackRcvRes firmBackRes = new FirmBackRcvRes(resource);

				//0:成功,1:失敗,0以外:webapiの備考参照
				mFirmBackResultListener.onReceiveFirmBackRes(firmBackRes.getResult());
			}
		}
	}

	/**
	 * ファームバック要求のコールバック
	 */
	public interface FirmBackResultListener {
		/**
		 * ファームバック要求の結果取得完了
		 * @param result: 0：成功、1：失敗、0以外：webapiの備考参照
		 */
		public void onReceiveFirmBackRes(int result);
		/**
		 * ファームバック要求失敗時イベント
		 */
		public abstract void onFailedFirmBack();
	}
}
