/*
 * Runs a background service that checks whether the installed firmware is valid. When it is not,
 * the service covers the screen with a full-screen error overlay and disables the home key, lower
 * banner and function keys. A start that comes before the retry timer has first fired asks for the
 * authentication bit flags through an ordered broadcast; only if bits 7 and 8 are both set does it
 * read the sticky system config, rewrite the machine model info on a background thread and then
 * check validity. Receivers and listeners hide the overlay while an SP mode screen or LUI update
 * dialog is shown and rerun the check when they close. Several events clear a static flag that
 * suppresses the overlay, and a fixed-delay timer keeps restarting the service so that the flag is
 * rechecked.
 */
package jp.co.velralio.advop.installer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.velralio.advop.cats.resources.ApliRegistInfo;
import jp.co.velralio.advop.cats.resources.ApliRegistInfoDetail;
import jp.co.velralio.advop.cats.resources.Sysconfig;

public class FirmValidationCheckService extends Service {

    private static final String KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";
    private static final String ACTION_STICKY_SYSCONFIG = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysconfig";

    private static final String KEY_KIND = "kind";
    private static final String VALUE_KIND_SYS = "sys";
    private static final String KEY_LIMIT_FUNC_SYS = "limit_func_sys";

    private static final String ACTION_CER_STATE_ASK = "jp.co.velralio.advop.auth.CER_STATE_ASK";
    private static final String ACTION_CER_STATE_SYS = "jp.co.velralio.advop.auth.CER_STATE_SYS";
    private static final String ACTION_INVALIDATE_LOWER_BANNER = "jp.co.velralio.advop.banner.INVALIDATE_LOWER_BANNER";
    private static final String KEY_LOWER_BANNER_INVALIDATION = "invalidation";
    private static final String KEY_LOWER_BANNER_INVALIDATION_PACKAGE = "package";
    private static final String KEY_LOWER_BANNER_INVALIDATE_KEY = "invalidate_key";
    /**
     * Values for the lower banner broadcast: 2 is always sent under invalidate_key, and the
     * invalidation extra carries 0 to enable or 1 to disable.
     */
    private static final int VALUE_LOWER_BANNER_INVALIDATE_STOP = 2;
    private static final int VALUE_LOWER_BANNER_ENABLE = 0;
    private static final int VALUE_LOWER_BANNER_DISABLE = 1;

    private static final String ACTION_INVALIDATE_FUNCTION_KEY = "com.android.launcher.action.REQUEST_INVALIDATE_FUNCTION_KEY";
    private static final String KEY_FUNCTION_KEY_INVALIDATION = "invalidation";
    private static final String KEY_FUNCTION_KEY_INVALIDATION_PACKAGE = "package";

    /**
     * 権限 Bit（Limit Function Service Bit）
     * Cheetahサービス:BIT7
     */
    private static final int LIMIT_CHEETAH_SERVICE = 1 << 7;

    /** 権限Bit（Designer） [i] ：0x100 256 */
    private static final int LIMIT_DESIGNER = 1 << 8;

    /**
     * The retry timer waits WAKE_TIME ms before its first run and GO_ON_INTERVAL ms between the
     * end of one run and the start of the next.
     */
    private static final int WAKE_TIME = 5000;
    private static final int GO_ON_INTERVAL = 5000;

    private static final String TARGET_MACHINE_MODEL_INFO_PATH = "/system/etc/ricoh/installer/TargetMachineModelInfo.xml";

    /**
     * Root view of the error overlay while it is attached to the window manager. Null means no
     * overlay is shown, and both showErrorDialog and hideErrorDialog act on this.
     */
    private View mDialog;

    /**
     * Static, so every start of the service in this process sees the same value. It starts true,
     * and the shown code only ever clears it: from the suppress, force transition, app
     * registration and onDestroy paths.
     */
    private static boolean isNeedDisplayErrorDialog = true;

    /**
     * Set by the timer thread after it requests a start. Once true, onStartCommand no longer sends
     * the authentication query.
     */
    private static boolean isRetry = false;

    private BroadcastReceiver mCerStateReceiver = null;
    private BroadcastReceiver mApliRegistInfoReceiver = null;

    private DispSpModeReceiver mDispSpModeReceiver = null;
    private DispSpModeReceiver.DispSpModeListener mDispSpModeListener;
    private AdvopOwnerForceTransitionReceiver mAdvopOwnerForceTranstionReceiver = null;
    private AdvopOwnerForceTransitionReceiver.AdvopOwnerForceTransitionListener mForceTranstionListener;
    private ApkUpdateService.LuiDisplayListener mLuiDisplayListener;
    private ApkUpdateService mApkUpdateService = new ApkUpdateService();
    private SuppressAskReceiver mSuppressAskReceiver;

    /**
     * Created in onCreate and shut down in onDestroy; onDestroy dereferences it without a null
     * check.
     */
    private static ScheduledExecutorService scheduler = null;

    private static final String TAG = "Inst:FwChkSrv";

    @Override
    public void onCreate() {
        super.onCreate();

        // Receivers are registered before listeners because registListener attaches to the SP mode
        // and force transition receiver objects that registerReceivers creates; with the order
        // reversed, those fields would still be null.
        Log.i(TAG, "onCreate");

        // 受信受付開始
        registerReceivers();

        // LUI更新リスナの登録
        registListener();

        startGoOnTimer();

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "start");

        // Stops at once when the overlay is suppressed or a forced owner transition is in
        // progress, so the repeating timer starts end here once suppression is set.
        if (!determineDisplayErrorDialog()) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // The answer to this query arrives in CerSettingAnsReceiver, which may go on to start the
        // firmware check.
        if (!isRetry) {
            getAuthenticationSetting();
            return START_NOT_STICKY;
        }


        return START_NOT_STICKY;
    }

    private void startFirmValidationCheck() {
        // Postpones the check while an LUI update dialog or SP mode screen is visible and removes
        // any overlay instead; the listeners for those screens call back here when they close.
        if (ApkUpdateService.isVisibleLuiUpdateDialog() || DispSpModeReceiver.isVisibleSpMode()) {
            hideErrorDialog();
            return;
        }

        fetchDestination();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Listeners are removed before receivers because unregisterReceivers nulls the receiver
        // fields, and unregistListeners skips any receiver that is already null.
        Log.d(TAG, "onDestroy");

        // LUI更新リスナの解除
        unregistListeners();

        // 受信受付終了
        unregisterReceivers();

        // The keys were disabled together with the overlay, so they are re-enabled as it is
        // removed.
        if (mDialog != null) {
            hideErrorDialog();
            setKeyAvailability(true);
        }

        // With the static flag cleared, later starts of the service in this process stop at once
        // in onStartCommand.
        setNeedDisplayErrorDialog(false);

        // Stops the timer from starting the service again; a run already in progress is not
        // interrupted by shutdown.
        scheduler.shutdown();
    }

    /**
     * Each receiver is created and registered only while its field is null, so a repeated call
     * does not register it twice. The field stays set until unregisterReceivers.
     */
    private void registerReceivers() {
        if (mCerStateReceiver == null) {
            mCerStateReceiver = new CerStateReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_CER_STATE_SYS);
            registerReceiver(mCerStateReceiver, filter);
        }

        if (mApliRegistInfoReceiver == null) {
            mApliRegistInfoReceiver = new ApliRegistInfoReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(ApliRegistInfoReceiver.ACTION_APLI_REGIST_INFO);
            registerReceiver(mApliRegistInfoReceiver, filter);
        }

        if (mDispSpModeReceiver == null) {
            mDispSpModeReceiver = new DispSpModeReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(DispSpModeReceiver.ACTION_DISP_SP_INFO);
            registerReceiver(mDispSpModeReceiver, filter);
        }

        if (mAdvopOwnerForceTranstionReceiver == null) {
            mAdvopOwnerForceTranstionReceiver = new AdvopOwnerForceTransitionReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(AdvopOwnerForceTransitionReceiver.ACTION_ADVOP_OWNER_FORCE_TRANSITION);
            registerReceiver(mAdvopOwnerForceTranstionReceiver, filter);
        }

        if (mSuppressAskReceiver == null) {
            mSuppressAskReceiver = new SuppressAskReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction(SuppressAskReceiver.ACTION_SUPPRESS_ASK);
            registerReceiver(mSuppressAskReceiver, filter);
        }
    }

    private void unregisterReceivers() {
        if (mCerStateReceiver != null) {
            unregisterReceiver(mCerStateReceiver);
            mCerStateReceiver = null;
        }

        if (mApliRegistInfoReceiver != null) {
            unregisterReceiver(mApliRegistInfoReceiver);
            mApliRegistInfoReceiver = null;
        }

        if (mDispSpModeReceiver != null) {
            unregisterReceiver(mDispSpModeReceiver);
            mDispSpModeReceiver = null;
        }

        if (mAdvopOwnerForceTranstionReceiver != null) {
            unregisterReceiver(mAdvopOwnerForceTranstionReceiver);
            mAdvopOwnerForceTranstionReceiver = null;
        }

        if (mSuppressAskReceiver != null) {
            unregisterReceiver(mSuppressAskReceiver);
            mSuppressAskReceiver = null;
        }
    }

    /**
     * Runs on the main thread from onPostExecute after the model info rewrite. A valid firmware or
     * a suppressed overlay removes the overlay, re-enables the keys and stops the service;
     * otherwise the overlay is shown and the keys are disabled.
     */
    private void checkFirmwareValidity() {
        boolean isValidFirmware = InstallValidationCheck.getInstance().isValidFirmware(TARGET_MACHINE_MODEL_INFO_PATH);

        if (isValidFirmware || !determineDisplayErrorDialog()) {
            hideErrorDialog();
            setKeyAvailability(true);
            stopSelf();
            return;
        }

        // setKeyAvailability(false) below is still sent when showErrorDialog returns early because
        // an overlay is already up.
        Log.w(TAG, "invalid firmware is installed");

        // 装着されているFWが不正な場合
        showErrorDialog();
        // ホームキーとサービスキーを無効化
        setKeyAvailability(false);
    }

    /**
     * Inflates the overview layout, fills in the validation message from InstallValidationCheck,
     * and adds it as a full-screen, non-focusable system error window.
     */
    private void showErrorDialog() {

        LayoutInflater layoutInflater = LayoutInflater.from(this);

        // A non-null mDialog means an overlay is already attached; building another would attach a
        // second view.
        if (mDialog != null) {
            Log.w(TAG, "dlg already show");
            return;
        }

        mDialog = layoutInflater.inflate(R.layout.overview, null);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT | Gravity.RIGHT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        TextView textView1 = (TextView) mDialog.findViewById(R.id.text_exp1);
        textView1.setText(InstallValidationCheck.getInstance().getFirmValidationErrorMessage(this, TARGET_MACHINE_MODEL_INFO_PATH));
        Log.i(TAG, "show dlg");
        WindowManager winManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        winManager.addView(mDialog, layoutParams);
    }

    private void hideErrorDialog() {
        if (mDialog != null) {
            Log.i(TAG, "hide dlg");
            WindowManager winManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // removeViewImmediate detaches the view synchronously, and clearing the field lets a
            // later showErrorDialog build a new one.
            winManager.removeViewImmediate(mDialog);
            mDialog = null;
        }
    }

    /**
     * For enable false, the lower banner broadcast carries invalidation 1 and the function key
     * broadcast carries invalidation true; for enable true they carry 0 and false. Both broadcasts
     * include this package name.
     */
    private void setKeyAvailability(boolean enable) {
        Log.i(TAG, "setKeyAvailability: " + enable);

        // ホームキーの有効化/無効化
        SPLoginWatchService.controlHomeKey(enable);

        // ローワーバナーの有効化/無効化
        int value = enable ? VALUE_LOWER_BANNER_ENABLE : VALUE_LOWER_BANNER_DISABLE;
        Intent intent = new Intent(ACTION_INVALIDATE_LOWER_BANNER);
        intent.putExtra(KEY_LOWER_BANNER_INVALIDATE_KEY, VALUE_LOWER_BANNER_INVALIDATE_STOP);
        intent.putExtra(KEY_LOWER_BANNER_INVALIDATION, value);
        intent.putExtra(KEY_LOWER_BANNER_INVALIDATION_PACKAGE, getPackageName());
        sendBroadcast(intent);

        // サービスキーの有効化/無効化
        intent = new Intent(ACTION_INVALIDATE_FUNCTION_KEY);
        intent.putExtra(KEY_FUNCTION_KEY_INVALIDATION, enable ? false : true);
        intent.putExtra(KEY_FUNCTION_KEY_INVALIDATION_PACKAGE, getPackageName());
        sendBroadcast(intent);

    }

    /**
     * CerStateReceiver
     */
    private class CerStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean isCheetahServiceAccess = false;
            boolean isDesignerAccess = false;

            String action = intent.getAction();

            if (ACTION_CER_STATE_SYS.equals(action)) {
                // A missing extra defaults to 0xFF (255), which has bit 7 (128) set but not bit 8
                // (256), so that case hides the overlay.
                int cerState = intent.getIntExtra(KEY_LIMIT_FUNC_SYS, 0xFF);
                Log.i(TAG, "onReceive cerState:" + Integer.toBinaryString(cerState));

                if ((cerState & LIMIT_CHEETAH_SERVICE) == LIMIT_CHEETAH_SERVICE) {
                    isCheetahServiceAccess = true;
                }

                if ((cerState & LIMIT_DESIGNER) == LIMIT_DESIGNER) {
                    isDesignerAccess = true;
                }

                // Both bits must be set, as in 0x180 (384). The & on two plain booleans gives the
                // same result as &&.
                if (isCheetahServiceAccess & isDesignerAccess) {
                    startFirmValidationCheck();
                } else {
                    hideErrorDialog();
                }
            }
        }
    }

    /**
     * ApliRegistInfoReceiver
     */
    private class ApliRegistInfoReceiver extends BroadcastReceiver {

        private static final String ACTION_APLI_REGIST_INFO = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.ApliRegistInfo";
        private static final String EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";

        @SuppressWarnings("unchecked")
        @Override
        public void onReceive(Context context, Intent intent) {

            int apliId;
            int regist;

            final String actionName = intent.getAction();
            Log.d(TAG, "onReceive: " + actionName);

            if (ACTION_APLI_REGIST_INFO.equals(actionName)) {
                // The extra is a serialized resource map that ApliRegistInfo wraps; only the first
                // entry of its array is read.
                HashMap<String, Object> resource = (HashMap<String, Object>) intent.getSerializableExtra(EXTRA_KEY_RESOURCE_OBJECT);
                ApliRegistInfo apliRegistInfo = new ApliRegistInfo(resource);

                apliId = ((ApliRegistInfoDetail) apliRegistInfo.getApliRegistInfo().getArray().get(0)).getApliId();
                regist = ((ApliRegistInfoDetail) apliRegistInfo.getApliRegistInfo().getArray().get(0)).getRegist();

                // When that first entry has app id 2 and regist 1, the overlay is removed and
                // suppressed for the rest of the process.
                if (2 == apliId &&
                        1 == regist) {

                    hideErrorDialog();
                    setNeedDisplayErrorDialog(false);
                }
            }
        }
    }

    /**
     * CerSettingAnsReceiver
     */
    private class CerSettingAnsReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCheetahServiceAccess;
            boolean isDesignerAccess;

            // getResultExtras(true) returns an empty bundle when no earlier receiver set result
            // extras. In that case the 0xFF default applies and the overlay is hidden.
            Bundle cerSetInfo = getResultExtras(true);

            int limitFuncSys = cerSetInfo.getInt(KEY_LIMIT_FUNC_SYS, 0xFF);

            Log.i(TAG, "onReceive cerStateAsk:" + Integer.toBinaryString(limitFuncSys));

            if ((limitFuncSys & LIMIT_CHEETAH_SERVICE) == LIMIT_CHEETAH_SERVICE) {
                isCheetahServiceAccess = true;
            } else {
                isCheetahServiceAccess = false;
            }

            if ((limitFuncSys & LIMIT_DESIGNER) == LIMIT_DESIGNER) {
                isDesignerAccess = true;
            } else {
                isDesignerAccess = false;
            }

            if (isCheetahServiceAccess && isDesignerAccess) {
                // Cheetah権限が有効な場合
                startFirmValidationCheck();
            } else {
                // Cheetah権限が無効な場合
                hideErrorDialog();
            }

        }

    }

    /**
     * 認証設定（権限Bit）の問い合わせ
     *
     */
    private void getAuthenticationSetting() {
        Log.d(TAG, "getAuthenticationSetting");

        Intent intent = new Intent(ACTION_CER_STATE_ASK);
        intent.putExtra(KEY_KIND, VALUE_KIND_SYS);

        // The new CerSettingAnsReceiver is the final receiver of the ordered broadcast, so it gets
        // the result extras after every other receiver has run. The broadcast starts with result
        // code 0 and no extras.
        BroadcastReceiver receiver = new CerSettingAnsReceiver();
        getApplicationContext().sendOrderedBroadcast(intent,
                null, receiver, null, 0, null, null);
    }

    /**
     * Returns false while a forced owner transition is in progress, whatever the flag holds;
     * otherwise returns the static isNeedDisplayErrorDialog.
     */
    private boolean determineDisplayErrorDialog() {
        boolean isValidationDialog = false;

        Log.d(TAG, "determineDisplayErrorDialog");
        // 管理者権強制取得中
        if (AdvopOwnerForceTransitionReceiver.isForcingTranstion()) {
            return isValidationDialog;
        }

        Log.i(TAG, "isNeedDisplayErrorDialog" + isNeedDisplayErrorDialog);
        // 抑止フラグがoffの場合
        if (isNeedDisplayErrorDialog) {
            isValidationDialog = true;
            return isValidationDialog;
        }

        return isValidationDialog;
    }

    /**
     * Needs registerReceivers to have run first, since it calls methods on the receiver fields
     * without null checks.
     */
    private void registListener() {

        mDispSpModeListener = new DispSpModeListenerImpl();
        mForceTranstionListener = new AdvopOwnerForceTranstionListenerImpl();
        mLuiDisplayListener = new LuiDisplayListenerImpl();

        mDispSpModeReceiver.registListener(mDispSpModeListener);
        mAdvopOwnerForceTranstionReceiver.registListener(mForceTranstionListener);
        mApkUpdateService.registListener(mLuiDisplayListener);
    }

    private void unregistListeners() {

        if (mDispSpModeListener != null && mDispSpModeReceiver != null) {
            mDispSpModeReceiver.unregistListener(mDispSpModeListener);
        }

        if (mForceTranstionListener != null && mAdvopOwnerForceTranstionReceiver != null) {
            mAdvopOwnerForceTranstionReceiver.unregistListener(mForceTranstionListener);
        }

        if (mLuiDisplayListener != null && mApkUpdateService != null) {
            mApkUpdateService.unregistListener(mLuiDisplayListener);
        }
    }

    private void fetchDestination() {
        // 99 is used when no sticky system config broadcast is available.
        int destination = 99;

        // Stickyブロードキャストの取得
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_STICKY_SYSCONFIG);
        // Passing a null receiver returns the current sticky intent for the filter without
        // registering anything, or null if none has been sent.
        Intent stickyIntent = registerReceiver(null, intentFilter);

        // インテント取得チェック
        if (stickyIntent != null) {
            Log.i(TAG, "get sticky sysparam");
            Sysconfig sysparam = (Sysconfig) stickyIntent.getSerializableExtra(KEY_RESOURCE_OBJECT);
            destination = sysparam.getMachine_destination();
        }

        RewriteMachineModelInfoTask task = new RewriteMachineModelInfoTask();
        // The rewrite runs on a background thread, and checkFirmwareValidity follows in
        // onPostExecute on the main thread.
        task.execute(destination);

    }

    private static synchronized void setNeedDisplayErrorDialog(boolean isNeed) {
        Log.i(TAG, "setNeedDisplayErrorDialog" + isNeed);

        isNeedDisplayErrorDialog = isNeed;
    }

    /**
     * With fixed delay, the first run comes 5000 ms after onCreate and each later run starts 5000
     * ms after the previous one ends. Each run asks the system to start this service, which
     * delivers another onStartCommand to the running instance on the main thread.
     */
    private void startGoOnTimer(){

        // シングルスレッドのタイマーサービス起動
        scheduler = Executors.newSingleThreadScheduledExecutor();

        // 追押しイベントスレッド作成
        scheduler.scheduleWithFixedDelay(new Runnable() {
           @Override
           public void run() {

               Intent intent = new Intent(getApplicationContext(), FirmValidationCheckService.class);
               getApplicationContext().startService(intent);

               isRetry = true;
           }

        }, WAKE_TIME, GO_ON_INTERVAL, TimeUnit.MILLISECONDS);
    }

    /**
     * Brings the stored machine model info in line with the current destination. It loads the
     * master file, repairs and reloads it if any field is null, and rewrites the model info file
     * when its destination string differs.
     */
    private class RewriteMachineModelInfoTask extends AsyncTask<Integer, Void, Void> {

        @Override
        protected Void doInBackground(Integer... params) {

            int destination = params[0];

            // The destination is converted before anything else so it can be compared with the
            // model info's destination string at the end.
            String destString = InstallValidationCheck.getInstance().convertDestination(destination);

            // コントローラの権限種別をセットする
            InstallValidationCheck.getInstance().setCurrentControllerDestnation(destination);

            // マスタファイルの機種情報を取得
            InstallValidationCheck.MachineModelInfo machineModelInfo = InstallValidationCheck.getInstance().fetchMachineModelInfoFromMasterFile();
            InstallValidationCheck.getInstance().setMachineModelInfo(machineModelInfo);

            // マスタファイルに異常が無いかチェック
            if (machineModelInfo == null) {
                Log.w(TAG, "masterFileInfo is null");
                // onPostExecute runs after an early return too, so the firmware check still runs
                // with whatever model info was stored.
                return null;
            }

            // An entry counts as damaged when its type, generation or destination is null.
            if (isCrashedMasterFile(machineModelInfo)) {
                Log.w(TAG, "Fix MasterFile because MasterFile is crashed");

                // マスタファイルを修復
                boolean isRecoverySuccess = fixMasterFile();
                if (!isRecoverySuccess) {
                    Log.e(TAG, "MasterFileRecovery Failed");
                    return null;
                }

                // 修復したマスタファイルを読み込み
                machineModelInfo = InstallValidationCheck.getInstance().fetchMachineModelInfoFromMasterFile();

                if (machineModelInfo == null) {
                    Log.e(TAG, "Read Fixed MasterFile Failed");
                    return null;
                }

                InstallValidationCheck.getInstance().setMachineModelInfo(machineModelInfo);

            }

            // 現在の仕向先と機種情報の仕向先を比較
            if (!destString.equals(machineModelInfo.destination)) {

                // 正しい機種情報を作成する
                InstallValidationCheck.MachineModelInfo correctMachineModelInfo = new InstallValidationCheck.MachineModelInfo(machineModelInfo.type, machineModelInfo.generation, destString);
                // Type and generation are kept from the master file; only the destination is
                // replaced with the converted current one, and the result is stored and then
                // written to the model info file.
                InstallValidationCheck.getInstance().setMachineModelInfo(correctMachineModelInfo);

                // 機種情報ファイル更新
                InstallValidationCheck.getInstance().createMachineModelXml("/ricoh/installer/MachineModelInfo.xml", correctMachineModelInfo);
                Log.i(TAG, "Fix Machine Model Info" + correctMachineModelInfo.toString());
            }

            return null;
        }

        private boolean fixMasterFile() {
            boolean recoveryResult = InstallValidationCheck.getInstance().recoveryMasterFile();
            return recoveryResult;
        }

        @Override
        protected void onPostExecute(Void result) {
            checkFirmwareValidity();
        }

        private boolean isCrashedMasterFile(InstallValidationCheck.MachineModelInfo info) {
            if (null == info.type || null == info.generation || null == info.destination) {
                return true;
            }
            return false;
        }

    }

    private class DispSpModeListenerImpl implements DispSpModeReceiver.DispSpModeListener {

        @Override
        public void onReceiveDispSpMode(Intent intent) {

            // Only the exact value "off" reruns the check, and any other value hides the overlay.
            // The receiver has already cleared the static SP mode flag for "off", so
            // startFirmValidationCheck does not postpone.
            String state = intent.getStringExtra(DispSpModeReceiver.KEY_DISP);

            if (state.equals(DispSpModeReceiver.DISP_OFF)) {
                startFirmValidationCheck();
            } else {
                hideErrorDialog();
            }

        }
    }

    /**
     * A forced owner transition removes the overlay and suppresses it for the rest of the process.
     */
    private class AdvopOwnerForceTranstionListenerImpl implements AdvopOwnerForceTransitionReceiver.AdvopOwnerForceTransitionListener {

        @Override
        public void onReceiveForceTranstion() {
            hideErrorDialog();
            setNeedDisplayErrorDialog(false);
        }
    }

    /**
     * An LUI update dialog appearing hides the overlay; its closing reruns the check, which still
     * postpones if SP mode is visible.
     */
    private class LuiDisplayListenerImpl implements ApkUpdateService.LuiDisplayListener {

        @Override
        public void notifyLuiUpdateDisplayOn() {
            hideErrorDialog();
        }

        @Override
        public void notifyLuiUpdateDisplayOff() {
            startFirmValidationCheck();
        }
    }

    /**
     * A suppress request removes the overlay and suppresses it for the rest of the process, so the
     * next timer start stops the service.
     */
    private class SuppressAskReceiver extends BroadcastReceiver {

        public static final String ACTION_SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.i(TAG, "onReceive" + intent.getAction());

           hideErrorDialog();

            setNeedDisplayErrorDialog(false);
        }
    }

}
