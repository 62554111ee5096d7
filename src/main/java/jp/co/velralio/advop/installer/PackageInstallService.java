/*
 * Runs a package update from a folder of zip archives as a started foreground service that
 * advances one step per onStartCommand call. A persisted State and an in-memory HDD mount state
 * pick each step: ask for a mount, check the files on a background task, ask for an unmount, then
 * install the chosen apps one at a time. Background checks read compo.txt, unpack each zip into an
 * APK and its DALP info, match them, choose install targets and copy any firmware zip into the
 * recovery cache. Results go out through CatsClient threads and JSON access logs, and end in a
 * recovery command, a reboot request or an error record.
 */
package jp.co.velralio.advop.installer;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.stream.JsonWriter;
import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cheetahlog.LogFormat;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;
import jp.co.velralio.advop.installer.zoo.InstallState;
import jp.co.velralio.advop.langinstaller.ExpandLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstall.util.UnZipUtil;
import jp.co.velralio.advop.serverinstallui.AppViewInstaller;
import jp.co.velralio.advop.serverinstallui.ServerInstallLogger;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.bean.CheetahRequestParameter;
import jp.co.velralio.advop.serverinstallui.util.ApplicationStatusChangeNotifierUtil;
import jp.co.velralio.advop.serverinstallui.util.DALPInfoUtil;
import jp.co.velralio.advop.serverinstallui.util.LegacyUIUpdateUtil;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

import org.xml.sax.SAXException;

/**
 * All run state lives in instance fields that the receivers, the AsyncTask and the timer callback
 * read and write, and onCreate must have set prefs and editor before onStartCommand first runs.
 */
public class PackageInstallService extends Service {
    /* package */class ComponentInfo {
        private String fwuModuleId;
        private String fwuPieceMark;
        private String fwuVersion;
        private String fwuInformation;

        public ComponentInfo(String moduleId, String pieceMark, String version,
                String information) {
            fwuModuleId = moduleId;
            fwuPieceMark = pieceMark;
            fwuVersion = version;
            fwuInformation = information;
        }

        public String getModuleId() {
            return fwuModuleId;
        }

        public String getPieceMark() {
            return fwuPieceMark;
        }

        public String getVersion() {
            return fwuVersion;
        }

        public String getInformation() {
            return fwuInformation;
        }
    }

    /**
     * Pairs the single APK extracted from an update zip with the single CheetahApplicationInfo
     * read from that zip's DALP file; the maps that hold these are keyed by the truncated module
     * ID.
     */
    class AppZipContents {
        private File appFile;
        private CheetahApplicationInfo dalpInfo;
        public AppZipContents(File appFile, CheetahApplicationInfo dalpInfo) {
            this.appFile = appFile;
            this.dalpInfo = dalpInfo;
        }
        public AppZipContents() {
        }
        public File getAppFile() {
            return appFile;
        }
        public CheetahApplicationInfo getDalpInfo() {
            return dalpInfo;
        }
        public void setAppFile(File appFile) {
            this.appFile = appFile;
        }
        public void setDalpInfo(CheetahApplicationInfo dalpInfo) {
            this.dalpInfo = dalpInfo;
        }
    }

    /**
     * Sends one progress or result report on its own thread, so the caller returns at once; stat
     * carries a Result value (0 processing, 1 success, 2 failure), percentage runs from 0 to 100
     * and err_code is an ErrorCode number as text, "0" when there is none.
     */
    class CheetahPrgDownloadStat extends Thread {
        private int stat;
        private int percentage;
        private String err_code;

        CheetahPrgDownloadStat(int stat, int percentage, String err_code) {
            this.stat = stat;
            this.percentage = percentage;
            this.err_code = err_code;
        }

        @Override
        public void run() {
            super.run();
            CatsClient catsClient = new CatsClient(30000);
            // At most two attempts are made: the first call that returns normally ends the thread,
            // while a timeout or other IOException is logged and tried once more, and a second
            // failure is dropped without telling the caller.
            for (int i = 1; i <= 2; i++) {
                Log.i(TAG, "Notify to cats(" + i + ") : CheetahPrgDownloadStat");
                try {
                    catsClient.notifyCheetahPrgDownloadStat(stat, percentage, err_code);
                    return;
                } catch (SocketTimeoutException e) {
                    Log.e(TAG, "Can't notify to cats(time out) : CheetahPrgDownloadStat", e);
                } catch (IOException e) {
                    Log.e(TAG, "Can't notify to cats : CheetahPrgDownloadStat", e);
                }
            }
        }
    }

    /**
     * Same two-attempt pattern as CheetahPrgDownloadStat, started only from doFirmwareUpdate after
     * the recovery command was written and the sysfs value read as success.
     */
    class CheetahPrgUpdateStart extends Thread {
        @Override
        public void run() {
            super.run();
            CatsClient catsClient = new CatsClient(30000);
            for (int i = 1; i <= 2; i++) {
                Log.i(TAG, "Notify to cats(" + i + ") : CheetahPrgUpdateStart");
                try {
                    catsClient.notifyCheetahPrgUpdateStart();
                    return;
                } catch (SocketTimeoutException e) {
                    Log.e(TAG, "Can't notify to cats(time out) : CheetahPrgUpdateStart", e);
                } catch (IOException e) {
                    Log.e(TAG, "Can't notify to cats : CheetahPrgUpdateStart", e);
                }
            }
        }
    }

    /**
     * Raised when compo.txt and the package contents disagree; the text is kept in errMsg and not
     * passed to Exception, so getMessage() returns null and callers read errMsg instead.
     */
    class CompoMismatchException extends Exception {
        public String errMsg;

        CompoMismatchException(String msg) {
            errMsg = msg;
        }
    }

    /**
     * Raised when a zip cannot be read as exactly one APK plus one DALP entry, or installed-app
     * info cannot be read; like CompoMismatchException it keeps its text only in errMsg.
     */
    class InvalidPackageException extends Exception {
        public String errMsg;

        InvalidPackageException(String msg) {
            errMsg = msg;
        }
    }

    public static final String ACCESS_LOG_DIR_PATH = "access_log";
    private static final String FIRMWARE_FILE_NAME = "M2a_System.zip";
    /**
     * Target folder for the firmware copy; copyFirmwareFile creates it when missing and the
     * failure paths of apkInstallResult delete the files beneath it.
     */
    public static final String FIRMWARE_FOLDER_PATH = "/cache/recovery/package_install";
    private static final String FIRMWARE_MODULEID = "M2a_System";
    /**
     * Joined to FIRMWARE_FOLDER_PATH this gives
     * /cache/recovery/package_install/tmp_M2a_System.zip, the same path doFirmwareUpdate writes as
     * a literal into the recovery command, so both have to change together.
     */
    public static final String TMP_FIRMWARE_FILE_NAME = "/tmp_" + FIRMWARE_FILE_NAME;
    private static final String INSTALLER_MODULE_ID = "M2a_Installer";
    private static final String LEGACY_UI_MODULE_ID = "M2a_LegacyUI";
    private static final String LUI_PACKAGE_NAME = "jp.co.velralio.advop.legacy";
    private static final String ACTION_INSTALL_FROM_SD = "com.android.packageinstaller.INSTALL_FROM_SD";
    private static final String RFU_COMMAND_FILEPATH = "/cache/recovery/command";
    public static final String TAG_PACKAGE = "package";
    /**
     * The leading slash is there because the name is appended directly to folderPath, which
     * carries no trailing separator.
     */
    private static final String COMPO_TXT_FILENAME = "/compo.txt";
    /**
     * Extraction directory for APK and DALP files taken out of the zips; files beneath it are
     * deleted when a run ends, whether it failed or succeeded.
     */
    private static final String OUT_FILEPATH = "/data/data/jp.co.velralio.advop.installer/cheetah/files/";
    private static final String TAG = "Inst:PkgInstSrv";
    /**
     * Compared with Build.VERSION.SDK_INT to choose which of the two sysfs files doFirmwareUpdate
     * reads: 17 or higher selects SYSFS_FILEPATH_G2.
     */
    private static final int G2_BUILD_VERSION = 17;
    private static final String SYSFS_FILEPATH = "/sys/devices/platform/mfppanel_keypad/r_update";
    private static final String SYSFS_FILEPATH_G2 = "/sys/devices/platform/mfppanel_power/r_update";
    private static final String ACTION_FORCE_BACKBUTTON = "jp.co.velralio.advop.settings.button_change";
    private static final String BACK_ENABLED = "back_enabled";
    /**
     * The four HDD actions form two request and answer pairs: HDD_MOUNT_REQ is answered by
     * HDD_MOUNT_RESULT and HDD_UNMOUNT_REQ by HDD_UNMOUNT_RESULT, and hddActionReceiver handles
     * both answers.
     */
    private static final String HDD_MOUNT_REQ = "jp.co.velralio.advop.installer.NOTIFY_PACKAGE_UPDATE_START";
    private static final String HDD_MOUNT_RESULT = "jp.co.velralio.advop.installer.RETURN_PACKAGE_UPDATE_START";
    private static final String HDD_UNMOUNT_REQ = "jp.co.velralio.advop.installer.NOTIFY_PACKAGE_UPDATE_END";
    private static final String HDD_UNMOUNT_RESULT = "jp.co.velralio.advop.installer.RETURN_PACKAGE_UPDATE_END";
    private static final String HDD_POWER_ON = "jp.co.velralio.advop.monitorservice.POWER_ON_HDD";
    private static final String EXTRA_REQUEST_APPLI_NAME = "REQUEST_APPLI_NAME";
    private static final String SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";

    /**
     * Sub-state used while State is UPDATE: MOUNTING covers sending the mount request and waiting
     * for it, MOUNT means the package folder can be read, UNMOUNTING waits for the unmount answer,
     * UNMOUNT lets installing start, and ERROR records a failed mount.
     */
    enum HddMountState {
        UNMOUNT, MOUNTING, MOUNT, UNMOUNTING, ERROR
    };

    /**
     * Integer codes compared with the "result" extra of the HDD answers; an answer without that
     * extra is read as HDD_FAIL.
     */
    enum HddResult {
        HDD_FAIL(0), HDD_SUCCESS(1);
        private final int value;

        HddResult(int result) {
            value = result;
        }

        public int getInt() {
            return value;
        }
    }

    /**
     * Receives the install intent back through LocalBroadcastManager after arbitration; its RESULT
     * flag decides between failing the run, replacing the LUI package through an uninstall first,
     * or handing the intent to the system installer.
     */
    private class ArbitrationResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing RESULT extra counts as a failed arbitration; failure calls
            // apkInstallResult directly and takes nothing more from the queue, so any apps still
            // queued are not installed. When PKG_NAME is the LUI package the app is not installed
            // here: unInstallLui removes the installed copy and its result receiver calls
            // installLui.
            boolean isArbit = intent.getBooleanExtra("RESULT", false);
            if (!isArbit) {
                Log.e(TAG+":ArbitationResultReceiver", "onReceive:Arbitration fail");
                mApkUpdateResult = Result.PACKAGE_FAILED;
                mErrorCode = ErrorCode.ARBITRATION_FAILURE;
                saveAccessLog(new InstallResultErrorLog(ErrorCode.ARBITRATION_FAILURE,
                        intent.getStringExtra("MODULE_ID"),
                        intent.getStringExtra("PRODUCT_ID")));
                apkInstallResult(mApkUpdateResult, mErrorCode);

            } else if (LUI_PACKAGE_NAME.equals(intent.getStringExtra("PKG_NAME"))){
                /** uninstall LUI */
                unInstallLui();

            } else {
                // Registered lazily once and kept for the rest of the run, so each later app
                // reuses it; onDestroy unregisters it.
                if (installResultReceiver == null) {
                    installResultReceiver = new InstallResultReceiver();

                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter
                            .addAction("com.android.packageinstaller.INSTALL_RESULT");

                    registerReceiver(installResultReceiver, intentFilter);
                }

                // The same intent object is reused, so the PKG_NAME, PRODUCT_ID, MODULE_ID, URI
                // and file extras set in executeNextRequest travel with the install request; only
                // the action changes.
                intent.setAction(ACTION_INSTALL_FROM_SD);
                Log.i(TAG, "Install start. pkg_name="
                        + intent.getStringExtra("PKG_NAME"));
                sendBroadcast(intent);
            }
        }
    }

    private static final String INTENT_REBOOT = "jp.co.velralio.advop.monitorservice.REBOOT_INFO";
    private static final String SYSTEM_UID = "android.uid.system";
    /**
     * Sent as the REBOOT_TYPE extra of the reboot request built in panelShutDown.
     */
    static private int REBOOT_TYPE_REBOOT = 2;

    /**
     * Integers stored under ID_RESULT in preferences and sent as the stat value of
     * CheetahPrgDownloadStat.
     */
    enum Result {
        PACKAGE_PROCESSING(0), PACKAGE_SUCCESS(1), PACKAGE_FAILED(2);
        private final int value;

        Result(int result) {
            value = result;
        }

        public int getInt() {
            return value;
        }
    }

    /**
     * Module IDs from compo.txt and from DALP info are both cut to this length before being used
     * as keys, so fwuCompoMap and target share keys; a 20-character ID keeps only its first 15
     * characters, while M2a_LegacyUI (12) stays whole.
     */
    private static final int MAX_MODULE_ID_LENGTH = 15;

    /**
     * These names serve both as keys in the "package" preferences file and as extra names in the
     * start intent.
     */
    public static final String ID_RESULT = "result";
    public static final String ID_PATH = "path";
    public static final String ID_STATE = "state";

    public static final String ID_MODE = "mode";

    /**
     * Persisted under ID_STATE so it survives service restarts: BEFORE_UPDATE starts a run, UPDATE
     * covers mounting, checking and installing, BEFORE_WRITE_LOG is stored after a failure, and
     * AFTER_UPDATE is not assigned in this class.
     */
    public enum State {
        BEFORE_UPDATE(0), UPDATE(1), AFTER_UPDATE(2), BEFORE_WRITE_LOG(3);
        private final int value;

        State(int state) {
            value = state;
        }

        public int getInt() {
            return value;
        }

        /**
         * Linear search over the constants by their int; a stored number with no constant, such as
         * 7, throws IllegalArgumentException, and onStartCommand does not catch it.
         */
        public static State valueOf(int state) {
            for (State s : values()) {
                if (s.getInt() == state) {
                    return s;
                }
            }
            throw new IllegalArgumentException("no such enum object for the state:" + state);
        }
    }

    /**
     * One preferences file and one editor reused for every write; each put is followed by commit,
     * so the value is on disk before the next step runs.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Static, so shared by every instance in the process and readable through getCurrentState
     * without a service reference; onStartCommand overwrites it from preferences on each start.
     */
    private static State currentState = State.BEFORE_UPDATE;
    private static State previousState = State.BEFORE_UPDATE;
    /**
     * Starts at MOUNTING, so the first UPDATE pass sends the mount request; apkInstallResult and
     * errorProcessing set it back to MOUNTING before stopSelf.
     */
    private HddMountState hddMountState = HddMountState.MOUNTING;

    PackageManager pm = null;
    String folderPath = null;
    /**
     * Expected number of .zip files from the start intent; 0 turns the count check off.
     */
    int fw_num = 0;
    Map<String, ComponentInfo> fwuCompoMap = null;
    /**
     * Apps chosen for install, keyed by truncated module ID; writeApplicationInfo searches it by
     * package name, and apkInstallResult uses its size to decide on a panel reboot.
     */
    Map<String, AppZipContents> target = null;
    /**
     * target's values in install order as produced by sortApplication.
     */
    List<AppZipContents> list = null;
    /**
     * Working queue copied from list by doInstall; executeNextRequest removes from the front, so
     * its size is the number of apps not yet sent for install.
     */
    private ArrayList<AppZipContents> mRequestAppZipContentsList = null;
    /**
     * mApkUpdateResult and mErrorCode start as success and no error and are overwritten by the
     * first failure before being passed to apkInstallResult.
     */
    private Result mApkUpdateResult = Result.PACKAGE_SUCCESS;
    private ErrorCode mErrorCode = ErrorCode.NO_ERROR;
    /**
     * Stays PACKAGE_FAILED unless doFirmwareUpdate returns success.
     */
    private Result firmwareUpdateResult = Result.PACKAGE_FAILED;

    /**
     * Set false when the background checks fail or when errorProcessing forces an unmount; the
     * UNMOUNT branch reads it to choose between installing and reporting GW_INVALID_PACKAGE.
     */
    boolean fileVerificationResult = true;
    boolean firmwareUpdateFlag = false;
    boolean apkUpdateFlag = false;
    boolean panelRebootFlag = false;
    boolean isLuiIncluded = false;

    private Adjuster adjuster = null;
    private ArbitrationResultReceiver resultReceiver = null;
    private InstallResultReceiver installResultReceiver = null;
    private BroadcastReceiver hddActionReceiver = null;
    private BroadcastReceiver supressAskReceiver = null;
    private PackageInstallDialogUtils packageInstallDialog = null;
    private UninstallResultReceiver mUninstallResultReceiver = null;
    /**
     * mShutdownAns is the answer given to SUPPRESS_ASK: false while apps install, true once a run
     * ends or the HDD is unmounted. receivedShutdownReq is set by any such query, whatever the
     * answer, and makes later install steps fail with SYSTEM_ERROR.
     */
    private boolean mShutdownAns = false;
    private boolean receivedShutdownReq = false;
    /**
     * Product ID to installed-app info, read in getInstallTargetAppZipContents; it decides between
     * add and modify in updateAppInfo, fills previous-version fields in the access logs and loses
     * its LUI entry after a successful LUI uninstall.
     */
    HashMap<String, CheetahApplicationInfo> installedAppInfoMap = null;
    /**
     * Retry timer created in the BEFORE_WRITE_LOG branch and cancelled when a start finds
     * BEFORE_UPDATE.
     */
    Timer startServiceTimer = null;

    public synchronized void setShutdownAns(boolean shutdownAnser) {
        mShutdownAns = shutdownAnser;
    }

    /**
     * Handles the system INSTALL_RESULT broadcast for each app; handling is posted to the main
     * looper rather than done inside onReceive, and each result either fails the run or triggers
     * the next request.
     */
    private class InstallResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            final Intent finalIntent = intent;
            final Context finalContext = context;

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    processInstallResult(finalIntent, finalContext);
                }
            });
        }

        private void processInstallResult(Intent intent, Context context) {
            // A missing INSTALL_RESULT_CODE defaults to 1, the only code treated as success below;
            // a missing PKG_NAME becomes "none" and is then looked up like any other name.
            int installResult = intent.getIntExtra("INSTALL_RESULT_CODE", 1);
            String pkgName = intent.getStringExtra("PKG_NAME");
            if (pkgName == null) {
                pkgName = "none";
            }
            // When the installed package declares a language in its meta-data, the language pack
            // is expanded on a thread-pool task and the result is recorded only when that task
            // calls back; otherwise it is recorded at once.
            String langName = MetaDataUtils
                    .getLanguageFromMetaData(context, pkgName);
            if (langName != null && !langName.isEmpty()) {
                LanguagePack langPack = new LanguagePack(pkgName, langName,
                        context);
                expandLanguagePack(installResult, pkgName, langPack);
            } else {
                writeApplicationInfo(installResult, pkgName);
            }
        }

        private void expandLanguagePack(final int installResult,
                final String pkgName, LanguagePack langPack) {
            ExpandLanguageModuleTask task = new ExpandLanguageModuleTask() {
                @Override
                public void onCompleteExpandLanguagePack() {
                    writeApplicationInfo(installResult, pkgName);
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, langPack);
        }

        /**
         * The broadcast carries only a package name, so each target APK is opened again to read
         * its package name and the first match supplies the DALP info; no match fails the run with
         * SYSTEM_ERROR.
         */
        private void writeApplicationInfo(int installResult, String pkgName) {
            CheetahApplicationInfo info = null;
            for (AppZipContents value : target.values()) {
                if (value == null || value.getAppFile() == null) {
                    continue;
                }

                PackageInfo pkgInfo = pm.getPackageArchiveInfo(
                        value.getAppFile().getPath(),
                        PackageManager.GET_META_DATA);
               
                if (pkgInfo != null && pkgName.equals(pkgInfo.packageName)) {
                    info = value.getDalpInfo();
                    break;
                }
            }
            if (info == null) {
                Log.w(TAG, "Can't find package name: " + pkgName);
                apkInstallResult(Result.PACKAGE_FAILED, ErrorCode.SYSTEM_ERROR);
                return;
            }

            String productId = info.getProductID();
            String moduleId = info.getModuleID();
            Log.i(TAG, "InstallResultReceiver: " + moduleId + "(" + productId
                    + ")" + " result=" + installResult);

            // Any code other than 1 ends the chain: the code is converted by
            // ErrorCode.convPkgInstErrorCode, logged and reported, and executeNextRequest is not
            // called, so queued apps stay uninstalled.
            if (installResult != 1) {
                mApkUpdateResult = Result.PACKAGE_FAILED;
                mErrorCode = ErrorCode.convPkgInstErrorCode(installResult);
                saveAccessLog(new InstallResultErrorLog(mErrorCode,
                        moduleId, productId));
                apkInstallResult(mApkUpdateResult, mErrorCode);
            } else {
                saveAccessLog(new InstallResultSuccessLog(moduleId,
                        productId));

                // Only apps with a non-empty product ID are written back to the installed-app
                // document, with package name, term and the piece mark read from the APK; the
                // lookup truncates the module ID because target's keys are truncated.
                if (productId != null && productId.length() > 0) {
                    AppZipContents successAppZipConents = target.get(truncateModuleId(moduleId));
                    if (successAppZipConents != null && successAppZipConents.getDalpInfo() != null) {
                        CheetahApplicationInfo activationTargetAppInfo = successAppZipConents.getDalpInfo();
                        Log.i(TAG, "Install Success Application: "
                                + activationTargetAppInfo.getApplicationName());
                        Log.i(TAG, "Install Success Application: "
                                + activationTargetAppInfo.getProductID());
                        activationTargetAppInfo.setPackageName(pkgName);
                        activationTargetAppInfo.setTerm("TYPEJ_APPLICATION");
                        String piecemark = AppViewInstaller.getPiecemarkFromApkFile(getApplicationContext(), successAppZipConents.getAppFile());
                        activationTargetAppInfo.setPiecemark(piecemark);
                        updateAppInfo(activationTargetAppInfo);
                    }
                }

                // Notice the process rate
                if (target.size() != 0) {
                    // Progress counts apps already taken from the queue, including the one just
                    // finished: 4 targets with 1 still queued give 3/4, 75%; 3 targets with 1
                    // queued give 2/3, which the int cast cuts to 66%.
                    int resultReceiveCount = target.size()
                            - mRequestAppZipContentsList.size();
                    double rate = (double)resultReceiveCount / (double)target.size();
                    int percentage = (int)( 100.0 * rate);
                    if (packageInstallDialog != null)
                        packageInstallDialog.showUpdateProgress(percentage);
                    Log.i(TAG, "Processing..." + percentage + "%");
                    notifyCheetahPrgDownloadStat(Result.PACKAGE_PROCESSING.getInt(), percentage, "0");
                }
                // The next request starts only from here, so installs run one after another and
                // never overlap.
                executeNextRequest();
            }
        }
    }

    @Override
    public void onCreate() {

        Notification notification = new Notification();
        // Runs as a foreground service with notification ID 1 and an empty Notification.
        startForeground(1, notification);

        // モニタサービスからのシャットダウン可否の問い合わせに応答
        if (supressAskReceiver == null) {
            // Answers the ordered shutdown query. Every query sets receivedShutdownReq; when
            // mShutdownAns is false, false is written into the result extras under this package's
            // name, and when true nothing is added.
            supressAskReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    receivedShutdownReq = true;
                    if (mShutdownAns) {
                        Log.d(TAG, "Shutdown OK");
                    } else {
                        Log.d(TAG, "Shutdown NG");

                        // 応答パラメータを設定
                        Bundle extras = getResultExtras(true);
                        extras.putBoolean(getPackageName(), false);

                    }
                }
            };
        }

        // HDDマウント/アンマウントの結果受信
        if (hddActionReceiver == null) {
            // Turns HDD answers into hddMountState changes and then calls startService, so
            // onStartCommand runs the next step with the new state; that restart intent has no
            // extras. An unmount counts as done even when it reports failure, and it also allows
            // shutdown.
            hddActionReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (action.equals(HDD_MOUNT_RESULT)) {
                        if (intent.getIntExtra(ID_RESULT,
                                HddResult.HDD_FAIL.getInt()) == HddResult.HDD_SUCCESS
                                .getInt()) {
                            Log.i(TAG, "[HDD] MOUNTING -> MOUNT");
                            setHddMountState(HddMountState.MOUNT);
                        } else {
                            Log.i(TAG, "[HDD] MOUNTING -> ERROR");
                            setHddMountState(HddMountState.ERROR);
                        }

                    } else if (action.equals(HDD_UNMOUNT_RESULT)) {
                        if (intent.getIntExtra(ID_RESULT,
                                HddResult.HDD_FAIL.getInt()) != HddResult.HDD_SUCCESS
                                .getInt()) {
                            Log.i(TAG, "[HDD] unmount fail");
                        }

                        Log.i(TAG, "[HDD] UNMOUNTING -> UNMOUNT");
                        setHddMountState(HddMountState.UNMOUNT);
                        setShutdownAns(true);
                    }
                    startService(new Intent(context,
                            PackageInstallService.class));
                }
            };
        }

        IntentFilter hddActionFilter = new IntentFilter();
        IntentFilter suppressAskFilter = new IntentFilter();
        suppressAskFilter.addAction(SUPPRESS_ASK);
        hddActionFilter.addAction(HDD_MOUNT_RESULT);
        hddActionFilter.addAction(HDD_UNMOUNT_RESULT);

        registerReceiver(supressAskReceiver, suppressAskFilter);
        registerReceiver(hddActionReceiver, hddActionFilter);
        // SharedPreferences preparation
        prefs = getSharedPreferences(TAG_PACKAGE, MODE_PRIVATE);
        editor = prefs.edit();

        /** in case of trouble */
        editor.putInt(ID_RESULT, Result.PACKAGE_FAILED.getInt());
        // Only the success path of apkInstallResult replaces this stored PACKAGE_FAILED with
        // PACKAGE_SUCCESS.
        editor.commit();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");
        if (hddActionReceiver != null) {
            unregisterReceiver(hddActionReceiver);
            hddActionReceiver = null;
        }
        if (supressAskReceiver != null) {
            unregisterReceiver(supressAskReceiver);
            supressAskReceiver = null;
        }
        if (installResultReceiver != null) {
            unregisterReceiver(installResultReceiver);
            installResultReceiver = null;
        }
        if (mUninstallResultReceiver != null) {
            unregisterReceiver(mUninstallResultReceiver);
            mUninstallResultReceiver = null;
        }
        if (resultReceiver != null) {
            LocalBroadcastManager.getInstance(getApplicationContext())
                    .unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    /**
     * When the HDD is mounted this runs in two passes: the first only marks verification failed
     * and asks for an unmount, and once the unmount answer restarts the service the UNMOUNT branch
     * calls it again with GW_INVALID_PACKAGE, or SYSTEM_ERROR after a shutdown query. So the code
     * given to the first call is not the code reported. A null code becomes SYSTEM_ERROR.
     */
    public void errorProcessing(ErrorCode err_code) {
        if (err_code == null)
            err_code = ErrorCode.SYSTEM_ERROR;

        if (getHddMountState().equals(HddMountState.MOUNT)) {
            fileVerificationResult = false;

            Log.i(TAG, "[HDD] MOUNT -> UNMOUNTING");
            setHddMountState(HddMountState.UNMOUNTING);

            Intent hddUnmountReq = new Intent(HDD_UNMOUNT_REQ);
            sendBroadcast(hddUnmountReq);
        }
        else {
            Log.e(TAG, "errorProcessing() :err_code = " + err_code.getNumber() + "(" + err_code.getValue() + ")");
            saveAccessLog(new PreInstallOtherErrorLog(err_code));
            notifyCheetahPrgDownloadStat(Result.PACKAGE_FAILED.getInt(), 0,
                    Integer.toString(err_code.getNumber()));

            // The failed run leaves BEFORE_WRITE_LOG persisted and allows shutdown; flags are
            // cleared and the HDD state goes back to MOUNTING, so the next run starts from the
            // mount request.
            setCurrentState(State.BEFORE_WRITE_LOG);
            editor.putInt(ID_STATE, State.BEFORE_WRITE_LOG.getInt());
            editor.commit();
            setShutdownAns(true);

            deleteFile(new File(OUT_FILEPATH));
            deleteFile(new File(OUT_FILEPATH));
            fileVerificationResult = true;
            firmwareUpdateFlag = false;
            apkUpdateFlag = false;
            panelRebootFlag = false;
            isLuiIncluded = false;
            setHddMountState(HddMountState.MOUNTING);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent arg0) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStart");

        // get current state
        setCurrentState(State.valueOf(prefs.getInt(ID_STATE, State.BEFORE_UPDATE.getInt())));

        // A zoo_state left at PRE_FIRMUPDATE is moved to FIRMUPDATING; a missing value reads as
        // WAITING and is left alone.
        if (InstallState.PRE_FIRMUPDATE.getId() == prefs.getInt("zoo_state", InstallState.WAITING.getId())) {
            Log.i(TAG, InstallState.getString(prefs.getInt("zoo_state", InstallState.WAITING.getId())) + "->" + InstallState.FIRMUPDATING.toString());
            editor.putInt("zoo_state", InstallState.FIRMUPDATING.getId());
            editor.commit();
        }

        // Asks for HDD power for this package, cancels a retry timer left from BEFORE_WRITE_LOG
        // and moves to UPDATE within the same call, so the UPDATE block below runs immediately.
        if (currentState.equals(State.BEFORE_UPDATE)) {
            Intent hddPowerOnIntent = new Intent(HDD_POWER_ON);
            hddPowerOnIntent.putExtra(EXTRA_REQUEST_APPLI_NAME, getPackageName());
            sendBroadcast(hddPowerOnIntent);
            if (startServiceTimer != null) {
                Log.i(TAG, "start next package install.");
                startServiceTimer.cancel();
                startServiceTimer = null;
            }

            setCurrentState(State.UPDATE);
            editor.putInt(ID_STATE, State.UPDATE.getInt());
            editor.commit();
        }

        if (currentState.equals(State.UPDATE)) {
            if (hddMountState.equals(HddMountState.MOUNTING)) {
                // Only the first start carries path, count and mode, so they are copied into
                // fields and preferences before the mount request; restarts from hddActionReceiver
                // arrive without extras.
                Bundle bundle = intent.getExtras();
                if (bundle == null) {
                    Log.e(TAG, "[Error] bundle=null");
                    errorProcessing(ErrorCode.SYSTEM_ERROR);

                } else {
                    folderPath = bundle.getString(ID_PATH);
                    fw_num = bundle.getInt("fw_num");
                    mode = bundle.getInt(ID_MODE);
                    // A preference is rewritten only when the new value differs from the stored
                    // one; -1 is read when no mode is stored yet.
                    int backupUpdateMode = prefs.getInt(ID_MODE, -1);
                    if (mode != backupUpdateMode) {
                        editor.putInt(ID_MODE, mode);
                        editor.commit();
                    }

                    if (folderPath != null) {

                        String backupFolderPath = prefs.getString(ID_PATH,
                                null);
                        if (!folderPath.equals(backupFolderPath)) {
                            editor.putString(ID_PATH, folderPath);
                            editor.commit();
                        }

                        // A path under /hdd/ts is rewritten under /mnt/hdd, so /hdd/ts/pkg becomes
                        // /mnt/hdd/pkg; the preference keeps the original form.
                        if (folderPath.startsWith("/hdd/ts")) {
                            folderPath = folderPath.replaceFirst(
                                    "/hdd/ts",
                                    "/mnt/hdd");
                        }

                        // HDDマウント要求(非同期)
                        Intent hddMountReq = new Intent(HDD_MOUNT_REQ);
                        // hddMountState stays MOUNTING here; hddActionReceiver later moves it to
                        // MOUNT or ERROR and restarts the service.
                        sendBroadcast(hddMountReq);
                    } else {
                        Log.e(TAG, "[Error] folderPath=null");
                        errorProcessing(ErrorCode.SYSTEM_ERROR);
                    }
                }
            } else if (hddMountState.equals(HddMountState.MOUNT)) {
                // Check FWU files
                pm = getPackageManager();

                try {
                    fwuCompoMap = getFwuCompoMap(folderPath + COMPO_TXT_FILENAME);
                } catch (IOException e1) {
                    Log.e(TAG, "getFwuCompoMap() throws IOException", e1);
                    errorProcessing(ErrorCode.GW_INVALID_PACKAGE);
                    return Service.START_NOT_STICKY;
                }

                // Runs the file checks off the main thread, each returning FAILED at the first
                // problem. onPostExecute only tells success from failure, and the failure is
                // reported later from the UNMOUNT branch as GW_INVALID_PACKAGE.
                AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
                    final Integer SUCCESS = 1;
                    final Integer FAILED = 0;
                    ErrorCode errorCode = ErrorCode.SYSTEM_ERROR;

                    @Override
                    protected Integer doInBackground(Void... arg0) {
                        // getZipFiles
                        File[] file = getZipFiles(folderPath);

                        if (file == null) {
                            Log.w(TAG, "[Error] file=null");
                            errorCode = ErrorCode.GW_INVALID_PACKAGE;
                            return FAILED;
                        }

                        // With fw_num 0 the count is not checked; otherwise the number of .zip
                        // files, the firmware zip included, must match exactly.
                        if (fw_num != 0 && file.length != fw_num) {
                            /*
                             * file数が期待する数と違う場合エラーを返す 。
                             */
                            Log.w(TAG, "[Error] fw_num is invalid");
                            errorCode = ErrorCode.GW_INVALID_PACKAGE;
                            return FAILED;
                        }

                        // set outPath
                        String outPath = OUT_FILEPATH;

                        // getAppZipContents
                        Map<String, AppZipContents> appMap = new HashMap<String, AppZipContents>();
                        try {
                            appMap = getAppZipContents(file, outPath);
                        } catch (InvalidPackageException e) {
                            errorCode = ErrorCode.GW_INVALID_PACKAGE;
                            return FAILED;
                        }
                        // A null map means the inputs were null or a zip was rejected by
                        // UnZipUtil.checkApkFile.
                        if (appMap == null) {
                            Log.w(TAG, "[Error] appMap == null");
                            errorCode = ErrorCode.GW_INVALID_PACKAGE;
                            return FAILED;
                        }

                        // verifyUpdateInfo
                        try {
                            // Every extracted app must match compo.txt before any install target
                            // is chosen.
                            verifyUpdateInfo(appMap, fwuCompoMap);
                        } catch (Exception e) {
                            errorCode = ErrorCode.GW_INVALID_PACKAGE;
                            return FAILED;
                        }

                        target = new HashMap<String, AppZipContents>();
                        // getInstallTargetAppZipContents
                        try {
                            // Replaces the empty map created just above; the call also fills
                            // installedAppInfoMap, which later steps and access logs read.
                            target = getInstallTargetAppZipContents(appMap);
                        } catch (InvalidPackageException e) {
                            errorCode = ErrorCode.GW_INVALID_PACKAGE;
                            return FAILED;
                        }

                        // isFirmwareUpdateNeeded
                        try {
                            firmwareUpdateFlag = isFirmwareUpdateNeeded(fwuCompoMap, folderPath);
                        } catch (CompoMismatchException e) {
                            errorCode = ErrorCode.GW_INVALID_PACKAGE;
                            return FAILED;
                        }

                        // copyFirmwareFile
                        if (firmwareUpdateFlag) {
                            // The firmware zip is copied while the HDD is still mounted, since the
                            // unmount request follows in onPostExecute.
                            long start = System.currentTimeMillis();
                            Log.d(TAG, "copyFirmwareFile() start");
                            try {
                                copyFirmwareFile(folderPath, FIRMWARE_FOLDER_PATH);
                            } catch (IOException e) {
                                Log.e(TAG, "copyFirmwareFile() throws IOException", e);
                                errorCode = ErrorCode.SYSTEM_ERROR;
                                return FAILED;
                            }
                            long stop = System.currentTimeMillis();
                            Log.d(TAG, "copyFirmwareFile() end: time=" + (stop - start) + "(msec)");
                        }

                        return SUCCESS;
                    }

                    // Runs on the main thread and asks for the unmount whether or not the checks
                    // passed; the UNMOUNT branch then reads fileVerificationResult.
                    @Override
                    protected void onPostExecute(Integer result) {
                        // HDDアンマウント要求(非同期)
                        Log.i(TAG, "[HDD] MOUNT -> UNMOUNTING");
                        setHddMountState(HddMountState.UNMOUNTING);
                        Intent hddUnmountReq = new Intent(HDD_UNMOUNT_REQ);
                        sendBroadcast(hddUnmountReq);

                        if (!SUCCESS.equals(result)) {
                            fileVerificationResult = false;
                        }
                    }

                };
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else if (hddMountState.equals(HddMountState.UNMOUNT)) {
                // Reached when the unmount answer restarts the service; a shutdown query seen at
                // any earlier point fails the run before anything installs.
                if (receivedShutdownReq) {
                    errorProcessing(ErrorCode.SYSTEM_ERROR);

                } else if (!fileVerificationResult) {
                    errorProcessing(ErrorCode.GW_INVALID_PACKAGE);

                } else {
                    if (target.size() < 1) {
                        apkUpdateFlag = false;
                    } else {
                        Log.d(TAG, "size="+target.size());
                        apkUpdateFlag = true;
                    }
                    // Has to be set before sortApplication, which reads the field to move the LUI
                    // app to the end.
                    isLuiIncluded = isLuiIncluded(target);
                    if (isLuiIncluded) {
                        packageInstallDialog = new PackageInstallDialogUtils(this);
                        packageInstallDialog.showDialog();
                    }

                    // アプリインストール
                    if (apkUpdateFlag) {
                        Log.d(TAG, "install start");
                        list = sortApplication(target);
                        doInstall();
                    } else {
                        Log.i(TAG, "There is no application to be installed");
                        // With an empty target, panelRebootFlag stays false, so apkInstallResult
                        // reboots only if a firmware update succeeds.
                        panelRebootFlag = false;
                        apkInstallResult(Result.PACKAGE_SUCCESS, ErrorCode.NO_ERROR);
                    }
                }
            } else if (hddMountState.equals(HddMountState.ERROR)) {
                // Nothing was mounted, so the state goes straight to UNMOUNT and errorProcessing
                // reports GW_HDD_NOT_AVAILABLE in a single pass.
                Log.w(TAG, "[Error] HDD mount fail");

                Log.i(TAG, "[HDD] MOUNTING -> UNMOUNT");
                setHddMountState(HddMountState.UNMOUNT);

                errorProcessing(ErrorCode.GW_HDD_NOT_AVAILABLE);
                setShutdownAns(true);
            }

        } else if (currentState.equals(State.BEFORE_WRITE_LOG)) {
            // After a failure, a start with extras schedules a timer that starts this service
            // again with the same path, count and mode, first after 2000 ms and then every 2000
            // ms; the timer is created only once and is cancelled when a start finds
            // BEFORE_UPDATE.
            Log.i(TAG, "State:" + currentState.name());
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Log.e(TAG, "[Error] bundle=null");
                errorProcessing(ErrorCode.SYSTEM_ERROR);
            } else {
                folderPath = bundle.getString(ID_PATH);
                fw_num = bundle.getInt("fw_num");
                mode = bundle.getInt(ID_MODE);

                if (startServiceTimer == null) {
                    startServiceTimer = new Timer();
                    startServiceTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(getApplicationContext(), PackageInstallService.class);
                            intent.putExtra(ID_PATH, folderPath);
                            intent.putExtra("fw_num", fw_num);
                            intent.putExtra(ID_MODE, mode);
                            startService(intent);
                        }
                    }, 2000L,
                            2000L);
                }
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Orders apps by application name ignoring case, with the LUI app, when isLuiIncluded is set,
     * moved to the end. The LUI entry is taken out of the map during sorting and put back
     * afterwards, so the map ends unchanged. For example "beta", "Alpha" and the LUI app give
     * Alpha, beta, LUI.
     */
    private List<AppZipContents> sortApplication(Map<String, AppZipContents> map) {
        AppZipContents luiZipContents = null;
        if (isLuiIncluded) {
            luiZipContents = map.get(LEGACY_UI_MODULE_ID);
            map.remove(LEGACY_UI_MODULE_ID);
        }
        List<AppZipContents> tmp = new ArrayList<AppZipContents>();
        for (Map.Entry<String, AppZipContents> entry : map.entrySet()) {
            tmp.add(entry.getValue());
        }

        Collections.sort(tmp,
                new Comparator<AppZipContents>(){
            @Override
            public int compare(AppZipContents lhs, AppZipContents rhs) {
                String namelhs = lhs.getDalpInfo().getApplicationName();
                String namerhs = rhs.getDalpInfo().getApplicationName();

                return namelhs.compareToIgnoreCase(namerhs);
            }
        });
        if (luiZipContents != null) {
            map.put(LEGACY_UI_MODULE_ID, luiZipContents);
            tmp.add(luiZipContents);
        }
        return tmp;
    }

    /**
     * Uses the firmware zip in folderPath, the M2a_System entry in compo.txt and Build.DISPLAY,
     * whose part after its last underscore is the running version: "X_1.2.3" gives "1.2.3". With
     * no underscore, or one only at index 0, the whole string is used. Zip and entry: update when
     * versions differ. Zip without entry: CompoMismatchException. No zip: false, even if the entry
     * exists.
     */
    private boolean isFirmwareUpdateNeeded(Map<String, ComponentInfo> fwuCompoMap, String folderPath)
            throws CompoMismatchException {
        boolean updateFlag = false;
        // ファイルの存在確認
        boolean existFirmwareFiles = isExistFirmwareFiles(folderPath);
        boolean existFirmwareUpdateInfo = isExistFirmwareUpdateInfo(fwuCompoMap);

        String currentVersion = Build.DISPLAY;
        String tmp_version;
        int lastIndex = currentVersion.lastIndexOf("_");
        if (lastIndex > 0) {
            tmp_version = currentVersion.substring(lastIndex + 1);
        } else {
            tmp_version = currentVersion;
        }

        if (existFirmwareFiles && existFirmwareUpdateInfo) {
            if (tmp_version.equals(getFirmwareComponentInfo(fwuCompoMap).getVersion())){
                updateFlag = false;
            }
            else{
                updateFlag = true;
                Log.i(TAG, "Firmware Update");
            }
        } else if (existFirmwareFiles)
        {
            Log.w(TAG, "[Error] Firmware Update Info is invalid");
            CompoMismatchException e = new CompoMismatchException("Firmware Update Info is invalid");
            throw e;
        }

        Log.i(TAG, "Firmware Update = " + updateFlag);
        return updateFlag;
    }

    private ComponentInfo getFirmwareComponentInfo(Map<String, ComponentInfo> fwuCompoMap) {
        return fwuCompoMap.get(FIRMWARE_MODULEID);
    }

    /**
     * Null-safe cut to MAX_MODULE_ID_LENGTH, used when looking up maps whose keys were cut the
     * same way.
     */
    private static String truncateModuleId(String moduleId) {
        if (moduleId != null && moduleId.length() > MAX_MODULE_ID_LENGTH) {
            return moduleId.substring(0, MAX_MODULE_ID_LENGTH);
        }
        return moduleId;
    }

    /**
     * Reads compo.txt line by line, collecting one list per key for FWUMODULEID, FWUPIECEMARK,
     * FWUVERSION and FWUINFORMATION, each followed by digits and a colon. Entries are paired by
     * their position in these lists, not by the digits after the key.
     */
    private Map<String, ComponentInfo> getFwuCompoMap(String path)
            throws IOException {
        Map<String, ComponentInfo> resultMap = new HashMap<String, ComponentInfo>();
        List<String> moduleIdList = new ArrayList<String>();
        List<String> pieceMarkList = new ArrayList<String>();
        List<String> versionList = new ArrayList<String>();
        List<String> informationList = new ArrayList<String>();

        // find() matches anywhere in the line and the value is everything after the colon and any
        // spaces or tabs, so "FWUVERSION1:\t2.05" yields "2.05".
        String regex_moduleId = "FWUMODULEID\\d+:[\\x20\\t]*";
        Pattern p_moduleId = Pattern.compile(regex_moduleId);
        String regex_pieceMark = "FWUPIECEMARK\\d+:[\\x20\\t]*";
        Pattern p_pieceMark = Pattern.compile(regex_pieceMark);
        String regex_version = "FWUVERSION\\d+:[\\x20\\t]*";
        Pattern p_version = Pattern.compile(regex_version);
        String regex_information = "FWUINFORMATION\\d+:[\\x20\\t]*";
        Pattern p_information = Pattern.compile(regex_information);

        FileReader compoReader = null;
        BufferedReader br = null;
        try {
            try {
                compoReader = new FileReader(path);
            } catch (IOException e) {
                Log.e(TAG, "[Error] /compo.txt Read Error");
                throw e;
            }
            try {

                br = new BufferedReader(compoReader);
                String line = null;

                while ((line = br.readLine()) != null) {
                    Matcher m_moduleId = p_moduleId.matcher(line);
                    Matcher m_pieceMark = p_pieceMark.matcher(line);
                    Matcher m_version = p_version.matcher(line);
                    Matcher m_information = p_information.matcher(line);
                    if (m_moduleId.find()) {
                        moduleIdList.add(line.substring(m_moduleId.end(),
                                line.length()));
                        Log.i(TAG, "FWUMODULEID="
                                + line.substring(m_moduleId.end(),
                                        line.length()));
                    }
                    if (m_pieceMark.find()) {
                        pieceMarkList.add(line.substring(m_pieceMark.end(),
                                line.length()));
                        Log.i(TAG, "FWUPIECEMARK="
                                + line.substring(m_pieceMark.end(),
                                        line.length()));
                    }
                    if (m_version.find()) {
                        versionList.add(line.substring(m_version.end(),
                                line.length()));
                        Log.i(TAG, "FWUVERSION="
                                + line.substring(m_version.end(),
                                        line.length()));
                    }
                    if (m_information.find()) {
                        informationList.add(line.substring(m_information.end(),
                                line.length()));
                        Log.i(TAG, "FWUINFORMATION="
                                + line.substring(m_information.end(),
                                        line.length()));
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "[Error] /compo.txt Read Error");
                throw e;
            }
        } finally {
            if (br != null) {
                br.close();
            }
            if (compoReader != null) {
                compoReader.close();
            }
        }
        // Every other list must be at least as long as the module list; surplus piece marks,
        // versions or information lines are ignored, and an empty file gives an empty map.
        if (pieceMarkList.size() < moduleIdList.size()
                || versionList.size() < moduleIdList.size()
                || informationList.size() < moduleIdList.size()) {
            Log.e(TAG, "[Error] /compo.txt is invalid");
            throw new IOException("compo.txt is invalid");
        }
        // A repeated module ID, after cutting to 15 characters, replaces the earlier entry.
        for (int i = 0; i < moduleIdList.size(); i++) {
            String moduleId;
            if (moduleIdList.get(i).length() > MAX_MODULE_ID_LENGTH) {
                moduleId = moduleIdList.get(i).substring(0, MAX_MODULE_ID_LENGTH);
            } else {
                moduleId = moduleIdList.get(i);
            }

            resultMap.put(moduleId, new ComponentInfo(moduleId,
                    pieceMarkList.get(i), versionList.get(i),
                    informationList.get(i)));
        }

        return resultMap;
    }

    private boolean isExistFirmwareUpdateInfo(
            Map<String, ComponentInfo> fwuCompoList) {
        return fwuCompoList.containsKey(FIRMWARE_MODULEID);
    }

    /**
     * True when any target entry's full DALP module ID equals M2a_LegacyUI; the DALP value is
     * compared, not the truncated map key.
     */
    private boolean isLuiIncluded(Map<String, AppZipContents> target) {
        boolean result;
        for (Map.Entry<String, AppZipContents> entry : target.entrySet()) {
            Log.i(TAG, "<isLuiIncluded>:" + entry.getValue().getDalpInfo().getApplicationName());
            if (entry.getValue().getDalpInfo().getModuleID().equals(LEGACY_UI_MODULE_ID)) {
                result = true;
                return result;
            }
        }
        result = false;
        return result;
    }

    /**
     * Only the presence of M2a_System.zip in the folder is checked; a null folder counts as
     * absent.
     */
    private boolean isExistFirmwareFiles(String folderPath) {
        boolean result;
        if (folderPath == null) {
            Log.e(TAG, "[Error] getZipFiles: folderPath=null");
            result = false;
        } else {
            File file = new File(folderPath + "/" + FIRMWARE_FILE_NAME);
            result = file.exists();
        }
        return result;
    }

    /**
     * Checks each extracted app against its compo.txt entry and throws at the first failure; an
     * empty map passes. The APK versionName splits at its last underscore into ID and version:
     * "ABC123_2.05" gives "ABC123" and "2.05", while "2.05" gives an empty ID. The version must
     * equal the compo version; a non-empty ID must equal the compo piece mark, otherwise the DALP
     * product ID must.
     */
    private void verifyUpdateInfo(Map<String, AppZipContents> map,
            Map<String, ComponentInfo> fwuCompoMap)
            throws CompoMismatchException, InvalidPackageException {
        Log.d(TAG, "verifyUpdateInfo");
        boolean result = false;
        for (Map.Entry<String, AppZipContents> entry : map.entrySet()) {
            ComponentInfo compoInfo = fwuCompoMap.get(entry.getKey());
            if (compoInfo == null) {
                Log.w(TAG, "[Error] verifyUpdateInfo: moduleID is not match");
                result = false;
            } else {
                // An archive that cannot be read or has no versionName is reported as
                // InvalidPackageException rather than as a mismatch.
                PackageInfo pkgInfo = pm.getPackageArchiveInfo(entry.getValue().getAppFile().getPath(), PackageManager.GET_META_DATA);
                String tmp = null;
                if (pkgInfo != null && pkgInfo.versionName != null) {
                    tmp = pkgInfo.versionName;
                } else {

                    Log.e(TAG, "pkgInfo or versionName is null");
                    InvalidPackageException invalid = new InvalidPackageException(
                            "Invalid Pakcage: PackageInfo is null");
                    throw invalid;
                }
                String tmp_id;
                String tmp_version;
                int lastIndex = tmp.lastIndexOf("_");
                if (lastIndex > 0) {
                    tmp_id = tmp.substring(0, lastIndex);
                    tmp_version = tmp.substring(lastIndex+1);
                } else {
                    tmp_id = "";
                    tmp_version = tmp;
                }

                // check version
                if (!tmp_version.equals(compoInfo.getVersion())) {
                    Log.w(TAG, "[Error] verifyUpdateInfo: version is not match. "
                            + compoInfo.getModuleId()
                            + " apk_version=" +tmp_version
                            + ", compo_version=" +compoInfo.getVersion());
                    result = false;
                } else {
                    // check product id
                    if (tmp_id.equals("")) {
                        if (entry.getValue().getDalpInfo().getProductID().equals(compoInfo.getPieceMark())){
                            result = true;
                        } else {
                            Log.w(TAG, "[Error] verifyUpdateInfo: productID is not match. "
                                    + compoInfo.getModuleId()
                                    + " apk_id=" +tmp_id
                                    + ", compo_id=" +compoInfo.getPieceMark() );
                            result = false;
                        }
                    } else {
                        if (tmp_id.equals(compoInfo.getPieceMark())) {
                            result = true;
                        } else {
                            Log.w(TAG, "[Error] verifyUpdateInfo: piecemark is not match. "
                                    + compoInfo.getModuleId()
                                    + " apk_id=" +tmp_id
                                    + ", compo_id=" +compoInfo.getPieceMark());
                            result = false;
                        }
                    }
                }
            }
            if (!result) {
                CompoMismatchException e = new CompoMismatchException(
                        "compo.txt and zip files are mismatch");
                throw e;
            }
        }
    }

    /**
     * Chooses the apps to install. The installed-app document is read into installedAppInfoMap,
     * and any read error becomes InvalidPackageException. The installer's own module counts only
     * when isInstallerNeedVersionUp allows it; any other listed module is chosen when its product
     * ID is not installed yet or isVersionUpNeeded finds a difference.
     */
    private Map<String, AppZipContents> getInstallTargetAppZipContents(
            Map<String, AppZipContents> appMap) throws InvalidPackageException {
        Map<String, AppZipContents> target = null;
        if (appMap == null) {
            return null;
        }
        target = new HashMap<String, AppZipContents>();

        ISdkActivationLogger logger = new ServerInstallLogger();
        CheetahApplicationInfoDocument appInfoDoc = new CheetahApplicationInfoDocument(
                logger);
        try {
            /** get All Installed mstApplication Info */
            installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
        } catch (IOException e) {
            Log.e(TAG, "<IOException>", e);
            throw new InvalidPackageException("Installed application info read error");
        } catch (Exception e) {
            Log.e(TAG, "<IOException>", e);
            throw new InvalidPackageException("Installed application info read error");
        }

        Iterator<Map.Entry<String, AppZipContents>> iterator = appMap.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, AppZipContents> entry = iterator.next();
            Log.d(TAG, "entry.getKey()=" + entry.getKey());
            if (fwuCompoMap.containsKey(entry.getKey())) {
                if (!INSTALLER_MODULE_ID.equals(entry.getKey())
                        || isInstallerNeedVersionUp(entry.getValue()
                                .getDalpInfo().getVersion())) {
                    if (installedAppInfoMap.containsKey(entry.getValue()
                            .getDalpInfo().getProductID())) {
                        Log.d(TAG,
                                entry.getKey()
                                        + " update? new="
                                        + entry.getValue().getDalpInfo()
                                                .getVersion()
                                        + "current="
                                        + installedAppInfoMap
                                                .get(entry.getValue()
                                                        .getDalpInfo()
                                                        .getProductID())
                                                .getVersion());
                        if (isVersionUpNeeded(
                                entry.getValue().getDalpInfo(),
                                installedAppInfoMap.get(entry.getValue()
                                        .getDalpInfo().getProductID()))) {
                            target.put(entry.getKey(),
                                    entry.getValue());
                        }
                    } else {
                        target.put(entry.getKey(),
                                entry.getValue());
                    }
                }
            }
        }
        return target;
    }

    /**
     * Compares major and then minor numbers of this package's versionName with the DALP version:
     * "2.3" against "2.10" gives 3 < 10, so update; "3.0" against "2.9" gives none, and equal
     * versions give none. A null version or any part that fails to parse gives false.
     */
    private boolean isInstallerNeedVersionUp(String updateVersion) {
        boolean needUpdate = true;
        String currentVersion = getCurrentInstallerVersion();
        if (currentVersion == null || updateVersion == null) {
            return false;
        }
        try {
            if (getMajorVersion(currentVersion) < getMajorVersion(updateVersion)) {
                Log.d(TAG, "need to update Installer");
            } else if (getMajorVersion(currentVersion) > getMajorVersion(updateVersion)) {
                needUpdate = false;
            } else if (getMinorVersion(currentVersion) < getMinorVersion(updateVersion)) {
                Log.d(TAG, "need to update Installer");
            } else {
                needUpdate = false;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "isInstallerNeedVersionUp()"
                    + " current=" + currentVersion
                    + " new=" + updateVersion, e);
            needUpdate = false;
        }
        return needUpdate;
    }

    private String getCurrentInstallerVersion() {
        if (pm == null) {
            pm = getPackageManager();
        }
        PackageInfo pi = null;
        String versionName = null;
        try {
            pi = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, getPackageName() + " is not found.");
        }
        if (pi != null) {
            versionName = pi.versionName;
        }
        return versionName;
    }


    /**
     * Splits into at most two parts, so "2.3.1" gives major 2 but minor text "3.1", which makes
     * getMinorVersion throw NumberFormatException and isInstallerNeedVersionUp return false; a
     * version without a dot has minor 0.
     */
    private int getMajorVersion(String version) throws NumberFormatException{
        String[] versions = version.split("\\.", 2);
        int majorVersion = 0;
        if (versions.length > 0 && versions[0] != null){
            majorVersion = Integer.parseInt(versions[0], 10);
        }
        return majorVersion;
    }

    private int getMinorVersion(String version) throws NumberFormatException{
        String[] versions = version.split("\\.", 2);
        int minorVersion = 0;
        if (versions.length > 1 && versions[1] != null){
            minorVersion = Integer.parseInt(versions[1], 10);
        }
        return minorVersion;
    }

    /**
     * With an empty DALP piece mark only the versions are compared; otherwise a different
     * installed piece mark always needs an update, and the same piece mark needs one only when the
     * versions differ.
     */
    private boolean isVersionUpNeeded(CheetahApplicationInfo dalpInfo,
            CheetahApplicationInfo installedApp) {
        boolean needed = false;
        String piecemark = dalpInfo.getPiecemark();
        String version = dalpInfo.getVersion();
        if (piecemark.equals("")) {
            if (!installedApp.getVersion().equals(version)) {
                needed = true;
            }
        }
        else{
            if (installedApp.getPiecemark().equals(piecemark)) {
                if (!installedApp.getVersion().equals(version)) {
                    needed = true;
                }
            } else {
                needed = true;
            }
        }
        return needed;
    }

    /**
     * Returns entries whose names end in ".zip", compared with case, so ".ZIP" is skipped; null
     * when the path is null or the folder cannot be listed.
     */
    private File[] getZipFiles(String folderPath) {
        File[] result;

        if (folderPath == null) {
            Log.w(TAG, "[Error] getZipFiles: folderPath=null");
            result = null;

        } else {
            File file = new File(folderPath);
            result = file.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    boolean ret = name.endsWith(".zip");
                    return ret;
                }
            });
            if (result == null) {
                Log.e(TAG, "files=null");
                result = null;
            }
        }
        return result;
    }

    /**
     * Unpacks every zip except the firmware zip into outPath. Each must give exactly one APK and
     * one DALP entry, else InvalidPackageException; a failed APK extraction is only logged and
     * then fails that count check. Keys are module IDs cut to 15 characters, and a second zip with
     * the same key replaces the first.
     */
    private Map<String, AppZipContents> getAppZipContents(File[] file,
            String outPath) throws InvalidPackageException {
        Map<String, AppZipContents> result = new HashMap<String, AppZipContents>();
        List<CheetahApplicationInfo> dalpInfoList;
        Map<String, AppZipContents> nullMap = null;

        if (file == null || outPath == null) {
            Log.w(TAG, "[Error] getAppZipContents: Bad Parameter");
            return nullMap;
        }

        ISdkActivationLogger logger = new ServerInstallLogger();
        for (int i = 0; i < file.length; i++) {
            Log.i(TAG, "getAppZipContents [" + file[i].getName() + "]");
            // check name
            if (!file[i].getName().equals(FIRMWARE_FILE_NAME)) {
                // check property
                UnZipUtil unzip = new UnZipUtil(logger);
                // A true result from checkApkFile rejects the whole set by returning null, not
                // only this zip.
                if (unzip.checkApkFile(file[i].getPath())) {
                    return nullMap;
                }

                List<File> apkFiles = new ArrayList<File>();
                List<File> fileList = new ArrayList<File>();
                try {
                    fileList = unzip.loadApkFile2(file[i].getPath(), outPath);
                    for (int j = 0; j < fileList.size(); j++) {
                        apkFiles.add(new File(fileList.get(j).getPath()));
                    }
                } catch (IOException e) {
                    Log.e(TAG, "loadApkFile2<IOException> ", e);
                }

                try {
                    CheetahRequestParameter param = new CheetahRequestParameter();
                    dalpInfoList = DALPInfoUtil.readAppInfo(unzip.loadDalpFile2(file[i].getPath(), outPath), param.getCountryCode());
                } catch (SAXException e) {
                    Log.e(TAG, "<SAXException>", e);
                    throw new InvalidPackageException("Unsupported Zip File.");
                } catch (IOException e) {
                    Log.e(TAG, "<IOException>", e);
                    throw new InvalidPackageException("Unsupported Zip File.");
                } catch (ParserConfigurationException e) {
                    Log.e(TAG, "<ParserConfigurationException>", e);
                    throw new InvalidPackageException("Unsupported Zip File.");
                }

                if (apkFiles.size() != 1 || dalpInfoList.size() != 1) {
                    Log.w(TAG, "[Error] Unsupported Zip File.");
                    InvalidPackageException e = new InvalidPackageException("Unsupported Zip File.");
                    throw e;
                }

                // moduleID change
                String tmp_moduleId = dalpInfoList.get(0).getModuleID();
                if (tmp_moduleId.length() > MAX_MODULE_ID_LENGTH) {
                    tmp_moduleId = tmp_moduleId.substring(0,
                            MAX_MODULE_ID_LENGTH);
                }
                AppZipContents appZipContents = new AppZipContents(
                        apkFiles.get(0), dalpInfoList.get(0));
                result.put(tmp_moduleId, appZipContents);
                Log.i(TAG, "Dalp:moduleID="
                        + result.get(tmp_moduleId).getDalpInfo().getModuleID());
                Log.i(TAG, "Dalp:ProductID="
                        + result.get(tmp_moduleId).getDalpInfo().getProductID());
            } else {
                Log.i(TAG, "skip unzip");
            }
        }
        return result;
    }

    /**
     * Takes the next app from the front of the queue and hands its intent to a new Adjuster; the
     * chain goes on when ArbitrationResultReceiver gets the local ARBITATION_FINISH broadcast. An
     * empty queue means no request failed, so the stored result is reported. Missing APK or DALP
     * info, or a shutdown query seen earlier, fails with SYSTEM_ERROR.
     */
    private void executeNextRequest() {
        if (mRequestAppZipContentsList.isEmpty()) {
            /** install completed */
            apkInstallResult(mApkUpdateResult, mErrorCode);
        } else {
            AppZipContents app = mRequestAppZipContentsList.remove(0);
            Intent installIntent = new Intent();
            installIntent.setAction(ACTION_INSTALL_FROM_SD);
            CheetahApplicationInfo dalpInfo = app.getDalpInfo();
            File apkFile = app.getAppFile();
            if (dalpInfo == null || apkFile == null) {
                mApkUpdateResult = Result.PACKAGE_FAILED;
                mErrorCode = ErrorCode.SYSTEM_ERROR;
                saveAccessLog(new PreInstallOtherErrorLog(
                        ErrorCode.SYSTEM_ERROR));
                apkInstallResult(mApkUpdateResult, mErrorCode);
                return;
            }
            Uri uri = Uri.fromFile(apkFile);
            Log.i(TAG, "Install:main  Uri:" + uri.toString());

            installIntent.putExtra("INSTALL_APP_URI",uri);
            installIntent.putExtra("FILE_PATH",apkFile);
            installIntent.putExtra("PRODUCT_ID",dalpInfo.getProductID());
            Log.i(TAG, "Install:PRODUCT_ID = " + dalpInfo.getProductID());
            installIntent.putExtra("MODULE_ID",dalpInfo.getModuleID());
            Log.i(TAG, "Install:MODULE_ID = " + dalpInfo.getModuleID());
            if (receivedShutdownReq) {
                mApkUpdateResult = Result.PACKAGE_FAILED;
                mErrorCode = ErrorCode.SYSTEM_ERROR;
                saveAccessLog(new PreInstallOtherErrorLog(ErrorCode.SYSTEM_ERROR));
                apkInstallResult(mApkUpdateResult, mErrorCode);

            } else {

                // The package name sent with the request is read from the APK archive, the same
                // way writeApplicationInfo later matches the install result.
                PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkFile.getPath(), PackageManager.GET_META_DATA);

                String pkg_name = pkgInfo.packageName;
                installIntent.putExtra("PKG_NAME",pkg_name);
                installIntent.putExtra("MODE",0);

                /** Arbitration process */
                if (resultReceiver == null) {
                    resultReceiver = new ArbitrationResultReceiver();

                    IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction("jp.co.velralio.advop.installer.local.ARBITATION_FINISH");

                    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(resultReceiver, intentFilter);
                }

                // call Adjuster
                adjuster = new Adjuster(getApplicationContext(), installIntent);
                adjuster.start();
            }
        }
    }

    // アプリインストール
    private void doInstall() {
        // Denies shutdown while apps install and copies list into the queue, so requests can be
        // removed without changing list.
        setShutdownAns(false);
        mRequestAppZipContentsList = new ArrayList<AppZipContents>(list);
        executeNextRequest();
    }

    /**
     * Ends the run after installing. Success stores PACKAGE_SUCCESS, runs doFirmwareUpdate when
     * flagged and shows the reboot message for LUI runs; failure shows the failure for LUI runs
     * and drops the firmware copy. Then firmware failure or app failure stores BEFORE_WRITE_LOG
     * and reports failure, while full success reboots the panel or, with nothing to reboot for,
     * resets to BEFORE_UPDATE and reports success.
     */
    private void apkInstallResult(Result result, ErrorCode err_code) {
        Log.i(TAG, "apkInstallResult="
                + ( result == Result.PACKAGE_SUCCESS ? "SUCCESS" : "FALSE" ) );

        // Any installed target requests a panel reboot, even before the result is known; on
        // failure the reboot is still skipped because that branch comes first below.
        if (target.size() > 0) {
            panelRebootFlag = true;
        }

        if (!result.equals(Result.PACKAGE_SUCCESS)) {
            /** not reboot panel when add or replace app is failed */
            if (isLuiIncluded) {
                packageInstallDialog.showUpdateFailed(String.valueOf(err_code.getNumber()));
            }
            if (firmwareUpdateFlag) {
                deleteFile(new File(FIRMWARE_FOLDER_PATH));
                firmwareUpdateFlag = false;
            }

        } else {
            // Success processing
            editor.putInt(ID_RESULT, Result.PACKAGE_SUCCESS.getInt());
            editor.commit();

            if (firmwareUpdateFlag) {
                firmwareUpdateResult = doFirmwareUpdate();
                if (firmwareUpdateResult == Result.PACKAGE_SUCCESS) {
                    panelRebootFlag = true;
                }
            }
            if (isLuiIncluded) {
                packageInstallDialog.showRebootMessage();
            }
        }

        setShutdownAns(true);
        deleteFile(new File(OUT_FILEPATH));

        // firmwareUpdateFlag stays set here only on the success path, so this branch means the
        // apps installed but doFirmwareUpdate failed, reported as SYSTEM_ERROR with a
        // FirmwareUpdateErrorLog.
        if (firmwareUpdateFlag && firmwareUpdateResult == Result.PACKAGE_FAILED) {
            // firmware update result is failed
            deleteFile(new File(FIRMWARE_FOLDER_PATH));
            firmwareUpdateFlag = false;

            editor.putInt(ID_STATE, State.BEFORE_WRITE_LOG.getInt());
            editor.commit();
            saveAccessLog(new FirmwareUpdateErrorLog());
            notifyCheetahPrgDownloadStat(Result.PACKAGE_FAILED.getInt(), 0, Integer.toString(ErrorCode.SYSTEM_ERROR.getNumber()));

        } else if (!result.equals(Result.PACKAGE_SUCCESS)) {
            // firmware update is none. install app is failed
            editor.putInt(ID_STATE, State.BEFORE_WRITE_LOG.getInt());
            editor.commit();

            notifyCheetahPrgDownloadStat(Result.PACKAGE_FAILED.getInt(), 0, Integer.toString(err_code.getNumber()));

        } else {
            // On the reboot path the persisted state is left as it is; only the path without a
            // reboot resets it to BEFORE_UPDATE.
            if (panelRebootFlag) {
                // both of result and apk install result is success
                panelShutDown();
            } else {
                editor.putInt(ID_STATE, State.BEFORE_UPDATE.getInt());
                editor.commit();

                notifyCheetahPrgDownloadStat(
                        Result.PACKAGE_SUCCESS.getInt(), 0, "0");
            }
        }
        setHddMountState(HddMountState.MOUNTING);
        stopSelf();
    }

    /**
     * Re-enables the home key and, through an ordered broadcast, the back button, pauses one
     * second (an interruption is only logged) and then broadcasts the reboot request with this
     * package name and REBOOT_TYPE_REBOOT.
     */
    private void panelShutDown() {
        Log.i(TAG, "panelShutDown()");
        int ret = SPLoginWatchService.controlHomeKey(true);

        Log.i(TAG, "homekey true result = " + ret);

        boolean backButtonEnabled = true;
        Intent backButtontionIntent = new Intent(ACTION_FORCE_BACKBUTTON);
        backButtontionIntent.putExtra(BACK_ENABLED, backButtonEnabled);
        sendOrderedBroadcast(backButtontionIntent, null, null, null, 0, null, null);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e(TAG, "<InterruptedException>", e);
        }

        Log.i(TAG, " panelShutDown");

        Intent intent = new Intent(INTENT_REBOOT);
        intent.putExtra("APP_NAME", getPackageName());
        intent.putExtra("REBOOT_TYPE", REBOOT_TYPE_REBOOT);

        sendBroadcast(intent);
    }

    /**
     * Modifies the stored entry when the product ID was already installed before this run,
     * otherwise adds it, then broadcasts an install status change with a panel reboot type; errors
     * are logged and not passed on.
     */
    private void updateAppInfo(CheetahApplicationInfo targetPackageAppInfo) {

        ISdkActivationLogger logger = new ServerInstallLogger();
        CheetahApplicationInfoDocument appInfoDoc = new CheetahApplicationInfoDocument(
                logger);
        try {
            if (installedAppInfoMap.containsKey(targetPackageAppInfo.getProductID())) {
                Log.i(TAG, "modify app info:" + targetPackageAppInfo.getProductID());
                appInfoDoc.modifyCheetahApplicationInfo(targetPackageAppInfo);
            } else {
                Log.i(TAG, "add app info:" + targetPackageAppInfo.getProductID());
                appInfoDoc.addCheetahApplicationInfo(targetPackageAppInfo);
            }
            ApplicationStatusChangeNotifierUtil.sendNotifyStateChangedBroadcast(
                    ApplicationStatusChangeNotifierUtil.ActionType.INSTALL,
                    ApplicationStatusChangeNotifierUtil.RebootType.PANEL,
                    targetPackageAppInfo.getProductID(), this);
        } catch (IOException e) {
            Log.e(TAG, "<IOException>", e);
        } catch (Exception e) {
            Log.e(TAG, "<IOException>", e);
        }
    }

    /**
     * Copies M2a_System.zip from src to dest under the tmp_ name in one FileChannel.transferTo
     * call, creating dest when missing; a null path or any copy error becomes a plain IOException.
     */
    private void copyFirmwareFile(String src, String dest) throws IOException {

        if (src == null || dest == null) {
            Log.w(TAG, "[Error] copyFirmwareFile: path is null");
            throw new IOException();
        }
        File destDir = new File(dest);
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        FileChannel srcChannel = null;
        FileChannel destChannel = null;
        try {
            try {
                inputStream = new FileInputStream(src + "/" + FIRMWARE_FILE_NAME);
                outputStream = new FileOutputStream(dest + TMP_FIRMWARE_FILE_NAME);
                srcChannel = inputStream.getChannel();
                destChannel = outputStream.getChannel();
                srcChannel.transferTo(0, srcChannel.size(), destChannel);
            } catch (Exception e) {
                Log.w(TAG, "[Error] Firmware File Copy Fail", e);
                throw new IOException();
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (srcChannel != null) {
                srcChannel.close();
            }
            if (destChannel != null) {
                destChannel.close();
            }
        }
    }

    /**
     * Walks directories recursively and deletes each regular file found, logging each result; the
     * directories themselves remain, and any exception during the walk is logged only.
     */
    private void deleteFile(File file) {
        try {
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] filelists = file.listFiles();
                    for (int i = 0; i < filelists.length; i++) {
                        deleteFile(filelists[i]);
                    }
                } else {
                    if (!file.delete()) {
                        Log.e(TAG, "failed to delete " + file.getPath());
                    } else {
                        Log.d(TAG, file.getPath() + " is deleted");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "<Exception>", e);
        }
    }

    /**
     * Creates the recovery command file, writes the --update_package option naming the firmware
     * copy, then reads the first line of the sysfs file chosen by SDK level. Any I/O failure
     * returns PACKAGE_FAILED.
     */
    private Result doFirmwareUpdate() {
        Result result = Result.PACKAGE_FAILED;
        Log.d(TAG, "firmwareUpdate");
        // set as Recovery Mode
        File rfuCommandFile = new File(RFU_COMMAND_FILEPATH);
        File sysfs;
        String sysfsValue;
        if (Build.VERSION.SDK_INT >= G2_BUILD_VERSION) {
            sysfs = new File(SYSFS_FILEPATH_G2);
        } else {
            sysfs = new File(SYSFS_FILEPATH);
        }

        FileWriter commandWriter = null;
        FileReader sysfsReader = null;
        BufferedReader sysfsBuffered = null;

        try {
            rfuCommandFile.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "<IOException>", e);
            return Result.PACKAGE_FAILED;
        }
        try {
            try {
                String setPath = "--update_package="
                        + "/cache/recovery/package_install/tmp_M2a_System.zip";
                commandWriter = new FileWriter(rfuCommandFile);
                commandWriter.write(setPath);
            } catch (IOException e) {
                Log.e(TAG, "<IOException>", e);
                return Result.PACKAGE_FAILED;
            }
        } finally {
            if (commandWriter != null) {
                try {
                    commandWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "<IOException>", e);
                }
            }
        }
        try {
            try {
                sysfsReader = new FileReader(sysfs);
                sysfsBuffered = new BufferedReader(sysfsReader);
                sysfsValue = sysfsBuffered.readLine();
            } catch (IOException e) {
                Log.e(TAG, "<IOException>", e);
                return Result.PACKAGE_FAILED;
            }
        } finally {
            try {
                if (sysfsBuffered != null) {
                    sysfsBuffered.close();
                }
                if (sysfsReader != null) {
                    sysfsReader.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "<IOException>", e);
            }
        }

        Log.i(TAG, "rfu:sysfs =" + sysfsValue);
        // Only an exact "0" counts as success and sends the update-start notice; any other text
        // gives PACKAGE_FAILED.
        if (sysfsValue.equals("0")) {
            result = Result.PACKAGE_SUCCESS;
            notifyCheetahPrgUpdateStart();
        } else {
            result = Result.PACKAGE_FAILED;
        }

        return result;
    }

    private void notifyCheetahPrgUpdateStart() {

        Thread cheetahPrgUpdateStart = new CheetahPrgUpdateStart();
        cheetahPrgUpdateStart.start();
    }

    private void notifyCheetahPrgDownloadStat(int stat, int percentage,
            String err_code) {

        Thread cheetahPrgDownloadStat = new CheetahPrgDownloadStat(stat,
                percentage, err_code);
        cheetahPrgDownloadStat.start();
    }

    public static State getCurrentState() {
        return currentState;
    }

    /**
     * Records the old value as previousState before replacing it and logs the transition; static,
     * so it affects every instance.
     */
    public static void setCurrentState(State currentState) {
        setPreviousState(PackageInstallService.currentState);
        PackageInstallService.currentState = currentState;
        Log.i(TAG, getPreviousState().name() + " -> "
                + getCurrentState().name());
    }

    public static State getPreviousState() {
        return previousState;
    }

    public static void setPreviousState(State previousState) {
        PackageInstallService.previousState = previousState;
    }

    /**
     * hddMountState is changed from receivers, onPostExecute and onStartCommand; these accessors
     * synchronize on the service instance.
     */
    public synchronized void setHddMountState(HddMountState status) {
        this.hddMountState = status;
    }

    public synchronized HddMountState getHddMountState() {
        return this.hddMountState;
    }

    private int mode;

    /**
     * Maps the update mode to an access-log label: 5 gives "sd-update", 4 or 6 give "remote", and
     * anything else, -1 included, gives an empty string.
     */
    static String getMode(int mode) {
        String retVal = "";
        switch (mode) {
        case 5:
            retVal = "sd-update";
            break;
        case 4:
        case 6:
            retVal = "remote";
            break;
        case -1:
        default:
            break;
        }
        return retVal;
    }

    /**
     * Writes one JSON file per call under the app data folder, named by the current milliseconds,
     * creating the folder when missing; two calls in the same millisecond use the same name and
     * the later write replaces the earlier. Open and close errors are logged only.
     */
    public void saveAccessLog(FirmUpdateLog log){

        String directoryPath = getApplicationInfo().dataDir
                + "/" + ACCESS_LOG_DIR_PATH;
        String filename = System.currentTimeMillis() + ".dat";
        File accessLogDirectory = new File(directoryPath);

        if(!accessLogDirectory.exists()){
            accessLogDirectory.mkdirs();
        }
        LogFormat logformat = log.getAccessLogFormat();
        Gson gson = new Gson();
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        JsonWriter jsw = null;
        try {

            fos = new FileOutputStream(directoryPath + "/"
                    + filename);
            osw = new OutputStreamWriter(fos);
            jsw = new JsonWriter(osw);
            gson.toJson(logformat, logformat.getClass(), jsw);

            Log.i(TAG, "save access log. filename = "+ filename);
        } catch (FileNotFoundException e) {
            Log.e(TAG,"<FileNotFoundException>" , e);
        } finally {
            try {
                if(jsw != null){
                    jsw.close();}
                if(osw != null){
                    osw.close();}
                if (fos != null){
                    fos.close();}

            } catch (IOException e) {
                Log.e(TAG, "<IOException>",e);
            }
        }
    }

    /**
     * Fills version fields only when fwuCompoMap, pm and installedAppInfoMap are all set; previous
     * version and parts number come from installedAppInfoMap or are "none", new ones from
     * compo.txt by truncated module ID.
     */
    private class InstallResultSuccessLog extends FirmUpdateLog {
        private static final long serialVersionUID = 1L;

        public InstallResultSuccessLog(String moduleId, String productId) {
            setAccFairUpdateModuleName(moduleId);
            setAccFairResult("success");

            if (fwuCompoMap != null && pm != null && installedAppInfoMap != null) {
                if (installedAppInfoMap.containsKey(productId)) {
                    setAccFairPreVersion(installedAppInfoMap.get(productId).getVersion());
                    setAccFairPrePartsNumber(installedAppInfoMap.get(productId).getPiecemark());
                } else {
                    setAccFairPreVersion("none");
                    setAccFairPrePartsNumber("none");
                }
                ComponentInfo targetComponentInfo = fwuCompoMap.get(truncateModuleId(moduleId));
                setAccFairNewVersion(targetComponentInfo.getVersion());
                setAccFairNewPartsNumber(targetComponentInfo.getPieceMark());
                setAccFairUpdateMode(getMode(mode));
            }

        }
    }

    /**
     * Same field filling as InstallResultSuccessLog, with result "ng-other" and the error value of
     * the given code.
     */
    private class InstallResultErrorLog extends FirmUpdateLog {
        private static final long serialVersionUID = 1L;

        public InstallResultErrorLog(ErrorCode code, String moduleId, String productId) {
            setAccFairUpdateModuleName(moduleId);
            setAccFairResult("ng-other");
            setAccFairUpdateErrCode(code.getValue());

            if (fwuCompoMap != null && pm != null && installedAppInfoMap != null) {
                if (installedAppInfoMap.containsKey(productId)) {
                    setAccFairPreVersion(installedAppInfoMap.get(productId).getVersion());
                    setAccFairPrePartsNumber(installedAppInfoMap.get(productId).getPiecemark());
                } else {
                    setAccFairPreVersion("none");
                    setAccFairPrePartsNumber("none");
                }

                ComponentInfo targetComponentInfo = fwuCompoMap.get(truncateModuleId(moduleId));
                setAccFairNewVersion(targetComponentInfo.getVersion());
                setAccFairNewPartsNumber(targetComponentInfo.getPieceMark());
                setAccFairUpdateMode(getMode(mode));
            }

        }
    }

    /**
     * Previous parts number and version come from Build.DISPLAY split at its last underscore, so
     * "X_1.2" gives "X" and "1.2"; new values come from the M2a_System compo entry when compo.txt
     * was read.
     */
    private class FirmwareUpdateErrorLog extends FirmUpdateLog {
        private static final long serialVersionUID = 1L;

        public FirmwareUpdateErrorLog() {
            String tmp_id;
            String currentVersion = Build.DISPLAY;
            String tmp_version;
            int lastIndex = currentVersion.lastIndexOf("_");
            if (lastIndex > 0) {
                tmp_id = currentVersion.substring(0, lastIndex);
                tmp_version = currentVersion.substring(lastIndex + 1);
            } else {
                tmp_id = "";
                tmp_version = currentVersion;
            }

            setAccFairResult("ng-other");
            setAccFairUpdateErrCode(ErrorCode.SYSTEM_ERROR.getValue());
            setAccFairUpdateModuleName(LogWriterUtil.createFirmwareModuleIdForAccessLog());
            setAccFairUpdateMode(getMode(mode));
            if (fwuCompoMap != null){
                ComponentInfo targetComponentInfo = fwuCompoMap.get(FIRMWARE_MODULEID);
                setAccFairNewVersion(targetComponentInfo.getVersion());
                setAccFairNewPartsNumber(targetComponentInfo.getPieceMark());
            }
            setAccFairPrePartsNumber(tmp_id);
            setAccFairPreVersion(tmp_version);
        }
    }

    /**
     * Used for failures not tied to one app, so only result, error value and mode are filled.
     */
    private class PreInstallOtherErrorLog extends FirmUpdateLog {
        private static final long serialVersionUID = 1L;

        public PreInstallOtherErrorLog(ErrorCode code) {
            setAccFairResult("ng-other");
            setAccFairUpdateErrCode(code.getValue());
            setAccFairUpdateMode(getMode(mode));
        }
    }

    /**
     * Registers the uninstall-result receiver before sending the ordered uninstall broadcast;
     * UninstallReceiver is that broadcast's final receiver, and the outcome arrives later at
     * UninstallResultReceiver, which starts installLui.
     */
    private void unInstallLui() {
        Log.i(TAG, "unInstallLui() start");
        Intent uninstallIntent = LegacyUIUpdateUtil.createLuiUninstallIntent();
        UninstallReceiver uninstallreceiver = new UninstallReceiver();
        mUninstallResultReceiver = new UninstallResultReceiver();
        IntentFilter uninstallIntentFilter = new IntentFilter("com.android.packageinstaller.REMOTE_UNINSTALL_RESULT");
        registerReceiver(mUninstallResultReceiver, uninstallIntentFilter);

        sendOrderedBroadcast(uninstallIntent, null, uninstallreceiver, null, 0, null, null);
    }

    /**
     * Sends the install request for the LUI APK from target after removing the uninstall receiver;
     * the request carries only the URI and file, and its result arrives at the same
     * InstallResultReceiver as the other apps.
     */
    private void installLui() {
        Log.i(TAG, "installLui() start");
        if (mUninstallResultReceiver != null) {
            unregisterReceiver(mUninstallResultReceiver);
            mUninstallResultReceiver = null;
        }
        Intent sendIntent = new Intent(ACTION_INSTALL_FROM_SD);
        File apkFile = target.get(LEGACY_UI_MODULE_ID).getAppFile();
        Uri uri = Uri.fromFile(apkFile);
        Log.i(TAG, "Install:main  Uri:" + uri.toString());

        sendIntent.putExtra("INSTALL_APP_URI",uri);
        sendIntent.putExtra("FILE_PATH",apkFile);
        if (installResultReceiver == null) {
            installResultReceiver = new InstallResultReceiver();

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.android.packageinstaller.INSTALL_RESULT");

            registerReceiver(installResultReceiver, filter);
        }

        sendBroadcast(sendIntent);
    }

    /**
     * Final receiver of the ordered uninstall broadcast; only logs how many packages were
     * accepted, 0 when the extra is absent.
     */
    private class UninstallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle result = intent.getExtras();
            if (result != null){
                int num = result.getInt("REQ_ACCEPTED_PKG_NUM", 0);
                Log.i(TAG, "UninstRcv num:" + String.valueOf(num));
            } else {
                Log.w(TAG, "UninstRcv: result is null");
            }
        }
    }

    private class UninstallResultReceiver extends BroadcastReceiver {
            private static final String INTENT_UNINSTALL_RESULT_KEY = "UNINSTALL_RESULT";
            private static final String UNINSTALL_RESULT_SUCCESS = "ALL";
            private static final String UNINSTALL_RESULT_FAILED = "NONE";
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "UninstallResultReceiver onReceive()");
            Bundle result = intent.getExtras();
            if (result != null) {
                // Only "ALL" counts as success, and a missing key reads as "NONE". Removing the
                // LUI entry from installedAppInfoMap makes updateAppInfo add the reinstalled app
                // instead of modifying it.
                String uninstallResult = result.getString(INTENT_UNINSTALL_RESULT_KEY, UNINSTALL_RESULT_FAILED);
                if (UNINSTALL_RESULT_SUCCESS.equals(uninstallResult)) {
                    String productId = null;
                    for (Map.Entry<String, CheetahApplicationInfo> info : installedAppInfoMap.entrySet()) {
                        if (LEGACY_UI_MODULE_ID.equals(info.getValue().getModuleID())) {
                            productId = info.getValue().getProductID();
                            break;
                        }
                    }
                    if (productId != null) {
                        installedAppInfoMap.remove(productId);
                    }
                } else {
                    Log.e(TAG, "lui uninstall failed. result = " + uninstallResult);
                }
            } else {
                Log.e(TAG, "lui uninstall failed. result == null");
            }
            // installLui runs whether the uninstall succeeded or not.
            installLui();
        }
    }
}
