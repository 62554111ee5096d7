/*
 * Runs as a background service that compares the installed version of the package named by
 * LEGACY_UI_PACKAGE_NAME with the version a CatsClient server reports, downloads the newer file
 * and asks the system package installer to install it. Control passes from onStartCommand to a
 * retry thread that fetches LuiMachineInfo, then back to the main thread through the Handler for
 * the version and permission checks. Next come an optional operation-type check, a second retry
 * thread that downloads the file, and doInstall, whose outcome arrives through
 * InstallResultReceiver. An "sp_command_req" bundle on the start intent selects the forced mode,
 * which reports start and finish to the server and chains into a movie download whose result
 * broadcast ends the run. Two flags are shared with the receivers: the volatile shutdownOkAnswered
 * is polled by each worker loop and result task so the service stops after a shutdown is agreed,
 * and isShutdownNg makes it refuse shutdown while an install is under way.
 */
package jp.co.velralio.advop.installer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.LuiMachineInfo;
import jp.co.velralio.advop.cats.resources.OpeTypeAction;

public class ApkUpdateService extends Service {

    private static final String        TAG = "Inst:ApkUpdtSrv";

    /**
     * Number of attempts, not extra retries, made by NotifyLuiUpdateTask, FetchOpeTypeAction and
     * sendForceLuiDownloadResult; with 2, each server call is tried at most twice, back to back
     * with no pause.
     */
    public static final int    CATS_ACCESS_RETRY_LIMIT = 2;
    /**
     * Read timeout in milliseconds passed to CatsClient: 30 * 1000 = 30000 ms, that is 30 seconds.
     */
    public static final int    CATS_READ_TIME = 30 * 1000;

    private static final String INTENT_ACTION_LEGACY_UI_SHUTDOWN = "jp.co.velralio.advop.legacy.Shutdown";

    private static final String LEGACY_UI_PACKAGE_NAME = "jp.co.velralio.advop.legacy";
    private static final String LEGACY_UI_SERVICE_MAIN_NAME = "jp.co.velralio.advop.legacy.ServiceMain";

    /**
     * Codes shown by showUpdateFailed: E1 when the downloaded file is absent, E2 plus the
     * installer code when the install fails, for example "E2(-1)", and E3 when the movie download
     * fails.
     */
    private static final String ERROR_CODE_E1 = "E1";
    private static final String ERROR_CODE_E2 = "E2";
    private static final String ERROR_CODE_E3 = "E3";

    private static final String EXTENSION_APK = ".apk";
    /**
     * A server file name ending in .bin is saved with .apk in its place; see
     * handleLegacyUiInfoResult.
     */
    private static final String EXTENSION_BIN = ".bin";

    /**
     * Bit tested in OpeTypeAction.getSetting(); when set, a normal (non-forced) download is
     * skipped.
     */
    private static final int   LUI_DOWNLOAD_DISAVAILAVLE = 8;

    /**
     * Only the first character of this file is used; '1' turns updates off in isChangeAvailable.
     */
    private static final String SERVICE_LOGIN_ENABLE_FILE_PATH
        = "/ricoh/service_mode_info.txt";

    /**
     * Created with no Looper argument, so it is bound to the thread that builds the service (the
     * main thread); the worker threads post their results here so they run alongside the receivers
     * and AsyncTask callbacks.
     */
    private final Handler      handler = new Handler();

    /**
     * Set once the info thread is running; later onStartCommand calls then neither restart the
     * flow nor replace mSpCommandBundle, and a forced request arriving meanwhile is answered with
     * failure.
     */
    private boolean apkUpdateStarted = false;

    private ApkUpdateDialogUtils apkUpdateServiceViewUtils = null;

    /**
     * Written by InstallResultReceiver just before handleInstallResult reads it; installErrorCode
     * keeps the installer's code from the most recent failure.
     */
    private boolean isInstallSuccess = false;
    private int installErrorCode = 0;

    /**
     * Server file name after the .bin to .apk rewrite; ApkFileDataRequestThread saves the download
     * as updateFilesDir/updateFileName.
     */
    private String updateFileName = null;
    private File updateFilesDir = null;

    private BroadcastReceiver          systemModeAskBroadcastReceiver
                                                          = new SystemModeAskBroadcastReceiver();

    private BroadcastReceiver          mMovieDownloadResultReceiver
                                                          = new MovieDownloadResultReceiver();

    /**
     * Volatile because the main-thread SuppressAskBroadcastReceiver writes it while the worker
     * threads read it in their loops; the shown code sets it to true and never back to false.
     */
    private volatile boolean           shutdownOkAnswered = false;
    /**
     * True from the moment the shutdown broadcast is sent until the install (or, in forced mode,
     * the movie download) result is handled; while true, SuppressAskBroadcastReceiver answers
     * shutdown asks with false.
     */
    private boolean                    isShutdownNg       = false;
    private static final String ACTION_LUI_AUTO_UPDATE_COMPLETED
            = "jp.co.velralio.advop.installer.action.LUI_AUTO_UPDATE_COMPLETED";


    private BroadcastReceiver          suppressAskBroadcastReceiver
                                                          = new SuppressAskBroadcastReceiver();

    InstallResultReceiver              resultReceiver     = null;

    /**
     * Static so isVisibleLuiUpdateDialog can answer without an instance; set in
     * startLuiDataDownload and cleared in LocalDialogUtils.hideAlert.
     */
    private static boolean isVisbleLuiDialog = false;

    private static final String ACTION_MOVIE_DOWNLOAD_REQUEST =
            "jp.co.velralio.advop.errordisplay.MOVIE_DOWNLOAD_REQUEST";

    private static final String ACTION_MOVIE_DOWNLOAD_RESULT =
            "jp.co.velralio.advop.errordisplay.MOVIE_DOWNLOAD_RESULT";

    /**
     * Non-null means forced mode (see isForceLuiDownload); its kind, reqid, spno, spsubno and data
     * values are echoed back to the server by sendForceLuiDownloadResult.
     */
    private Bundle mSpCommandBundle = null;

    /**
     * Static and so shared by every instance; each listener hears when the update dialog is shown
     * and hidden.
     */
    private static List<LuiDisplayListener> luiListeners = new ArrayList<LuiDisplayListener>();

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven only by startService intents.
        return null;
    }

    @Override
    public void onCreate()
    {
        ApkUpdateUtils.putInfoLog(ApkUpdateService.class.getSimpleName() + "#onCreate");

        // The subclass is used so that hiding the dialog also broadcasts completion and tells the
        // listeners.
        apkUpdateServiceViewUtils = new LocalDialogUtils(this);

        // These three receivers are unregistered unconditionally in onDestroy, so they must be
        // registered here; the install result receiver is registered later and only on demand in
        // doInstall.
        registerSystemModeAskBroadcastReceiver();

        registerSuppressAskBroadcastReceiver();

        registerMovieDownloadResultReceiver();

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ApkUpdateUtils.putInfoLog(ApkUpdateService.class.getSimpleName() + "#onStartCommand");

        // The intent can be null when the system restarts the service; a null bundle then means a
        // normal, non-forced run.
        Bundle reqBundle = (intent != null) ? intent.getBundleExtra("sp_command_req") : null;

        // A forced request during a running update is refused: the new bundle is swapped in so
        // sendForceLuiDownloadResult reads its ids, then the running one is restored. The swap
        // back is safe at once because that method copies the values into locals before starting
        // its thread.
        if(reqBundle != null && apkUpdateStarted) {
            Bundle runningBundle = mSpCommandBundle;
            mSpCommandBundle = reqBundle;
            sendForceLuiDownloadResult(false);
            mSpCommandBundle = runningBundle;
        }

        if (!apkUpdateStarted) {
            // Only a fresh run takes the new bundle, so a request that arrives mid-run never
            // changes the running mode.
            mSpCommandBundle = reqBundle;
            // Make files dir
            updateFilesDir = getDir("updatefiles", MODE_WORLD_READABLE);
            ApkUpdateUtils.putDebugLog("updateFilesDir:" + updateFilesDir.getAbsolutePath());

            // Delete update files
            deleteUpdateFiles();

            // Nothing is done unless the target package is installed; otherwise a forced request
            // is answered with failure and the service stops.
            if(isLegacyUiInstalled()) {
                // Forced mode first tells the server an update is starting; apkUpdateStarted is
                // set only after that succeeds, in NotifyLuiUpdateTask.onPostExecute.
                if(isForceLuiDownload()) {
                    new NotifyLuiUpdateTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Start
                    startApkInfoRequestThread();
                    apkUpdateStarted = true;
                }
            } else {
                if(isForceLuiDownload()) {
                    sendForceLuiDownloadResult(false);
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent, which is the only
     * case that yields false.
     */
    private boolean isLegacyUiInstalled() {
        boolean ret = true;
        PackageManager pm = getPackageManager();
        try {
            pm.getPackageInfo(LEGACY_UI_PACKAGE_NAME, 0);
        } catch(PackageManager.NameNotFoundException e) {
            ret = false;
        }
        ApkUpdateUtils.putInfoLog(getClass().getSimpleName());
        return ret;
    }

    @Override
    public void onDestroy() {
        ApkUpdateUtils.putInfoLog(ApkUpdateService.class.getSimpleName() + "#onDestroy");

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which is why the install receiver goes through a null-checked helper and the
        // other three, registered in onCreate, are removed directly.
        unregisterSystemModeAskBroadcastReceiver();

        unregisterSuppressAskBroadcastReceiver();

        unregisterInstallResultBroadcastReceiver();

        unregisterMovieDownloadResultReceiver();

        apkUpdateStarted = false;
        super.onDestroy();
    }

    // SystemMode
    private void registerSystemModeAskBroadcastReceiver() {
        ApkUpdateUtils.putDebugLog(ApkUpdateService.class.getSimpleName() + "#registerSystemModeAskBroadcastReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK");
        intentFilter.addAction("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_ASK");

        registerReceiver(systemModeAskBroadcastReceiver, intentFilter);
    }

    private void unregisterSystemModeAskBroadcastReceiver() {
        ApkUpdateUtils.putDebugLog(ApkUpdateService.class.getSimpleName() + "#unregisterSystemModeAskBroadcastReceiver");
        unregisterReceiver(systemModeAskBroadcastReceiver);
    }

    private void unregisterInstallResultBroadcastReceiver() {
        ApkUpdateUtils.putDebugLog(ApkUpdateService.class.getSimpleName() + "#unregisterInstallResultBroadcastReceiver");
        // Registered only once doInstall has run; resetting to null makes a second call do
        // nothing.
        if(resultReceiver != null) {
            unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
    }

    private void startApkInfoRequestThread() {
        ApkInfoRequestThread reqThread = new ApkInfoRequestThread();
        reqThread.start();
        return;
    }

    /**
     * Asks CatsClient.getLuiMachineInfo with a 20 s read timeout until it returns non-null.
     * Because count starts at 0 and the loop runs while count <= 3, there are up to four attempts,
     * each failure followed by a 5 s sleep, the last one included. The result, possibly null, is
     * posted to the main thread.
     */
    class ApkInfoRequestThread extends Thread {
        // 3 time Retry
        private static final int    MAX_RETRY_COUNT = 3;
        // CATS Access Timeout
        private static final int    READ_TIME       = 20 * 1000;
        // Sleep Millisecond
        private static final int    INTERVAL        = 5 * 1000;

        // Retry Count
        private int                 count           = 0;

        public ApkInfoRequestThread() {
            super("ApkInfoRequest");
        }

        public void run() {
            ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#run Start");
            LuiMachineInfo luiMachineInfo = null;
            CatsClient catsClient = new CatsClient(READ_TIME);

            while (count <= MAX_RETRY_COUNT) {
                // Checked at the top of each attempt so the service stops rather than carrying on
                // once a shutdown has been agreed; stop() is synchronized because it is called
                // from this worker thread.
                if (shutdownOkAnswered) {
                    ApkUpdateUtils.putDebugLog("stop service by shutdown");
                    ApkUpdateService.this.stop();
                    return;
                }

                try {
                    // Obtain the info
                    luiMachineInfo = catsClient.getLuiMachineInfo();

                    // A null answer counts as a failure, exactly like an exception.
                    if (luiMachineInfo != null) {
                        break;

                    } else {
                        ApkUpdateUtils.putErrorLog("luiMachineInfo");
                    }
                } catch (Exception ex) {
                    ApkUpdateUtils.putErrorLog(Log.getStackTraceString(ex));
                }

                count++;

                // An interrupted sleep is only logged; the loop goes on to the next attempt.
                try {
                    Thread.sleep(INTERVAL);

                } catch (InterruptedException ex) {
                    ApkUpdateUtils.putErrorLog(Log.getStackTraceString(ex));
                }
            }

            // Posted even when all attempts failed; isVersionUpNeed treats null as "no update".
            handler.post(new ApkInfoResultTask(luiMachineInfo));
            ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#run End");
        }
    };

    /**
     * Runs on the main thread; the shutdown flag is checked again because it may have been set
     * between the post and this run.
     */
    class ApkInfoResultTask implements Runnable {

        private LuiMachineInfo luiMachineInfo = null;

        public ApkInfoResultTask(LuiMachineInfo info) {
            luiMachineInfo = info;
        }

        public void run() {
            if (shutdownOkAnswered) {
                ApkUpdateUtils.putDebugLog("stop service by shutdown");
                stop();
                return;
            }
            handleLegacyUiInfoResult(luiMachineInfo);
        }
    }

    // Receive the result of the acquisition of Legacy UI information
    private void handleLegacyUiInfoResult(LuiMachineInfo luiMachineInfo) {
        ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName()
                + "#handleLegacyUiInfoResult");

        // isVersionUpNeed returns false for null info, so the short-circuit keeps getFileName from
        // being called on null. Example rename: "ui_2.bin" loses its last 4 characters to give
        // "ui_2", then becomes "ui_2.apk".
        if (isVersionUpNeed(luiMachineInfo) && isChangeAvailable()) {
            // The version of Legacy UI is different from the version of the current
            String newName = luiMachineInfo.getFileName();
            if(newName != null && newName.endsWith(EXTENSION_BIN)) {
                ApkUpdateUtils.putDebugLog("rename before name:" + newName);

                newName = newName.substring(0, newName.length() - EXTENSION_BIN.length());
                newName += EXTENSION_APK;
                ApkUpdateUtils.putDebugLog("rename after name:" + newName);
            }

            updateFileName = newName;
            // A normal run first asks the server for the operation type, which may veto the
            // download; a forced run downloads straight away.
            if(!isForceLuiDownload()) {
               new FetchOpeTypeAction().execute();
            } else {
                startLuiDataDownload();
            }

        } else {
            ApkUpdateUtils.putInfoLog("Do not update apk");

            // In forced mode the movie download is still requested even when no package update is
            // needed.
            if(isForceLuiDownload()) {
                requestMovieDownload();

            } else {
                stopSelf();
            }
        }
    };

    /**
     * Shows the dialog and notifies listeners before the download thread starts, so the dialog is
     * up for the whole download and install.
     */
    private void startLuiDataDownload() {
        apkUpdateServiceViewUtils.showDialog();

        isVisbleLuiDialog = true;
        for (LuiDisplayListener listener : luiListeners) {
            listener.notifyLuiUpdateDisplayOn();
        }
        startApkFileDataRequestThread();
    }

    /**
     * Returns true only when all five fields are non-blank and update_exec is not 0, and then only
     * if the installed versionName differs from partNo + "_" + version or the package is missing.
     * Example: partNo "A10" and version "2.0" give "A10_2.0"; an installed "A10_1.9" yields true.
     * Exact string comparison means any difference, a lower version included, triggers an update.
     */
    private boolean isVersionUpNeed(LuiMachineInfo luiMachineInfo) {
        ApkUpdateUtils
                .putDebugLog(this.getClass().getSimpleName() + "#isVersionUpNeed");

        boolean result = false;

        if (luiMachineInfo == null) {
            ApkUpdateUtils.putErrorLog("luiMachineInfo is null");

        } else {
            // Get the elements of information
            String packageName = luiMachineInfo.getPackageName();
            String partNo = luiMachineInfo.getPartNo();
            String version = luiMachineInfo.getVersion();
            String fileName = luiMachineInfo.getFileName();
            String archiveType = luiMachineInfo.getArchiveType();
            Integer execute = luiMachineInfo.getUpdateExec();

            // Check the validity of the information
            if (execute != null) {
                ApkUpdateUtils.putErrorLog("update_exec = " + execute);

                // Unboxing is reached only after the null check; a null update_exec is logged but
                // does not block the update.
                if (execute == 0) {
                    return result;
                }
            } else {
                ApkUpdateUtils.putErrorLog("update_exec = null");
            }

            if (!validateParam(partNo)) {
                ApkUpdateUtils.putErrorLog("partNo is not validate");

            } else if (!validateParam(version)) {
                ApkUpdateUtils.putErrorLog("version is not validate");

            } else if (!validateParam(packageName)) {
                ApkUpdateUtils.putErrorLog("packageName is not validate");

            } else if (!validateParam(fileName)) {
                ApkUpdateUtils.putErrorLog("fileName is not validate");

            } else if (!validateParam(archiveType)) {
                ApkUpdateUtils.putErrorLog("archiveType is not validate");

            } else {
                ApkUpdateUtils.putDebugLog("packageName is " + packageName);
                ApkUpdateUtils.putDebugLog("partNo is " + partNo);
                ApkUpdateUtils.putDebugLog("version is " + version);
                ApkUpdateUtils.putDebugLog("fileName is " + fileName);
                ApkUpdateUtils.putDebugLog("archiveType is " + archiveType);

                // Compare the installed version with the machine version
                try {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(
                            packageName, 0);
                    String luiVersionMachine = partNo + "_" + version;

                    if(packageInfo.versionName != null) {
                        ApkUpdateUtils.putDebugLog("CurrentLegacyUiVersion:"
                            + packageInfo.versionName);
                    } else {
                        ApkUpdateUtils.putDebugLog("CurrentLegacyUiVersion:null");
                    }
                    ApkUpdateUtils.putDebugLog("MachineLegacyUiVersion:"
                        + luiVersionMachine);

                    // equals returns false for a null versionName, so an installed package with no
                    // versionName is always updated.
                    if ( !luiVersionMachine.equals(packageInfo.versionName)) {
                        result = true;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    // The case that can not grasp the version information destination
                    ApkUpdateUtils.putErrorLog(Log.getStackTraceString(e));
                    // A package that cannot be found is treated as needing the update.
                    result = true;
                }
            }
        }
        return result;
    }

    private boolean validateParam(String param) {

        // Rejects null and whitespace-only strings: "  " trims to length 0.
        return (param != null && param.trim().length() != 0);
    }

    /**
     * Returns false only when the file exists, at least one character is read and the first is
     * '1'. A missing file, a read error or an empty file (read returns -1, so max stays below 1)
     * all leave updates allowed.
     */
    private boolean isChangeAvailable() {
        ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName()
                + "#ischangeAvailable");

        boolean result = true;
        File file = new File(SERVICE_LOGIN_ENABLE_FILE_PATH);
        // Long enough to read the first char
        char[] buff = new char[20];
        int max = 0;

        FileReader fr = null;
        if (file.exists()) {
            try {
                fr = new FileReader(file);
                max = fr.read(buff);
            } catch (FileNotFoundException ex) {
                ApkUpdateUtils.putErrorLog(Log.getStackTraceString(ex));
            } catch (IOException ex) {
                ApkUpdateUtils.putErrorLog(Log.getStackTraceString(ex));
            } finally {
                if (fr != null) {
                    try {
                        fr.close();
                    } catch (IOException ex) {
                        ApkUpdateUtils.putErrorLog(Log.getStackTraceString(ex));
                    }
                }
            }
        }

        // The value of the read, it is determined whether to change of
        // version of LegacyUI by comparing the values
        // If first character is 1, the update of Legacy UI is disabled
        if (max > 0 && buff[0] == '1') {
            result = false;
        }
        ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName()
                + "#ischangeAvailable:" + result);
        return result;
    }

    // Receive the result of the acquisition of the Legacy UI file
    class RequestApkFileDataResultTask implements Runnable {

        private File requestFileData = null;

        public RequestApkFileDataResultTask(File requestFileData) {
            this.requestFileData = requestFileData;
        }

        public void run() {
            ApkUpdateUtils.putDebugLog(getClass().getSimpleName() + "#run");
            // Receive the result processing if you receive a shutdown
            // notification (DestroyService)
            if (shutdownOkAnswered) {
                ApkUpdateUtils.putInfoLog("stop service by shutdown");
                stop();
                return;
            }

            handleRequestFileDataResult(requestFileData);
        }
    }

    private void startApkFileDataRequestThread() {
        ApkUpdateUtils.putDebugLog(getClass().getSimpleName()
                + "#startApkFileDataRequestThread");

        ApkFileDataRequestThread reqThread = new ApkFileDataRequestThread();
        reqThread.start();
        return;
    }

    // Receive the result of the acquisition of the Legacy UI file
    private void handleRequestFileDataResult(File requestFileData) {
        ApkUpdateUtils
                .putDebugLog(this.getClass().getSimpleName() + "#handleRequestFileDataResult");

        // On an existing file, the watchdog value is set and the other UI is told to shut down;
        // isShutdownNg is raised after that broadcast but before doInstall, and since the
        // receivers also run on the main thread they never see a state in between.
        if (requestFileData != null && requestFileData.exists()) {
            // Watch-Dog timeout value is changed to 1
            setWatchDogTimeout();

            // Send the shutdown request
            sendLegacyUiShutdownIntent();
            isShutdownNg = true;

            doInstall(requestFileData);

        } else {
            ApkUpdateUtils.putWarnLog("legactUiUpdateApkFile is not exists");

            // ERROR:E1
            String result = ERROR_CODE_E1;

            // The E1 path cleans the directory so no partial file is left for the next run.
            deleteUpdateFiles();

            apkUpdateServiceViewUtils.showUpdateFailed(result);

            if(isForceLuiDownload()) {
                sendForceLuiDownloadResult(false);
            }
        }
    };

    /**
     * Downloads the update file with a 60 s read timeout per attempt, up to four attempts with a 5
     * s sleep after each failure; any exception counts as a failure, and null is passed on when
     * none succeeded.
     */
    class ApkFileDataRequestThread extends Thread {

        // 3 time Retry
        private static final int    MAX_RETRY_COUNT = 3;
        // CATS Access Timeout
        private static final int    READ_TIME       = 1 * 60 * 1000;
        // Sleep Millisecond
        private static final int    INTERVAL        = 5 * 1000;

        // Retry Count
        private int                 count           = 0;

        public ApkFileDataRequestThread() {
            super("ApkFileDataRequest");
        }

        public void run() {
            ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName()
                    + "#run Start");

            // Request save file
            File requestFileData = new File(
                    updateFilesDir.getAbsolutePath() + "/" + updateFileName);

            boolean result = false;
            CatsClient catsClient = new CatsClient(READ_TIME);

            while (count <= MAX_RETRY_COUNT) {
                // If received the shutdown notification (DestroyService), stop
                // the thread
                if (shutdownOkAnswered) {
                    ApkUpdateUtils.putDebugLog("stop service by shutdown");
                    ApkUpdateService.this.stop();
                    return;
                }

                try {
                    // Get the APK
                    catsClient.getLuiMachineFile(requestFileData);
                    result = true;

                    break;
                } catch (Exception ex) {
                    ApkUpdateUtils.putErrorLog(Log.getStackTraceString(ex));
                }

                count++;

                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException ex) {
                    ApkUpdateUtils.putErrorLog(Log.getStackTraceString(ex));
                }
            }

            // Whatever may have been written to disk by failed attempts, nulling the file makes
            // the result task report E1 instead of installing it.
            if(!result) {

                // Invalid setting, if to fail
                requestFileData = null;
            }

            if(requestFileData != null) {
                ApkUpdateUtils.putDebugLog("FileName: " + requestFileData);
                ApkUpdateUtils.putDebugLog("Exists: " + requestFileData.exists());
                ApkUpdateUtils.putDebugLog("FileSize: " + requestFileData.length());
            }

            // Post the processing result
            handler.post(new RequestApkFileDataResultTask(
                    requestFileData));

            ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName()
                    + "#run End");
        }
    };

    /**
     * Set timeout value of WatchDog
     */
    private void setWatchDogTimeout() {
        File file = null;
        FileOutputStream fos = null;

        // A failure to write the value, such as a missing node or no permission, is only logged;
        // the update goes on to the shutdown and install regardless.
        file = new File("/sys/devices/platform/mfppanel_power/pwoff_delay");
        ApkUpdateUtils.putInfoLog("setWatchDogTimeout");

        try {
            fos = new FileOutputStream(file);
            fos.write("1".getBytes());
        } catch(IOException ex) {
            ApkUpdateUtils.putErrorLog(Log.getStackTraceString(ex));
        } finally {
            if(fos != null) {
                try {
                    fos.close();
                } catch(IOException ex) {
                    ApkUpdateUtils.putErrorLog(Log.getStackTraceString(ex));
                }
            }
        }
    }

    /**
     * The intent to shut down the Legacy UI
     */
    private void sendLegacyUiShutdownIntent() {
        ApkUpdateUtils.putInfoLog(getClass().getSimpleName() + "#sendLegacyUiShutdownIntent");

        // An implicit broadcast: any receiver registered for this action gets it, with no extras.
        Intent shutdownIntent = new Intent();
        shutdownIntent.setAction(INTENT_ACTION_LEGACY_UI_SHUTDOWN);

        sendBroadcast(shutdownIntent);
    }

    /**
     * Marks the file readable and executable by everyone and writable by the owner only, then
     * broadcasts an install request carrying the file Uri. The result receiver is registered
     * before the request is sent so a fast reply is not missed, and only once, so later installs
     * reuse it.
     */
    private void doInstall(File apk) {
        ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#doInstall");

        // Check the file to be installed
        ApkUpdateUtils.putDebugLog("file:" + apk.getAbsolutePath());
        ApkUpdateUtils.putDebugLog("size:" + apk.length());
        // The second arguments are ownerOnly flags: false opens read and execute to all users,
        // true keeps write to the owner; the returned booleans are only logged.
        boolean readableResult = apk.setReadable(true, false);
        ApkUpdateUtils.putDebugLog("readableResult:" + readableResult);
        boolean writableResult = apk.setWritable(true, true);
        ApkUpdateUtils.putDebugLog("writableResult:" + writableResult);
        boolean executableResult = apk.setExecutable(true, false);
        ApkUpdateUtils.putDebugLog("executableResult:" + executableResult);
        ApkUpdateUtils.putDebugLog("isFile:" + apk.isFile());
        ApkUpdateUtils.putDebugLog("isDirectory:" + apk.isDirectory());

        // Create the install request
        Intent intent = new Intent("com.android.packageinstaller.INSTALL_FROM_SD");
        Uri uri = Uri.fromFile(apk);

        ApkUpdateUtils.putInfoLog("Install:main " + " Uri:" + uri.toString());
        intent.putExtra("INSTALL_APP_URI", uri);

        // Register Broadcast Receiver
        if (resultReceiver == null) {
            resultReceiver = new InstallResultReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.android.packageinstaller.INSTALL_RESULT");
            registerReceiver(resultReceiver, filter);
        }

        // Request the installation
        sendBroadcast(intent);

    }

    /**
     * Result code 1 counts as success; a missing extra defaults to -1 and so counts as failure,
     * shown as "E2(-1)". The update files are deleted before the result is handled in either case.
     */
    class InstallResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ApkUpdateUtils.putInfoLog(this.getClass().getSimpleName() + "#onReceive");
            int ret = intent.getIntExtra("INSTALL_RESULT_CODE", -1);
            ApkUpdateUtils.putInfoLog("InstallResultReceiver ret=" + ret);
            // 1 means the installation succeeded
            if (ret == 1) {
                isInstallSuccess = true;

            } else {
                isInstallSuccess = false;
                installErrorCode = ret;
            }
            deleteUpdateFiles();
            handleInstallResult();
        }
    }


    /**
     * On success the other UI's service is started again first. Forced mode with success moves on
     * to the movie download and leaves isShutdownNg set until MovieDownloadResultReceiver clears
     * it; every other case shows the end or failure dialog and clears it here.
     */
    private void handleInstallResult() {
        ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#handleInstallResult");

        if(isInstallSuccess) {
            sendRestartLegacyUiIntent();
        }

        if(isForceLuiDownload() && isInstallSuccess) {
            requestMovieDownload();

        } else {
            if (isInstallSuccess) {
                apkUpdateServiceViewUtils.showUpdateEnd(false);
            } else {
                ApkUpdateUtils.putErrorLog("install failed");
                // ERROR:E2
                String result = ERROR_CODE_E2 + "(" + installErrorCode + ")";
                apkUpdateServiceViewUtils.showUpdateFailed(result);
            }
            isShutdownNg = false;
        }
    }

    /**
     * The answer comes back as ACTION_MOVIE_DOWNLOAD_RESULT to MovieDownloadResultReceiver,
     * registered in onCreate.
     */
    private void requestMovieDownload() {
        Log.i(TAG, "Request Movie Download");
        Intent i = new Intent(ACTION_MOVIE_DOWNLOAD_REQUEST);
        sendBroadcast(i);
    }

    // Restart intent to be sent to the Legacy UI after the installation of APK success
    private void sendRestartLegacyUiIntent() {
        ApkUpdateUtils.putInfoLog(this.getClass().getSimpleName() + "#sendRestartLegacyUiIntent");

        Intent intent = new Intent();

        // An explicit component, so the request reaches exactly that service class in that
        // package.
        intent.setClassName(LEGACY_UI_PACKAGE_NAME, LEGACY_UI_SERVICE_MAIN_NAME);

        try {
            // A SecurityException, for example when the target service is not exported, is logged
            // and the update flow carries on.
            startService(intent);

        } catch(SecurityException ex) {
            ApkUpdateUtils.putErrorLog(Log.getStackTraceString(ex));
        }
    }

    /**
     * Delete the installation package
     */
    private void deleteUpdateFiles() {
        // Called at the start of a run, after a failed download and after each install result, so
        // a downloaded file does not outlive its install attempt; each delete result is only
        // logged.
        ApkUpdateUtils.putDebugLog(this.getClass().getSimpleName() + "#deleteUpdateFiles");

        if(updateFilesDir != null) {
            File files[] = updateFilesDir.listFiles();

            for(int cnt = 0; cnt < files.length; cnt++) {
                boolean result = files[cnt].delete();
                ApkUpdateUtils.putDebugLog("delete " + files[cnt].getName() + ":" + result);
            }
        } else {
            ApkUpdateUtils.putWarnLog("updateFilesDir is null");
        }
    }

    /**
     * Answers an ordered ask broadcast: while an install is pending it writes false under this
     * package's name into the result extras, which getResultExtras(true) creates if absent.
     * Otherwise it records agreement once and hides the dialog; once agreed, later asks leave the
     * extras untouched.
     */
    class SuppressAskBroadcastReceiver extends BroadcastReceiver {
        static final String  INTENT_ACTION_SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            ApkUpdateUtils.putInfoLog(getClass().getSimpleName() + "#onReceive ansNG:"
                + isShutdownNg);

            if(!shutdownOkAnswered) {
                if(isShutdownNg) {
                    Bundle retExtras = null;
                    retExtras = getResultExtras(true);
                    retExtras.putBoolean(getPackageName(), false);

                } else {
                    // Setting this makes every worker loop and posted result task call stop() at
                    // its next check.
                    shutdownOkAnswered = true;

                    apkUpdateServiceViewUtils.hideAlert();
                }
            }
        }
    }

    private void registerSuppressAskBroadcastReceiver()
    {
        ApkUpdateUtils.putDebugLog(ApkUpdateService.class.getSimpleName() + "#registerSuppressAskBroadcastReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SuppressAskBroadcastReceiver.INTENT_ACTION_SUPPRESS_ASK);
        registerReceiver(suppressAskBroadcastReceiver, intentFilter);
    }

    private void registerMovieDownloadResultReceiver()
    {
        Log.d(TAG, "#registerMovieDownloadResultReceiver");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_MOVIE_DOWNLOAD_RESULT);
        registerReceiver(mMovieDownloadResultReceiver, intentFilter);
    }

    private void unregisterMovieDownloadResultReceiver() {
        Log.d(TAG, "unregisterMovieDownloadResultReceiver");
        unregisterReceiver(mMovieDownloadResultReceiver);
    }

    private void unregisterSuppressAskBroadcastReceiver() {
        ApkUpdateUtils.putDebugLog(ApkUpdateService.class.getSimpleName() + "#unregisterSuppressAskBroadcastReceiver");
        unregisterReceiver(suppressAskBroadcastReceiver);
    }

    /**
     * Synchronized because it is called both from worker threads and from main-thread tasks; it
     * hides the dialog, reports failure for a forced request and stops the service.
     */
    private synchronized void stop() {
        apkUpdateServiceViewUtils.hideAlert();
        if(isForceLuiDownload()) {
            sendForceLuiDownloadResult(false);
        }
        stopSelf();
    }

    private class LocalDialogUtils extends ApkUpdateDialogUtils {
        public LocalDialogUtils(Service service) {
            super(service);
        }
        @Override
        public void hideAlert() {
            Log.d(TAG + ":" + this.getClass().getSimpleName(), "hideAlert()");
            // Completion is broadcast only for normal runs that were not ended by an agreed
            // shutdown.
            if ((!isForceLuiDownload()) && (!shutdownOkAnswered)) {
                sendBroadcast(new Intent(ACTION_LUI_AUTO_UPDATE_COMPLETED));
            }

            isVisbleLuiDialog = false;
            for (LuiDisplayListener listener : luiListeners) {
                listener.notifyLuiUpdateDisplayOff();
            }

            super.hideAlert();
        }
    }

    /**
     * Package-private static view of the flag, readable without a service instance.
     */
    static boolean isVisibleLuiUpdateDialog() {
        return isVisbleLuiDialog;
    }

    public void registListener(LuiDisplayListener listener) {
        // Duplicates are not filtered, so a listener added twice is notified twice.
        luiListeners.add(listener);
    }

    public void unregistListener(LuiDisplayListener listener) {
        // List.remove(Object) removes only the first occurrence, so a listener added twice needs
        // two calls.
        if (luiListeners.contains(listener)) {
            luiListeners.remove(listener);
        }
    }

    public interface LuiDisplayListener {
        public void notifyLuiUpdateDisplayOn();

        public void notifyLuiUpdateDisplayOff();
    }

    /**
     * Tells the server an update is starting, at most CATS_ACCESS_RETRY_LIMIT times; only
     * IOException is retried. onPostExecute runs on the main thread and either starts the info
     * thread or reports failure and stops.
     */
    private class NotifyLuiUpdateTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void ... params) {
            boolean result =false;
            CatsClient catsClient = new CatsClient(CATS_READ_TIME);

            for(int i = 0; i < CATS_ACCESS_RETRY_LIMIT; i++) {
                try {
                    Log.i(TAG, "notifyLuiUpdateStart");
                    // 0: update start
                    catsClient.notifyLuiUpdate(0);
                    result = true;
                    break;
                } catch(IOException e) {
                    Log.e(TAG, "notifyLuiUpdate retry" + String.valueOf(i+1));
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(result) {
                startApkInfoRequestThread();
                apkUpdateStarted = true;
            } else {
                sendForceLuiDownloadResult(false);
                stopSelf();
            }
        }

    }

    /**
     * Reads the ids from the current bundle synchronously into final locals, which lets
     * onStartCommand swap bundles around the call. The thread then sends the finish notice and the
     * SP command reply, each up to twice and independently, so the reply is attempted even if the
     * finish notice fails; true is sent as 1, false as 0.
     */
    private void sendForceLuiDownloadResult(boolean result) {

        final int resultValue = result ? 1 : 0;
        final int kind = mSpCommandBundle.getInt("kind");
        final int reqId = mSpCommandBundle.getInt("reqid");
        final int spNo = mSpCommandBundle.getInt("spno");
        final int spSubSpNo = mSpCommandBundle.getInt("spsubno");
        final String spData = mSpCommandBundle.getString("data");
        Log.i(TAG, "sendLuiDownloadResult:" + result);

        new Thread(new Runnable() {
            @Override
            public void run() {
                CatsClient catsClient = new CatsClient(CATS_READ_TIME);
                for(int i = 0; i < CATS_ACCESS_RETRY_LIMIT; i++) {
                    try {
                        Log.i(TAG, "notifyLuiUpdateFinish");
                        // 1: update finish
                        catsClient.notifyLuiUpdate(1);
                        break;
                    } catch(IOException e) {
                        Log.e(TAG, "Can't notify to cats", e);
                    }
                }
                for(int i = 0; i < CATS_ACCESS_RETRY_LIMIT; i++) {
                    try {
                        catsClient.sendSpCommandRes(
                                kind,
                                reqId,
                                spNo,
                                spSubSpNo,
                                resultValue,
                                spData);
                        break;
                    } catch(IOException e) {
                        Log.e(TAG, "Can't notify to cats", e);
                    }
                }
            }
        }).start();
    }

    /**
     * FileNotFoundException ends the retries with null and must be caught before its superclass
     * IOException; other IOExceptions are retried up to twice. A null result lets the download go
     * ahead in determineLuiDataDownload.
     */
    private class FetchOpeTypeAction extends AsyncTask<Void, Void, OpeTypeAction> {

        @Override
        protected OpeTypeAction doInBackground(Void ... params) {
            OpeTypeAction action = null;
            CatsClient catsClient = new CatsClient(CATS_READ_TIME);

            for(int i = 0; i < CATS_ACCESS_RETRY_LIMIT; i++) {
                try {
                    action = catsClient.getOpeTypeAction();
                    break;
                } catch (FileNotFoundException e) {
                    action = null;
                    break;
                } catch(IOException e) {
                    Log.e(TAG, "IOException", e);
                }
            }

            return action;
        }

        @Override
        protected void onPostExecute(OpeTypeAction action) {
            determineLuiDataDownload(action);
        }

    }

    private boolean isForceLuiDownload() {
        return (mSpCommandBundle != null);
    }

    /**
     * With no operation type the download proceeds. Otherwise bit 8 is tested: setting 12 (8 + 4)
     * has it and stops the service, while setting 4 does not and downloads.
     */
    private void determineLuiDataDownload(OpeTypeAction opeType) {

        if(opeType == null) {
            startLuiDataDownload();

        } else {
            int setting = opeType.getSetting();
            Log.i(TAG, "opeTypeAction:setting" + opeType.toString());
            if((setting & LUI_DOWNLOAD_DISAVAILAVLE) == LUI_DOWNLOAD_DISAVAILAVLE) {
                stopSelf();

            } else {
                startLuiDataDownload();
            }
        }
    }

    /**
     * Acts only in forced mode. It reports the movie result to the server, clears isShutdownNg and
     * apkUpdateStarted so a later start begins a fresh run, and shows the end dialog or E3; a
     * missing "result" extra counts as failure. The service stops here only if the dialog
     * utility's isVisible is false.
     */
    private class MovieDownloadResultReceiver extends BroadcastReceiver {

        private static final String EXTRA_MOVIE_DOWNLOAD_RESULT = "result";

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "onReceive:action = " + intent.getAction());

            if(!isForceLuiDownload()) {
                Log.e(TAG, "Illegal cases:It does not reach if it is forced downloads");

            } else {
                boolean isOk = intent.getBooleanExtra(EXTRA_MOVIE_DOWNLOAD_RESULT, false);

                sendForceLuiDownloadResult(isOk);
                isShutdownNg = false;
                apkUpdateStarted = false;
                if(isOk) {
                    apkUpdateServiceViewUtils.showUpdateEnd(false);

                } else {
                    apkUpdateServiceViewUtils.showUpdateFailed(ERROR_CODE_E3);
                }
                if(!apkUpdateServiceViewUtils.isVisible) {
                    stopSelf();
                }
            }
        }
    }
}
