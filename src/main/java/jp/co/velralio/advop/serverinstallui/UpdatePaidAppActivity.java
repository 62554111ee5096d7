package jp.co.velralio.advop.serverinstallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.velralio.advop.cats.resources.HybridAppMngResult;
import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.installer.Adjuster;
import jp.co.velralio.advop.installer.CheetahInfoReferenceService;
import jp.co.velralio.advop.installer.InstallValidationCheck;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.SystemConfiguration;
import jp.co.velralio.advop.installer.SystemConfiguration.MachineType;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;
import jp.co.velralio.advop.installer.zoo.AuthenticationManager.LoginUser;
import jp.co.velralio.advop.installer.zoo.Buzzer;
import jp.co.velralio.advop.installer.zoo.DependencyCheckRequest;
import jp.co.velralio.advop.installer.zoo.DependencyCheckResult;
import jp.co.velralio.advop.installer.zoo.DownloadRequest;
import jp.co.velralio.advop.installer.zoo.DownloadResult;
import jp.co.velralio.advop.installer.zoo.EdcServerRequest;
import jp.co.velralio.advop.installer.zoo.FirmUpdateBaseActivity;
import jp.co.velralio.advop.installer.zoo.FirmUpdateBaseFragment;
import jp.co.velralio.advop.installer.zoo.HybridAppMngRequester;
import jp.co.velralio.advop.installer.zoo.HybridAppMngRequester.HybridAppManageResultListener;
import jp.co.velralio.advop.installer.zoo.HybridAppMngRequester.HybridAppMngRequest;
import jp.co.velralio.advop.installer.zoo.InstallRequestedInfo;
import jp.co.velralio.advop.installer.zoo.InstallState;
import jp.co.velralio.advop.installer.zoo.ServerInstallActivity;
import jp.co.velralio.advop.installer.zoo.ServerInstallUtil;
import jp.co.velralio.advop.langinstaller.ExpandLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;
import jp.co.velralio.advop.serverinstallui.util.InstalledAppInfoUtil;
import jp.co.velralio.advop.serverinstallui.util.LimitFunctionUtil;
import jp.co.velralio.advop.serverinstallui.util.MemoryUtil;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

public class UpdatePaidAppActivity extends FirmUpdateBaseActivity {

    private static final String TAG = "Inst:Srv:UpdAct";
    /**
     * The same action serves twice: as the intent handed to Adjuster for arbitration, and as the
     * broadcast that ArbitationResultReceiver sends after a granted arbitration, carrying the same
     * extras.
     */
    private static final String ACTION_INSTALL_FROM_SD = "com.android.packageinstaller.INSTALL_FROM_SD";
    // intent key
    private static final String MODE = "MODE";
    private static final String PRODUCTID = "PRODUCT_ID";
    private static final String PACKAGE_NAME = "PKG_NAME";
    private static final String INTENT_KEY_INSTALL_APPLICATION_URI = "INSTALL_APP_URI";
    private static final String INTENT_KEY_INSTALL_WAITING_COUNT = "INSTALL_WAITING_COUNT";
    /**
     * Extra that holds how many APKs of the current batch are still queued after this one; 0 marks
     * the last APK, which is the point where the waiter on mMutex is woken.
     */
    private static final String INSTALL_WAITING_COUNT = "INSTALL_WAITING_COUNT";
    private static final String APPLICATION_NAME = "APP_NAME";
    private static final String OLD_APPLICATION_VERSION = "OLD_APK_VERSION";
    // BroadcastReceiver key
    private static final String INSTALL_RESULT_CODE_KEY = "INSTALL_RESULT_CODE";
    /**
     * Action that UpdateResultReceiver is filtered on; the receiver is registered just before the
     * first forwarded install broadcast goes out.
     */
    private static final String ACTION_INSTALL_RESULT = "com.android.packageinstaller.INSTALL_RESULT";
    /**
     * Boolean extra on the arbitration-finished intent; false, and also a missing extra, takes the
     * failure path in ArbitationResultReceiver.
     */
    private static final String RESULT = "RESULT";
    private static final String APK_NAME = "APK_NAME";
    private static final String ERRORCODE = "error_code";
    /**
     * Value read when the arbitration result bundle carries no error_code entry, so the log still
     * prints a number.
     */
    private static final int ARBITRATION_RESULT_DEFAULT_ERRORCODE = -1;

    // for update process
    private static final String NONE = "none";
    /**
     * Name used for logging and comparison when an intent or a result record carries no APK name.
     */
    private static final String NONNAME = "nonname";
    /**
     * Reboot kinds sent under BUNDLE_KEY_REBOOT; getReboot picks 0 when no reboot is needed, 2
     * when a hybrid app requested one, and 1 otherwise.
     */
    private final int REBOOT_NONE = 0;
    private final int REBOOT_HYBRID = 2;
    private final int REBOOT_NATIVE = 1;

    // for auto update
    private static final String ACTION_AUTO_UPDATE_RESULT = "jp.co.velralio.advop.installer.AUTO_UPDATE_RESULT";
    /**
     * Path of the data URI that selects auto-update mode in notifyManualOrAutoUpdate;
     * URI_PATH_UPDATE is the manual path, and checkUriValidity accepts only these two.
     */
    private static final String URI_PATH_AUTOUPDATE = "/autoupdate";
    private static final String URI_PATH_UPDATE = "/update";
    /**
     * Bundle keys of the auto-update result broadcast: one carries the per-product code map, the
     * other the reboot kind.
     */
    private final String BUNDLE_KEY_REBOOT = "reboot";
    private final String BUNDLE_KEY_UPDATE_RESULT = "updateResult";

    private String mQueryProductId = null;

    /**
     * Product ids sent in the next dependency check: in manual mode every valid installed id, in
     * auto mode exactly the one id at mAutoUpdateIdx.
     */
    private ArrayList<String> mZooQueryProductIdList = new ArrayList<String>();
    private ProgressBar mProgressBar;
    private TextView mUpdateStatusText;
    private ArbitationResultReceiver mArbitationResultReceiver = null;
    private UpdateResultReceiver mUpdateResultReceiver = null;
    /**
     * Handle on the persisted installed-app document. It is read in setup, queried per product
     * after each download, and written in renewalInstalledVersion.
     */
    private CheetahApplicationInfoDocument mAppInfoDoc = null;
    /**
     * Snapshot of the mUpdateAppInfoMap values taken after the dependency check; DownloadTask
     * walks it by index, so it must not change while downloads run.
     */
    private CheetahApplicationInfo[] mInfoArray = null;

    /**
     * Installed apps keyed by product id and read once in setup. It drops server entries for apps
     * that are not installed and supplies application types and old versions.
     */
    private Map<String, CheetahApplicationInfo> mInstalledAppInfoMap = null;
    /**
     * Apps being updated, keyed by product id. It starts as the filtered dependency-check result,
     * is replaced when DownloadTask starts (by an empty map, or by mAutoUpdateAppInfoMap in auto
     * mode), is refilled per download, and is finally reloaded from the document.
     */
    private Map<String, CheetahApplicationInfo> mUpdateAppInfoMap;
    // Map<targetApp, File>
    private Map<CheetahApplicationInfo, File> mInstallObjectMap;

    // count of applications whose update is completed
    private int mUpdateCompletedAppCount = 0;
    /**
     * Monitor shared by DownloadTask and every result handler. DownloadTask waits on it after each
     * download request, and the handler that finishes the last file of that app calls notifyAll so
     * the next download can start.
     */
    public Object mMutex = new Object();
    private InstalledAppInfoUtil mInstalledAppInfoUtil;
    /**
     * Outcome per product id. It drives the result screen, the success list passed to
     * notifyInstallComplete, and the entries persisted by renewalInstalledVersion; a later write
     * for the same id replaces an earlier one.
     */
    private Map<String, UpdateResult> mUpdateResultReasonMap = new HashMap<String, UpdateResult>();
    /**
     * Product id to display name, filled from the dependency-check result and used for the
     * in-progress list and the failure rows.
     */
    private Map<String, String> mApplicationNameMap = new HashMap<String, String>();
    /**
     * Per-APK install details, rebuilt for each native batch and keyed by package name, so the
     * PKG_NAME extra on a result must equal the key written in installNativeApplication.
     */
    private Map<String, InstallResultAppInfo> mInstallResultAppInfoMap = null;
    private LinearLayout mAppListLayout;
    private LinearLayout mAppListErrorLayout;
    /**
     * Arbitration helper for the APK submitted most recently; it is replaced for each APK and
     * cleared when an arbitration result arrives.
     */
    private Adjuster mAdjuster = null;

    /**
     * Component versions gathered before the dependency check and reused in every dependency and
     * download request; mJavaVmVersion is not fetched when the SDK version string contains _noZoo.
     */
    private ComponentInfo mSsdkVersion;
    private ComponentInfo mJavaVmVersion;

    /**
     * Reboot flags set by successful downloads and hybrid results. They persist across auto-update
     * rounds, except that each DownloadTask run clears mIsHybridReboot at its start.
     */
    private boolean mIsReboot = false;
    private boolean mIsHybridReboot = false;
    /**
     * True while the current app goes through the hybrid requester, so UpdateResultReceiver
     * ignores installer broadcasts during that time.
     */
    private boolean mIsHybridInstalling = false;
    /**
     * Set from the URI path in notifyManualOrAutoUpdate. When true, dialogs are suppressed, the
     * permission check passes, and results are broadcast instead of shown.
     */
    private boolean mIsAutoUpdate = false;

    // for auto update
    private ArrayList<String> mAutoUpdateList = new ArrayList<String>();
    /**
     * Index into mAutoUpdateList of the product being processed; nextAutoUpdate stores the result
     * under this index before isAutoUpdateAppRemained advances it.
     */
    private int mAutoUpdateIdx = 0;
    /**
     * Map reused as mUpdateAppInfoMap in every auto-update round, so downloaded app info from all
     * rounds collects in one map until renewalInstalledVersion reloads it.
     */
    private Map<String, CheetahApplicationInfo> mAutoUpdateAppInfoMap = new HashMap<String, CheetahApplicationInfo>();

    // Map<PRODUCTID, AutoUpdateResultCode>
    private HashMap<String, Integer> mAutoUpdateResultMap = new HashMap<String, Integer>();

    /**
     * Result codes stored per product id in mAutoUpdateResultMap and sent in the auto-update
     * broadcast; getInt gives the stored value, for example -7 for DOWNLOAD_FAILED.
     */
    private enum AutoUpdateResultCode {
        SUCCESS(0), NO_TARGET(-1), DISCONNECT(-2), BUSY(-3), FWUPDATE_NOT_FORBIDDEN(-4), STORAGE_NOT_ENOUGH(-5),
        DEPENDENCY_ERROR(-6), DOWNLOAD_FAILED(-7), INSTALL_FAILED(-8), OTHER(-99);

        private final int value;

        private AutoUpdateResultCode(int value) {
            this.value = value;
        }

        public int getInt() {
            return value;
        }
    }

    /**
     * Binds the list-dialog views and marks the installer as busy. The initial progress text
     * depends on mIsAutoUpdate as it stands at this moment; manual mode shows an empty message.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        setContentView(R.layout.zoo_dialog_list);
        setInstallState(InstallState.INSTALLING);

        mUpdateStatusText = (TextView) findViewById(R.id.zoo_dialog_list_line1);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mAppListLayout = (LinearLayout) findViewById(R.id.zoo_dialog);
        mAppListErrorLayout = (LinearLayout) findViewById(R.id.zoo_dialog_error);

        if (mIsAutoUpdate) {
            showProgressBar(R.string.zoo_message_after_fwu_update);
        } else {
            showProgressBar("");
        }
    }

    /**
     * Validates the request and starts the asynchronous chain. Each rejection shows the
     * update-failed error and, in auto mode, broadcasts OTHER for every queued id and finishes the
     * activity.
     */
    @Override
    protected void onReady() {
        Log.i(TAG, "onReady");
        // initialize member variable
        if (!setup()) {
            showErrorDialog(R.string.zoo_message_error_update_fail);
            sendAutoUpdatePrepareError();
            return;
        }

        // clip from intent
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (!checkUriValidity(uri)) {
            showErrorDialog(R.string.zoo_message_error_update_fail);
            sendAutoUpdatePrepareError();
            return;
        }

        // A missing list, an empty one, or one with more than 128 ids is rejected before any id is
        // checked on its own.
        String[] zooQueryProductId = convertQueryParameter(uri, mInstalledAppInfoMap);
        if (zooQueryProductId == null || zooQueryProductId.length > 128 || zooQueryProductId.length == 0) {
            Log.w(TAG, "invalid Uri: " + uri.toString());
            showErrorDialog(R.string.zoo_message_error_update_fail);
            sendAutoUpdatePrepareError();
            return;
        }

        // Each id passes three gates: the format check, truncation to 10 characters, and presence
        // in mInstalledAppInfoMap. Ids that are not installed are dropped; in auto mode they are
        // recorded as NO_TARGET so the broadcast still reports them.
        mZooQueryProductIdList.clear();
        for (int i = 0; i < zooQueryProductId.length; i++) {
            if (!checkProductIdValidity(zooQueryProductId[i])) {
                showErrorDialog(R.string.zoo_message_error_update_fail);
                sendAutoUpdatePrepareError();
                return;
            } else {
                // rounding to 10 letters maximum
                zooQueryProductId[i] = roundProductId(zooQueryProductId[i]);

                // An exception during the lookup aborts the whole request instead of skipping one
                // id.
                try {
                    if (mInstalledAppInfoMap.get(zooQueryProductId[i]) != null) {
                        if (mIsAutoUpdate) {
                            mAutoUpdateList.add(zooQueryProductId[i]);

                        } else {
                            mZooQueryProductIdList.add(zooQueryProductId[i]);
                        }
                    } else {
                        if (mIsAutoUpdate) {
                            mAutoUpdateResultMap.put(zooQueryProductId[i], AutoUpdateResultCode.NO_TARGET.getInt());
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "<Exception>", e);
                    showErrorDialog(R.string.zoo_message_error_update_fail);
                    sendAutoUpdatePrepareError();
                    return;
                }
            }
        }

        // case of auto update: the loop starts with the first installed id of mAutoUpdateList
        if (mIsAutoUpdate && !mAutoUpdateList.isEmpty()) {
            // With mAutoUpdateList [A, B, C], the first dependency check sees only A; B and C
            // follow one at a time through nextAutoUpdate.
            mZooQueryProductIdList.add(mAutoUpdateList.get(0));
        }

        // An empty list here means none of the requested ids is installed. For example, a single
        // id that is absent from the document ends the request with update-failed.
        if (mZooQueryProductIdList.isEmpty()) {
            showErrorDialog(R.string.zoo_message_error_update_fail);
            sendAutoUpdatePrepareError();
            return;
        }

        // Hybrid apps need the availability check first. Its completion override calls
        // getSsdkVersion, so both paths join at the version queries.
        if (isContainingHybridApplication(mZooQueryProductIdList)) {
            checkHybridAppAvailability();
        } else {
            getSsdkVersion();
        }

    }

    /**
     * Creates the logger and reads the installed-app document. It returns false only when reading
     * throws; mInstalledAppInfoMap is then left unset, and onReady stops before using it.
     */
    private boolean setup() {
        Log.d(TAG, "setup");

        mQueryProductId = null;

        mLogger = new ServerInstallLogger();
        mContext = this;

        // read cheetah app info
        mAppInfoDoc = new CheetahApplicationInfoDocument(mLogger);
        try {
            // This read must succeed before InstalledAppInfoUtil is built, because the util is
            // created from this map.
            mInstalledAppInfoMap = mAppInfoDoc.readCheetahApplicationInfo();
        } catch (Exception e) {
            Log.e(TAG, "<Exception>", e);
            return false;
        }

        // set installed app info util
        mInstalledAppInfoUtil = new InstalledAppInfoUtil(mInstalledAppInfoMap);

        return true;
    }

    /**
     * Replaces the progress bar with the in-progress message. It is posted to mHandler by
     * onReceiveDependencyCheckResult because it changes views.
     */
    private void displayApplicationName() {
        Log.d(TAG, "displayApplicationName");
        hideProgressBar();

        if (mIsAutoUpdate) {
            // Auto mode shows the position in mAutoUpdateList: index 0 out of 3 ids shows count 1
            // and total 3.
            int count = (mAutoUpdateIdx + 1);
            mUpdateStatusText.setText(getString(R.string.zoo_message_update_processing_all, count, mAutoUpdateList.size()));
        } else {
            // Manual mode shows a single-app message, or 0 of N for N apps, then lists every name
            // from mApplicationNameMap.
            if (mUpdateAppInfoMap.size() == 1) {
                mUpdateStatusText.setText(R.string.zoo_message_update_processing);
            } else {
                mUpdateStatusText.setText(getString(R.string.zoo_message_update_processing_all, 0, mUpdateAppInfoMap.size()));
            }

            mAppListLayout.removeAllViews();
            for (String name : mApplicationNameMap.values()) {
                mAppListLayout.addView(createAppNameListItem(name));
            }
        }
    }

    /**
     * Returns the installer state to WAITING and unregisters both receivers, so no late install
     * result reaches a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        setInstallState(InstallState.WAITING);
        unregistAllBroadcastReceiver();
    }

    /**
     * Each receiver is unregistered through the manager it was registered with: the arbitration
     * receiver through LocalBroadcastManager, the update receiver on the context. Setting the
     * fields to null lets a later registration start over.
     */
    private void unregistAllBroadcastReceiver() {
        if (mArbitationResultReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mArbitationResultReceiver);
            mArbitationResultReceiver = null;
        }

        if (mUpdateResultReceiver != null) {
            unregisterReceiver(mUpdateResultReceiver);
            mUpdateResultReceiver = null;
        }

    }

    // ------------------------------------------------------------------------
    // UpdateActivity
    // ------------------------------------------------------------------------

    @Override
    protected void notifyManualOrAutoUpdate(Intent intent) {
        // Only the exact path /autoupdate selects auto mode; any other path, including /update,
        // selects manual mode.
        if (URI_PATH_AUTOUPDATE.equals(intent.getData().getPath())) {
            mIsAutoUpdate = true;
        } else {
            mIsAutoUpdate = false;
        }
    }

    /**
     * Accepts a URI whose host is installserver and whose path is /update or /autoupdate; the
     * scheme is not checked, and null returns false.
     */
    private boolean checkUriValidity(Uri uri) {
        Log.d(TAG, "checkUriValidity");
        boolean isCorrect = false;

        if (uri == null) {
            Log.w(TAG, "uri is null");
        } else {
            if ("installserver".equals(uri.getHost())
                    && (URI_PATH_UPDATE.equals(uri.getPath()) || URI_PATH_AUTOUPDATE.equals(uri.getPath()))) {
                isCorrect = true;
            } else {
                Log.w(TAG, "invalid uri");
            }
        }

        return isCorrect;
    }

    private boolean checkProductIdValidity(String queryProductId) {
        Log.d(TAG, "checkProductIdValidity");

        // Requires eight or more ASCII digits and nothing else. For example, 1234567 fails, while
        // 12345678 and 123456789012 pass.
        if (queryProductId == null || !queryProductId.matches("\\d{8,}")) {
            Log.w(TAG, "invalid productid" + queryProductId);
            return false;
        } else {
            return true;
        }
    }

    private String roundProductId(String queryProductId) {
        Log.d(TAG, "roundProductId");

        // Keeps the first ten characters: 123456789012 becomes 1234567890, and ids of 8 or 9
        // digits are returned unchanged.
        if (queryProductId.length() >= 10) {
            queryProductId = queryProductId.substring(0, 10);
        }
        Log.d(TAG, "roundProductId = " + queryProductId);

        return queryProductId;
    }

    @Override
    protected void onCompleteHybridAppAvailabilityCheck() {
        getSsdkVersion();
    }

    /**
     * Returns true as soon as any listed id maps to an installed app of type HYBRID. Ids missing
     * from the installed map count as not hybrid, and an empty list returns false.
     */
    private boolean isContainingHybridApplication(List<String> zooQueryProductIdList) {
        Log.d(TAG, "isContainingHybridApplication");

        for (String productId : zooQueryProductIdList) {
            for (Entry<String, CheetahApplicationInfo> entry : mInstalledAppInfoMap.entrySet()) {
                if (productId.equals(entry.getKey())) {
                    if (ApplicationInfoApplicationType.HYBRID.equals(entry.getValue().getApplicationType())) {
                        Log.d(TAG, productId + ":appType = Hybrid");
                        return true;
                    }
                    Log.d(TAG, productId + ":appType = MONO");
                }
            }
        }
        return false;
    }

    @Override
    protected void onReceiveSsdkVersion(ComponentInfo ssdkVersion) {
        final CharSequence SUFFIX_F1_SSDK_VERSION = "_noZoo";

        mSsdkVersion = ssdkVersion;

        // A null component, a null version string, or a version without _noZoo continues with the
        // Java VM query. A version containing _noZoo goes straight to the dependency check and
        // leaves mJavaVmVersion unchanged.
        if (mSsdkVersion == null || mSsdkVersion.getVersion() == null || !mSsdkVersion.getVersion().contains(SUFFIX_F1_SSDK_VERSION)) {
            getJavaVmRomInfo();
        } else {
            dependencyCheck();
        }
    }

    /**
     * Last step before the dependency check; a null javaVmVersion is passed on as it is.
     */
    @Override
    protected void onReceiveJavaVmRomInfo(ComponentInfo javaVmVersion) {
        mJavaVmVersion = javaVmVersion;
        dependencyCheck();
    }

    private void dependencyCheck() {
        Log.i(TAG, "dependencyCheck start");

        // The request is posted from a pool thread so the server call stays off the calling
        // thread. The list object mZooQueryProductIdList itself is passed, so it should stay
        // unchanged until the result is handled.
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            public Void doInBackground(Void... param) {
                EdcServerRequest request = new DependencyCheckRequest(UpdatePaidAppActivity.this, mZooQueryProductIdList, 1, mSsdkVersion,
                        mJavaVmVersion, mContext);
                request.post();
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Stores the code of the finished product and either starts the next round or, after the last
     * id, persists and broadcasts the results; in manual mode it does nothing. Example with [A,
     * B]: the first call stores A's code, switches to B and posts a new dependency check, and the
     * second call stores B's code and calls outputAutoUpdateResult.
     */
    private void nextAutoUpdate(AutoUpdateResultCode resultCode) {
        Log.i(TAG, "nextAutoUpdate start, resultCode:" + resultCode.getInt());

        if (mIsAutoUpdate) {
            // This must run before isAutoUpdateAppRemained, which advances mAutoUpdateIdx.
            mAutoUpdateResultMap.put(mAutoUpdateList.get(mAutoUpdateIdx), resultCode.getInt());
            if (isAutoUpdateAppRemained()) {
                Log.d(TAG, "Next DependencyCheckRequest");
                AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                    @Override
                    public Void doInBackground(Void... param) {
                        EdcServerRequest request = new DependencyCheckRequest(UpdatePaidAppActivity.this, mZooQueryProductIdList, 1,
                                mSsdkVersion, mJavaVmVersion, mContext);
                        request.post();
                        return null;
                    }
                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                outputAutoUpdateResult();
            }
        }
    }

    /**
     * Always advances mAutoUpdateIdx and empties mZooQueryProductIdList, then refills the list
     * with the next id if one exists. For example, index 1 of a two-id list moves to 2 and returns
     * false with an empty list.
     */
    private boolean isAutoUpdateAppRemained() {
        boolean bRemain = false;
        mAutoUpdateIdx++;
        mZooQueryProductIdList.clear();
        if (mAutoUpdateIdx < mAutoUpdateList.size()) {
            mZooQueryProductIdList.add(mAutoUpdateList.get(mAutoUpdateIdx));
            bRemain = true;
        }
        return bRemain;
    }

    /**
     * Example: mIsReboot false gives 0; mIsReboot true with mIsHybridReboot true gives 2;
     * mIsReboot true with mIsHybridReboot false gives 1. mIsHybridReboot alone has no effect.
     */
    private int getReboot() {
        int reboot = REBOOT_NONE;
        if (mIsReboot) {
            if (mIsHybridReboot) {
                reboot = REBOOT_HYBRID;
            } else {
                reboot = REBOOT_NATIVE;
            }
        }
        return reboot;
    }

    /**
     * Maps a failed dependency-check code to an auto-update code. Connection errors become
     * DISCONNECT, already-installed becomes SUCCESS, both dependency codes become
     * DEPENDENCY_ERROR, firmware-needed becomes FWUPDATE_NOT_FORBIDDEN, and every other code
     * becomes OTHER.
     */
    private AutoUpdateResultCode convertErrorCode(UIReturnCode code) {
        AutoUpdateResultCode resultCode;
        switch (code) {
        case ServerConnectionError:
            resultCode = AutoUpdateResultCode.DISCONNECT;
            break;
        case ServerApplicationAlreadyInstalled:
            resultCode = AutoUpdateResultCode.SUCCESS;
            break;
        case ServerDependencyCheckError:
        case ServerDependentComponentIsNotInstalled:
            resultCode = AutoUpdateResultCode.DEPENDENCY_ERROR;
            break;
        case ServerNeedFirmUpdateError:
            resultCode = AutoUpdateResultCode.FWUPDATE_NOT_FORBIDDEN;
            break;
        default:
            resultCode = AutoUpdateResultCode.OTHER;
            break;
        }
        return resultCode;
    }

    /**
     * Broadcasts the collected per-product code map together with the reboot kind, using the same
     * bundle keys as sendAutoUpdatePrepareError.
     */
    private void sendAutoUpdateResult() {
        Log.d(TAG, "sendAutoUpdateResult");
        Bundle bundle = new Bundle();
        bundle.putSerializable(BUNDLE_KEY_UPDATE_RESULT, mAutoUpdateResultMap);
        int reboot = getReboot();
        bundle.putInt(BUNDLE_KEY_REBOOT, reboot);
        Intent intent = new Intent(ACTION_AUTO_UPDATE_RESULT);
        intent.putExtras(bundle);
        sendBroadcast(intent);
    }

    /**
     * Aborts auto mode before any download. Every queued id gets OTHER, while ids recorded earlier
     * as NO_TARGET keep that code because they never entered mAutoUpdateList; then it broadcasts
     * and finishes.
     */
    private void sendAutoUpdatePrepareError() {
        Log.d(TAG, "sendAutoUpdatePrepareError");

        if (mIsAutoUpdate) {
            for (String product : mAutoUpdateList) {
                mAutoUpdateResultMap.put(product, AutoUpdateResultCode.OTHER.getInt());
            }
            Bundle bundle = new Bundle();
            bundle.putSerializable(BUNDLE_KEY_UPDATE_RESULT, mAutoUpdateResultMap);
            int reboot = getReboot();
            bundle.putInt(BUNDLE_KEY_REBOOT, reboot);

            Intent intent = new Intent(ACTION_AUTO_UPDATE_RESULT);
            intent.putExtras(bundle);
            sendBroadcast(intent);

            finish();
        }

    }

    /**
     * Handles the dependency-check answer for mZooQueryProductIdList. Success prepares and starts
     * the downloads. A firmware-update demand either advances auto mode or starts the firmware
     * update flow. Any other code advances auto mode with a converted code and shows the error. A
     * null result is only logged, so nothing moves on.
     */
    @Override
    public void onReceiveDependencyCheckResult(DependencyCheckResult result) {
        if (result == null) {
            Log.w(TAG, "dependency check result is null");
            return;
        }

        Log.d(TAG, "onReceiveDependencyCheckResult: " + result.getmUIReturnCode().getValue());

        if (UIReturnCode.Success.equals(result.getmUIReturnCode())) {
            // choose update application id.
            mUpdateAppInfoMap = chooseUpdateApplication(result.getmApplicationInfo());
            // take application type from installed app info
            for (Entry<String, CheetahApplicationInfo> entry : mInstalledAppInfoMap.entrySet()) {
                // Copies the installed application type onto each server entry, because later
                // steps choose the hybrid or native path from this type.
                if (mUpdateAppInfoMap.containsKey(entry.getKey())) {
                    Log.d(TAG, "productId" + entry.getKey() + "apptype" + entry.getValue().getApplicationType());
                    mUpdateAppInfoMap.get(entry.getKey()).setApplicationType(entry.getValue().getApplicationType());
                }
            }
            // Map to Array
            if (mUpdateAppInfoMap == null || mUpdateAppInfoMap.size() == 0) {
                // If no installed app is in the answer, this auto-update round ends as OTHER and
                // the next id is tried.
                showErrorDialog(result.getErrorMessage(this));
                if (mIsAutoUpdate) {
                    nextAutoUpdate(AutoUpdateResultCode.OTHER);
                }
                return;
            }

            // mInfoArray fixes the download order; DownloadTask indexes it from 0 to updateAppNum
            // - 1.
            int updateAppNum = mUpdateAppInfoMap.size();
            mInfoArray = new CheetahApplicationInfo[updateAppNum];
            mUpdateAppInfoMap.values().toArray(mInfoArray);
            // Manual mode starts from empty maps; auto mode keeps the entries of earlier rounds so
            // the final summary covers every id.
            if (!mIsAutoUpdate) {
                mUpdateResultReasonMap.clear();
                mApplicationNameMap.clear();
            }
            for (CheetahApplicationInfo info : mUpdateAppInfoMap.values()) {
                String productId = info.getProductID();
                if (productId != null) {
                    // Each product first gets UNKNOWN with the server's error code, so a product
                    // that never reports a result still shows as failed in resultView.
                    mUpdateResultReasonMap.put(productId,
                            new UpdateResult(UpdateResultReason.UNKNOWN, result.getErrorCode().getValue()));
                    mApplicationNameMap.put(productId, info.getApplicationName());
                }
            }

            // View changes are posted to mHandler instead of being made from this callback
            // directly.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    displayApplicationName();
                }

            });

            // capacity check
            int updateFileSize = calculateFileSize(updateAppNum);
            // The summed declared file sizes of all apps are checked against free internal storage
            // before any download starts; in auto mode a shortfall ends the round as
            // STORAGE_NOT_ENOUGH.
            if (!sufficientInternalStorageCapacity(updateFileSize)) {
                if (mIsAutoUpdate) {
                    nextAutoUpdate(AutoUpdateResultCode.STORAGE_NOT_ENOUGH);
                }
                showErrorDialog(R.string.zoo_message_error_capacity_lack);
                return;
            }

            // Start downloading
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    download();
                }
            });

        } else if (UIReturnCode.ServerNeedFirmUpdateError.equals(result.getmUIReturnCode())) {
            if (mIsAutoUpdate) {
                nextAutoUpdate(AutoUpdateResultCode.FWUPDATE_NOT_FORBIDDEN);
            } else {
                // Manual mode hands the requested ids and the current login to the firmware update
                // flow instead of installing anything.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "need firmware update");

                        // FW update
                        InstallRequestedInfo info = InstallRequestedInfo.createUpdateRequestedInfo(mZooQueryProductIdList,
                                mAuthManager.getLoginUser(), mAuthManager.getEntryId());
                        startFirmUpdateProcess(FirmUpdateBaseFragment.FirmUpdateType.UPDATE, info);
                    }
                });
            }
        } else {
            // Auto mode moves on with the converted code. The error dialog that follows has no
            // visible effect in auto mode, because showErrorDialog(String) only logs there.
            if (mIsAutoUpdate) {
                nextAutoUpdate(convertErrorCode(result.getmUIReturnCode()));
            }
            showErrorDialog(result.getErrorMessage(this));
        }
    }

    /**
     * Sums getFileSize over the first AppNum entries of mInfoArray; for example, sizes 300 and 500
     * give 800. AppNum must not exceed mInfoArray.length.
     */
    private int calculateFileSize(int AppNum) {
        Log.d(TAG, "calculateFileSize");
        int filesize = 0;
        for (int i = 0; i < AppNum; i++) {
            filesize += mInfoArray[i].getFileSize();
        }
        return filesize;
    }

    /**
     * Reads the available internal memory through MemoryUtil and lets the inherited checkMemory
     * compare it with the required size.
     */
    private boolean sufficientInternalStorageCapacity(int AppFileSize) {
        Log.d(TAG, "sufficientInternalStorageCapacity");
        MemoryUtil util = new MemoryUtil(mLogger, mContext);
        long memoryInternalSize = util.getInternalMemoryAvailableSize();

        return checkMemory(memoryInternalSize, AppFileSize);

    }

    /**
     * Keeps only the server entries whose product id is installed. For example, a server answer
     * {A, B} with only A installed gives {A}; an empty result sends the caller to its error path.
     */
    private Map<String, CheetahApplicationInfo> chooseUpdateApplication(Map<String, CheetahApplicationInfo> AllUpdateAppInfo) {
        Log.d(TAG, "chooseUpdateApplication");
        Map<String, CheetahApplicationInfo> updateAppInfoMap = new HashMap<String, CheetahApplicationInfo>();
        for (Map.Entry<String, CheetahApplicationInfo> entry : AllUpdateAppInfo.entrySet()) {
            Log.d(TAG, "[DEBUG] entry.key=" + entry.getKey());
            if (mInstalledAppInfoMap.containsKey(entry.getKey())) {
                Log.d(TAG, "[DEBUG] containsKey()=true, tool=" + mInstalledAppInfoMap.get(entry.getKey()).getTool());
                updateAppInfoMap.put(entry.getKey(), entry.getValue());
            }
        }
        return updateAppInfoMap;
    }

    /**
     * Marks the state as INSTALLING again and runs DownloadTask on the pool executor; DownloadTask
     * handles one app at a time itself through mMutex.
     */
    private void download() {
        Log.d(TAG, "download start");
        setInstallState(InstallState.INSTALLING);
        AsyncTask<Void, Void, Void> task = new DownloadTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Turns one app's download into install work. The app fails if it is no longer in the
     * installed map. Each downloaded file is recorded in mInstallObjectMap under the app info it
     * installs, and then the app is either installed or marked DOWNLOAD_FAILED with DownloadTask
     * woken.
     */
    @Override
    public void onReceiveDownloadResult(DownloadResult result, CheetahApplicationInfo appinfo, boolean needReboot) {
        Log.d(TAG, "onReceiveDownloadResult");

        CheetahApplicationInfo oldInfo = mInstalledAppInfoMap.get(appinfo.getProductID());
        if (oldInfo == null) {
            Log.e(TAG, "onReceiveDownloadResult failed: app is not exist");
            result.setUIReturnCode(UIReturnCode.UIInternalError);
        } else {
            appinfo.setApplicationType(oldInfo.getApplicationType());
        }

        boolean isDownloadSuccess = false;
        if (UIReturnCode.Success.equals(result.getUIReturnCode())) {
            isDownloadSuccess = true;
            // Any successful download that needs a reboot sets mIsReboot. This method only sets
            // the hybrid flag and never clears it, so one hybrid app here makes the reboot hybrid.
            if (needReboot) {
                mIsReboot = needReboot;
                if (!mIsHybridReboot && ApplicationInfoApplicationType.HYBRID.equals(appinfo.getApplicationType())) {
                    mIsHybridReboot = true;
                }
            }

            // Server results arrive as two maps with the same keys, one of info lists and one of
            // file lists; files are matched to their infos by that key.
            Map<String, List<CheetahApplicationInfo>> appInfoMap = result.getAppInfoMap();
            Map<String, List<File>> apkFiles = result.getInstallObjects();
            for (Map.Entry<String, List<CheetahApplicationInfo>> entry : appInfoMap.entrySet()) {
                List<CheetahApplicationInfo> appInfoList = entry.getValue();
                try {
                    // The base record comes from the installed-app document for this product. It
                    // is then overwritten with the first server entry's name, version, piecemark,
                    // module id and dalp settings.
                    CheetahApplicationInfo installAppInfo = mAppInfoDoc.getCheetahApplicationInfo(appinfo.getProductID());

                    if (appInfoList.size() != 0) {
                        installAppInfo.setApplicationName(appInfoList.get(0).getApplicationName());
                        installAppInfo.setVersion(appInfoList.get(0).getVersion());
                        installAppInfo.setPiecemark(appInfoList.get(0).getPiecemark());
                        installAppInfo.setModuleID(appInfoList.get(0).getModuleID());
                        installAppInfo.setDalpFileSave(appInfoList.get(0).isDalpFileSave());
                        installAppInfo.setDalpFilePath(appInfoList.get(0).getDalpFilePath());
                    }
                    //Native
                    File file;
                    List<File> files = apkFiles.get(entry.getKey());
                    if (ApplicationInfoApplicationType.MONO.equals(appinfo.getApplicationType())) {
                        PackageManager pkgManager = getPackageManager();

                        // A single APK updates the base record directly. It is queued only if the
                        // archive parses and has a versionName.
                        if (files.size() == 1) {
                            PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(files.get(0).getPath(), PackageManager.GET_META_DATA);

                            if (null != pkgInfo && null != pkgInfo.versionName) {
                                installAppInfo.setPiecemark(ServerInstallUtil.getPiecemarkFromPackageInfo(pkgInfo));
                                installAppInfo.setPackageName(pkgInfo.packageName);
                                mInstallObjectMap.put(installAppInfo, files.get(0));
                            }
                        } else {

                            // Several APKs become child entries. Each parseable APK gets its own
                            // CheetahApplicationInfo, queued under that child, and the collected
                            // children replace the base record's child list.
                            List<CheetahApplicationInfo> applicationInfoList = new ArrayList<>();
                            for (Iterator<File> iterator = files.iterator(); iterator.hasNext();) {
                                file = iterator.next();
                                PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_META_DATA);

                                if (null != pkgInfo && null != pkgInfo.versionName) {
                                    //set PublicSourceDir
                                    pkgInfo.applicationInfo.publicSourceDir = file.getPath();

                                    installAppInfo.setPiecemark(ServerInstallUtil.getPiecemarkFromPackageInfo(pkgInfo));
                                    // publicSourceDir was pointed at the archive just above, so
                                    // loadLabel reads the label from that file. The version is the
                                    // part after the last underscore: versionName pkg_2.1.0 gives
                                    // 2.1.0, and a name without an underscore is kept whole
                                    // because lastIndexOf returns -1.
                                    CheetahApplicationInfo appInfo = new CheetahApplicationInfo(pkgInfo.applicationInfo.loadLabel(pkgManager)
                                            .toString(), pkgInfo.versionName.substring(pkgInfo.versionName.lastIndexOf("_") + 1),
                                            installAppInfo.getPiecemark(), "TYPEJ_APPLICATION", installAppInfo.getProductID(), "", installAppInfo
                                                    .getActivationState(), installAppInfo.isNeedActivate(), installAppInfo.getModuleID(),
                                            installAppInfo.isDalpFileSave(), installAppInfo.getDalpFilePath());
                                    appInfo.setPackageName(pkgInfo.packageName);
                                    Log.d(TAG, "PackageName=" + pkgInfo.packageName + ":file.size()!=1");
                                    applicationInfoList.add(appInfo);
                                    mInstallObjectMap.put(appInfo, file);
                                }
                            }
                            installAppInfo.setApplicationInfoList(applicationInfoList);
                        }
                    } else if (ApplicationInfoApplicationType.HYBRID.equals(appinfo.getApplicationType())) {
                        // Hybrid files are queued under the base record without any archive
                        // parsing.
                        for (Iterator<File> iterator = files.iterator(); iterator.hasNext();) {
                            file = iterator.next();
                            mInstallObjectMap.put(installAppInfo, file);
                        }
                    }

                    // The refreshed record goes into mUpdateAppInfoMap, which DownloadTask
                    // replaced at its start, so only downloaded apps are persisted later.
                    mUpdateAppInfoMap.put(installAppInfo.getProductID(), installAppInfo);

                } catch (Exception e) {
                    Log.e(TAG, "<Exception>", e);
                }
            }
            // A success with nothing queued, for example when no archive parsed, counts as a
            // download failure.
            if (mInstallObjectMap.size() == 0) {
                isDownloadSuccess = false;
            }
        }

        // A failed download still counts as completed, so the progress count keeps moving and
        // later apps are still attempted.
        if (!isDownloadSuccess) {
            mUpdateCompletedAppCount++;
            mUpdateResultReasonMap.put(appinfo.getProductID(),
                    new UpdateResult(UpdateResultReason.DOWNLOAD_FAILED, result.getErrorCode().getValue()));
            // The notify is posted to mHandler. If DownloadTask holds mMutex around
            // request.post(), this synchronized block can enter only after the wait() releases it,
            // so the wakeup cannot arrive before the wait.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    synchronized (mMutex) {
                        mMutex.notifyAll();
                    }
                }
            });
            // Auto mode records DOWNLOAD_FAILED for this product and starts the next round.
            if (mIsAutoUpdate) {
                nextAutoUpdate(AutoUpdateResultCode.DOWNLOAD_FAILED);
            }
        } else {
            install(appinfo);
        }
    }

    /**
     * Takes a snapshot of the queued infos and dispatches on the downloaded app's type; the hybrid
     * branch reads mInstallObjectMap directly instead of the snapshot.
     */
    private void install(CheetahApplicationInfo appInfo) {
        Log.d(TAG, "install");
        // separate install type
        CheetahApplicationInfo[] infoList = new CheetahApplicationInfo[mInstallObjectMap.size()];
        mInstallObjectMap.keySet().toArray(infoList);

        if (appInfo.getApplicationType().equals(ApplicationInfoApplicationType.HYBRID)) {
            mIsHybridInstalling = true;
            installHybridApplication();
        } else {
            mIsHybridInstalling = false;
            installNativeApplication(infoList);

        }

    }

    /**
     * Builds one request per queued file from its product id and path, and hands them all to
     * HybridAppMngRequester at once; the outcome arrives in HybridAppInstallResultListener.
     */
    private void installHybridApplication() {
        Log.i(TAG, "install hybrid app");
        List<HybridAppMngRequest> targetApps = new ArrayList<>();
        for (Map.Entry<CheetahApplicationInfo, File> entry : mInstallObjectMap.entrySet()) {
            String productId = entry.getKey().getProductID();
            String path = entry.getValue().getPath();
            HybridAppMngRequest appInfo = new HybridAppMngRequest(productId, path);
            targetApps.add(appInfo);
        }

        HybridAppMngRequester requester = new HybridAppMngRequester(this, 0, targetApps,
                new HybridAppInstallResultListener());
        requester.execute();
    }

    /**
     * Sends each queued APK to arbitration, or fails it at once when validation rejects it. For
     * each APK it stores an InstallResultAppInfo and builds the installer intent with the URI,
     * names, product id, waiting count and old version.
     */
    public void installNativeApplication(CheetahApplicationInfo[] infoList) {
        Log.i(TAG, "install native app");
        PackageManager pkgManager = getPackageManager();
        mInstallResultAppInfoMap = new HashMap<String, InstallResultAppInfo>();
        for (int i = 0; i < infoList.length; i++) {
            Uri uri = Uri.fromFile(mInstallObjectMap.get(infoList[i]));
            Log.d(TAG, "Install:main  Uri:" + uri.toString());
            InstallResultAppInfo installResultAppInfo = new InstallResultAppInfo();
            installResultAppInfo.setAppName(infoList[i].getApplicationName());
            installResultAppInfo.setVersion(infoList[i].getVersion());
            installResultAppInfo.setProductID(infoList[i].getProductID());
            installResultAppInfo.setPackageName(infoList[i].getPackageName());
            installResultAppInfo.setFilePath(mInstallObjectMap.get(infoList[i]));
            installResultAppInfo.setPiecemark(AppViewInstaller.getPiecemarkFromApkFile(mContext, installResultAppInfo.getFilePath()));
            // The waiting count is the number of APKs after this one: with three APKs, i = 0, 1, 2
            // give 2, 1, 0.
            installResultAppInfo.setWaitingCount(infoList.length - i - 1);
            installResultAppInfo.setModuleID(infoList[i].getModuleID());
            mInstallResultAppInfoMap.put(installResultAppInfo.getPackageName(), installResultAppInfo);

            Intent installIntent = new Intent(ACTION_INSTALL_FROM_SD);
            installIntent.putExtra(INTENT_KEY_INSTALL_APPLICATION_URI, uri);
            installIntent.putExtra(APK_NAME, infoList[i].getApplicationName());
            installIntent.putExtra(PRODUCTID, infoList[i].getProductID());
            installIntent.putExtra(INSTALL_WAITING_COUNT, infoList.length - i - 1);
            // The old version comes from the installed record when the names match. For a child
            // APK it is the matching child's version, or an empty string if no child matches.
            CheetahApplicationInfo info = mInstalledAppInfoMap.get(infoList[i].getProductID());
            if (!info.getApplicationName().equals(infoList[i].getApplicationName())) {
                installIntent.putExtra(OLD_APPLICATION_VERSION, "");
                for (CheetahApplicationInfo childInfo : info.getApplicationInfoList()) {
                    if (childInfo.getApplicationName().equals(infoList[i].getApplicationName())) {
                        installIntent.putExtra(OLD_APPLICATION_VERSION, childInfo.getVersion());
                        break;
                    }
                }
            } else {
                installIntent.putExtra(OLD_APPLICATION_VERSION, info.getVersion());
            }
            // The archive is parsed again to read the RequiredFunction metadata and to run the
            // validation check.
            PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(mInstallObjectMap.get(infoList[i]).getPath(), PackageManager.GET_META_DATA);

            Bundle bundle = pkgInfo.applicationInfo.metaData;
            String requiredFunction = null;
            if (bundle != null) {
                requiredFunction = bundle.getString("jp.co.velralio.advop.metadata.RequiredFunction");
            }
            boolean isValidationError = false;
            UpdateResult updateResult = new UpdateResult(UpdateResultReason.EXCLUSION_ERROR,
                    String.valueOf(ErrorCode.DEPENDENCY_CHECK_FAIL.getNumber()));
            MachineType type = SystemConfiguration.getInstance().getMachineType();
            // On the LP machine type the RequiredFunction must be installable on a print-only
            // machine; if that passes, or on any other type, InstallValidationCheck must also
            // accept the package.
            if (MachineType.LP.equals(type) && !LimitFunctionUtil.isInstallablePrintOnlyMachine(requiredFunction)) {
                isValidationError = true;
            } else if (!InstallValidationCheck.getInstance().isValidApplication(pkgInfo)) {
                isValidationError = true;
            }

            // A rejected APK is finished at once with EXCLUSION_ERROR and an NG log, and a child
            // entry with its name is removed so it is not persisted as updated.
            if (isValidationError) {
                synchronized (mMutex) {
                    mUpdateCompletedAppCount++;
                    String apkName = infoList[i].getApplicationName();
                    String productId = infoList[i].getProductID();
                    mUpdateResultReasonMap.put(productId, updateResult);

                    Log.i(TAG, apkName + ":error_code =" + ErrorCode.DEPENDENCY_CHECK_FAIL);
                    if (!apkName.equals(mUpdateAppInfoMap.get(productId).getApplicationName())) {
                        for (CheetahApplicationInfo appInfo : mUpdateAppInfoMap.get(productId).getApplicationInfoList()) {
                            if (appInfo.getApplicationName().equals(apkName)) {
                                mUpdateAppInfoMap.get(productId).getApplicationInfoList().remove(appInfo);
                                break;
                            }
                        }
                    }
                    writeNgLog(installResultAppInfo, infoList[i], ErrorCode.DEPENDENCY_CHECK_FAIL);
                    if (installResultAppInfo.getWaitingCount() == 0) {
                        // This runs on the download task's thread before it waits: wake it from the UI thread.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (mMutex) {
                                    mMutex.notifyAll();
                                }
                            }
                        });
                    }
                    // Auto mode advances only after the last APK of the batch, so each round
                    // yields one result for the product.
                    if (mIsAutoUpdate && installResultAppInfo.getWaitingCount() == 0) {
                        nextAutoUpdate(AutoUpdateResultCode.DEPENDENCY_ERROR);
                    }
                }
            } else {
                // Valid APKs take the package name and mode 0 into the arbitration step.
                String pkgName = infoList[i].getPackageName();
                Log.i(TAG, "Update " + pkgName);
                installIntent.putExtra(PACKAGE_NAME, pkgName);
                installIntent.putExtra(MODE, 0);
                // The local arbitration receiver is registered once, before the first Adjuster
                // starts, so no arbitration result arrives without a listener.
                if (mArbitationResultReceiver == null) {
                    mArbitationResultReceiver = new ArbitationResultReceiver();
                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("jp.co.velralio.advop.installer.local.ARBITATION_FINISH");
                    LocalBroadcastManager.getInstance(mContext).registerReceiver(mArbitationResultReceiver, intentFilter);
                }
                // A new Adjuster is created for each APK; mAdjuster keeps only the latest one.
                mAdjuster = new Adjuster(getApplicationContext(), installIntent);
                mAdjuster.start();
            }
        }
    }

    /**
     * Writes a firmware-update start log, then a success access log built from the new info and
     * the previously installed info.
     */
    private void writeSuccessLog(InstallResultAppInfo resultInfo, CheetahApplicationInfo installedAppInfo) {
        Log.i(TAG, "writeSuccessLog " + resultInfo.getProductID());
        LogWriterUtil.writeFirmUpdateStartLog(mContext, mAuthManager.getEntryId());
        AccessLog firmupdateLog = createAccessLog(resultInfo, installedAppInfo);
        firmupdateLog.setAccFairResult("success");
        LogWriterUtil.writeFirmUpdateLog(mContext, firmupdateLog);
    }

    /**
     * Works like writeSuccessLog, but marks the result as ng-other and stores the value of the
     * given error code.
     */
    private void writeNgLog(InstallResultAppInfo resultInfo, CheetahApplicationInfo installedAppInfo, ErrorCode errorCode) {
        Log.i(TAG, "writeNgLog " + resultInfo.getProductID() + " errCode:" + errorCode);
        LogWriterUtil.writeFirmUpdateStartLog(mContext, mAuthManager.getEntryId());
        AccessLog firmupdateLog = createAccessLog(resultInfo, installedAppInfo);
        firmupdateLog.setAccFairResult("ng-other");
        firmupdateLog.setAccFairUpdateErrCode(errorCode.getValue());
        LogWriterUtil.writeFirmUpdateLog(mContext, firmupdateLog);
    }

    private AccessLog createAccessLog(InstallResultAppInfo resultInfo, CheetahApplicationInfo installedAppInfo) {
        AccessLog firmupdateLog = new FirmUpdateLog();
        // Empty module ids and piecemarks fall back to forms of the product id. For example,
        // product 1234567890 with no module id logs module M_1234567890 and, with no piecemark,
        // the parts number 1234567890.
        firmupdateLog.setAccFairUpdateModuleName(TextUtils.isEmpty(resultInfo.getModuleID()) ? "M_" + resultInfo.getProductID() : resultInfo
                .getModuleID());
        firmupdateLog.setAccFairNewPartsNumber(
                TextUtils.isEmpty(resultInfo.getPiecemark()) ? resultInfo.getProductID() : resultInfo.getPiecemark());
        firmupdateLog.setAccFairUpdateMode("remote");
        firmupdateLog.setAccFairNewVersion(resultInfo.getVersion());
        firmupdateLog.setAccFairPrePartsNumber(
                TextUtils.isEmpty(installedAppInfo.getPiecemark()) ? installedAppInfo.getProductID() : installedAppInfo.getPiecemark());
        firmupdateLog.setAccFairPreVersion(installedAppInfo.getVersion());

        return firmupdateLog;
    }

    /**
     * Receives arbitration results for native APKs. A granted result is forwarded to the package
     * installer as a broadcast; a refused one is recorded as a failure in manual mode, or ends the
     * auto-update round as BUSY.
     */
    private class ArbitationResultReceiver extends BroadcastReceiver {
        private Intent mReceiveIntent = null;
        private Bundle mResult = null;

        /**
         * Records the refused APK: an NG log with ARBITRATION_FAILURE, removal of a matching child
         * entry, the ARBITATION_ERROR reason and the completed count. The notify happens here
         * directly under mMutex, and only for the last APK of the batch.
         */
        private void errorPostProcessing() {
            Log.d(TAG, "errorPostProcessing");

            synchronized (mMutex) {
                String apkName = mReceiveIntent.getStringExtra(APK_NAME);

                if (apkName == null) {
                    apkName = NONNAME;
                }
                String productId = mReceiveIntent.getStringExtra(PRODUCTID);
                int errorCode = mResult.getInt(ERRORCODE, ARBITRATION_RESULT_DEFAULT_ERRORCODE);

                Log.i(TAG, apkName + ":error_code =" + errorCode);
                String pkgName = mReceiveIntent.getStringExtra(PACKAGE_NAME);
                InstallResultAppInfo resultInfo = mInstallResultAppInfoMap.get(pkgName);
                CheetahApplicationInfo installedAppInfo = mInstalledAppInfoMap.get(productId);
                writeNgLog(resultInfo, installedAppInfo, ErrorCode.ARBITRATION_FAILURE);
                if (!apkName.equals(mUpdateAppInfoMap.get(productId).getApplicationName())) {
                    for (CheetahApplicationInfo appInfo : mUpdateAppInfoMap.get(productId).getApplicationInfoList()) {
                        if (appInfo.getApplicationName().equals(apkName)) {
                            mUpdateAppInfoMap.get(productId).getApplicationInfoList().remove(appInfo);
                            break;
                        }
                    }
                }
                mUpdateResultReasonMap.put(productId,
                        new UpdateResult(UpdateResultReason.ARBITATION_ERROR, String.valueOf(ErrorCode.ARBITRATION_FAILURE.getNumber())));

                mUpdateCompletedAppCount++;
                // The default -1 applies when the extra is missing, so only an explicit 0 wakes
                // DownloadTask.
                if (mReceiveIntent.getIntExtra(INSTALL_WAITING_COUNT, -1) == 0) {
                    mMutex.notifyAll();
                }
            }

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "ArbitationResultReceiver onReceive");
            // Drops the reference to the latest Adjuster now that an arbitration result has
            // arrived.
            mAdjuster = null;
            mReceiveIntent = intent;
            mResult = intent.getExtras();
            if (!intent.getBooleanExtra(RESULT, false)) {
                mReceiveIntent.getStringExtra(APK_NAME);
                // In auto mode only the last APK of the batch ends the round, with BUSY; refusals
                // of earlier APKs leave no record.
                if (mIsAutoUpdate) {
                    synchronized (mMutex) {
                        if (mReceiveIntent.getIntExtra(INSTALL_WAITING_COUNT, -1) == 0) {
                            mMutex.notifyAll();
                            nextAutoUpdate(AutoUpdateResultCode.BUSY);
                        }
                    }
                } else {
                    errorPostProcessing();
                }
            } else {
                // Forwards every extra of the arbitration result unchanged. UpdateResultReceiver
                // is registered first so the installer's result broadcast has a listener.
                Intent installIntent = new Intent(ACTION_INSTALL_FROM_SD);
                installIntent.putExtras(intent.getExtras());
                if (mUpdateResultReceiver == null) {
                    mUpdateResultReceiver = new UpdateResultReceiver();
                    IntentFilter filter = new IntentFilter();
                    filter.addAction(ACTION_INSTALL_RESULT);
                    registerReceiver(mUpdateResultReceiver, filter);
                }
                sendBroadcast(installIntent);
            }

        }
    }

    /**
     * Receives installer results for native APKs and posts their processing to mHandler. A result
     * whose package names a language module is recorded only after that language pack has been
     * expanded.
     */
    class UpdateResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    processUpdateResult(context, intent);
                }
            });
        }

        private void processUpdateResult(Context context, Intent intent) {
            Log.d(TAG, "UpdateResultReceiver onReceive");
            if (mIsHybridInstalling) {
                //Do not anything when this is called from HybridAppMngResultListenr
            } else {
                int ret = intent.getIntExtra(INSTALL_RESULT_CODE_KEY, -1);
                String pkgName = intent.getStringExtra(PACKAGE_NAME);
                if (pkgName == null) {
                    pkgName = NONE;
                }
                // A non-empty language name in the package metadata triggers expansion; otherwise
                // the result is recorded right away. A missing PKG_NAME is looked up as none.
                String langName = MetaDataUtils.getLanguageFromMetaData(context, pkgName);
                if (langName != null && !langName.isEmpty()) {
                    LanguagePack langPack = new LanguagePack(pkgName, langName, context);
                    expandLanguagePack(context, ret, pkgName, langPack);
                } else {
                    recordUpdateResult(context, ret, pkgName);
                }
            }
        }

        /**
         * Recording waits for onCompleteExpandLanguagePack, so mMutex is not notified until the
         * expansion has ended.
         */
        private void expandLanguagePack(final Context context, final int ret, final String pkgName, LanguagePack langPack) {
            ExpandLanguageModuleTask task = new ExpandLanguageModuleTask() {

                @Override
                public void onCompleteExpandLanguagePack() {
                    recordUpdateResult(context, ret, pkgName);
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, langPack);
        }

        /**
         * Stores one APK's installer outcome. Code 1 means success: the version and piecemark are
         * read from the installed archive into mUpdateAppInfoMap and a success log is written. Any
         * other code records INSTALL_FAILED, writes an NG log and removes the matching child
         * entry.
         */
        private void recordUpdateResult(final Context context, int ret, String pkgName) {

            // The package name must be a key of mInstallResultAppInfoMap, whose entries are
            // written in installNativeApplication.
            InstallResultAppInfo info = mInstallResultAppInfoMap.get(pkgName);
            String apkName = info.getAppName();
            String productId = info.getProductID();

            if (apkName == null) {
                apkName = NONNAME;
            }
            mUpdateCompletedAppCount++;
            InstallResultAppInfo resultInfo = mInstallResultAppInfoMap.get(pkgName);
            CheetahApplicationInfo installedAppInfo = mInstalledAppInfoMap.get(productId);
            if (ret == 1) {

                mUpdateResultReasonMap.put(productId, new UpdateResult(UpdateResultReason.SUCCESS,
                        CheetahActivationReturnCode.EDCServerSuccess.getValue()));
                File file = resultInfo.getFilePath();
                PackageManager pkgManager = getPackageManager();
                PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_META_DATA);
                // For example, versionName app_3.0.1 stores 3.0.1.
                mUpdateAppInfoMap.get(productId).setVersion(pkgInfo.versionName.substring(pkgInfo.versionName.lastIndexOf("_") + 1));
                mUpdateAppInfoMap.get(productId).setPiecemark(AppViewInstaller.getPiecemarkFromApkFile(context, file));
                writeSuccessLog(resultInfo, installedAppInfo);
            } else {
                mUpdateResultReasonMap.put(productId,
                        new UpdateResult(UpdateResultReason.INSTALL_FAILED, String.valueOf(ErrorCode.INSTALL_ERROR.getNumber())));
                writeNgLog(resultInfo, installedAppInfo, ErrorCode.INSTALL_ERROR);
                if (!apkName.equals(mUpdateAppInfoMap.get(productId).getApplicationName())) {
                    for (CheetahApplicationInfo appInfo : mUpdateAppInfoMap.get(productId).getApplicationInfoList()) {
                        if (appInfo.getApplicationName().equals(apkName)) {
                            mUpdateAppInfoMap.get(productId).getApplicationInfoList().remove(appInfo);
                            break;
                        }
                    }
                }
            }

            // Only the last APK of the batch wakes DownloadTask, so the next app starts after the
            // whole batch has reported.
            if (resultInfo.getWaitingCount() == 0) {
                synchronized (mMutex) {
                    mMutex.notifyAll();
                }
            }
            // On machine shutdown the results are written out now; in auto mode the method then
            // returns, so nextAutoUpdate does not start another round.
            if (isMachineShutdown()) {
                if (mIsAutoUpdate) {
                    outputAutoUpdateResult();
                    return;
                } else {
                    outputUpdateResult();
                }
            }
            // Auto mode advances after the batch's last APK, with SUCCESS when its code was 1 and
            // INSTALL_FAILED otherwise.
            if (mIsAutoUpdate && resultInfo.getWaitingCount() == 0) {
                AutoUpdateResultCode code = ret == 1 ? AutoUpdateResultCode.SUCCESS : AutoUpdateResultCode.INSTALL_FAILED;
                nextAutoUpdate(code);
            }
        }
    }

    /**
     * Records hybrid outcomes. A non-null result with code 0 is SUCCESS; anything else is
     * INSTALL_FAILED with CheetahInternalError. Each entry adds one to the completed count, the
     * waiter is notified once for the whole map, and auto mode advances with SUCCESS only if every
     * entry succeeded.
     */
    private class HybridAppInstallResultListener implements HybridAppManageResultListener {

        @Override
        public void onCompleteHybridAppManagement(Map<String, HybridAppMngResult> result) {
            synchronized (mMutex) {
                boolean isSuccess = true;
                for (Entry<String, HybridAppMngResult> entry : result.entrySet()) {
                    if (entry.getValue() != null && entry.getValue().getResult() == 0) {
                        mUpdateResultReasonMap.put(entry.getKey(),
                                new UpdateResult(UpdateResultReason.SUCCESS, CheetahActivationReturnCode.EDCServerSuccess.getValue()));
                        // A successful entry whose error code is G01 requests a hybrid reboot.
                        if (entry.getValue().getErrorCode().equals("G01")) {
                            mIsReboot = true;
                            mIsHybridReboot = true;
                        }
                    } else {
                        Log.w(TAG, "hybrid app update failed: " + entry.toString());
                        isSuccess = false;
                        mUpdateResultReasonMap.put(entry.getKey(),
                                new UpdateResult(UpdateResultReason.INSTALL_FAILED, CheetahActivationReturnCode.CheetahInternalError.getValue()));
                    }
                    mUpdateCompletedAppCount++;
                }
                mMutex.notifyAll();
                if (mIsAutoUpdate) {
                    AutoUpdateResultCode code = isSuccess ? AutoUpdateResultCode.SUCCESS : AutoUpdateResultCode.INSTALL_FAILED;
                    nextAutoUpdate(code);
                }
            }
        }
    }

    /**
     * Downloads the apps of mInfoArray one after another on a pool thread. For each app it posts a
     * DownloadRequest while holding mMutex and waits until a result handler calls notifyAll, so
     * only one app at a time is between download and install result.
     */
    private class DownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // Cleared at the start of each run, so only results from this run can set it again.
            mIsHybridReboot = false;
            int updateAppNum = 0;
            // The count is taken from the dependency-check map before the map is swapped. Manual
            // mode gets a fresh map and auto mode the shared mAutoUpdateAppInfoMap, and
            // onReceiveDownloadResult refills whichever map is current.
            if (mUpdateAppInfoMap != null) {
                updateAppNum = mUpdateAppInfoMap.size();
                Log.d(TAG, "updateAppInfoMap clear.");
                if (mIsAutoUpdate) {
                    mUpdateAppInfoMap = mAutoUpdateAppInfoMap;
                } else {
                    mUpdateAppInfoMap = new HashMap<String, CheetahApplicationInfo>();
                }
            } else {
                // Without dependency-check data, auto mode ends the round as OTHER. Manual mode
                // shows the error, the loop runs zero times, and onPostExecute still builds the
                // result screen.
                if (mIsAutoUpdate) {
                    nextAutoUpdate(AutoUpdateResultCode.OTHER);
                    return null;
                } else {
                    showErrorDialog(R.string.zoo_message_error_update_fail);
                }
            }
            final int displayAppNum = updateAppNum;
            for (int i = 0; i < updateAppNum; i++) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        // Skipped for a single app, whose message was already set in
                        // displayApplicationName. mUpdateCompletedAppCount is read when the
                        // runnable runs, so 2 finished out of 5 shows 2 and 5.
                        if (displayAppNum != 1) {
                            mUpdateStatusText
                                    .setText(getString(R.string.zoo_message_update_processing_all, mUpdateCompletedAppCount, displayAppNum));
                        }
                    }
                });
                //If ShutDown happen, do not anything more
                if (UpdatePaidAppActivity.this.isMachineShutdown()) {
                    return null;
                }
                // After the shutdown check, each app starts with an empty mInstallObjectMap so
                // that files of the previous app are not installed again.
                mInstallObjectMap = new HashMap<CheetahApplicationInfo, File>();
                EdcServerRequest request = new DownloadRequest(UpdatePaidAppActivity.this, mInfoArray[i], 1, mSsdkVersion, mJavaVmVersion,
                        mInfoArray[i].getApplicationType(), mContext);
                Log.d(TAG, "Download applicationType" + mInfoArray[i].getApplicationType());
                Log.d(TAG, "download request post");

                // Holding mMutex from post() through wait() keeps any notifier that synchronizes
                // on mMutex from running in between. An interrupt ends the wait and moves on to
                // the next app.
                synchronized (mMutex) {
                    request.post();
                    try {
                        // Wait for install process that this object called is completed.
                        mMutex.wait();
                    } catch (InterruptedException e) {
                        Log.e(TAG, "InterruptedException");
                    }
                }
            }
            return null;
        }

        /**
         * Manual mode builds the result screen once every app has been handled; auto mode reports
         * through nextAutoUpdate instead.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (!mIsAutoUpdate) {
                outputUpdateResult();
            }
        }
    }

    /**
     * Persists successful updates in the background, then shows the summary and reports the
     * successful product ids and both reboot flags to ServerInstallActivity.
     */
    @SuppressWarnings("unchecked")
    private void outputUpdateResult() {

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                renewalInstalledVersion();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {

                resultView();

                // Collects every product whose final reason is SUCCESS; products still at UNKNOWN
                // or any failure are left out.
                List<String> successIds = new ArrayList<>();
                for (Entry<String, UpdateResult> e : mUpdateResultReasonMap.entrySet()) {
                    if (e.getValue().getReason().equals(UpdateResultReason.SUCCESS)) {
                        successIds.add(e.getKey());
                    }
                }

                ServerInstallActivity.notifyInstallComplete(successIds, mIsReboot, mIsHybridReboot, UpdatePaidAppActivity.this);
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Persists in the same way as outputUpdateResult, then runs the auto-update broadcast and the
     * reboot or finish.
     */
    private void outputAutoUpdateResult() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                renewalInstalledVersion();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                resultAutoUpdate();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Builds the final screen from mUpdateResultReasonMap. If every app failed to download, only
     * the download error is shown. If all succeeded, a done message appears, with the app's name
     * when there is just one. Otherwise it shows the failure count and one row per failed app with
     * its error code. The finish button then reboots or closes.
     */
    @SuppressWarnings("deprecation")
    private void resultView() {

        Log.i(TAG, "resultView: " + mUpdateResultReasonMap.values().toString());

        boolean isAllAppsSucess = true;
        int installFailedNum = 0;
        boolean isAllAppsDownloadError = true;
        UpdateResultReason reason = UpdateResultReason.UNKNOWN;

        // The post-processing timer is started only when no reboot follows.
        if (!mIsReboot) {
            startPostProcessingTimer(30000L);
        }
        // start CheetahInfoReferenceService
        Intent cheetahInfoReferenceIntent = new Intent(this, CheetahInfoReferenceService.class);
        startService(cheetahInfoReferenceIntent);

        // A null result keeps the previous entry's reason. Example: reasons SUCCESS,
        // DOWNLOAD_FAILED and INSTALL_FAILED give installFailedNum 2 and clear both flags, so the
        // failure list is shown. An empty map leaves isAllAppsDownloadError true.
        for (UpdateResult result : mUpdateResultReasonMap.values()) {

            if (result != null) {
                reason = result.getReason();
            }
            if (reason != UpdateResultReason.SUCCESS) {
                isAllAppsSucess = false;
                installFailedNum++;
            }

            if (reason != UpdateResultReason.DOWNLOAD_FAILED) {
                isAllAppsDownloadError = false;
            }
        }

        if (isAllAppsDownloadError) {
            showErrorDialog(R.string.zoo_message_error_download);
        } else {
            mAppListLayout.removeAllViews();
            StringBuilder message = new StringBuilder();

            if (isAllAppsSucess) {

                // For a single success, the name comes from the installed document through
                // InstalledAppInfoUtil rather than from mApplicationNameMap.
                if (mUpdateResultReasonMap.size() == 1) {
                    message.append(getString(R.string.zoo_message_update_done));
                    String productId = mUpdateResultReasonMap.keySet().iterator().next();
                    mAppListLayout.addView(createAppNameListItem(mInstalledAppInfoUtil.getApplicationNameFromProductId(productId)));
                } else {
                    message.append(getString(R.string.zoo_message_update_done_all));
                }
            } else {
                //イレギュラーイベントの場合の処理
                mAppListLayout.setVisibility(View.GONE);
                mAppListErrorLayout.setVisibility(View.VISIBLE);
                message.append(getString(R.string.zoo_message_update_failed_num));
                message.append(getString(R.string.zoo_display_installFailedNum, installFailedNum));

                // Rows are numbered from 1 and are also given the total, for example 1 of 2 and
                // then 2 of 2.
                int index = 0;
                for (Entry<String, UpdateResult> entry : mUpdateResultReasonMap.entrySet()) {
                    if (entry.getValue().getReason() != UpdateResultReason.SUCCESS) {
                        String appName = mApplicationNameMap.get(entry.getKey());
                        String errorCode = entry.getValue().getErrorCode();
                        mAppListErrorLayout
                                .addView(createAppNameListItemWithErrorCode(appName, errorCode, true, installFailedNum, ++index));
                    }
                }
            }

            final Button finishButton = (Button) findViewById(R.id.blue_dialog_button3);
            // A pending reboot adds the reboot notice and turns the finish button into a reboot
            // button; the click reboots with the hybrid flag.
            if (mIsReboot) {
                message.append(getString(R.string.zoo_message_reboot));
                finishButton.setText(R.string.zoo_button_reboot);
            } else {
                finishButton.setText(R.string.zoo_button_alert_close);
            }
            mUpdateStatusText.setText(message.toString());

            finishButton.setVisibility(View.VISIBLE);
            finishButton.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    Buzzer.play();
                    finishButton.setVisibility(View.INVISIBLE);
                    if (mIsReboot) {
                        reboot(mIsHybridReboot);
                    } else {
                        finish();
                    }
                }
            });

            Log.i(TAG, "needReboot: " + mIsReboot);
            setInstallState(InstallState.WAITING);
        }

    }

    /**
     * Ends auto mode: starts the timer unless rebooting, starts CheetahInfoReferenceService,
     * broadcasts the results and beeps, then reboots or requests online state and finishes.
     */
    private void resultAutoUpdate() {

        Log.i(TAG, "result: " + mUpdateResultReasonMap.values().toString());

        if (!mIsReboot) {
            startPostProcessingTimer(30000L);
        }

        // start CheetahInfoReferenceService
        Intent cheetahInfoReferenceIntent = new Intent(this, CheetahInfoReferenceService.class);
        startService(cheetahInfoReferenceIntent);

        sendAutoUpdateResult();
        Buzzer.play();
        if (mIsReboot) {
            reboot(mIsHybridReboot);
        } else {
            requestOnline();
            finish();
        }
        Log.i(TAG, "needReboot: " + mIsReboot);
        setInstallState(InstallState.WAITING);
    }

    /**
     * For each SUCCESS product found in mUpdateAppInfoMap, marks the record and each child with
     * tool market and writes it to the document, then reloads mUpdateAppInfoMap from the document.
     * Products missing from the map are skipped. An exception stops the loop and is only logged,
     * so the writes made before it remain.
     */
    public void renewalInstalledVersion() {

        Log.d(TAG, "renewalInstalledVersion");
        try {
            for (Entry<String, UpdateResult> entry : mUpdateResultReasonMap.entrySet()) {
                if (entry.getValue().getReason() == UpdateResultReason.SUCCESS) {
                    CheetahApplicationInfo info = mUpdateAppInfoMap.get(entry.getKey());

                    if (info == null) {
                        Log.d(TAG, "info is null");
                        continue;
                    }

                    // The market tag goes on the parent and on every child so that both are stored
                    // with it.
                    info.setTool("market");
                    List<CheetahApplicationInfo> childs = info.getApplicationInfoList();

                    for (CheetahApplicationInfo info1 : childs) {
                        info1.setTool("market");
                    }

                    if (mUpdateAppInfoMap.containsKey(entry.getKey())) {
                        Log.i(TAG, "modify app info: " + entry.getKey());
                        mAppInfoDoc.modifyCheetahApplicationInfo(info);
                    } else {
                        Log.i(TAG, "add app info: " + entry.getKey());
                        mAppInfoDoc.addCheetahApplicationInfo(info);
                    }
                }
            }

            Log.d(TAG, "get appinfo");
            mUpdateAppInfoMap = mAppInfoDoc.readCheetahApplicationInfo();

        } catch (IOException e) {
            Log.e(TAG, "<IOException>", e);
        } catch (Exception e) {
            Log.e(TAG, "<Exception>", e);
        }
    }

    @Override
    protected void showProgressBar(int messageId) {
        showProgressBar(getResources().getString(messageId));
    }

    /**
     * Posted to mHandler so callers on any thread can use it; it also clears the app list under
     * the message.
     */
    @Override
    protected void showProgressBar(String message) {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                mUpdateStatusText.setText(message);
                mUpdateStatusText.setVisibility(View.VISIBLE);
                mProgressBar.setVisibility(View.VISIBLE);
                mAppListLayout.removeAllViews();
            }
        });

    }

    /**
     * Changes the views directly when already on the UI thread, and otherwise posts the same
     * change to mHandler.
     */
    @Override
    protected void hideProgressBar() {
        if (isRunnningUIThread()) {
            mUpdateStatusText.setText("");
            mProgressBar.setVisibility(View.GONE);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUpdateStatusText.setText("");
                    mProgressBar.setVisibility(View.GONE);
                }
            });
        }

    }

    /**
     * Manual mode only: shows the message with a close button and starts the post-processing
     * timer. In auto mode the call only logs.
     */
    @Override
    protected void showErrorDialog(String message) {
        Log.e(TAG, "showErrorDialog: " + message + "in case mIsAutoUpdate:" + mIsAutoUpdate);
        if (!mIsAutoUpdate) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    startPostProcessingTimer(30000L);
                    mUpdateStatusText.setText(message);
                    mProgressBar.setVisibility(View.GONE);
                    mAppListLayout.removeAllViews();
                    Button finishButton = (Button) findViewById(R.id.blue_dialog_button3);
                    finishButton.setText(R.string.zoo_button_alert_close);
                    finishButton.setVisibility(View.VISIBLE);

                    finishButton.setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Buzzer.play();
                            finish();
                        }
                    });
                }
            });
        }
    }

    /**
     * Auto mode never shows a dialog: the listed message ids finish the activity, and any other id
     * leaves it running. Manual mode resolves the id to text and shows it.
     */
    @Override
    protected void showErrorDialog(int messageId) {
        Log.e(TAG, "showErrorDialog: " + getString(messageId) + "in case mIsAutoUpdate:" + mIsAutoUpdate);

        boolean isIntentFinish = true;

        if (mIsAutoUpdate) {
            if (messageId == R.string.zoo_message_error_offline) {
                Log.e(TAG, "It failed to obtain offline in autoupdate.");
            } else if (messageId == R.string.zoo_message_error_java_vm_disabled) {
                Log.e(TAG, "Java VM is disable in autoupdate.");
            } else if (messageId == R.string.zoo_message_access_denied) {
                Log.e(TAG, "Don't hava install permission.");
            } else if (messageId == R.string.zoo_message_error_fwu_prohibit) {
                Log.e(TAG, "Firm Ware update is forbidden.");
            } else if (messageId == R.string.zoo_message_error_hdd_not_available) {
                Log.e(TAG, "HDD is not available.");
            } else if (messageId == R.string.zoo_message_other_error) {
                Log.e(TAG, "Other error, invalid sdk version, or invalid javaVmRomInfo.");
            } else {
                isIntentFinish = false;
            }

            if (isIntentFinish) {
                finish();
            }

        } else {
            showErrorDialog(getString(messageId));
        }
    }

    /**
     * Auto updates skip the login permission check; manual updates use the inherited check.
     */
    @Override
    protected boolean hasInstallPermission(LoginUser loginUser) {
        if (mIsAutoUpdate) {
            Log.i(TAG, "hasInstallPermission:true due to mIsAutoUpdate:" + mIsAutoUpdate);
            return true;
        } else {
            return super.hasInstallPermission(loginUser);
        }

    }

    /**
     * Per-product outcome. UNKNOWN is set when the dependency check passes and remains if no later
     * result replaces it.
     */
    private enum UpdateResultReason {
        SUCCESS, DOWNLOAD_FAILED, INSTALL_FAILED, ARBITATION_ERROR, EXCLUSION_ERROR, UNKNOWN
    }

    /**
     * Reason and error code shown on the result screen. The constructor overwrites both field
     * defaults, so they apply only to the initializer order.
     */
    private static class UpdateResult {
        private UpdateResultReason mReason = UpdateResultReason.UNKNOWN;
        private String mErrorCode = CheetahActivationReturnCode.CheetahInternalError.getValue();

        public UpdateResult(UpdateResultReason reason, String errorCode) {
            mReason = reason;
            mErrorCode = errorCode;
        }

        public UpdateResultReason getReason() {
            return mReason;
        }

        public String getErrorCode() {
            return mErrorCode;
        }

        @Override
        public String toString() {
            return mReason.toString() + " errorCode:" + mErrorCode;
        }
    }
}
