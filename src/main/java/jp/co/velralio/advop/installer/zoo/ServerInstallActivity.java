/*
 * Runs the shared lifecycle of a server-install screen whose progress and error UI come from
 * subclasses. While resumed, it locks the panel keys, blocks logout and power-mode changes,
 * deletes old downloads and binds ControllerRequestService. Once the service connects, it checks
 * the login user's permission and then either disables SP logout (service login) or requests
 * application offline mode; when that succeeds it calls onReady. onPause reverses these steps,
 * runs post-processing at most once and finishes the activity. Subclasses can also run the
 * hybrid-app check chain, reboot, and switch offline mode around install steps, and the install
 * state is mirrored to SharedPreferences and a static flag.
 */
package jp.co.velralio.advop.installer.zoo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.JavaVmRomInfoRes;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.SPLoginWatchService;
import jp.co.velralio.advop.installer.zoo.AuthenticationManager.LoginUser;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoApplicationType;
import jp.co.velralio.advop.serverinstallui.ServerInstallLogger;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.util.ApplicationStatusChangeNotifierUtil;

/**
 * Declared abstract so that each concrete screen supplies the progress, error and ready hooks that
 * the shared flow below calls.
 */
public abstract class ServerInstallActivity extends Activity implements
        IDependencyCheckResultListener, IDownloadResultListener {
    private static final String TAG = "Inst:Z:SrvInsAct";

    protected static final int DIGIT_PRODUCT_ID = 10;

    /**
     * 30000 ms, that is 30 seconds, given in the millisecond unit that startPostProcessingTimer
     * takes.
     */
    protected static final long POST_PROCESSING_DEFAULT_TIME = 30000L;

    /**
     * Name of the private SharedPreferences file opened in onCreate; ID_STATE below is the int key
     * under which setInstallState stores the current state id.
     */
    public static final String TAG_ZOO = "package";
    public static final String ID_STATE = "zoo_state";

    protected static final String DATA_SCHEME_PACKAGE = "package";
    private static final String ACTION_SUPPRESS_INFO = "jp.co.velralio.advop.legacy.SUPPRESS_INFO";

    public static final int TYPE_MFP = 0;
    public static final int TYPE_LP = 1;

    /**
     * The value sent as the lower-banner invalidation extra by setKeyAvailability when keys are
     * enabled; VALUE_LOWER_BANNER_DISABLE (1) is sent when they are disabled.
     */
    private static final int VALUE_LOWER_BANNER_ENABLE = 0;

    private static final int VALUE_LOWER_BANNER_DISABLE = 1;

    /**
     * Sent under KEY_LOWER_BANNER_INVALIDATE_KEY on every lower-banner broadcast, whatever the
     * enabled flag is.
     */
    private static final int VALUE_LOWER_BANNER_INVALIDATE_ALL = 0;

    private static final String KEY_LOWER_BANNER_INVALIDATE_KEY = "invalidate_key";

    private static final String KEY_LOWER_BANNER_INVALIDATION = "invalidation";

    private static final String KEY_LOWER_BANNER_INVALIDATION_PACKAGE = "package";

    private static final String ACTION_INVALIDATE_LOWER_BANNER = "jp.co.velralio.advop.banner.INVALIDATE_LOWER_BANNER";

    private static final String ACTION_FORCE_TRANSITION = "jp.co.velralio.advop.legacy.ENABLE_FORCE_TRANSITION";

    private static final String ACTION_INVALIDATE_FUNCTION_KEY = "com.android.launcher.action.REQUEST_INVALIDATE_FUNCTION_KEY";

    private static final String KEY_FUNCTION_KEY_INVALIDATION = "invalidation";

    private static final String KEY_FUNCTION_KEY_INVALIDATION_PACKAGE = "package";

    private static final String KEY_ENABLED = "enabled";

    private static final String ACTION_SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";

    private static final String ACTION_REBOOT_INFO = "jp.co.velralio.advop.monitorservice.REBOOT_INFO";

    /**
     * Read timeout in milliseconds handed to the CatsClient constructor in JavaVMSettingCheckTask,
     * 30 * 1000 = 30000.
     */
    protected static final int CATS_READ_TIMEOUT = 30 * 1000;

    private static final String ACTION_GET_CTL_HDD_AVAILABILITY = "jp.co.velralio.advop.monitorservice.GET_CTL_HDD_AVAILABILITY";

    private static final String EXTRA_IS_AVAILABLE = "is_available";

    /**
     * Eight or more digits; with String.matches the whole string must fit, so "12345678" matches
     * and "1234567" or "1234567a" do not.
     */
    protected static final String MATCH_PRODUCTID_STRING = "\\d{8,}";

    /**
     * Anchored pattern for exactly 25 ASCII letters or digits, so 24 or 26 characters fail.
     */
    protected static final String MATCH_PRODUCTKEY_STRING = "^[0-9a-zA-Z]{25}$";

    private static final String KEY_REBOOT_TYPE = "REBOOT_TYPE";

    /**
     * Sent as the string "2" to AppliOfflineUtil when the controller reboots, and as the int extra
     * REBOOT_TYPE in the panel-reboot broadcast.
     */
    private static final int REBOOT_TYPE_REBOOT = 2;

    /**
     * Delimiter that separateQueryProductId splits the product-id query values on.
     */
    protected static final String SEPARATOR_PRODUCTID_STRING = ",";

    protected static final String LIMIT_FUNC_SCAN = "limit_func_scan";
    protected static final String LIMIT_FUNC_COPY = "limit_func_copy";
    protected static final String LIMIT_FUNC_FAX = "limit_func_fax";
    protected static final String LIMIT_FUNC_DOCBOX = "limit_func_docbox";

    private static final String KEY_APP_NAME = "APP_NAME";

    /**
     * Scheme and host of the launching URI; convertQueryParameter reads the productIdHybrid,
     * productIdNative and productId parameters from such a URI.
     */
    protected static final String URI_SCHEME_INSTALLER = "jcrai";

    protected static final String URI_HOST_INSTALLER = "installserver";

    protected static final String URI_QUERY_PRODUCT_KEY = "productKey";

    protected static final String META_DATA_REQUIRED_FUNCTION = "jp.co.velralio.advop.metadata.RequiredFunction";

    protected static final String URI_QUERY_APP_TYPE = "appType";

    protected static final String URI_QUERY_PRODUCT_ID = "productId";

    protected static final String URI_QUERY_PRODUCT_ID_HYBRID = "productIdHybrid";

    protected static final String URI_QUERY_PRODUCT_ID_NATIVE = "productIdNative";

    protected static final int LIMIT_NUM_PRODUCT_ID = 128;

    /**
     * Static, so it is shared by every instance; set true in onResume and false in onCreate, in
     * onPause and after a panel reboot completes; outside code reads and writes it through the
     * synchronized static accessors.
     */
    private static boolean isInstallingFromZoo = false;

    /**
     * Lets reboot act only once, and makes ShutdownReceiver leave the keys locked while a reboot
     * is under way.
     */
    private boolean mIsRebooting = false;

    /**
     * Set by ShutdownReceiver when a shutdown-related broadcast arrives; subclasses read it
     * through isMachineShutdown.
     */
    private boolean mMachineShutdown = false;

    protected Context mContext;

    /**
     * Created in onCreate on the main thread, so every Runnable posted to it runs on the UI
     * thread, including posts from worker threads and listeners.
     */
    protected Handler mHandler;

    private SharedPreferences mSharedPrefs;

    /**
     * A single editor is reused for every state write; setInstallState commits synchronously so
     * the stored id is current before the method returns.
     */
    private SharedPreferences.Editor mEditor;

    protected AuthenticationManager mAuthManager;

    protected MachineStateManager mMachineControlManager;

    protected ControllerRequestService mCtlRequestService;

    /**
     * Tracks whether onResume bound the service, so onPause unbinds at most once.
     */
    private boolean mIsCtlRequestServiceBound = false;

    private InstallState mInstallState;

    protected ISdkActivationLogger mLogger;

    /**
     * Both receivers are registered in onResume and unregistered in onPause, so they only hear
     * broadcasts while this screen is in the foreground.
     */
    private BroadcastReceiver mShutdownReceier;

    private BroadcastReceiver mOfflineReceier;

    /**
     * Pending callbacks for the service-login offline path: stored by releaseAppliOffline and
     * requestServiceAppliOffline, run once by OfflineBroadcastReceiver when the matching response
     * arrives, then cleared.
     */
    private Runnable mStopOfflinePostProcess = null;

    private Runnable mRestartOfflinePostProcess = null;

    private Timer mPostProcessingTimer = null;

    /**
     * Makes doPostProcessing run at most once per resume; onResume resets it so the next resume
     * can run it again.
     */
    private boolean mIsPostProcessingDone = false;

    protected abstract void showProgressBar(String message);

    protected abstract void showProgressBar(int resId);

    protected abstract void hideProgressBar();

    protected abstract void showErrorDialog(String message);

    protected abstract void showErrorDialog(int resId);

    /**
     * Called on the UI thread once authorization has passed and either SP logout was disabled
     * (service login) or offline mode was entered.
     */
    protected abstract void onReady();

    /**
     * Called from ControllerHddStateReceiver when the monitor service reports the controller HDD
     * as available, the last step of checkHybridAppAvailability.
     */
    protected abstract void onCompleteHybridAppAvailabilityCheck();

    /**
     * Hook that receives the launch intent from onCreate; the base version does nothing.
     */
    protected void notifyManualOrAutoUpdate(Intent intent) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept rather than the activity, so code holding mContext does
        // not keep this activity alive.
        mContext = getApplicationContext();
        mHandler = new Handler();
        mSharedPrefs = getSharedPreferences(TAG_ZOO, Activity.MODE_PRIVATE);
        mEditor = mSharedPrefs.edit();
        mLogger = new ServerInstallLogger();
        // Clears the static flag left by any earlier instance before this one reaches onResume.
        isInstallingFromZoo = false;
        Intent intent = getIntent();
        notifyManualOrAutoUpdate(intent);
        setInstallState(InstallState.WAITING);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        isInstallingFromZoo = true;
        // Cleared so that doPostProcessing, which is guarded by this flag, can release the blocks
        // taken a few lines below.
        mIsPostProcessingDone = false;
        setInstallState(InstallState.INSTALLING);
        setKeyAvailability(false);
        SPLoginWatchService.controlHomeKey(false);
        registerReceivers();

        // delete old downloaded files
        File deleteTarget = new File(getString(R.string.inst_srv_download_path)).getParentFile();
        ServerInstallUtil.deleteFile(deleteTarget);

        // New managers are created on each resume because doPostProcessing terminates the previous
        // ones.
        mAuthManager = new AuthenticationManager(this);
        mMachineControlManager = new MachineStateManager(this);

        // The block is keyed by this class name; doPostProcessing cancels it with the same key, so
        // both calls must stay in step.
        mAuthManager.blockLogout(this.getClass().getName());
        mMachineControlManager.blockPowerModeTransition(this.getClass().getName());

        // start ControlRequestService
        Intent ctlReqServiceIntent = new Intent(this, ControllerRequestService.class);
        bindService(ctlReqServiceIntent, mCtlRequestServiceConnection, BIND_AUTO_CREATE);
        // Set right after the bind request so onPause knows it must unbind.
        mIsCtlRequestServiceBound = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");

        // Non-service users get the home key back directly; a service login instead re-enables SP
        // logout, and that listener returns at once for the enable case, so onReady is not called
        // again.
        if (!LoginUser.SERVICE.equals(mAuthManager.getLoginUser())) {
            SPLoginWatchService.controlHomeKey(true);
        } else {
            mAuthManager.setSpLogoutEnable(true, new SetSpLogoutEnableResultListenerImpl());
        }

        // unbind ControlRequestService
        if (mIsCtlRequestServiceBound) {
            unbindService(mCtlRequestServiceConnection);
            mIsCtlRequestServiceBound = false;
        }

        // do post processing
        doPostProcessing();

        isInstallingFromZoo = false;
        setInstallState(InstallState.WAITING);

        // delete download old downloaded files
        File deleteTarget = new File(getString(R.string.inst_srv_download_path)).getParentFile();
        ServerInstallUtil.deleteFile(deleteTarget);
        unregisterReceivers();
        setKeyAvailability(true);
        // The activity never survives a pause, so each install session starts again from onCreate
        // and onResume.
        finish();
    }

    /**
     * performed processing after install completed
     */
    private synchronized void doPostProcessing() {
        // Guards against a second run from the timer thread and onPause; both paths enter through
        // this synchronized method.
        if (mIsPostProcessingDone) {
            return;
        }
        Log.d(TAG, "doPostProcessing");
        mIsPostProcessingDone = true;
        // Cancels any pending timer first so its task cannot run this again later.
        cancelPostProcessingTimer();
        if (mAuthManager != null) {
            mAuthManager.cancelLogoutBlock(this.getClass().getName());
            mAuthManager.terminate();
        }
        if (mMachineControlManager != null) {
            mMachineControlManager.cancelPowerModeTransitionBlock(this.getClass().getName());
            mMachineControlManager.terminate();
        }
    }

    /**
     * start post process after install completed
     *
     * @param msec timeout msec
     */
    protected synchronized void startPostProcessingTimer(long msec) {
        // The TimerTask runs on the Timer's own background thread, which is why doPostProcessing
        // is synchronized; for example, passing POST_PROCESSING_DEFAULT_TIME runs it 30 seconds
        // later unless onPause runs it first.
        mPostProcessingTimer = new Timer();
        mPostProcessingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(TAG, "post processing timer run");
                ServerInstallActivity.this.doPostProcessing();
            }
        }, msec);
    }

    /**
     * cancel post processing timer
     */
    private synchronized void cancelPostProcessingTimer() {
        if (mPostProcessingTimer != null) {
            mPostProcessingTimer.cancel();
            mPostProcessingTimer = null;
        }
    }

    /**
     * Register receiver
     */
    private void registerReceivers() {
        // The shutdown filter accepts both the ask and the info actions; ShutdownReceiver treats
        // them alike except for the result-bundle step.
        IntentFilter shutDownFilter = new IntentFilter();
        shutDownFilter.addAction(ACTION_SUPPRESS_ASK);
        shutDownFilter.addAction(ACTION_SUPPRESS_INFO);
        mShutdownReceier = new ShutdownReceiver();
        registerReceiver(mShutdownReceier, shutDownFilter);

        // Responses to the service-login offline requests sent by releaseAppliOffline and
        // requestServiceAppliOffline.
        IntentFilter offlineFilter = new IntentFilter();
        offlineFilter.addAction("jp.co.velralio.advop.installer.RES_STOP_SERVICE_OFFLINE");
        offlineFilter.addAction("jp.co.velralio.advop.installer.RES_RESTART_SERVICE_OFFLINE");

        mOfflineReceier = new OfflineBroadcastReceiver();
        registerReceiver(mOfflineReceier, offlineFilter);
    }

    /**
     * Unregister receiver
     */
    private void unregisterReceivers() {
        if (mShutdownReceier != null) {
            unregisterReceiver(mShutdownReceier);
        }
        if (mOfflineReceier != null) {
            unregisterReceiver(mOfflineReceier);
        }
    }

    /**
     * Reacts to the shutdown-related broadcasts: records the shutdown, restores keys unless a
     * reboot is in progress and, for non-service users, returns to online mode and restores the
     * home key.
     */
    private class ShutdownReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive action: " + intent.getAction() + " state:" + getInstallState());
            mMachineShutdown = true;

            // re-enable keys unless rebooting
            if (!mIsRebooting) {
                setKeyAvailability(true);
            }

            if (!LoginUser.SERVICE.equals(mAuthManager.getLoginUser())) {
                mMachineControlManager.requestAppliOffline(MachineStateManager.OfflineMode.ONLINE,
                        null);

                SPLoginWatchService.controlHomeKey(true);
            }
            // Only an ordered SUPPRESS_ASK broadcast that arrives while installing touches the
            // result bundle; states are compared by id.
            if (InstallState.INSTALLING.getId() == getInstallState().getId()
                    && intent.getAction().equals(ACTION_SUPPRESS_ASK)) {
                // With false, getResultExtras returns null when the sender supplied no result
                // bundle, so nothing is written in that case.
                Bundle result = getResultExtras(false);
                if (result != null) {
                    /**
                     * During installation, if turning off the MFP power supply
                     * When a message of inquiry display REMOVE the mark of
                     * application
                     */
                    result.putBoolean(getPackageName(), false);
                }
            }
        }
    }

    /**
     * Posted so that the authorization check starts on the UI thread, however the connection
     * callback is delivered.
     */
    private void onCtlRequestServiceConnected() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mAuthManager.checkAuthorization(new AuthorizationCheckResultListenerImpl());
            }
        });
    }

    private ServiceConnection mCtlRequestServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            Log.d(TAG, "CtlRequestService connected");
            // The cast assumes the in-process LocalBinder that ControllerRequestService returns;
            // the service reference is what JavaVMSettingCheckTask later uses.
            ControllerRequestService.LocalBinder localBinder = (ControllerRequestService.LocalBinder) binder;
            mCtlRequestService = localBinder.getService();
            onCtlRequestServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "CtlRequestService disconnected");
            mCtlRequestService = null;
        }

    };

    /**
     * check if user has install permission
     *
     * @return hasPermission or not
     */
    protected boolean hasInstallPermission(LoginUser loginUser) {
        // Only ADMIN and SERVICE users may install; every other value, including null, is refused.
        return loginUser == LoginUser.ADMIN || loginUser == LoginUser.SERVICE;
    }

    /**
     * Runs on a new thread because CatsClient does network I/O; the chain then moves on to the
     * service callback and the UI thread.
     */
    protected void checkHybridAppAvailability() {
        new Thread(new JavaVMSettingCheckTask()).start();
    }

    /**
     * check if hybrid app is available
     */
    private class ControllerHddStateMonitor implements Runnable {

        @Override
        public void run() {
            Log.i(TAG, "getCtlHddAvailability");
            // No receiver permission, a scheduler of null so the result receiver runs on the main
            // thread, initial code 0 and no initial data or extras.
            sendOrderedBroadcast(new Intent(ACTION_GET_CTL_HDD_AVAILABILITY), null,
                    new ControllerHddStateReceiver(),
                    null, 0, null, null);
        }
    }

    /**
     * Monitors whether the jvm is enabled
     */
    private class JavaVMSettingCheckTask implements Runnable {

        @Override
        public void run() {
            // Step one of the hybrid check, run on the worker thread started by
            // checkHybridAppAvailability.
            CatsClient catsClient = new CatsClient(CATS_READ_TIMEOUT);

            try {
                // start to checking
                int settingInfo = catsClient.getJavaVmInfo().getSettingInfo();
                // Only a setting value of 1 moves on to the ROM query; any other value, or an
                // IOException below, shows the Java VM disabled error from this worker thread.
                if (1 == settingInfo) {
                    // start next step
                    requestJavaVmRomInfo();

                } else {
                    Log.i(TAG, "java vm disable");
                    showErrorDialog(R.string.zoo_message_error_java_vm_disabled);
                }

            } catch (IOException e) {
                Log.e(TAG, "<Exception>", e);
                // Fixed to jvm disabled
                showErrorDialog(R.string.zoo_message_error_java_vm_disabled);
            }
        }

        /**
         * Request the ROM information from controllerRequestService
         */
        private void requestJavaVmRomInfo() {
            // Step two: a null or empty ROM version ends the check with the Java VM error;
            // otherwise the HDD step is posted to the UI thread.
            mCtlRequestService.requestJavaVmRomInfo(new ControllerRequestService.JavaVmRomInfoListener() {
                @Override
                public void onReceiveJavaVmRomInfo(boolean result,
                        JavaVmRomInfoRes javaVmRomInfoRes) {

                    Log.i(TAG, "rcvJvmRomInfo result:" + result + " version:"
                            + javaVmRomInfoRes.getVersion());
                    if (TextUtils.isEmpty(javaVmRomInfoRes.getVersion())) {
                        // version information is empty like empty value
                        showErrorDialog(R.string.zoo_message_error_java_vm_disabled);

                    } else {
                        // start next step
                        mHandler.post(new ControllerHddStateMonitor());
                    }
                }
            });
        }
    }

    /**
     * Retrieves the HDD state of controller from broadcast from monitorservice.
     */
    private class ControllerHddStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: " + intent.getAction());
            // With true, an empty bundle is created when the monitor returned none, so a missing
            // is_available extra reads as false and is reported as HDD not available.
            Bundle bundle = getResultExtras(true);
            boolean available = bundle.getBoolean(EXTRA_IS_AVAILABLE);
            if (available) {
                Log.i(TAG, "hybrid app available");
                onCompleteHybridAppAvailabilityCheck();
            } else {
                Log.i(TAG, "hdd not available");
                showErrorDialog(R.string.zoo_message_error_hdd_not_available);
            }
        }
    }

    protected InstallState getInstallState() {
        return mInstallState;
    }

    /**
     * The field always changes, but the stored id is written only when it differs; for example,
     * with nothing stored yet the stored id reads as INITIAL_STATE, so setting WAITING logs the
     * change and commits.
     */
    protected void setInstallState(InstallState installState) {
        mInstallState = installState;
        int currentStateId = mSharedPrefs.getInt(ID_STATE, InstallState.INITIAL_STATE.getId());
        if (currentStateId != mInstallState.getId()) {
            Log.i(TAG,
                    InstallState.getString(currentStateId) + "->" + installState.name());
            mEditor.putInt(ID_STATE, mInstallState.getId());
            mEditor.commit();
        }
    }

    /**
     * Disable or enable home, application and function key
     * 
     * @param enabled true: enable, false: disable
     */
    private void setKeyAvailability(boolean enabled) {
        Log.i(TAG, "setKeyAvailability: " + enabled);
        Intent lowerBannerInvalidateIntent = new Intent(ACTION_INVALIDATE_LOWER_BANNER);
        lowerBannerInvalidateIntent.putExtra(KEY_LOWER_BANNER_INVALIDATE_KEY,
                VALUE_LOWER_BANNER_INVALIDATE_ALL);

        int invalidation = enabled ? VALUE_LOWER_BANNER_ENABLE : VALUE_LOWER_BANNER_DISABLE;

        lowerBannerInvalidateIntent.putExtra(KEY_LOWER_BANNER_INVALIDATION, invalidation);
        lowerBannerInvalidateIntent.putExtra(KEY_LOWER_BANNER_INVALIDATION_PACKAGE,
                getPackageName());
        sendBroadcast(lowerBannerInvalidateIntent);

        Intent transitionIntent = new Intent(ACTION_FORCE_TRANSITION);
        transitionIntent.putExtra(KEY_ENABLED, enabled);
        // Sent as ordered but with no result receiver, so no reply is read.
        sendOrderedBroadcast(transitionIntent, null, null, null, 0, null, null);

        Intent invalidationFunctionKeyIntent = new Intent(ACTION_INVALIDATE_FUNCTION_KEY);
        invalidationFunctionKeyIntent.putExtra(KEY_FUNCTION_KEY_INVALIDATION, !enabled);
        invalidationFunctionKeyIntent
                .putExtra(KEY_FUNCTION_KEY_INVALIDATION_PACKAGE, getPackageName());
        sendBroadcast(invalidationFunctionKeyIntent);
    }

    /**
     * check whether current thread is UI thread
     * 
     * @return result
     */
    protected boolean isRunnningUIThread() {
        // Compares the current thread with the main looper's thread, which lets subclasses tell
        // whether hooks such as showErrorDialog were reached from a worker thread.
        if (Thread.currentThread().equals(getMainLooper().getThread())) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        // Consuming the back key keeps the user from leaving the screen mid-install; all other
        // keys go to the default handling.
        case KeyEvent.KEYCODE_BACK:
            // Disable hard key
            return true;
        default:
            return super.onKeyDown(keyCode, event);
        }
    }

    protected final void reboot(boolean needCtlReboot) {
        Log.i(TAG, "reboot: needCtlReboot: " + needCtlReboot);

        // Later calls only log, because mIsRebooting is not cleared anywhere in this class.
        if (mIsRebooting) {
            Log.w(TAG, "already rebooting");
        } else {
            mIsRebooting = true;
            showProgressBar(R.string.zoo_message_reboot);

            // A controller reboot goes through AppliOfflineUtil on a background thread; otherwise
            // the panel path asks for online mode and then broadcasts the reboot information.
            if (needCtlReboot) {
                rebootController();
            } else {
                rebootPanel();
            }
        }
    }

    private void rebootController() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The call may block, so it runs off the UI thread; its return value is only
                // logged.
                int ret =
                        AppliOfflineUtil.doApliOfflineParamComplete(REBOOT_TYPE_REBOOT + "");
                Log.i(TAG, "reboot controller: result: " + ret);
            }
        }).start();
    }

    private void rebootPanel() {
        // if login is service login, set offline mode
        if (LoginUser.SERVICE.equals(mAuthManager.getLoginUser())) {
            mMachineControlManager.setOffline(MachineStateManager.OfflineMode.OFFLINE);
        }
        mMachineControlManager.requestAppliOffline(MachineStateManager.OfflineMode.ONLINE,
                new MachineStateManager.AppliOfflineResultListener() {
                    @Override
                    public void onCompleteAppliOffline(boolean isSuccess) {
                        // Runs on completion whether or not the request succeeded: it clears the
                        // install flags and broadcasts the package name with reboot type 2.
                        isInstallingFromZoo = false;
                        setInstallState(InstallState.WAITING);
                        Intent broadcast = new Intent(ACTION_REBOOT_INFO);
                        broadcast.putExtra(KEY_APP_NAME, mContext.getPackageName());
                        broadcast.putExtra(KEY_REBOOT_TYPE, REBOOT_TYPE_REBOOT);
                        sendBroadcast(broadcast);
                    }
                });
    }

    protected void requestOnline() {
        mMachineControlManager.requestAppliOffline(MachineStateManager.OfflineMode.ONLINE, null);
    }

    protected final boolean isMachineShutdown() {
        return mMachineShutdown;
    }

    /**
     * Create installed application name list item.
     * 
     * @param appName Application name
     */
    protected final View createAppNameListItem(String appName) {
        // Inflated with no parent, so the caller decides where the row goes.
        View itemView = getLayoutInflater()
                .inflate(R.layout.zoo_dialog_list_listitem, null);
        TextView itemTextView = (TextView) itemView.findViewById(R.id.listitem_text);
        itemTextView.setText(appName);
        return itemView;
    }

    /**
     * Create installed application name list item with error message.
     * 
     * @param appName Application name
     * @param errorCode Installer error code
     * @param isUpdate Is update flag
     * @param installFailedNum Install failed app num
     * @param index index num of failed apps
     */
    protected final View createAppNameListItemWithErrorCode(String appName, String errorCode,
            boolean isUpdate, int installFailedNum, int index) {
        View itemView = getLayoutInflater()
                .inflate(R.layout.zoo_dialog_list_listitem_with_errorcode, null);
        TextView applicationCount = (TextView) itemView.findViewById(R.id.app_count_text);
        TextView applicationName = (TextView) itemView.findViewById(R.id.appname_text);
        TextView itemText = (TextView) itemView.findViewById(R.id.listitem_text);
        TextView itemErrorCode = (TextView) itemView.findViewById(R.id.listitem_errorcode);
        // Formats the position and the total in that order, for example index 2 with
        // installFailedNum 3 for the second of three failed apps.
        applicationCount.setText(getString(R.string.zoo_index_of_installFailedNum, index,
                installFailedNum));
        // The message text is chosen from the activation return code and whether this was an
        // update; the raw code is shown on the line below it.
        itemText.setText(InstallResult.selectMessageFromCheetahActivationReturnCode(this, errorCode,
                isUpdate));
        itemErrorCode.setText(getString(R.string.zoo_display_error_code, errorCode));
        applicationName.setText(appName);
        return itemView;
    }

    /**
     * For a service login the callback waits for RES_STOP_SERVICE_OFFLINE via
     * OfflineBroadcastReceiver; for other users it is posted to the UI thread only after a
     * successful return to online mode.
     */
    protected void releaseAppliOffline(final Runnable postProcess) {
        if (LoginUser.SERVICE.equals(mAuthManager.getLoginUser())) {
            Log.i(TAG, "releaseAppliOffline:service");
            mStopOfflinePostProcess = postProcess;

            Intent intent = new Intent("jp.co.velralio.advop.installer.STOP_SERVICE_OFFLINE");
            sendBroadcast(intent);
        } else {
            mMachineControlManager.requestAppliOffline(MachineStateManager.OfflineMode.ONLINE,
                    new MachineStateManager.AppliOfflineResultListener() {

                        @Override
                        public void onCompleteAppliOffline(boolean isSuccess) {
                            if (isSuccess) {
                                mHandler.post(postProcess);
                            } else {
                                Log.e(TAG, "release offline error");
                                showErrorDialog(R.string.zoo_message_error_offline);
                            }
                        }
                    });
        }
    }

    private class OfflineBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, "OfflineResRcv onReceive: " + intent.getAction());
            Bundle bundle = intent.getExtras();
            // This reduces to no extras or a false "result"; a missing "result" key reads as
            // false, so it also shows the offline error and leaves any stored callback in place.
            if (bundle == null || !(bundle == null || bundle.getBoolean("result"))) {
                Log.e(TAG, "stop service offline error");
                showErrorDialog(R.string.zoo_message_error_offline);
                return;
            }
            if ("jp.co.velralio.advop.installer.RES_STOP_SERVICE_OFFLINE".equals(intent.getAction())) {
                if (mStopOfflinePostProcess != null) {
                    // Runs on the receiver's thread, the main thread for a receiver registered
                    // without a handler, and is cleared afterwards so a repeated response cannot
                    // run it twice.
                    mStopOfflinePostProcess.run();
                    mStopOfflinePostProcess = null;
                }
            } else if ("jp.co.velralio.advop.installer.RES_RESTART_SERVICE_OFFLINE".equals(intent.getAction())) {
                if (mRestartOfflinePostProcess != null) {
                    mRestartOfflinePostProcess.run();
                    mRestartOfflinePostProcess = null;
                }
            }
        }
    }

    /**
     * A service login waits for RES_RESTART_SERVICE_OFFLINE before running the callback; other
     * users have it posted to the UI thread at once.
     */
    protected void requestServiceAppliOffline(Runnable postProcess) {
        if (LoginUser.SERVICE.equals(mAuthManager.getLoginUser())) {
            Log.i(TAG, "requestAppliOffline:service");
            mRestartOfflinePostProcess = postProcess;

            Intent intent = new Intent("jp.co.velralio.advop.installer.RESTART_SERVICE_OFFLINE");
            sendBroadcast(intent);
        } else {
            mHandler.post(postProcess);
        }
    }

    /**
     * Return is install running or not.
     * 
     * @return Install running
     */
    public synchronized static boolean isInstallingFromZoo() {
        return isInstallingFromZoo;
    }

    /**
     * Set is install running or not
     */
    public synchronized static void setInstallingFromZoo(boolean isInstallingFromZoo) {
        ServerInstallActivity.isInstallingFromZoo = isInstallingFromZoo;
    }

    /**
     * is there memory to install necessary , the effect has no space It is to
     * execute .
     * 
     * @param memoryInternalSize
     * @param fileSize ..install file size
     * @return true : Sufficient space false : Insufficient space
     */
    public static boolean checkMemory(long memoryInternalSize, int fileSize) {
        // Free space must be at least twice the install size; the long cast avoids int overflow,
        // for example fileSize 1500000000 needs 3000000000, which would wrap as an int.
        int INSTALL_SIZE_MULTIPLE = 2;
        Log.i(TAG, "InternalMem free: " +
                memoryInternalSize + ", Install Size : " + fileSize + ", Install Size(Multiple) : "
                + INSTALL_SIZE_MULTIPLE);
        return (long) fileSize * INSTALL_SIZE_MULTIPLE <= memoryInternalSize;
    }

    /**
     * Send Broadcast install result to the application.
     * 
     * @param productIds Installed product IDs
     * @param isPanelReboot Need panel reboot
     * @param isControllerReboot Need controller reboot
     * @param context Context
     */
    public static void notifyInstallComplete(List<String> productIds,
            boolean isPanelReboot, boolean isControllerReboot, Context context) {

        // The reboot type is worked out from the two flags, then one INSTALL state-change
        // broadcast carries all the product IDs.
        ApplicationStatusChangeNotifierUtil.RebootType rebootType =
                ApplicationStatusChangeNotifierUtil.judgeRebootType(isPanelReboot,
                        isControllerReboot);
        ApplicationStatusChangeNotifierUtil
                .sendNotifyStateChangedBroadcast(ApplicationStatusChangeNotifierUtil.ActionType.INSTALL,
                        rebootType, productIds, context);
    }

    /**
     * Used after authorization for non-service users: success on entering offline mode leads to
     * onReady on the UI thread, failure to the offline error.
     */
    private class AppliOfflineResultListenerImpl implements
            MachineStateManager.AppliOfflineResultListener {
        @Override
        public void onCompleteAppliOffline(final boolean isSuccess) {
            Log.i(TAG, "onCompleteAppliOffline isSuccess:" + isSuccess);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSuccess) {
                        onReady();
                    } else {
                        showErrorDialog(R.string.zoo_message_error_offline);
                    }
                }
            });
        }
    }

    /**
     * Shared by onPause (enable true, result ignored) and the authorization path (enable false,
     * leading to onReady on success or the offline error on failure).
     */
    private class SetSpLogoutEnableResultListenerImpl implements
            AuthenticationManager.SetSpLogoutEnableResultListener {
        @Override
        public void onCompleteSetSpLogoutEnable(final boolean isSpLogoutEnable,
                final boolean isSuccess) {
            Log.i(TAG, "SpLogoutRcvRes enable:" + isSpLogoutEnable + " success:" + isSuccess);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isSpLogoutEnable) {
                        return;
                    }
                    if (isSuccess) {
                        onReady();
                    } else {
                        showErrorDialog(R.string.zoo_message_error_offline);
                    }
                }
            });
        }
    }

    /**
     * Checks in order: install permission, then whether changes are allowed, then the login type,
     * which decides between disabling SP logout and entering offline mode.
     */
    private class AuthorizationCheckResultListenerImpl implements
            AuthenticationManager.AuthorizationCheckResultListener {
        @Override
        public void onCompleteAuthorizationCheck(final LoginUser loginUser) {
            final boolean hasInstallPermission = hasInstallPermission(loginUser);
            Log.i(TAG,
                    "onCompleteAuthCheck loginUser:" + loginUser +
                            " hasInstallPermission:" + hasInstallPermission);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!hasInstallPermission) {
                        showErrorDialog(R.string.zoo_message_access_denied);
                    } else if (!ServerInstallUtil.isChangeAvailable()) {
                        showErrorDialog(R.string.zoo_message_error_fwu_prohibit);
                    } else if (LoginUser.SERVICE.equals(mAuthManager.getLoginUser())) {
                        // if service logged in, disable SP logout.
                        mAuthManager.setSpLogoutEnable(false,
                                new SetSpLogoutEnableResultListenerImpl());
                    } else {
                        mMachineControlManager.requestAppliOffline(
                                MachineStateManager.OfflineMode.OFFLINE,
                                new AppliOfflineResultListenerImpl());
                    }
                }
            });
        }
    }

    /**
     * ProductId string from URI disassembles
     *
     * @param queryValue query value productIds string
     * @return list values are string array
     */
    protected String[] separateQueryProductId(String queryValue) {
        // Returns null for a null or empty value; otherwise String.split drops trailing empty
        // parts, so "111,222," gives ["111","222"], while ",111" keeps an empty first element.
        String[] queryArray = null;
        Log.d(TAG, "separateQueryProductId");
        if (queryValue == null) Log.w(TAG, "QueryProductId is null");
        else if (queryValue.isEmpty()) Log.w(TAG, "QueryProductId is empty");
        else queryArray = queryValue.split(SEPARATOR_PRODUCTID_STRING);
        return queryArray;
    }

    /**
     * convertQueryParameter
     *
     * @param data Uri
     * @param returnMap CheetahApplicationInfo map
     */
    protected String[] convertQueryParameter(Uri data, Map<String, CheetahApplicationInfo> returnMap) {
        // Missing parameters add nothing; the result lists hybrid IDs, then native IDs, then plain
        // productId values, without removing duplicates.
        String hybrid = data.getQueryParameter(URI_QUERY_PRODUCT_ID_HYBRID);
        String nativeOnly = data.getQueryParameter(URI_QUERY_PRODUCT_ID_NATIVE);
        String old = data.getQueryParameter(URI_QUERY_PRODUCT_ID);
        String[] oldArray = separateQueryProductId(old);
        String[] hybridArray = separateQueryProductId(hybrid);
        String[] nativeOnlyArray = separateQueryProductId(nativeOnly);

        ArrayList<String> returnArrayList = new ArrayList<String>();

        // Only hybrid and native IDs change the map entries' application type; plain productId
        // values are returned unchanged.
        if (hybridArray != null) {
            changeAppType(hybridArray, ApplicationInfoApplicationType.HYBRID, returnMap);
            returnArrayList.addAll(Arrays.asList(hybridArray));
        }

        if (nativeOnlyArray != null) {
            changeAppType(nativeOnlyArray, ApplicationInfoApplicationType.MONO, returnMap);
            returnArrayList.addAll(Arrays.asList(nativeOnlyArray));
        }
        if (oldArray != null) {
            returnArrayList.addAll(Arrays.asList(oldArray));
        }

        return returnArrayList.toArray(new String[returnArrayList.size()]);
    }

    /**
     * ApplicationType switches depending on the product ID parameters
     *
     * @param targets string array of productIds
     * @param newType applicationType after changed
     * @param appInfo application info map
     */
    protected void changeAppType(String[] targets, ApplicationInfoApplicationType newType, Map<String, CheetahApplicationInfo> appInfo) {
        // Each ID is looked up in the map; IDs with no entry are logged and skipped, as are
        // entries whose tool is "market".
        for (String productId : targets) {
            CheetahApplicationInfo target = appInfo.get(productId);

            if (target == null) {
                Log.w(TAG, "changeApplicationType target is null");
                continue;
            }

            if (target.getTool().equals("market")) {
                continue;
            }
            Log.i(TAG, "Change ApplicationType" + target.getPackageName() + ":" + target.getApplicationType().toString() + " -> "
                    + newType.toString());

            // The in-memory type is set before the document write, so if that write throws, the
            // map still holds the new type and only the error is logged.
            target.setApplicationType(newType);

            try {
                CheetahApplicationInfoDocument info = new CheetahApplicationInfoDocument(null);
                info.modifyCheetahApplicationInfo(target);
            } catch (Exception e) {
                Log.e(TAG, "Failed to change applicationType : " + "ApplicationName --> " + target.getApplicationName());
            }
        }
    }
}
