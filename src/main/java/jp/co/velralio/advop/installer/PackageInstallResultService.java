/*
 * Runs after an install step and acts on a small state machine saved under "state" in the
 * "package" shared preferences. In AFTER_UPDATE, a failed package result resets the state and
 * restarts PackageInstallService; otherwise the firmware result file is turned into a JSON access
 * log, the state becomes BEFORE_WRITE_LOG, and on success a chain (AddZooAppIconThread, launcher
 * broadcasts, the two reply receivers, CompleteFirmUpdateProcess) ends in a status report to
 * CatsClient and stopSelf. In BEFORE_WRITE_LOG, WritePackageInstallAccessLog uploads and deletes
 * the saved logs, then returns the state to BEFORE_UPDATE. While that upload runs, the offline-ask
 * receiver can refuse the request.
 */
package jp.co.velralio.advop.installer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.util.List;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.Sysconfig;
import jp.co.velralio.advop.cats.resources.Sysparam;
import jp.co.velralio.advop.cheetahlog.CheetahLogClient;
import jp.co.velralio.advop.cheetahlog.LogFormat;
import jp.co.velralio.advop.cheetahlog.Response;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.installer.PackageInstallService.Result;
import jp.co.velralio.advop.installer.PackageInstallService.State;
import jp.co.velralio.advop.installer.UtilInitUninstall.MachineConfigInfo;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;
import jp.co.velralio.advop.installer.zoo.InstallState;
import jp.co.velralio.advop.installer.zoo.PullFirmwareUpdateResultService;

public class PackageInstallResultService extends Service
{
    private static final String TAG = "Inst:PkgInstRsltSrv";
    /**
     * Directory and name of a marker file; AddZooAppIconThread treats its presence as "the Zoo
     * icon step has already run".
     */
    public static final String ZOO_ICON_FLAG_DIR = "/ricoh/installer/";
    public static final String ZOO_ICON_FLAG_FILE_NAME = "ZooIcon";

    private static final int ACCEPT = 0;
    private static final int REJECT = 1;
    /**
     * Answer given to APPLI_OFFLINE_ASK broadcasts. It holds REJECT only from the BEFORE_WRITE_LOG
     * start in onStartCommand until onPostExecute sets it back to ACCEPT.
     */
    private int appliOfflineAns = ACCEPT;

    private static final String APPLI_OFFLINE_ASK = "jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_ASK";
    /**
     * Registered once in onCreate and removed in onDestroy.
     */
    private BroadcastReceiver appliOfflineAskReceiver = null;

    /**
     * Copied from the start intent in onStartCommand and passed unchanged to
     * PackageInstallService; mode starts at 5, the same default used when the extra is missing.
     */
    private String folderPath = null;
    private int fw_num = 0;
    private int mode = 5;

    /**
     * Reloaded on every onStartCommand and later used by onPostExecute, so a start command must
     * come before the upload task touches them.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * Null means "not registered". The null checks before register and unregister keep each
     * receiver from being registered twice or unregistered twice, in CompleteFirmUpdateProcess and
     * in onDestroy alike.
     */
    private BroadcastReceiver packageIconExistanceReceiver = null;
    private BroadcastReceiver initializeLayoutResultReceiver = null;

    /**
     * Sticky broadcast action; getSysparam reads its last value without keeping a receiver
     * registered.
     */
    private static final String ACTION_STICKY_SYSPARAM = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.Sysparam";
    /**
     * Read timeout in milliseconds (30 seconds) given to every CatsClient this class creates.
     */
    private static final int CATS_READ_TIMEOUT = 30 * 1000;

    /**
     * Built while the service is constructed on the main thread, so runnables posted from
     * AddZooAppIconThread run on the main thread.
     */
    private final Handler mHandler = new Handler();

    private static final String PNP_MOCHA_C2_EXP = "MP CW2201";
    private static final String PNP_MOCHA_C2_DOM_A0 = "MP CW2201 JPN";
    private static final String PNP_MOCHA_C2_DOM_A1 = "MP CW1201 JPN";
    private static final String PNP_GRIFFIN_C2_A_EXP = "MP C306Z";
    private static final String PNP_GRIFFIN_C2_A_DOM = "MP C306Z JPN";
    private static final String PNP_GRIFFIN_C2_B_EXP = "MP C406Z";
    private static final String PNP_LEFFE_C1_B = "MP 305+";
    /**
     * Compared case-insensitively with the Sysparam PnP model; only a match leads to the launcher
     * layout and Zoo icon work.
     */
    private static final String[] ZOO_F1_MODEL = {
        PNP_GRIFFIN_C2_A_DOM, PNP_GRIFFIN_C2_A_EXP, PNP_GRIFFIN_C2_B_EXP,
        PNP_LEFFE_C1_B, PNP_MOCHA_C2_DOM_A0, PNP_MOCHA_C2_DOM_A1,
        PNP_MOCHA_C2_EXP
    };

    /**
     * Package looked for among installed packages and in the launcher's icon-existence reply.
     */
    private static final String ZOO_PACKAGE_NAME = "jp.co.velralio.isdk.appsite";

    private static final String ACTION_GET_PACKAGE_ICON_EXISTANCE =
            "com.android.launcher.action.GET_PACKAGE_ICON_EXISTANCE";
    private static final String ACTION_GET_PACKAGE_ICON_EXISTANCE_RES =
            "com.android.launcher.action.GET_PACKAGE_ICON_EXISTANCE_RES";
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String KEY_CHECK_PACKAGE = "check_package";
    private static final String KEY_EXISTANCE = "existance";
    /**
     * Values of the "existance" extra. A missing extra is read as RESULT_EXIST, so no icon install
     * is asked for in that case.
     */
    private static final int RESULT_EXIST = 0;
    private static final int RESULT_NOT_EXIST = 1;

    private static final String ACTION_INSTALL_APPLICATION_ICON =
            "com.android.launcher.action.INSTALL_APPLICATION_ICON";
    private static final String KEY_REQUEST_PACKAGE_NAME = "request_package_name";
    private static final String KEY_ADD_PACKAGE_NAME = "add_package_name";

    /**
     * Always sent as false by updateInitializeLayout.
     */
    private static final String KEY_IS_RESET_HOME_ICON = "is_reset_home_icon";

    /**
     * Extra key under which the sticky Sysparam intent carries its serialized object.
     */
    private static final String KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";
     /**
      * Only an offline request whose "MODE" extra equals this value can be refused.
      */
     private static int MODE_OFFLINE_SYS = 3;

    /**
     * Registers the offline-ask receiver once per service instance; the null check keeps a second
     * registration from happening.
     */
    @Override
    public void onCreate()
    {
        if (appliOfflineAskReceiver == null)
        {
            appliOfflineAskReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.i(TAG,"onRecieve: APPLI_OFFLINE_ASK");
                    // Refusal needs both REJECT and MODE 3. A missing MODE extra reads as 0, so
                    // the request is accepted.
                    if(appliOfflineAns == REJECT){

                        if (intent.getIntExtra("MODE", 0)  ==  MODE_OFFLINE_SYS)
                        {
                            Log.i(TAG,"answer = reject");
                            // getResultExtras(true) creates the result bundle if there is none, so
                            // the put always has a target. The bundle carries this package name
                            // back to the sender of the ordered broadcast, and abortBroadcast
                            // keeps receivers of lower priority from getting it.
                            Bundle extras = getResultExtras(true);
                            extras.putString("RESPONCE_APPLI_NAME", getPackageName());
                            abortBroadcast();
                        }
                        else
                        {
                            // Accepting means leaving the broadcast result untouched.
                            Log.i(TAG,"answer = accept");
                        }
                    }
                    else
                    {
                        Log.i(TAG,"answer = accept");
                    }
                }
            };
            IntentFilter filter = new IntentFilter(APPLI_OFFLINE_ASK);
            registerReceiver(appliOfflineAskReceiver, filter);
        }
    }

    /**
     * Started only with startService; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy()
    {
        Log.i(TAG, "onDestroy");

        // Receivers still registered when the service stops, for example while a launcher reply is
        // still pending, are removed here.
        if (appliOfflineAskReceiver != null)
        {
            unregisterReceiver(appliOfflineAskReceiver);
            appliOfflineAskReceiver = null;
        }
        if (packageIconExistanceReceiver != null)
        {
            unregisterReceiver(packageIconExistanceReceiver);
            packageIconExistanceReceiver = null;
        }
        if (initializeLayoutResultReceiver != null)
        {
            unregisterReceiver(initializeLayoutResultReceiver);
            initializeLayoutResultReceiver = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The editor is kept in a field so later callbacks (onPostExecute) can write through it.
        prefs = getSharedPreferences("package", MODE_PRIVATE);
        editor = prefs.edit();

        // Reads extras without a null check on intent. START_NOT_STICKY means the system does not
        // restart the service with a null intent.
        folderPath = intent.getStringExtra("path");
        fw_num = intent.getIntExtra("fw_num", 0);
        mode = intent.getIntExtra("mode", 5);

        // A missing "state" key counts as BEFORE_UPDATE. Any state other than AFTER_UPDATE or
        // BEFORE_WRITE_LOG goes straight to the return without further work.
        State state = State.valueOf(prefs.getInt("state", State.BEFORE_UPDATE.getInt()));
        Log.i(TAG, "onStart: State = " + state.name());

        if(state.equals(State.AFTER_UPDATE))
        {
            // A missing result counts as PACKAGE_FAILED, which takes the reset-and-retry branch.
            int apkUpdateResult = prefs.getInt("result", Result.PACKAGE_FAILED.getInt());
            Log.i(TAG, "apkUpdateResult = " + apkUpdateResult);

            if (apkUpdateResult == Result.PACKAGE_FAILED.getInt())
            {
                // Both the state reset and the optional zoo_state change are written by the single
                // commit below. A zoo_state of FIRMUPDATE_WAITING becomes FIRMUPDATING, and
                // PullFirmwareUpdateResultService is started with the UNBLOCK_OPERATION action.
                editor.putInt("state", State.BEFORE_UPDATE.getInt());
                int zooInstallState = prefs.getInt("zoo_state", InstallState.WAITING.getId());
                if (zooInstallState == InstallState.FIRMUPDATE_WAITING.getId()) {
                    editor.putInt("zoo_state", InstallState.FIRMUPDATING.getId());
                    Intent serviceIntent = new Intent(PackageInstallResultService.this,
                            PullFirmwareUpdateResultService.class);
                    serviceIntent.setAction("jp.co.velralio.advop.installer.zoo.UNBLOCK_OPERATION");
                    startService(serviceIntent);
                }
                editor.commit();

                Log.i(TAG, "AFTER_UPDATE -> BEFORE_UPDATE");

                // setup and start service to install next package
                Intent serviceIntent = new Intent(PackageInstallResultService.this,
                        PackageInstallService.class);
                // Hands the same path, fw_num and mode to PackageInstallService, which goes on to
                // the next package; this service then stops.
                serviceIntent.putExtra("path", folderPath);
                serviceIntent.putExtra("fw_num", fw_num);
                serviceIntent.putExtra("mode", mode);
                startService(serviceIntent);
                stopSelf();
            }
            else
            {
                // Whether the firmware result file exists picks the branch. Without it, the saved
                // package result is reported with NO_ERROR and no access log is written here; with
                // it, the file decides the outcome.
                File sysfs_v = new File(
                        "/ricoh/FirmVersionUpResult.txt");
                if (!sysfs_v.exists()) {
                    Log.i(TAG, "FirmVersionUpResult.txt not Found");
                    // Runs on its own thread, so the report can still be in progress after
                    // stopSelf below.
                    notifyCheetahPrgDownloadStat(apkUpdateResult, 0,
                            Integer.toString(ErrorCode.NO_ERROR.getNumber()));

                    Log.i(TAG, "AFTER_UPDATE -> BEFORE_WRITE_LOG");

                    editor.putInt("state", State.BEFORE_WRITE_LOG.getInt());
                    editor.commit();

                    stopSelf();
                } else {
                    LogWriterUtil.FirmUpdateResult firmUpdateResult = LogWriterUtil
                            .readFirmUpdateResultFile();
                    // These failure defaults remain when readFirmUpdateResultFile returns null.
                    PackageInstallService.Result result = PackageInstallService.Result.PACKAGE_FAILED;
                    ErrorCode error_code = ErrorCode.SYSTEM_ERROR;
                    if (firmUpdateResult != null) {
                        // A result string that is not an integer (null included, since
                        // Integer.valueOf throws NumberFormatException for it) leaves -1 and maps
                        // to SYSTEM_ERROR. Only "0" gives PACKAGE_SUCCESS; "-7", for example,
                        // keeps PACKAGE_FAILED with INVALID_SIGN.
                        int ret = -1;
                        try {
                            ret = Integer.valueOf(firmUpdateResult.getResult());
                        } catch (NumberFormatException ex) {
                        }
                        switch (ret) {
                        case 0:
                            result = PackageInstallService.Result.PACKAGE_SUCCESS;
                            error_code = ErrorCode.NO_ERROR;
                            break;
                        case -7:
                            error_code = ErrorCode.INVALID_SIGN;
                            break;
                        case -5:
                            error_code = ErrorCode.FIRMWARE_FILE_NOT_FOUND;
                            break;
                        case -10:
                            error_code = ErrorCode.FILE_FORMAT_ERROR;
                            break;
                        case -6:
                        case -8:
                        case -9:
                            error_code = ErrorCode.ILLEGAL_FILE;
                            break;
                        case -50:
                            error_code = ErrorCode.WRITE_ERROR;
                            break;
                        default:
                            error_code = ErrorCode.SYSTEM_ERROR;
                            break;
                        }
                    }
                    Log.i(TAG, "firmupdate result=" + result
                            + " error_code=" + error_code);

                    // Removed once parsed, so a later AFTER_UPDATE run takes the branch without
                    // the file instead of reading this outcome again.
                    sysfs_v.delete();

                    // Saved into data/access_log before the state moves to BEFORE_WRITE_LOG, so
                    // the upload task finds it on the next start. The log takes getValue() of the
                    // error code, while the CatsClient report takes getNumber().
                    saveAccessLog(new FirmwareUpdateResultLog(
                            firmUpdateResult, result, error_code.getValue(), mode));


                    Log.i(TAG, "AFTER_UPDATE -> BEFORE_WRITE_LOG");

                    editor.putInt("state", State.BEFORE_WRITE_LOG.getInt());
                    editor.commit();

                    // Success defers the status report and stopSelf to the end of the icon chain.
                    // Failure reports at once with the mapped error number.
                    if (Result.PACKAGE_SUCCESS.equals(result)) {
                        new AddZooAppIconThread().start();
                    } else {
                        notifyCheetahPrgDownloadStat(result.getInt(), 0,
                                Integer.toString(error_code.getNumber()));
                        stopSelf();
                    }
                }
            }
        }
        else if(state.equals(State.BEFORE_WRITE_LOG))
        {
            // 1 is REJECT, so qualifying offline requests are refused while the upload runs;
            // onPostExecute restores ACCEPT.
            appliOfflineAns = 1;
            AsyncTask<Void, Void, Void> task = new WritePackageInstallAccessLog();
            // Runs on the thread pool instead of the default serial executor, so other queued
            // AsyncTasks do not delay it.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return START_NOT_STICKY;
    }

    /**
     * create a file for the flag of zooicon.
     */
    public static void createZooIconFlagFile() {
        Log.i(TAG, "createZooIconFlagFile()");

        // A failed mkdirs is only logged; createNewFile then fails and is logged as well. An
        // existing file makes createNewFile return false, which is also logged as an error.
        File zooIconFlagDir = new File(ZOO_ICON_FLAG_DIR);
        File zooIconFile = new File(zooIconFlagDir, ZOO_ICON_FLAG_FILE_NAME);

        if (!zooIconFlagDir.exists()) {
            if (!zooIconFlagDir.mkdirs()) {
                Log.e(TAG + "#createZooIconFlagFile()",
                        "Failed to mkdirs():" + zooIconFile.getPath());
            }
        }

        try {
            if (!zooIconFile.createNewFile()) {
                Log.e(TAG + "#createZooIconFlagFile()",
                        "Failed to createNewFile():" + zooIconFile.getPath());
            }
        } catch (IOException ex) {
            Log.e(TAG + "#createZooIconFlagFile()",
                    "createNewFile() throws IOException:"
                            + zooIconFile.getPath(),
                    ex);
        }
    }

    /**
     * The last sticky Sysparam broadcast is tried first: registerReceiver with a null receiver
     * just returns it. Only when there is none does it make up to two CatsClient calls. The result
     * is null if both calls fail, or if the sticky intent has no object under KEY_RESOURCE_OBJECT.
     */
    private Sysparam getSysparam() {
        Sysparam result = null;
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_STICKY_SYSPARAM);
        Intent in = registerReceiver(null, filter);
        if (in != null) {
            Log.i(TAG, "get sticky sysparam");
            result = (Sysparam) in.getSerializableExtra(KEY_RESOURCE_OBJECT);
        } else {
            CatsClient catsClient = new CatsClient(CATS_READ_TIMEOUT);
            // Timeouts and other IO errors both use up one of the two attempts; the first success
            // ends the loop.
            for (int i = 1; i <= 2; i++) {
                Log.i(TAG, "catsClient.getSysparam() [" + i + "]");
                try {
                    result = catsClient.getSysparam();
                    break;
                } catch (SocketTimeoutException e1) {
                    Log.e(TAG, "Can't get sysparam(time out)", e1);
                } catch (IOException e2) {
                    Log.e(TAG, "Can't get sysparam", e2);
                }
            }
        }
        return result;
    }

    /**
     * Same two-attempt CatsClient pattern as getSysparam, without a sticky broadcast to try first.
     */
    private Sysconfig getSysconfig() {
        Sysconfig result = null;
        CatsClient catsClient = new CatsClient(CATS_READ_TIMEOUT);
        for (int i = 1; i <= 2; i++) {
            Log.i(TAG, "catsClient.getSysconfig() [" + i + "]");
            try {
                result = catsClient.getSysconfig();
                break;
            } catch (SocketTimeoutException e1) {
                Log.e(TAG, "Can't get sysconfig(time out)", e1);
            } catch (IOException e2) {
                Log.e(TAG, "Can't get sysconfig", e2);
            }
        }
        return result;
    }

    /**
     * Asks the launcher to rebuild its layout from the machine info, with app_site always true.
     * The answer comes to InitializeLayoutResultReceiver, which goes on with addZooIcon.
     */
    private void updateInitializeLayout(MachineConfigInfo info) {
        Intent i = new Intent("com.android.launcher.action.INITIALIZE_LAYOUT");
        i.putExtra("machine_destination", info.getDestination());
        i.putExtra("machine_type", info.getType());
        i.putExtra("pnp_model", info.getPnpName());
        i.putExtra("smart_app", info.hasSmartApp());
        i.putExtra("is_wide", info.isWide());
        i.putExtra("app_site", true);
        i.putExtra("is_oem", info.isOem());
        i.putExtra(KEY_IS_RESET_HOME_ICON, false);

        // Registered at most once and removed in CompleteFirmUpdateProcess or onDestroy.
        if (initializeLayoutResultReceiver == null) {
            initializeLayoutResultReceiver = new InitializeLayoutResultReceiver();
            IntentFilter filter = new IntentFilter(
                    "com.android.launcher.action.INITIALIZE_LAYOUT_RESULT");
            registerReceiver(initializeLayoutResultReceiver, filter);
        }
        Log.i(TAG, "sendBroadcast com.android.launcher.action.INITIALIZE_LAYOUT");
        sendBroadcast(i);
    }

    /**
     * Reached from AddZooAppIconThread (background thread) or from InitializeLayoutResultReceiver
     * (main thread). Either it asks the launcher whether the Zoo icon exists, or it finishes at
     * once through CompleteFirmUpdateProcess on the main thread.
     */
    private void addZooIcon() {
        PackageManager pm = getPackageManager();
        List<PackageInfo> installedPackages = pm.getInstalledPackages(0);
        boolean isZooInstalled = false;
        for (PackageInfo app : installedPackages) {
            if (app != null) {
                // Case-insensitive match against each installed package name; null entries are
                // skipped.
                if (app.packageName
                        .equalsIgnoreCase(ZOO_PACKAGE_NAME)) {
                    isZooInstalled = true;
                    break;
                }
            }
        }
        if (isZooInstalled) {
            // If the zoo app is installed,
            // ask the launcher whether a Homeicon for Zoo exists.
            if (packageIconExistanceReceiver == null) {
                packageIconExistanceReceiver = new PackageIconExistanceReceiver();
                IntentFilter f = new IntentFilter(ACTION_GET_PACKAGE_ICON_EXISTANCE_RES);
                registerReceiver(packageIconExistanceReceiver, f);
            }
            Intent i = new Intent(ACTION_GET_PACKAGE_ICON_EXISTANCE);
            i.putExtra(KEY_PACKAGE_NAME, getPackageName());
            i.putExtra(KEY_CHECK_PACKAGE, ZOO_PACKAGE_NAME);
            Log.i(TAG, "sendBroadcast com.android.launcher.action.GET_PACKAGE_ICON_EXISTANCE");
            sendBroadcast(i);
        } else {
            // If Zoo app is not installed,
            // there is no need to check if a Homeicon for Zoo exists or not.
            mHandler.post(new CompleteFirmUpdateProcess());
        }
    }

    /**
     * Writes one JSON file per call into data/access_log, named by the current time in
     * milliseconds. This is the directory the upload task later reads and empties. A missing
     * directory is created first.
     */
    public void saveAccessLog(FirmUpdateLog fileLog) {

        String directoryPath = getApplicationInfo().dataDir + "/access_log";
        String filename = System.currentTimeMillis() + ".dat";

        File dir = new File(directoryPath);

        if (!dir.exists()) {
            dir.mkdirs();
        }

        LogFormat logformat = fileLog.getAccessLogFormat();

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        JsonWriter jsw = null;
        Gson gson = new Gson();
        // Each stream is stored in the outer variable as soon as it opens, so the finally block
        // closes whatever was opened before a failure.
        try {
            FileOutputStream fos2 = new FileOutputStream(directoryPath + "/"
                    + filename);
            fos = fos2;
            OutputStreamWriter osw2 = new OutputStreamWriter(fos2);
            osw = osw2;
            JsonWriter jsw2 = new JsonWriter(osw2);
            jsw = jsw2;
            // Serializes with the runtime class of the format object instead of LogFormat, so the
            // fields of a subclass are written too.
            gson.toJson(logformat, logformat.getClass(), jsw2);
            Log.i(TAG, "save access log. filename = " + filename);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "saveAccessLog()", e);
        } finally {
            try {
                if (jsw != null) {
                    jsw.close();
                }
                if (osw != null) {
                    osw.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "saveAccessLog()", e);
            }
        }
    }

    /**
     * The CatsClient call runs on a new thread, so the caller, often the main thread, does not
     * wait for the network. The thread also keeps running after stopSelf.
     */
    private void notifyCheetahPrgDownloadStat(int stat, int percentage, String err_code) {
        Thread t = new CheetahPrgDownloadStat(stat, percentage, err_code);
        t.start();
    }

    /**
     * Sends one status report with up to two attempts. Timeouts and other IO errors each count as
     * a failed attempt, and the first success stops retrying.
     */
    class CheetahPrgDownloadStat extends Thread {
        private int stat = 0;
        private int percentage = 0;
        private String err_code = null;

        CheetahPrgDownloadStat(int stat, int percentage, String err_code) {
            this.stat = stat;
            this.percentage = percentage;
            this.err_code = err_code;
        }

        @Override
        public void run() {
            super.run();
            CatsClient mCatsClient = new CatsClient(CATS_READ_TIMEOUT);
            for (int i = 1; i <= 2; i++) {
                Log.i(TAG, "Notify to cats(" + i + ") : CheetahPrgDownloadStat");
                try {
                    mCatsClient.notifyCheetahPrgDownloadStat(stat, percentage, err_code);
                    break;
                } catch (SocketTimeoutException e1) {
                    Log.e(TAG, "Can't notify to cats(time out) : CheetahPrgDownloadStat", e1);
                } catch (IOException e2) {
                    Log.e(TAG, "Can't notify to cats : CheetahPrgDownloadStat", e2);
                }
            }
        }
    }

    /**
     * Builds the firmware update access log. PACKAGE_FAILED becomes "ng-other" with the error
     * code; anything else becomes "success". Mode and versions are set only when the result file
     * was read.
     */
    private class FirmwareUpdateResultLog extends FirmUpdateLog
    {
        private static final long serialVersionUID = 1L;

        public FirmwareUpdateResultLog(LogWriterUtil.FirmUpdateResult firmUpdateResult,
                PackageInstallService.Result result, String err_code, int mode)
        {
            setAccFairUpdateModuleName(LogWriterUtil.createFirmwareModuleIdForAccessLog());
            if (result.equals(PackageInstallService.Result.PACKAGE_FAILED))
            {
                setAccFairResult("ng-other");
                setAccFairUpdateErrCode(err_code);
            } else
            {
                setAccFairResult("success");
            }

            if (firmUpdateResult != null)
            {
                setAccFairUpdateMode(PackageInstallService.getMode(mode));

                String tmp_piecemark;
                String tmp_version;
                String tmp_ver = firmUpdateResult.getPreVersion();
                // Splits at the last underscore into parts number and version: "ABC_1.02" gives
                // "ABC" and "1.02". With no underscore, or one at index 0 (as in "_1.02"), the
                // parts number is "" and the whole string is the version.
                int underbarpos = tmp_ver.lastIndexOf("_");
                if (underbarpos > 0)
                {
                    tmp_piecemark = tmp_ver.substring(0, underbarpos);
                    tmp_version = tmp_ver.substring(underbarpos + 1);
                } else
                {
                    tmp_piecemark = "";
                    tmp_version = tmp_ver;
                }

                setAccFairPreVersion(tmp_version);
                setAccFairPrePartsNumber(tmp_piecemark);

                tmp_ver = firmUpdateResult.getNewVersion();
                // Same split for the new version; "A_B_3" gives parts number "A_B" and version
                // "3".
                underbarpos = tmp_ver.lastIndexOf("_");
                if (underbarpos > 0)
                {
                    tmp_piecemark = tmp_ver.substring(0, underbarpos);
                    tmp_version = tmp_ver.substring(underbarpos + 1);
                } else
                {
                    tmp_piecemark = "";
                    tmp_version = tmp_ver;
                }

                setAccFairNewVersion(tmp_version);
                setAccFairNewPartsNumber(tmp_piecemark);
            }
        }
    }

    /**
     * Runs the Zoo icon work once per flag file. Every path ends in CompleteFirmUpdateProcess,
     * either directly or after the launcher replies.
     */
    private class AddZooAppIconThread extends Thread {
        @Override
        public void run() {
            // Add the Zoo icon only once (guarded by a flag file),
            // and only on Zoo F1 machines.
            File zooIconFlagDir = new File(ZOO_ICON_FLAG_DIR);
            File zooIconFile = new File(zooIconFlagDir, ZOO_ICON_FLAG_FILE_NAME);
            // The flag file is created before the model and config checks, so a later failure in
            // this thread does not make the icon step run again.
            if (!zooIconFile.exists()) {
                createZooIconFlagFile();

                // A null Sysparam leaves the model empty, which matches no entry in ZOO_F1_MODEL.
                String machineModelName = "";
                Sysparam sysparam = getSysparam();
                if (sysparam != null) {
                    machineModelName = sysparam.getPnpModel();
                }

                // check if the machine is Zoo F1
                boolean isZooF1 = false;
                for (String model : ZOO_F1_MODEL) {
                    if (model != null && model.equalsIgnoreCase(machineModelName)) {
                        isZooF1 = true;
                        break;
                    }
                }
                if (isZooF1) {
                    // add Homeicon for Zoo

                    Sysconfig sysconfig = getSysconfig();
                    // Without a Sysconfig or SP data record, the layout update is skipped and the
                    // icon check runs at once.
                    if (sysconfig == null) {
                        addZooIcon();
                        return;
                    }

                    String spDataRecord = UtilInitUninstall.readSpDataRecord();
                    if (spDataRecord.isEmpty()) {
                        Log.w(TAG, "spDataRecord is Empty.");
                        addZooIcon();
                        return;
                    }

                    // Only type, destination, smart-app and wide flags are taken from the machine
                    // data; support for the app site is always true here.
                    int type = sysconfig.getMachineType();
                    int destination = sysconfig.getMachine_destination();
                    boolean hasSmartApp = UtilInitUninstall.getHasSmartApp(spDataRecord);
                    boolean isWide = UtilInitUninstall.getIsWide(spDataRecord);
                    boolean isSupportAppSite = true;

                    MachineConfigInfo info = new MachineConfigInfo();
                    info.setType(type);
                    info.setDestination(destination);
                    info.setHasSmartApp(hasSmartApp);
                    info.setIsWide(isWide);
                    info.setSupportAppSite(isSupportAppSite);

                  // addZooIcon is not called here; it runs when the layout result broadcast
                  // arrives.
                  updateInitializeLayout(info);
                } else {
                    // If the machine is not Zoo F1,
                    // it is not necessary to do anything about Homeicon for Zoo.
                    mHandler.post(new CompleteFirmUpdateProcess());
                }
            } else {
                // already added zoo icon
                Log.d(TAG, "need not to add zoo icon");
                // Posted so the receivers are unregistered and stopSelf is called on the main
                // thread.
                mHandler.post(new CompleteFirmUpdateProcess());
            }
        }
    }

    /**
     * Final step of the success path: removes any reply receivers that are still registered,
     * reports PACKAGE_SUCCESS with NO_ERROR to CatsClient, and stops the service.
     */
    private class CompleteFirmUpdateProcess implements Runnable {
        @Override
        public void run() {
            if (packageIconExistanceReceiver != null) {
                unregisterReceiver(packageIconExistanceReceiver);
                packageIconExistanceReceiver = null;
            }
            if (initializeLayoutResultReceiver != null) {
                unregisterReceiver(initializeLayoutResultReceiver);
                initializeLayoutResultReceiver = null;
            }

            notifyCheetahPrgDownloadStat(Result.PACKAGE_SUCCESS.getInt(), 0,
                    Integer.toString(ErrorCode.NO_ERROR.getNumber()));
            stopSelf();
        }
    }

    private class InitializeLayoutResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing result extra counts as failure (1). Success and failure both go on to
            // addZooIcon, so a failed layout update is only logged.
            int result = intent.getIntExtra("result", 1); // 0:success 1:fail default is fail
            Log.i(TAG, "InitializeLayoutResultReceiver#onReceive() result=" + result);
            if (result == 1) {
                Log.w(TAG, "Failed to update Launcher layout.");
            }
            addZooIcon();
        }
    }

    /**
     * Asks the launcher to add the Zoo icon only when the reply names the Zoo package and says the
     * icon is missing. A reply about another package, or one without the existance extra, adds
     * nothing, but the process still completes.
     */
    private class PackageIconExistanceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "PackageIconExistanceReceiver#onReceive()");
            if (intent != null) {
                String checkPackage = intent.getStringExtra(KEY_CHECK_PACKAGE);
                int existance = intent.getIntExtra(KEY_EXISTANCE, RESULT_EXIST);
                if (ZOO_PACKAGE_NAME.equalsIgnoreCase(checkPackage)
                        && existance == RESULT_NOT_EXIST) {
                    Intent i = new Intent(ACTION_INSTALL_APPLICATION_ICON);
                    i.putExtra(KEY_REQUEST_PACKAGE_NAME, getPackageName());
                    i.putExtra(KEY_ADD_PACKAGE_NAME, ZOO_PACKAGE_NAME);
                    Log.i(TAG, "sendBroadcast com.android.launcher.action.INSTALL_APPLICATION_ICON");
                    sendBroadcast(i);
                }
            }
            mHandler.post(new CompleteFirmUpdateProcess());
        }
    }

    /**
     * Uploads every saved access log to CheetahLogClient on a pool thread, deletes the log files,
     * then puts the state back to BEFORE_UPDATE on the main thread.
     */
    private class WritePackageInstallAccessLog extends AsyncTask<Void, Void, Void>
    {
        @Override
        protected Void doInBackground(Void ... params)
        {
            // The counter is shared by all logs. A total of 10 retryable failures (404, 503 or
            // IOException) across the whole batch uses it up, and later logs then get no attempt.
            // For example, 4 retries on the first log leave at most 6 for the rest.
            boolean connection = true;
            int time = 0;
            LogFormat[] accessLogsArray = getPackageInstallAccessLog();

            if (accessLogsArray != null )
            {
                // the retry count is shared by all logs
                loop:for (LogFormat accessLog : accessLogsArray)
                {
                    // A 202 reply moves on to the next log without sleeping. A retryable failure
                    // sleeps 2 seconds first. Any other reply code or non-IO exception sets
                    // connection to false, which stops all remaining uploads.
                    while(time < 10)
                    {
                        try
                        {
                            Log.i(TAG, "access log write retry count = "+ time);
                            CheetahLogClient mCheetahLogClient = new CheetahLogClient();
                            Response res = mCheetahLogClient.writeAccessLog(accessLog);
                            Log.d("[DEBUG]"+TAG, "ResponseCode = " + res.getResponseCode());
                            //404:missing, 503:temporary error
                            if(res.getResponseCode() == 404 || res.getResponseCode() == 503)
                            {
                                Log.w(TAG, "ResponseCode=" + res.getResponseCode() + " :retry[" + time + "]");
                                time++;
                            }
                            else if (res.getResponseCode() == 202)
                            {
                                Log.i(TAG, "ResponseCode=" + res.getResponseCode());
                                break;
                            }
                            else
                            {
                                Log.e(TAG, "ResponseCode=" + res.getResponseCode() + " :retry[" + time + "]");
                                connection = false;
                                break;
                            }
                        }
                        catch (IOException io_e)
                        {
                            Log.e(TAG, "IOException=" + io_e.getMessage());
                            time++;
                        }
                        catch (Exception e)
                        {
                            Log.e(TAG, "Exception=" + e.getMessage());
                            connection = false;
                            break;
                        }
                        try
                        {
                            Thread.sleep(2000);
                        }
                        catch (InterruptedException interrupt_e) {}
                    }
                    if(!connection)
                    {
                        break loop;
                    }
                }
                // Runs whether or not the uploads succeeded, so logs that were not sent are
                // removed as well.
                deleteFile(new File(getApplicationInfo().dataDir+"/access_log"));
            }
            else
            {
                Log.i(TAG, "access log files are not exist.");
            }
            return null;
        }

        /**
         * Deletes every file under the given path recursively. Directories themselves are not
         * deleted, so data/access_log stays in place, empty. A null listing, or any other
         * exception, is caught and logged.
         */
        private void deleteFile(File file)
        {
            try
            {
                if(file.exists())
                {
                    // when input path is directory
                    if(file.isDirectory())
                    {
                        File[] f = file.listFiles();
                        for(int i=0; i<f.length; i++)
                        {
                            // delete recursively
                            deleteFile(f[i]);
                        }
                    }
                    else if (!file.delete())
                    {
                        Log.e(TAG, "failed to delete "+ file.getPath());
                    }
                    else
                    {
                        Log.d(TAG, file.getPath()+ " is deleted");
                    }
                }
            }
            catch(Exception e)
            {
                Log.e(TAG, "deleteFile()", e);
            }
        }

        /**
         * Returns null only when data/access_log is missing. An empty directory gives a
         * zero-length array, so doInBackground skips the uploads and goes to deletion. The array
         * has one slot per listed entry, in the order listFiles returns them.
         */
        private LogFormat[] getPackageInstallAccessLog()
        {
            Log.i(TAG, "getPackageInstallAccessLog() start.");
            String path = getApplicationInfo().dataDir+"/access_log";
            File dir = new File(path);

            if(!dir.exists())
            {
                return null;
            }
            else
            {
                File[] files = dir.listFiles();
                // One slot per file. A slot stays null when its file cannot be opened or parsed.
                LogFormat[] accessLog = new LogFormat[files.length];

                for (int i=0; i<files.length; i++)
                {
                    FileInputStream fis = null;
                    InputStreamReader isr = null;
                    JsonReader jsr = null;

                    try
                    {
                        fis = new FileInputStream(files[i]);
                        isr = new InputStreamReader(new FileInputStream(files[i]));
                        jsr = new JsonReader(isr);
                        Gson gson = new Gson();
                        LogFormat logformat = new LogFormat();
                        logformat = gson.fromJson(jsr, logformat.getClass());
                        Log.i(TAG, "read "+ files[i].getPath());
                        accessLog[i] = logformat;

                    }
                    catch (FileNotFoundException e)
                    {
                        Log.e(TAG, "getPackageInstallAccessLog()", e);
                    }
                    catch (JsonParseException e)
                    {
                        Log.e(TAG, "getPackageInstallAccessLog()", e);
                    }
                    finally
                    {
                        try
                        {
                            if(jsr != null )
                            {
                                jsr.close();
                            }
                            if(isr != null)
                            {
                                isr.close();
                            }
                            if(fis != null)
                            {
                                fis.close();
                            }
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, "getPackageInstallAccessLog()", e);
                        }
                    }
                }
                Log.i(TAG, "getPackageInstallAccessLog() end.");
                return accessLog;
            }
        }

        /**
         * Runs on the main thread after the uploads, whatever they returned. It restores
         * BEFORE_UPDATE, stops refusing offline requests, and stops the service.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            editor.putInt("state", State.BEFORE_UPDATE.getInt());
            editor.commit();
            Log.i(TAG, "BEFORE_WRITE_LOG -> BEFORE_UPDATE");
            appliOfflineAns = 0;
            stopSelf();
        }
    }
}
