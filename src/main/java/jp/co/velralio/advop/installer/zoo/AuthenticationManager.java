/*
 * Works out which kind of user is logged in through a chain of two ordered broadcasts, vetoes
 * logout requests while any tag is registered, and asks for SP logout to be enabled or disabled,
 * repeating a disable request on a timer. The constructor registers the SP logout result receiver
 * and starts a HandlerThread on which LOGOUT_ASK broadcasts are received; terminate undoes both.
 * Concurrent checkAuthorization calls share one running check, whose result goes to every queued
 * listener. The SP logout task and its result receiver share the mode flag, the first-result flag
 * and the current listener.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 認証状態の確認、ログアウト拒否、SPログアウト許可設定を行う。
 * 
 * {@link #checkAuthorization(AuthorizationCheckResultListener)}:
 * 1.jp.co.ricoh.advop.auth.CER_SETTING_ASKを送信し、CerSettingAnsReceiverで受信
 * 2.jp.co.ricoh.advop.auth.CER_STATE_ASKを送信し、CerStateResultReceiverで受信
 * 3.登録されたリスナーのonCompleteAuthorizationCheck()を呼ぶ
 */

public class AuthenticationManager {

	/**
	 * These masks are tested against both the restriction setting (cerSetting) and the current
	 * state (cerState). The 0x80 mask is tested only against cerState.
	 */
	private static final int LIMIT_MACHINE_ADMIN = 0x01;
	private static final int LIMIT_AUTHOEIZED_USER = 0x10;
	private static final int LIMIT_CHEETAH_SERVICE = 0x80;

	public enum LoginUser {
		UNKNOWN,
		SERVICE,
		ADMIN,
		GUEST,
	}
	
	private static final String TAG = "Inst:Z:AuthMng";
	private final Context mContext;
	/**
	 * Written by CerSettingAnsReceiver in step one of a check and read by CerStateResultReceiver
	 * in step two, so it is only meaningful while a check is running.
	 */
	private int mCerSetting;
	private LoginUser mLoginUser = LoginUser.UNKNOWN;
	/**
	 * Serves as the lock, the queue of waiting listeners and the in-progress flag: a non-empty
	 * list means a check is running.
	 */
	private List<AuthorizationCheckResultListener> mAuthCheckListeners = new ArrayList<AuthorizationCheckResultListener>();
	private BroadcastReceiver mLogoutAskReceiver;
	/**
	 * Logout is rejected while this list is non-empty. Duplicate tags are kept and remove drops
	 * only one occurrence, so each blockLogout needs a matching cancelLogoutBlock.
	 */
	private List<String> mLogoutRejectList = new ArrayList<String>();
	/**
	 * Set after the listeners have been notified, so a listener that reads getEntryId inside its
	 * callback sees the value from the previous check.
	 */
	private long mEntryId;
	private HandlerThread mHandlerThread;
	private Handler mSubThreadHandler;
	private final static int SET_SP_LOGOUT_ENABLE_INTERVAL = 30000;
	/**
	 * Bound to the looper of the thread that constructs this manager; it runs the repeating
	 * disable task.
	 */
	private final Handler handler = new Handler();
	/**
	 * Non-null only while a disable request is repeating; setSpLogoutEnable(true) clears it.
	 */
	private SetSpLogoutEnableTask mSetSpLogoutEnableTask = null;
	private BroadcastReceiver mSetSpLogoutEnableResultReceiver = null;
	private SetSpLogoutEnableResultListener mSetSpLogoutEnableResultListener = null;
	private boolean mIsSpLogoutEnable = true;
	private boolean mIsFirstTime = true;

	private static final String ACTION_SET_SP_LOGOUT_ENABLE = "jp.co.velralio.advop.auth.SET_SP_LOGOUT_ENABLE";
	private static final String ACTION_SET_SP_LOGOUT_ENABLE_RESULT = "jp.co.velralio.advop.auth.SET_SP_LOGOUT_ENABLE_RESULT";
	private static final String KEY_RESULT = "result";
	private static final String KEY_PACKAGE = "package";
	private static final String KEY_ENABLE = "enable";
	
	
	/**
	 * Default constructor.
	 */
	public AuthenticationManager(Context context) {
		Log.i(TAG, "init");
		// Uses the application context, so the receiver registrations are not tied to the lifetime
		// of the component that was passed in.
		mContext = context.getApplicationContext();
        registerReceivers();
		startThread();
	}

	public void startThread(){
		mHandlerThread = new HandlerThread("subThread1");
        mHandlerThread.start();
        mSubThreadHandler = new Handler(mHandlerThread.getLooper());
        
        IntentFilter logoutAskFilter = new IntentFilter();
        logoutAskFilter.addAction("jp.co.velralio.advop.auth.LOGOUT_ASK");
        
        if (mLogoutAskReceiver == null) {
            mLogoutAskReceiver = new LogoutAskReceiver();
        }
        // Registering with the sub-thread handler makes LogoutAskReceiver.onReceive run on that
        // thread instead of the main thread.
        mContext.registerReceiver(mLogoutAskReceiver, logoutAskFilter, null, mSubThreadHandler);
	}
	
	public void stopThread(){
		if(mHandlerThread != null){
			// mHandlerThread is cleared before quit is called on the local copy, so the field
			// never points to a thread that is shutting down.
			HandlerThread moribund = mHandlerThread;
            mHandlerThread = null;
            moribund.quit();
		}
        
        mSubThreadHandler = null;
        
        if (mLogoutAskReceiver != null) {
            mContext.unregisterReceiver(mLogoutAskReceiver);
            mLogoutAskReceiver = null;
        }
	}
	
	public void terminate() {
		Log.i(TAG, "terminate");
		stopThread();
        unregisterReceivers();
    }
	
	public void checkAuthorization(AuthorizationCheckResultListener listener) {
		Log.i(TAG, "checkAuthorization");
        // The add and the size test share one lock, so exactly one caller sees the list grow from
        // empty and starts a check.
        synchronized (mAuthCheckListeners) {
            mAuthCheckListeners.add(listener);
            // a check is already running; its result is delivered to this listener too
            if (mAuthCheckListeners.size() > 1) {
                return;
            }
        }
        // The check starts outside the lock. A null listener is accepted, and it is skipped when
        // the results are delivered.
        new AuthorizationChecker().start();
    }
	
	public void blockLogout(String tag) {
		Log.i(TAG, "blockLogout tag:" + tag);
        synchronized (mLogoutRejectList) {
            mLogoutRejectList.add(tag);
        }
    }
    
	public void cancelLogoutBlock(String tag) {
		Log.i(TAG, "cancelLogoutBlock tag:" + tag);
        synchronized (mLogoutRejectList) {
            mLogoutRejectList.remove(tag);
        }
    }
    
    public LoginUser getLoginUser() {
        return mLoginUser;
    }
    
    public long getEntryId() {
    	return mEntryId;
    }

    private void registerReceivers() {
        mSetSpLogoutEnableResultReceiver = new SetSpLogoutEnableResultReceiver();
        IntentFilter mSetSpLogoutEnableResultFilter = new IntentFilter();
        mSetSpLogoutEnableResultFilter.addAction(ACTION_SET_SP_LOGOUT_ENABLE_RESULT);
        mContext.registerReceiver(mSetSpLogoutEnableResultReceiver, mSetSpLogoutEnableResultFilter);
    }

    private void unregisterReceivers() {
    	if (mSetSpLogoutEnableResultReceiver != null) {
            mContext.unregisterReceiver(mSetSpLogoutEnableResultReceiver);
        }
    }
    
	/**
	 * Examples: any cerState with bit 0x80 clear gives SERVICE. With cerSetting 0x01, a cerState
	 * of 0x81 gives GUEST and 0x80 gives ADMIN. With cerSetting 0x10, a cerState of 0x91 gives
	 * GUEST and 0x90 or 0x81 gives ADMIN. With cerSetting 0x00, the result is ADMIN. The 0x01 bit
	 * is checked first, so a setting of 0x11 follows the 0x01 rule.
	 */
	private LoginUser checkLoginUser(int cerSetting, int cerState) {
		Log.d(TAG, "checkLoginUser"
				+ " cerSetting:" + Integer.toBinaryString(cerSetting)
				+ " cerState:" + Integer.toBinaryString(cerState));
	
		LoginUser user;
		boolean limitedByMachineAdmin      = ((cerSetting & LIMIT_MACHINE_ADMIN) == LIMIT_MACHINE_ADMIN);
		boolean limitedByAuthorizedUser    = ((cerSetting & LIMIT_AUTHOEIZED_USER) == LIMIT_AUTHOEIZED_USER);
		boolean machineAdminIsLooggedIn    = ((cerState & LIMIT_MACHINE_ADMIN) == LIMIT_MACHINE_ADMIN);
		boolean authorizedUserIsLooggedIn  = ((cerState & LIMIT_AUTHOEIZED_USER) == LIMIT_AUTHOEIZED_USER);
		boolean cheetahServiceIsLooggedIn  = ((cerState & LIMIT_CHEETAH_SERVICE) == LIMIT_CHEETAH_SERVICE);
		
		if (!cheetahServiceIsLooggedIn) {
			Log.i(TAG, "LoginUser = CHEETAH_SERVICE");
			user = LoginUser.SERVICE;
		} else if (limitedByMachineAdmin) {
			if (machineAdminIsLooggedIn) {
				user = LoginUser.GUEST;
			} else {
				Log.i(TAG, "LoginUser = MACHINE_ADMIN");
				user = LoginUser.ADMIN;
			}
		} else if (limitedByAuthorizedUser) {
			if (authorizedUserIsLooggedIn && machineAdminIsLooggedIn) {
				user = LoginUser.GUEST;
			} else {
				Log.i(TAG, "LoginUser = MACHINE_ADMIN or AUTHORIZED_USER");
				user = LoginUser.ADMIN;
			}
		} else {
			Log.i(TAG, "all user has install permission");
			user = LoginUser.ADMIN;
		}
		return user;
	}
	
	/**
	 * Each call replaces the stored listener. Passing true cancels any pending repeat and sends
	 * one enable request. Passing false starts a repeating disable task only if none is running;
	 * otherwise only the listener changes.
	 */
	public void setSpLogoutEnable(boolean isSpLogoutEnable, SetSpLogoutEnableResultListener listener) {
	    Log.i(TAG, "setSpLogoutEnable[" + isSpLogoutEnable + "] listener[" + listener + "]" );
	    
		mSetSpLogoutEnableResultListener = listener;
		
		if (isSpLogoutEnable) {
			if (mSetSpLogoutEnableTask != null) {
			    Log.d(TAG, "mSetSpLogoutEnableTask:not null");
				handler.removeCallbacks(mSetSpLogoutEnableTask);
				mSetSpLogoutEnableTask = null;
			}
			
			// This task is not stored in mSetSpLogoutEnableTask, and its mode flag is true, so it
			// sends once and does not repost.
			new SetSpLogoutEnableTask(isSpLogoutEnable).run();
		} else {
		    if (mSetSpLogoutEnableTask == null) {
		        Log.d(TAG, "mSetSpLogoutEnableTask:null");
			    mSetSpLogoutEnableTask = new SetSpLogoutEnableTask(isSpLogoutEnable);
			    // run sends the first disable request at once and schedules the next one.
			    mSetSpLogoutEnableTask.run();
		    }
		}
	}
	
	public interface SetSpLogoutEnableResultListener {
	    void onCompleteSetSpLogoutEnable(boolean isSpLogoutEnable, boolean isSuccess);
	}
	
	public interface AuthorizationCheckResultListener {
        void onCompleteAuthorizationCheck(LoginUser user);
    }
	

	/**
	 * When any logout block is registered, it returns result=false and aborts the ordered
	 * broadcast, so lower-priority receivers never see the request. When the list is empty, it
	 * leaves the broadcast untouched.
	 */
	private class LogoutAskReceiver extends BroadcastReceiver {
        private static final String ACTION_LOGOUT_ASK = "jp.co.velralio.advop.auth.LOGOUT_ASK";
        private static final String KEY_RESULT = "result";

        @Override
        public void onReceive(Context context, Intent intent) {
        	Log.i(TAG, "onReceive:" + intent.getAction());
            synchronized (mLogoutRejectList) {
                if (!mLogoutRejectList.isEmpty()) {
                    Log.i(TAG, "reject logout");
                    Bundle res = new Bundle();
                    res.putBoolean(KEY_RESULT, false);
                    setResultExtras(res);
                    abortBroadcast();
                }
            }
        }
    }
	
    /**
     * A new instance is created for each check. It sends CER_SETTING_ASK, then on success sends
     * CER_STATE_ASK, and any failure ends the check with UNKNOWN.
     */
    private class AuthorizationChecker {
        private static final String ACTION_CER_SETTING_ASK = "jp.co.velralio.advop.auth.CER_SETTING_ASK";
        private static final String ACTION_CER_STATE_ASK = "jp.co.velralio.advop.auth.CER_STATE_ASK";

        private static final String VALUE_KIND_SYS = "sys";

        private static final String KEY_KIND = "kind";
        private static final String KEY_RESULT = "result";
        private static final String KEY_LIMIT_FUNC_SYS = "limit_func_sys";
        private static final String KEY_TICKET_INFO_ENTRYID = "ticket_info_entryid";

        void start() {
            getAuthenticationSetting();
        }

        private void getAuthenticationSetting() {
        	Log.d(TAG, "getAuthenticationSetting");
            Intent intent = new Intent(ACTION_CER_SETTING_ASK);
            intent.putExtra(KEY_KIND, VALUE_KIND_SYS);
            BroadcastReceiver receiver = new CerSettingAnsReceiver();
            // The receiver is passed as the final result receiver, so it runs after every ordered
            // receiver and reads the result extras they set.
            mContext.sendOrderedBroadcast(intent, null, receiver, null, 0, null, null);
        }

        private void confirmAuthorization() {
        	Log.d(TAG, "confirmAuthorization");
            Intent intent = new Intent(ACTION_CER_STATE_ASK);
            intent.putExtra(KEY_KIND, VALUE_KIND_SYS);
            BroadcastReceiver receiver = new CerStateResultReceiver();
            mContext.sendOrderedBroadcast(intent, null, receiver, null, 0, null, new Bundle());
        }
        
        /**
         * The listeners are called while the lock is held and the list is then cleared, which
         * marks the check as finished.
         */
        private void notifyCompleteAuthorizationCheck(LoginUser user) {
            synchronized (mAuthCheckListeners) {
                for (AuthorizationCheckResultListener listener : mAuthCheckListeners) {
                    if (listener != null) {
                        listener.onCompleteAuthorizationCheck(user);
                    }
                }
                mAuthCheckListeners.clear();
            }
        }

        private class CerStateResultReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) returns an empty bundle when no receiver set extras, so a
                // missing result counts as failure.
                Bundle res = getResultExtras(true);
                if (!res
                        .getBoolean(
                                KEY_RESULT,
                                false)) {
                	Log.e(TAG, "confirmAuthorization fail");
                    notifyCompleteAuthorizationCheck(LoginUser.UNKNOWN);
                } else {
                    // A missing value defaults to 0xff, which has bit 0x80 set, so the user is not
                    // classed as SERVICE.
                    int cerState = res
                            .getInt(KEY_LIMIT_FUNC_SYS,
                                    0xff);
                    Log.i(TAG, "onReceive cerState:" + Integer.toBinaryString(cerState));
                    mLoginUser = checkLoginUser(mCerSetting, cerState);
                    notifyCompleteAuthorizationCheck(mLoginUser);
                	mEntryId = (long)res.getDouble(KEY_TICKET_INFO_ENTRYID, 0.0);
                }
            }
        }
        
        private class CerSettingAnsReceiver extends BroadcastReceiver {

            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle res = getResultExtras(true);
                if (!res
                        .getBoolean(
                                KEY_RESULT,
                                false)) {
                	Log.e(TAG, "confirmAuthorization fail");
                    notifyCompleteAuthorizationCheck(LoginUser.UNKNOWN);
                } else {
                    // A missing value defaults to 0, meaning no restriction, so the state step
                    // then yields ADMIN unless bit 0x80 is clear.
                    mCerSetting = res
                            .getInt(KEY_LIMIT_FUNC_SYS, 0);
                    Log.i(TAG, "onReceive cerSetting:" + Integer.toBinaryString(mCerSetting));
                    confirmAuthorization();
                }
            }
        }
    }
    
	/**
	 * The constructor writes the shared mode flag and resets mIsFirstTime, so the next successful
	 * disable result is reported again.
	 */
	private class SetSpLogoutEnableTask implements Runnable {

		SetSpLogoutEnableTask(boolean isSpLogoutEnable) {
		    Log.d(TAG, "SetSpLogoutEnableTask");
			mIsSpLogoutEnable = isSpLogoutEnable;
			mIsFirstTime = true;
		}
		
		@Override
		public void run() {
			Log.d(TAG, "run");
			
			Intent intent = new Intent(ACTION_SET_SP_LOGOUT_ENABLE);
	        intent.putExtra(KEY_PACKAGE, mContext.getPackageName());
	        intent.putExtra(KEY_ENABLE, mIsSpLogoutEnable);
	        mContext.sendBroadcast(intent);
	        
	        Log.i(TAG, "SpLogout enable:" + mIsSpLogoutEnable);
	        
	        // while logout is disabled, repeat the request periodically
			if (!mIsSpLogoutEnable) {
			    Log.d(TAG, "postDelayed");
			    // Posts the stored field rather than this, so only the registered repeating task
			    // reposts itself, every SET_SP_LOGOUT_ENABLE_INTERVAL milliseconds.
			    handler.postDelayed(mSetSpLogoutEnableTask, SET_SP_LOGOUT_ENABLE_INTERVAL);
			}
		}
		
	}
	
	private class SetSpLogoutEnableResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            
            Log.i(TAG, "onReceive[" + intent.getAction() + "]");
            
            Bundle extras = intent.getExtras();
            if (extras == null) {
                Log.e(TAG, "SpLogoutResRcv: extra is null");
                return;
            }

            // Ignores results meant for other packages.
            if (!mContext.getPackageName().equals(extras.getString(KEY_PACKAGE))) {
                Log.e(TAG, "SpLogoutResRcv invalid pkg:" + extras.getString(KEY_PACKAGE));
                return;
            }
            
            // A missing enable value is read as true and a missing result as false.
            boolean isSetSpLogoutEnable = extras.getBoolean(KEY_ENABLE, true);
            boolean isSuccess = extras.getBoolean(KEY_RESULT, false);
            Log.i(TAG, "SpLogoutResRcv isSuccess:" + isSuccess + " enable:" + isSetSpLogoutEnable);
            // Every reply that is not a successful disable is reported and re-arms the
            // first-result flag. For a successful disable repeated each interval, only the first
            // reply is reported until a failure or an enable reply arrives.
            if (!(isSuccess && !isSetSpLogoutEnable)) {
                if (mSetSpLogoutEnableResultListener != null) {
                    mSetSpLogoutEnableResultListener.onCompleteSetSpLogoutEnable(isSetSpLogoutEnable, isSuccess);
                }
                mIsFirstTime = true;
            } else {
                // successful disable results are notified only once per task
                if (mIsFirstTime) {
                    if (mSetSpLogoutEnableResultListener != null) {
                        mSetSpLogoutEnableResultListener.onCompleteSetSpLogoutEnable(isSetSpLogoutEnable, isSuccess);
                    }
                    mIsFirstTime = false;
                }
            }
            
            // When no repeating task is running, the listener is dropped after this reply, so a
            // one-shot request notifies it only once.
            if (mSetSpLogoutEnableTask == null) {
                Log.d(TAG, "mSetSpLogoutEnableTask:null");
                mSetSpLogoutEnableResultListener = null;
            }
        }
        
    }
}
