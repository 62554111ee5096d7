/*
 * Runs a product-key based install of applications on the device. A key entered in a dialog is
 * checked against the activation server, the offered packages are listed as checkbox rows, and the
 * checked ones are downloaded, validated, installed and, when needed, activated. Server checks and
 * downloads run in AsyncTasks, while installs are posted to the main-thread Handler and their
 * results arrive through broadcasts that are also handled on the main thread. The download task
 * holds the shared mutex and waits on it after each product; whichever path records the unit with
 * waiting count zero deletes the spool directory and calls notifyAll so the task continues.
 * Counters such as installFileNum, installFinishedFileNum and installedFileNumFailed are shared by
 * all these threads and feed resultView, which offers a reboot that switches the device back
 * online and broadcasts a reboot request.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.installer.InstallValidationCheck;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.SPLoginWatchService;
import jp.co.velralio.advop.installer.SystemConfiguration;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;
import jp.co.velralio.advop.installer.zoo.AppliOfflineUtil;
import jp.co.velralio.advop.langinstaller.ExpandLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.ResponseActivation;
import jp.co.velralio.advop.serverinstall.ResponseComponentDownload;
import jp.co.velralio.advop.serverinstall.ResponseGetProductKeyInfo;
import jp.co.velralio.advop.serverinstall.ResponseValidityCheck;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstall.bean.DownloadResultInfo;
import jp.co.velralio.advop.serverinstall.bean.ProductIdInfo;
import jp.co.velralio.advop.serverinstall.bean.ProductKeyEntryInfo;
import jp.co.velralio.advop.serverinstall.bean.ValidityCheckResult;
import jp.co.velralio.advop.serverinstall.bean.ValidityCheckResultEntry;
import jp.co.velralio.advop.serverinstall.bean.ValidityPackageInfo;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstall.util.UnZipUtil;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.bean.CheetahDependComponentInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahRequestParameter;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCodeMap;
import jp.co.velralio.advop.serverinstallui.requester.CheetahRequester;
import jp.co.velralio.advop.serverinstallui.util.ApplicationStatusChangeNotifierUtil;
import jp.co.velralio.advop.serverinstallui.util.DALPInfoUtil;
import jp.co.velralio.advop.serverinstallui.util.LimitFunctionUtil;
import jp.co.velralio.advop.serverinstallui.util.MemoryUtil;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

/**
 * Application view installer.
 * Activity that installs applications obtained from the activation server by product key.
 *
 */
public class AppViewInstaller extends SPLoginServerInstallActivity {

    private static final String TAG = "Inst:Srv:Installer";

    /**
     * Extra key on the ACTION_FORCE_BACKBUTTON broadcast; every send in this class sets it to
     * true, both in panelShutDown and on a shutdown notice.
     */
    private static final String BACK_ENABLED = "back_enabled";

    private static final String ACTION_FORCE_BACKBUTTON =
            "jp.co.velralio.advop.settings.button_change";

    private static final String LIMIT_FUNC_PRINTER = "limit_func_printer";

    // Meta-data
    private static final String METADATA_REQUIRED_FUNCTION =
            "jp.co.velralio.advop.metadata.RequiredFunction";

    /**
     * Read in onCreate: if the file's first character is '1', installing is disabled for this
     * session.
     */
    public static final String SERVICE_LOGIN_ENABLE_FILE_PATH =
            "/ricoh/service_mode_info.txt";

    public static final int TYPE_MFP = 0;  // MFP machine
    public static final int TYPE_LP = 1;   // LP machine


    /**
     * Number of products shown in the table; set from installAppInfoMap in createTable and the
     * bound of every loop over the row arrays.
     */
    int downloadedAppNum = 0;
    int sdCardAppFileNumber = 0;
    /**
     * Units whose outcome is known (installed, failed, rejected by validation, or failed to
     * download); resultView counts any shortfall against installFileNum as failures, and
     * showResultDialog uses it to decide whether to reopen the key dialog.
     */
    int installFinishedFileNum = 0;
    int installedFileNumFailed = 0;
    /**
     * Install units of the current run: first one per checked row, then raised by each downloaded
     * product's APK count minus one, so a product with three APKs counts as three.
     */
    int installFileNum = 0;
    int installResultReceiveNum = 0;
    /**
     * True from a confirmed key until the server check ends, and from a confirmed install until
     * resultView; blocks Back and makes the shutdown receiver report false.
     */
    boolean isInstalling = false;              // install is executing
    /**
     * Set once resultView offered a reboot; it also blocks Back and lets aplOnline's completion
     * send the reboot request.
     */
    boolean isReboot = false;                  // install result is show
    /**
     * Set by the shutdown receiver; the download loop then skips installing, and each install
     * result immediately redraws the result dialog.
     */
    boolean machineShutDown = false;
    String[] apk_items;
    TextView[] apkNames;
    /**
     * Collects one "name:result" line per unit from every path; shown in resultView's dialog and
     * then emptied.
     */
    StringBuffer installResult;
    String[] apk_items_version;
    String[] apk_items_installed_version;
    File[] apk_items_file;
    File[] files;
    String[] fileNames;
    /**
     * False in service-engineer-only mode; enableInstallButton and enableSelectButton do nothing
     * while it is false.
     */
    boolean ableInstall = true;
    Context con;
    ProgressDialog pd;
    /**
     * True until AppliOfflineUtil reports success for the online switch; guarded by
     * offlinestate_mutex.
     */
    boolean offlinestate = true;
    // install button
    Button instalBtn;
    // select all button
    Button allSelectBtn;
    Button allSelectWithoutSameBtn;
    // reset selection button
    Button resetCheckBtn;
    // checkbox
    CheckBox apk_items_check[];

    AbsoluteLayout titleAl = null;
    AbsoluteLayout appAl = null;
    TextView newVerName[];
    TextView oldVerName[];
    /**
     * Product ID to the record stored by CheetahApplicationInfoDocument; reread after each update
     * and the source of the installed-version column.
     */
    HashMap<String, CheetahApplicationInfo> installedAppInfoMap = null;
    /**
     * Row order of the table: the values of installAppInfoMap in the map's iteration order,
     * indexed the same as the checkbox and label arrays.
     */
    CheetahApplicationInfo[] infoArray = null;
    CheetahApplicationInfoDocument appInfoDoc = null;
    /**
     * Product IDs with at least one successful install, without duplicates; nothing in this class
     * clears it, so each renewalInstalledVersion call writes all of them again.
     */
    List<String> installSuccessAppIds = new ArrayList<String>();
    /**
     * Product ID to what will be installed; built by dependencyCheck, emptied at the start of an
     * install run and refilled by doDownload one product at a time.
     */
    HashMap<String, CheetahApplicationInfo> installAppInfoMap = null;
    int viewCount = 0;
    /**
     * Replaced by dependencyCheck and by each ActivationThread; doDownload uses whichever instance
     * was set last.
     */
    CheetahRequester requester = null;
    ISdkActivationLogger logger = null;
    /**
     * Static map from install unit to its unpacked APK file for the product just downloaded;
     * replaced for each download result.
     */
    static Map<CheetahApplicationInfo, File> apkInfoMap;
    /**
     * Lock and condition for the whole install run: the download task waits on it after each
     * product, and the validation, install-result and activation paths notify it when the unit
     * with waiting count zero is recorded.
     */
    public static String mutex = "mutex";
    private String installProductKey = "";

    ShutDownBroadcastReceiver shutDownBroadcastReceiver;
    /**
     * A string literal equal to mutex's; Java interns literals, so both fields refer to the same
     * object and synchronizing on either takes the same lock.
     */
    String offlinestate_mutex = "mutex";

    /**
     * Keeps the reboot request sent from aplOnline to at most one.
     */
    boolean isPanelShutdownCalled = false;
    /**
     * Registered lazily before the first install intent and unregistered only in onDestroy, so it
     * keeps receiving across runs and pauses.
     */
    InstallResultReceiver resultReceiver = null;
    /**
     * Package name to the details of each APK in the current batch; recordInstallResult looks
     * results up here by the package name in the broadcast.
     */
    private HashMap<String, InstallResultAppInfo> installResultAppInfoMap = null;

    private LogWriterResultReceiver logWriterResultReceiver = null;
    private final Handler mHandler = new Handler();
    /**
     * Becomes 1 once the firmware update start log was requested; added to installFinishedFileNum
     * it gives the number of log-write-finished broadcasts the shutdown receiver waits for.
     */
    private int startLogCount = 0;
    /**
     * Incremented by LogWriterResultReceiver and reset at the start of each install run.
     */
    private int logWriterFinishCount = 0;

    /**
     * Sent to the server as an extra component in the device judgment, unless its version contains
     * "_noZoo".
     */
    private ComponentInfo mSsdkInfo = null;   // SSDK component info
    /**
     * Added to the device judgment request when non-null.
     */
    private ComponentInfo mJavaVmInfo = null;   // Java VM image component info
    /**
     * Product ID to the DALP file from its download; InstallRunnbaleTask asks DALPInfoUtil whether
     * that product needs an HDD.
     */
    private Map<String, File> mDalpFileMap = new HashMap<String, File>();


    /**
     * Created here so that the CheetahApplicationInfoDocument built in onCreate and every later
     * requester share one logger.
     */
    public AppViewInstaller() {
        logger = new ServerInstallLogger();
    }

    /**
     * Builds the base screen with the install button disabled, empties the download spool, loads
     * the installed application records and uses the service-mode file to decide whether
     * installing is allowed. The product key dialog does not open here; it opens when the control
     * service connection reports ready. Any exception, including a failing close of the mode file,
     * ends in the internal-error dialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_install);

        try {

            // Initialize UI
            instalBtn = (Button) findViewById(R.id.installButton);
            allSelectBtn = (Button) findViewById(R.id.selectAllButton);
            allSelectWithoutSameBtn = (Button) findViewById(R.id.selectAllWithoutSameButton);
            resetCheckBtn = (Button) findViewById(R.id.resetCheckButton);
            installResult = new StringBuffer();
            // Stays disabled until a checkbox is checked in the table that is built later.
            disableInstallButton();

            con = this;

            // delete spool file
            deleteFile(new File(getString(R.string.inst_srv_download_path)));
            // Installed records keyed by product ID; later used to show installed versions and to
            // carry license data into new entries.
            Log.i(TAG, "get appinfo");
            appInfoDoc = new CheetahApplicationInfoDocument(logger);
            installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
            Log.d(TAG, "onCreate-> installedAppInfoMap:" + installedAppInfoMap);

            // Service Engineer Mode Only Check
            boolean isServiceModeOnly = false;
            // Only the first character decides: a file starting with '1' makes this a
            // service-engineer-only session, while a missing, empty or unreadable file leaves
            // installing enabled.
            File file = new File(SERVICE_LOGIN_ENABLE_FILE_PATH);
            if (file.exists()) {
                Log.i(TAG, "fileExist-delete");

                FileReader reader = null;
                int fileRead = 0;
                // At most 20 characters are read, and only ad[0] is examined.
                char[] ad = new char[20];
                try {
                    reader = new FileReader(file);
                    fileRead = reader.read(ad);
                    Log.i(TAG, " fileRead =" + fileRead + " ad=" + String.valueOf(ad));
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "<Exception>", e);
                } catch (IOException e) {
                    Log.e(TAG, "<IOException>", e);
                } finally {
                    if (reader != null) {
                        reader.close();
                    }
                }
                if (fileRead > 0) {
                    if (ad[0] == '1') {
                        // Service Engineer Mode Only
                        isServiceModeOnly = true;
                    }
                }
            }

            // check executable mode.
            if (isServiceModeOnly) {
                // Service mode only
                disableInstallButton();
                // Keeps later enableInstallButton and enableSelectButton calls from turning the
                // buttons back on.
                ableInstall = false;
            } else {
                ableInstall = true;
            }

            // install button event
            InstlBtnClickListener instBtnListener = new InstlBtnClickListener();
            instalBtn.setOnClickListener(instBtnListener);
        } catch (Exception e1) {
            Log.e(TAG, "<Exception>", e1);
            // Reached for any failure above; since no install has finished, showResultDialog's OK
            // button reopens the key dialog.
            showResultDialog(getString(R.string.inst_srv_error)
                    + UIReturnCode.UIInternalError.getValue());
        }
    }

    /**
     * Registers the shutdown receiver on every resume, paired with the unregister in onPause, and
     * registers the log-writer receiver through LocalBroadcastManager only when none is
     * registered.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume start");
        IntentFilter installInstallFilter = new IntentFilter();
        installInstallFilter.addDataScheme("package");
        installInstallFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        installInstallFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        installInstallFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        IntentFilter shutDownFilter = new IntentFilter();
        // Both actions share one receiver; only the first of them also makes the receiver write to
        // the ordered broadcast's result extras.
        shutDownFilter.addAction("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK");
        shutDownFilter.addAction("jp.co.velralio.advop.legacy.SUPPRESS_INFO");

        shutDownBroadcastReceiver = new ShutDownBroadcastReceiver();
        registerReceiver(shutDownBroadcastReceiver, shutDownFilter);

        // Set log write finish receiver if no-registered.
        if (logWriterResultReceiver == null) {
            logWriterResultReceiver = new LogWriterResultReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("jp.co.velralio.advop.installer.local.LOG_WRITE_FINISH");
            LocalBroadcastManager.getInstance(con).registerReceiver(logWriterResultReceiver,
                    intentFilter);
        }

        Log.i(TAG, "onResume end");
    }

    /**
     * Called by the superclass when its control service connects; dialog id 0 is the product key
     * dialog from onCreateDialog, so key entry starts here.
     */
    @Override
    protected void onCtlRequestServiceConnected() {

        showDialog(0);

    }

    /**
     * Undoes onResume's registrations, so shutdown notices and log-write finishes are not seen
     * while paused; install results still arrive because their receiver lives until onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.i(TAG, "onPause start");
        unregisterReceiver(shutDownBroadcastReceiver);
        // Unregister log write finish receiver if no-NULL.
        if (logWriterResultReceiver != null) {
            // Set to null so that the next onResume registers a new receiver.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(logWriterResultReceiver);
            logWriterResultReceiver = null;
        }
    }

    @Override
    public void onDestroy() {
        if (resultReceiver != null) {
            unregisterReceiver(resultReceiver);
            resultReceiver = null;
        }
        super.onDestroy();
    }

    /*
     * When back button is pressed, it is prohibited in case of instalation.
     *
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.i(TAG, "onKeyDown");
        // Skipping super.onKeyDown for Back while an install runs or after a reboot was offered
        // keeps the activity from handling Back; other keys and other states go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isReboot || isInstalling) {
                return false;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Recursively deletes the files under the given path but keeps the directories themselves; a
     * missing path does nothing, and any exception is only logged. Used to empty the download
     * spool before a session and after each product's last unit.
     */
    private void deleteFile(File file) {
        /* Delete spool file under specified directory */
        try {
            /* Directory exists */
            if (file.exists()) {
                if (file.isDirectory()) {
                    File[] f = file.listFiles();
                    for (int i = 0; i < f.length; i++) {
                        deleteFile(f[i]);
                    }
                } else if (file.delete() != true) {
                    Log.w(TAG, "failed to delete " + file.getPath());
                } else {
                    Log.i(TAG, file.getPath() + " is deleted");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "<Exception>", e);
        }
    }

    /**
     * Builds the header and one absolutely positioned row per entry of installAppInfoMap, with
     * name, installed version, offered version and a checkbox, and wires the three selection
     * buttons. Rows are 97 pixels apart: row i's labels sit at y = i*97+36 and its divider at
     * (i+1)*97, so row 2 has labels at 230, its checkbox at 225 and its divider at 291. Must run
     * after dependencyCheck filled installAppInfoMap; each call adds views without removing
     * earlier ones.
     */
    public void createTable() throws Exception {

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Log.d(TAG, "INSTALL:createTable()");
        titleAl = (AbsoluteLayout) findViewById(R.id.titleView);
        appAl = (AbsoluteLayout) findViewById(R.id.appLayout);
        TextView apkNameTitle = new TextView(con);
        apkNameTitle.setText(getString(R.string.apk_name) + "  ");
        apkNameTitle.setTextColor(Color.BLACK);
        apkNameTitle.setTextSize(9.0F);
        apkNameTitle.setTextColor(Color.WHITE);
        TextView installedVersionTitle = new TextView(con);
        installedVersionTitle.setText(getString(R.string.installed_version_name) + "  ");
        installedVersionTitle.setTextColor(Color.BLACK);
        installedVersionTitle.setGravity(Gravity.CENTER);
        installedVersionTitle.setTextSize(9.0F);
        installedVersionTitle.setTextColor(Color.WHITE);
        TextView newVersionTitle = new TextView(con);
        newVersionTitle.setText(getString(R.string.version_name) + "  ");
        newVersionTitle.setTextColor(Color.BLACK);
        newVersionTitle.setGravity(Gravity.CENTER);
        newVersionTitle.setTextSize(9.0F);
        newVersionTitle.setTextColor(Color.WHITE);
        View titleLine = new View(con);
        titleLine.setBackgroundColor(Color.DKGRAY);
        titleAl.addView(apkNameTitle, new AbsoluteLayout.LayoutParams(322, 16, 20, 10));
        titleAl.addView(installedVersionTitle, new AbsoluteLayout.LayoutParams(116, 16, 381, 10));
        titleAl.addView(newVersionTitle, new AbsoluteLayout.LayoutParams(120, 16, 518, 10));
        titleAl.addView(titleLine, new AbsoluteLayout.LayoutParams(728, 1, 0, 36));
        viewCount++;

        // write install view
        downloadedAppNum = installAppInfoMap.size();
        // The order of this array fixes the row order for the session; index i in every array
        // below refers to infoArray[i].
        infoArray = new CheetahApplicationInfo[downloadedAppNum];
        installAppInfoMap.values().toArray(infoArray);
        apk_items = new String[downloadedAppNum];
        apk_items_installed_version = new String[downloadedAppNum];
        apk_items_version = new String[downloadedAppNum];

        newVerName = new TextView[downloadedAppNum];
        oldVerName = new TextView[downloadedAppNum];

        apkNames = new TextView[downloadedAppNum];
        // check box
        apk_items_check = new CheckBox[downloadedAppNum];
        View[] dividers = new View[downloadedAppNum];

        for (int i = 0; i < downloadedAppNum; i++) {

            apk_items[i] = infoArray[i].getApplicationName();
            apk_items_version[i] = infoArray[i].getVersion();
            // Only products already recorded get an installed version; the others keep null, which
            // shows as an empty cell and never equals the offered version.
            if (installedAppInfoMap.containsKey(infoArray[i].getProductID())) {
                apk_items_installed_version[i] = installedAppInfoMap.get(infoArray[i]
                        .getProductID()).getVersion();
            }

            dividers[i] = new View(con);
            dividers[i].setBackgroundColor(Color.DKGRAY);

            apkNames[i] = new TextView(con);

            oldVerName[i] = new TextView(con);
            newVerName[i] = new TextView(con);

            apk_items_check[i] = new CheckBox(con);

            apkNames[i].setTextColor(Color.WHITE);
            apkNames[i].setText(apk_items[i]);
            apkNames[i].setTextSize(18.0F);

            oldVerName[i].setText(apk_items_installed_version[i]);
            oldVerName[i].setTextColor(Color.WHITE);
            oldVerName[i].setGravity(Gravity.CENTER);
            oldVerName[i].setTextSize(18.0F);

            newVerName[i].setText(apk_items_version[i]);
            newVerName[i].setTextColor(Color.WHITE);
            newVerName[i].setGravity(Gravity.CENTER);
            newVerName[i].setTextSize(18.0F);

            appAl.addView(apkNames[i], new AbsoluteLayout.LayoutParams(322, 30, 20, i * 97 + 36));
            appAl.addView(oldVerName[i], new AbsoluteLayout.LayoutParams(116, 30, 382, i * 97 + 36));
            appAl.addView(newVerName[i], new AbsoluteLayout.LayoutParams(116, 30, 518, i * 97 + 36));
            // check box
            appAl.addView(apk_items_check[i], new AbsoluteLayout.LayoutParams(-2, 46, 656, i * 97 + 31));
            appAl.addView(dividers[i], new AbsoluteLayout.LayoutParams(728, 1, 0, (i + 1) * 97));
            viewCount++;

            Log.d(TAG, "newversion: " + newVerName[i].getText());

            // checkBox Listener
            apk_items_check[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                        boolean isChecked) {

                    // Unchecking scans all rows so the install button is disabled only when no box
                    // is left checked; checking always enables it, subject to ableInstall.
                    if (!isChecked) {
                        boolean isCheck = false;
                        for (int i = 0; i < downloadedAppNum; i++) {
                            if (apk_items_check[i].isChecked()) {
                                isCheck = true;
                                break;
                            }
                        }
                        if (isCheck) {
                            // install button enable
                            enableInstallButton();
                        } else {
                            // install button disable
                            disableInstallButton();
                        }
                    } else {
                        // install button enable
                        enableInstallButton();
                    }
                }
            });
        }

        // OnClickListener for select all button.
        allSelectBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                for (int i = 0; i < downloadedAppNum; i++) {

                    apk_items_check[i].setChecked(true);

                }
            }
        });

        // OnClickListener for select all without installed version.
        allSelectWithoutSameBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                for (int i = 0; i < downloadedAppNum; i++) {
                    // Checks rows whose offered version differs from the installed one, including
                    // rows with nothing installed, and unchecks rows already at the offered
                    // version; for example, installed 1.0 against offered 1.1 is checked.
                    if (!apk_items_version[i].equals(apk_items_installed_version[i])) {
                        apk_items_check[i].setChecked(true);
                    } else {
                        apk_items_check[i].setChecked(false);
                    }
                }
            }
        });

        // OnClickListener for reset check button.
        resetCheckBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                for (int i = 0; i < downloadedAppNum; i++) {
                    apk_items_check[i].setChecked(false);
                }
            }
        });
    }

    // installed version view renewal
    public void renewalInstalledVersion() {
        // Writes each successfully installed product from installAppInfoMap into the application
        // info document, modifying it when already recorded and adding it otherwise. It then
        // broadcasts an install state change naming those IDs with a panel reboot type, rereads
        // the document and refreshes the installed-version column. File errors and other
        // exceptions end in an error dialog.
        try {
            for (String id : installSuccessAppIds) {
                if (installedAppInfoMap.containsKey(id)) {
                    Log.i(TAG, "modify app info:" + id);
                    appInfoDoc.modifyCheetahApplicationInfo(installAppInfoMap.get(id));
                } else {
                    Log.i(TAG, "add app info:" + id);
                    appInfoDoc.addCheetahApplicationInfo(installAppInfoMap.get(id));
                }
            }

            // Send notification broadcast for update application information finish.
            ApplicationStatusChangeNotifierUtil.sendNotifyStateChangedBroadcast(
                    ApplicationStatusChangeNotifierUtil.ActionType.INSTALL,
                    ApplicationStatusChangeNotifierUtil.RebootType.PANEL,
                    installSuccessAppIds, AppViewInstaller.this);

            Log.d(TAG, "get appinfo");
            // Rereading makes the column show what the document now holds, including versions
            // updated by recordInstallResult.
            installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
            // older version
            for (int i = 0; i < downloadedAppNum; i++) {
                if (installedAppInfoMap.containsKey(infoArray[i].getProductID())) {
                    oldVerName[i].setText(installedAppInfoMap.get(infoArray[i].getProductID())
                            .getVersion());
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "<IOException>", e);
            showResultDialog(getString(R.string.inst_srv_error)
                    + UIReturnCode.AppInfoFileAccessError.getValue());
        } catch (Exception e) {
            Log.e(TAG, "<IOException>", e);
            showResultDialog(getString(R.string.inst_srv_error)
                    + UIReturnCode.UIInternalError.getValue());
        }
    }

    /**
     * Runs from resultView's reboot button: hides the rows, re-enables the home key and the back
     * button, sleeps one second on the UI thread, then starts aplOnline, whose completion sends
     * the reboot request because isReboot is true at that point.
     */
    private void panelShutDown() {
        Log.i(TAG, "panelShutDown()");
        appAl.setVisibility(android.widget.AbsoluteLayout.INVISIBLE);
        // The return code is only logged; the shutdown continues whatever it is.
        int ret = SPLoginWatchService.controlHomeKey(true);
        Log.i(TAG, "enable homekey ret:" + ret);
        Toast.makeText(con, "Install is end. Panel will be shut down.", Toast.LENGTH_LONG).show();
        Intent backButtontionIntent = new Intent(ACTION_FORCE_BACKBUTTON);
        backButtontionIntent.putExtra(BACK_ENABLED, true);
        // An ordered broadcast with no permission, result receiver or initial data; its extra asks
        // for the back button to be enabled.
        sendOrderedBroadcast(backButtontionIntent,null, null,null,0, null,null);

        try {

            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Log.e(TAG, "<InterruptedException>", e);
        }
        Log.i(TAG, "panelShutDown");
        aplOnline();
    }

    /**
     * Tries up to five times, one second apart, to switch the application state to online through
     * AppliOfflineUtil, stopping after the first return of 0 or when offlinestate is already
     * false. For example, failures on attempts 1 and 2 and success on attempt 3 set offlinestate
     * to false, and the loop ends after the third sleep. Both panelShutDown and the shutdown
     * receiver call it; only a run that completes while isReboot is true sends the reboot request,
     * and isPanelShutdownCalled keeps that to one.
     */
    private void aplOnline() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                int times = 0;
                while (offlinestate && times < 5) {
                    // Checked again under the lock because another aplOnline run may have switched
                    // online in the meantime.
                    synchronized (offlinestate_mutex) {
                        if (!offlinestate) {
                            return null;
                        }
                    }
                    // Only a result of 0 counts as success; any other value leads to another
                    // attempt while attempts remain.
                    int ret = AppliOfflineUtil.doApliOffline2("online");
                    if (ret == 0) {
                        synchronized (offlinestate_mutex) {
                            offlinestate = false;
                        }
                    }
                    Log.i(TAG, "getApliOffline(online) ret:" + ret);
                    times++;
                    try {

                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Log.e(TAG, "<InterruptedException>", e);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (!isPanelShutdownCalled) {
                    if (isReboot) {
                        Log.v(TAG, "aplOnline onPostExecute: " +
                                "isPanelShutdownCalled=" + isPanelShutdownCalled + ", isReboot=" + isReboot);
                        panelShutDownCallback();
                        isPanelShutdownCalled = true;
                    }
                }
            }
        };
        // The thread pool executor lets this run alongside other AsyncTasks, including a second
        // aplOnline run.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Broadcasts the reboot request with this package name and the reboot type constant of the
     * installer package's own AppViewInstaller class, a different class with the same simple name,
     * then shows the reboot spinner.
     */
    private void panelShutDownCallback() {

        Intent rebootIntent =
                new Intent("jp.co.velralio.advop.monitorservice.REBOOT_INFO");
        rebootIntent.putExtra("APP_NAME", con.getPackageName());
        rebootIntent.putExtra("REBOOT_TYPE",
                jp.co.velralio.advop.installer.AppViewInstaller.REBOOT_TYPE_REBOOT);
        sendBroadcast(rebootIntent);

        gotoShutdown();
    }

    /**
     * Ends an install run on the main thread: saves installed versions, counts missing outcomes as
     * failures and shows one of three dialogs. For example, installFileNum 4 with
     * installFinishedFileNum 3 and installedFileNumFailed 1 adds one more failure, giving 2 of 4,
     * the partial case. When all failed, a plain OK dialog appears and the buttons come back for
     * another try; when some or none failed, only a reboot button is offered and isReboot is set.
     * After machineShutDown it also runs after every install result.
     */
    private void resultView() {
        Log.i(TAG, "resultView");
        // view update
        renewalInstalledVersion();
        isInstalling = false;
        if (installFinishedFileNum < installFileNum) {
            installedFileNumFailed += (installFileNum - installFinishedFileNum);
        }

        isReboot = false;  // reset;
        pd.dismiss();
        // show result dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(con);
        Log.i(TAG, "installResult =" + installResult);
        alert.setTitle(getString(R.string.install_result));
        if (installedFileNumFailed == installFileNum) {
            // set title
            alert.setTitle(getString(R.string.failed));
            // set message
            alert.setMessage(getString(R.string.failed_all_message)
                    + "\n\n<<" + getString(R.string.detail) + ">>" + installResult);
            alert.setPositiveButton(getString(R.string.inst_srv_bt_ok),
                    null);
            alert.show();
            // Cleared after showing, since the dialog already holds its text, so the next run's
            // details start empty.
            installResult.delete(0, installResult.length());
            isReboot = false;
            enableSelectButton();
            enableInstallButton();
        } else if (installedFileNumFailed > 0) {// if failed is one or more
            // set title
            alert.setTitle(getString(R.string.failed));
            // set message
            alert.setMessage(installedFileNumFailed + getString(R.string.failed_num_message)
                    + "\n" + getString(R.string.reboot_message)
                    + "\n\n<<" + getString(R.string.detail) + ">>" + installResult);
            alert.setPositiveButton(R.string.button_reboot,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // shutdown
                            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            panelShutDown();
                        }
                    });
            alert.show();
            installResult.delete(0, installResult.length());
            isReboot = true;

        } else {
            // set title
            alert.setTitle(getString(R.string.succeed_all_message));
            // set message
            alert.setMessage(getString(R.string.reboot_message)
                    + "\n\n<<" + getString(R.string.detail) + ">>" + installResult);
            alert.setPositiveButton(R.string.button_reboot,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                            // shutdown
                            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            panelShutDown();
                        }
                    });
            alert.show();
            installResult.delete(0, installResult.length());
            isReboot = true;
        }
        if (installedFileNumFailed == installFileNum) {
            isInstalling = false;
            Log.i(TAG, "isInstalling =" + isInstalling);
        }
    }

    private void disableSelectButton() {
        // change to disable
        allSelectBtn.setEnabled(false);
        allSelectBtn.setTextColor(Color.GRAY);

        // change to disable
        allSelectWithoutSameBtn.setEnabled(false);
        allSelectWithoutSameBtn.setTextColor(Color.GRAY);

        // change to disable
        resetCheckBtn.setEnabled(false);
        resetCheckBtn.setTextColor(Color.GRAY);
    }

    /**
     * Does nothing in service-engineer-only mode, so the selection buttons stay disabled there.
     */
    private void enableSelectButton() {
        if (ableInstall) {
            // change to enable
            allSelectBtn.setEnabled(true);
            allSelectBtn.setTextColor(Color.BLACK);

            // change to enable
            allSelectWithoutSameBtn.setEnabled(true);
            allSelectWithoutSameBtn.setTextColor(Color.BLACK);

            // change to enable
            resetCheckBtn.setEnabled(true);
            resetCheckBtn.setTextColor(Color.BLACK);
        }
    }

    private void disableInstallButton() {
        // change to disable
        instalBtn.setEnabled(false);
        instalBtn.setTextColor(Color.GRAY);
    }

    /**
     * Same ableInstall guard as enableSelectButton; disableInstallButton has no guard.
     */
    private void enableInstallButton() {
        if (ableInstall) {
            // change to enable
            instalBtn.setEnabled(true);
            instalBtn.setTextColor(Color.BLACK);
        }
    }

    /**
     * Shows a spinner with the reboot message after the reboot request was sent; nothing in this
     * class dismisses it.
     */
    private void gotoShutdown() {

        ProgressDialog shutdownDialog = new ProgressDialog(this);
        shutdownDialog.setMessage(getString(R.string.reboot_message));
        shutdownDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        shutdownDialog.show();
    }

    // *********************************************************************************************
    // Listener
    // *********************************************************************************************
    public class ShutDownBroadcastReceiver extends BroadcastReceiver {

        /**
         * Handles both shutdown notice actions: locks the selection and install buttons, sets
         * machineShutDown, re-enables the home key and the back button and starts aplOnline. For
         * the ordered ask action it stores false under this package name in the result extras
         * while an install runs, or while fewer log-write-finished broadcasts than expected have
         * arrived; for example, the start log plus 3 finished units expects 4. When
         * getResultExtras(false) returns null because the sender gave none, nothing is stored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            disableSelectButton();
            disableInstallButton();
            machineShutDown = true;

            int ret = SPLoginWatchService.controlHomeKey(true);
            Log.i(TAG, "ShutdownRcv: isInstalling: " + isInstalling + " enableHomeKey:" + ret);
            Intent backButtontionIntent = new Intent(ACTION_FORCE_BACKBUTTON);
            backButtontionIntent.putExtra(BACK_ENABLED, true);
            context.sendOrderedBroadcast(backButtontionIntent,null, null,null,0, null,null);
            aplOnline();
            if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK")) {
                if (isInstalling) {
                    Bundle result = getResultExtras(false);
                    if (result != null)
                        result.putBoolean(AppViewInstaller.this.getPackageName(), false);
                } else if (logWriterFinishCount != (startLogCount + installFinishedFileNum)) {
                    Log.d(TAG, "LogWriterIntentService processing");
                    Bundle result = getResultExtras(false);
                    if (result != null)
                        result.putBoolean(AppViewInstaller.this.getPackageName(), false);
                }
            }
        }

    }

    /**
     * Thread which executes activation.
     */
    class ActivationThread extends Thread {
        private String apkName;
        private String productId;
        private String productKey;
        /**
         * Units of the batch still pending after this one; 0 means this thread must close the
         * batch by deleting the spool and notifying mutex.
         */
        private int installWaitingCount;
        /**
         * Starts as an internal error and stays so if the activation call throws.
         */
        private UIReturnCode uiRet = UIReturnCode.UIInternalError;
        private CheetahApplicationInfo activationTargetAppInfo = null;
        private ResponseActivation resActivation = null;

        public ActivationThread(String apkName, String productId, String productKey,
                                      int installWaitingCount,
                                      CheetahApplicationInfo activationTargetAppInfo) {

            this.apkName = apkName;
            this.productId = productId;
            this.productKey = productKey;
            this.installWaitingCount = installWaitingCount;
            this.activationTargetAppInfo = activationTargetAppInfo;

        }

        /**
         * Activates the product whose package install just succeeded and records the outcome in
         * installResult, taking over the bookkeeping that recordInstallResult skipped by returning
         * early. It blocks on mutex until the main thread leaves processInstallResult, while the
         * download task sits in mutex.wait without holding the lock. On success the activation
         * state, license UID, type and expiry go into the shared product record that
         * renewalInstalledVersion later saves. A failure shows as the UI code joined to the server
         * code, or as the UI code alone when no response came back.
         */
        @Override
        public void run() {
            super.run();

            synchronized (mutex) {
                Log.d(TAG, "activation state : deactivated");
                requester = new CheetahRequester(new CheetahActivationController(logger), logger);
                Log.i(TAG, "start activation");
                String downloadPath = getString(R.string.inst_srv_download_path);
                Log.d(TAG, "Install Product ID:" + productId);
                Log.d(TAG, "Install Download Path:" + downloadPath);

                try {
                    resActivation = requester.cheetahActivation(productId, productKey,
                            downloadPath, con);
                    uiRet = UIReturnCodeMap.getUIReturnCodeFromCheetahActivationReturnCode(
                            resActivation.getResults());
                } catch (Exception e) {
                    Log.e(TAG, "activation + <Exception>", e);
                    uiRet = UIReturnCode.UIInternalError;
                }
                if (uiRet == UIReturnCode.Success) {

                    activationTargetAppInfo.setActivationState(ApplicationInfoActivateState.ACTIVATED);
                    String licUID = resActivation.getLisenceUid();
                    activationTargetAppInfo.setLicenseUID(licUID);
                    activationTargetAppInfo.setLicenseType(resActivation.getLicenseType());
                    activationTargetAppInfo.setExpirationDate(resActivation.getExpirationDate());
                    activationTargetAppInfo.setExpirationTerm(resActivation.getExpirationTerm());
                }
                String resultStr = "";
                switch (uiRet) {
                    case Success:
                        resultStr = getString(R.string.succeed);
                        break;
                    default:
                        if (resActivation != null) {
                            resultStr = uiRet.getValue() + "-" +
                                    resActivation.getResults().getValue();
                        } else {
                            resultStr = uiRet.getValue();
                        }
                        break;
                }
                installResult.append("\n" + apkName + ":" + resultStr);

                // Copy dalp file
                CheetahApplicationInfoDocument.copyDalpFile(activationTargetAppInfo);

                // Last installation when in the case of.
                if (installWaitingCount == 0) {
                    // delete spool file
                    deleteFile(new File(getString(R.string.inst_srv_download_path)));
                    // Wakes the download task for its next checked product; the lock itself is
                    // released when this synchronized block ends.
                    mutex.notifyAll();
                }
            }
        }
    }

    /**
     * Counts log-write-finished local broadcasts so the shutdown receiver can tell whether
     * firmware update logs are still being written; it is registered only between onResume and
     * onPause.
     */
    private class LogWriterResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            logWriterFinishCount++;
            Log.i(TAG, "LogWriteCount(" + logWriterFinishCount + "/" +
                    (startLogCount + installFinishedFileNum) + ")");
        }
    }

    /**
     * Runs on the main thread through mHandler and starts the install of every APK of one
     * downloaded product. It fills installResultAppInfoMap and rejects APKs that fail the
     * machine-type, model or HDD checks, logging each as a failure; for the rest it sends an
     * install broadcast whose outcome comes back through InstallResultReceiver. Each APK gets a
     * waiting count equal to the number of units after it, so for three APKs the counts are 2, 1
     * and 0, and the one with 0 closes the batch. The constructor initializes SystemConfiguration
     * so that machine type and HDD state can be queried.
     */
    class InstallRunnbaleTask implements Runnable {

        private CheetahApplicationInfo[] infoList = null;

        public InstallRunnbaleTask(CheetahApplicationInfo[] infoList) {
            this.infoList = infoList;

            //Init SystemConfiguration
            SystemConfiguration.getInstance().initSysConfig(getApplicationContext());
        }

        @SuppressWarnings("deprecation")
        @Override
        public void run() {

            // get packageManager.
            PackageManager pkgManager = getPackageManager();

            // create Install Result Map.
            installResultAppInfoMap = new HashMap<String, InstallResultAppInfo>();

            // Get MFP/LP Info.
            SystemConfiguration.MachineType type = SystemConfiguration.getInstance().getMachineType();

            for (int i = 0; i < infoList.length; i++) {

                Uri uri = Uri.fromFile(apkInfoMap.get(infoList[i]));
                Log.d(TAG, "Install:main  Uri:" + uri.toString());

                // create install result information.
                InstallResultAppInfo installResultAppInfo = new InstallResultAppInfo();
                installResultAppInfo.setAppName(infoList[i].getApplicationName());
                installResultAppInfo.setModuleID(infoList[i].getModuleID());
                installResultAppInfo.setPackageName(infoList[i].getPackageName());
                installResultAppInfo.setVersion(infoList[i].getVersion());
                installResultAppInfo.setProductID(infoList[i].getProductID());
                installResultAppInfo.setFilePath(apkInfoMap.get(infoList[i]));
                installResultAppInfo.setPiecemark(getPiecemarkFromApkFile(con,
                        installResultAppInfo.getFilePath()));
                installResultAppInfo.setWaitingCount(infoList.length - i - 1);
                installResultAppInfo.setModuleID(infoList[i].getModuleID());
                installResultAppInfo.setProductKey(installProductKey);
                // Keyed by package name, which the result broadcast reports; two APKs with the
                // same package name would share one entry.
                installResultAppInfoMap.put(installResultAppInfo.getPackageName(), installResultAppInfo);

                // Get Application Meta-Data information.
                PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(
                        apkInfoMap.get(infoList[i]).getPath(), PackageManager.GET_META_DATA);
                // Meta-data may be absent, which leaves requiredFunc null for the print-only
                // check.
                Bundle bundle = pkgInfo.applicationInfo.metaData;
                String requiredFunc = null;
                if (bundle != null) {
                    requiredFunc = bundle.getString(METADATA_REQUIRED_FUNCTION);
                }
                boolean isValidationError = false;
                boolean needHdd = DALPInfoUtil.isNeedHdd(mDalpFileMap.get(infoList[i].getProductID()));
                SystemConfiguration.HddConnectState hddConnectState =
                        SystemConfiguration.getInstance().getHddConnectState();
                UIReturnCode.DependencyCheckErrorDetail errDetail =
                        UIReturnCode.DependencyCheckErrorDetail.LimitFuncError;
                ErrorCode errorCode = ErrorCode.DEPENDENCY_CHECK_FAIL;

                // The checks run in order, and only the first one that fails is reported: on an LP
                // machine the required function must be installable, then the model check must
                // pass, then an HDD declared as needed in the DALP file must not be disconnected.
                if (SystemConfiguration.MachineType.LP.equals(type) &&
                        !LimitFunctionUtil.isInstallablePrintOnlyMachine(requiredFunc)) {
                    isValidationError = true;
                    errDetail = UIReturnCode.DependencyCheckErrorDetail.LimitFuncError;
                    errorCode = ErrorCode.DEPENDENCY_CHECK_FAIL;
                } else if (!InstallValidationCheck.getInstance().isValidApplication(pkgInfo)) {
                    isValidationError = true;
                    errDetail = UIReturnCode.DependencyCheckErrorDetail.InvalidMachineModelError;
                    errorCode = ErrorCode.DEPENDENCY_CHECK_FAIL;
                } else if (needHdd &&
                        hddConnectState.equals(SystemConfiguration.HddConnectState.DISCONNECTED)) {
                    isValidationError = true;
                    errDetail = UIReturnCode.DependencyCheckErrorDetail.HddError;
                    errorCode = ErrorCode.GW_HDD_NOT_AVAILABLE;
                }

                // invalid Application.
                if (isValidationError) {
                    // Taken on the main thread; the download task gives up this lock once it
                    // enters mutex.wait.
                    synchronized (mutex) {
                        installFinishedFileNum++;
                        installedFileNumFailed++;
                        installResultReceiveNum++;
                        Log.i(TAG, infoList[i].getApplicationName() + ":error_code ="
                                + errorCode);
                        installResult.append("\n"
                                + infoList[i].getApplicationName() + ":"
                                + UIReturnCode.ServerDependencyCheckError.getValue()
                                + "-" + errDetail.getValue());

                        // Remove install component information.
                        String apkName = infoList[i].getApplicationName();
                        String productId = infoList[i].getProductID();
                        // A name that differs from the product's own name means this APK is one
                        // component of a multi-APK product; it is removed from the product's
                        // component list so it is not saved as installed.
                        if (!apkName.equals(installAppInfoMap.get(productId).getApplicationName())) {
                            for (CheetahApplicationInfo appinfo
                                    : installAppInfoMap.get(productId).getApplicationInfoList()) {
                                if (appinfo.getApplicationName().equals(apkName)) {
                                    installAppInfoMap.get(productId).getApplicationInfoList()
                                            .remove(appinfo);
                                    break;
                                }
                            }
                        }

                        writeNgLog(installResultAppInfo, errorCode);
                        // A rejected last APK closes the batch here, even if install broadcasts
                        // for earlier APKs of this product are still outstanding.
                        if (installResultAppInfo.getWaitingCount() == 0) {
                            // delete spool file
                            deleteFile(new File(getString(R.string.inst_srv_download_path)));
                            mutex.notifyAll();
                        }
                    }
                } else {
                    // create installing intent.
                    Intent installIntent = new Intent("com.android.packageinstaller.INSTALL_FROM_SD");
                    installIntent.putExtra("INSTALL_APP_URI", uri);
                    // Registered once, before the first install intent, and reused for every later
                    // APK and run.
                    if (resultReceiver == null) {
                        resultReceiver = new InstallResultReceiver();
                        IntentFilter filter = new IntentFilter("com.android.packageinstaller.INSTALL_RESULT");
                        registerReceiver(resultReceiver, filter);
                    }
                    sendBroadcast(installIntent);
                }
            }

            // update table infomation.
            renewalInstalledVersion();

        }
    }

    /**
     * Receives install result broadcasts and replays each one on the main thread through mHandler,
     * so results are handled one at a time on the same thread as InstallRunnbaleTask.
     */
    class InstallResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    processInstallResult(intent, context);
                }
            });
        }

        /**
         * Reads the result code and package name; a missing code defaults to 1, the success value.
         * The result is recorded at once for an ordinary app, or only after the language module is
         * expanded for a language pack. With machineShutDown set, resultView is shown after each
         * result rather than when the run ends.
         */
        private void processInstallResult(Intent intent, Context context) {

            synchronized (mutex) {

                int ret = intent.getIntExtra("INSTALL_RESULT_CODE", 1);
                String pkgName = intent.getStringExtra("PKG_NAME");
                if (pkgName == null) {
                    pkgName = "none";
                }

                // A non-empty language in the package's meta-data marks it as a language pack.
                String langName = MetaDataUtils.getLanguageFromMetaData(context, pkgName);
                if ((langName == null) || langName.isEmpty()) {
                    // Non - Language Pack
                    recordInstallResult(ret, pkgName);
                }

                else {
                    // Language Pack
                    LanguagePack langPack = new LanguagePack(pkgName, langName, context);
                    expandLanguagePack(ret, pkgName, langPack);
                }

            }

            if (machineShutDown) {
                resultView();
            }

        }

        /**
         * The result is recorded only after the language module was expanded on a pool thread,
         * which then takes mutex; until then the unit is not counted, so a batch-closing notify
         * for it waits for this expansion.
         */
        private void expandLanguagePack(int ret, String pkgName,
                                        LanguagePack langPack) {
            ExpandLanguageModuleTask task = new ExpandLanguageModuleTask() {
                @Override
                public void onCompleteExpandLanguagePack() {
                    synchronized (mutex) {
                        recordInstallResult(ret, pkgName);
                    }
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, langPack);
        }

        /**
         * Must be called while holding mutex. It counts the unit as finished; on failure it logs
         * it, appends the converted error number and drops the component from its product. On
         * success it adds the product ID once, writes the success log, updates the matching
         * record's package name, version and piecemark from the APK, copies its DALP file and
         * decides about activation. A product that needs activation and is still DEACTIVATED goes
         * to ActivationThread, which then appends the result and closes the batch in place of this
         * method.
         */
        private void recordInstallResult(int ret, String pkgName) {
            // Looked up by the broadcast's package name among the entries InstallRunnbaleTask
            // wrote for the current batch.
            InstallResultAppInfo info = installResultAppInfoMap.get(pkgName);
            String apkName = info.getAppName();
            String piecemark = info.getPiecemark();
            info.getVersion();

            if (apkName == null) {
                apkName = "nonname";
            }

            installFinishedFileNum++;
            Log.i(TAG, apkName + ":InstallResultReceiver ret=" + ret);
            int installWaitingCount = info.getWaitingCount();
            // The installation object component product ID
            String productId = info.getProductID();
            // 1 is the installer's success code
            if (ret != 1) {
                // If the install has failed and also of the operation result
                installedFileNumFailed++;
                installResultReceiveNum++;
                Log.i(TAG, apkName + ":error_code =" + ret);
                installResult.append("\n" + apkName + ":"
                        + ErrorCode.convPkgInstErrorCode(ret).getNumber());
                // when component is installed
                if (!apkName.equals(installAppInfoMap.get(productId).getApplicationName())) {
                    // remove error product
                    for (CheetahApplicationInfo appinfo
                            : installAppInfoMap.get(productId).getApplicationInfoList()) {
                        if (appinfo.getApplicationName().equals(apkName)) {
                            installAppInfoMap.get(productId).getApplicationInfoList()
                                    .remove(appinfo);
                            break;
                        }
                    }
                }
                writeNgLog(info, ErrorCode.convPkgInstErrorCode(ret));
            } else {
                // when finishing install successfully
                if (!installSuccessAppIds.contains(productId)) {
                    installSuccessAppIds.add(productId);
                }
                writeSuccessLog(info);

                UIReturnCode uiRet = UIReturnCode.UIInternalError;
                try {
                    if (!installAppInfoMap.containsKey(productId)) {
                        throw new Exception("app info is not found.");
                    }

                    // get whole component information
                    CheetahApplicationInfo activationTargetAppInfo = installAppInfoMap.get(productId);
                    // For a multi-APK product the record to update is the component whose name
                    // equals this APK's name; a single-APK product is updated directly.
                    CheetahApplicationInfo targetPackageAppInfo = null;

                    // get the detail information corresponding to the package.
                    if ((activationTargetAppInfo.getApplicationInfoList() != null)
                            && (activationTargetAppInfo.getApplicationInfoList().size() > 0)) {
                        for (CheetahApplicationInfo appInfo : activationTargetAppInfo.getApplicationInfoList()) {
                            if (appInfo.getApplicationName().equals(apkName)) {
                                targetPackageAppInfo = appInfo;
                                break;
                            }
                        }
                    } else {
                        targetPackageAppInfo = activationTargetAppInfo;
                    }
                    if (targetPackageAppInfo == null) {
                        throw new Exception("package is not found.");
                    }

                    // Get and Update current version information.
                    File file = info.getFilePath();
                    PackageManager pkgManager = getPackageManager();
                    PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(
                            file.getPath(), PackageManager.GET_META_DATA);
                    String packageName = pkgInfo.packageName;
                    targetPackageAppInfo.setPackageName(packageName);
                    // The version keeps only the text after the last '_', so "X_2.0" becomes
                    // "2.0"; a name without '_' is kept whole because lastIndexOf gives -1 and
                    // substring starts at 0.
                    targetPackageAppInfo.setVersion(pkgInfo.versionName.substring(
                            pkgInfo.versionName.lastIndexOf("_") + 1));
                    if (piecemark != null) {
                        targetPackageAppInfo.setPiecemark(piecemark);
                    } else {
                        targetPackageAppInfo.setPiecemark("");
                    }
                    // Copy dalp file
                    CheetahApplicationInfoDocument.copyDalpFile(targetPackageAppInfo);

                    // isNeedActivate comes from the apkInfoMap key whose package name matches the
                    // product record's package name, and stays true when none matches.
                    CheetahApplicationInfo[] infoList =
                            new CheetahApplicationInfo[apkInfoMap.size()];
                    boolean isNeedActivate = true;
                    apkInfoMap.keySet().toArray(infoList);
                    for (int i = 0; i < infoList.length; i++) {
                        if (infoList[i].getPackageName().equals(activationTargetAppInfo.getPackageName())) {
                            isNeedActivate = infoList[i].isNeedActivate();
                            Log.i(TAG, "package:" + infoList[i].getPackageName()
                                    + " isNeedActivate:" + isNeedActivate);
                            break;
                        }
                    }

                    // Only a DEACTIVATED product is activated; any other state counts as success
                    // without contacting the server.
                    if (isNeedActivate) {
                        // When execution of activation check necessity
                        switch (activationTargetAppInfo.getActivationState()) {
                            // When unactivation(non-include)
                            case DEACTIVATED:
                                String productKey = info.getProductKey();

                                // create activation thread.
                                ActivationThread activationThread =
                                        new ActivationThread(apkName, productId, productKey, installWaitingCount, activationTargetAppInfo);
                                activationThread.start();
                                // Returning skips the result line and the batch-closing code
                                // below; ActivationThread does both.
                                return;

                            default:
                                Log.d(TAG, "activation state : other");
                                uiRet = UIReturnCode.Success;
                                break;
                        }
                    } else {
                        Log.d(TAG, "no need activate");
                        uiRet = UIReturnCode.Success;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "activation + <IOException>", e);
                    uiRet = UIReturnCode.AppInfoFileAccessError;
                } catch (Throwable e) {
                    Log.e(TAG, "activation + <Exception>", e);
                    uiRet = UIReturnCode.UIInternalError;
                }

                String resultStr = "";
                switch (uiRet) {
                    case Success:
                        resultStr = getString(R.string.succeed);
                        break;
                    default:
                        resultStr = uiRet.getValue();
                        break;
                }
                installResult.append("\n" + apkName + ":" + resultStr);
            }

            // Last installation when in the case of.
            if (installWaitingCount == 0) {
                // delete spool file
                deleteFile(new File(getString(R.string.inst_srv_download_path)));
                // Reached for a failure, or for a completed success, of the unit with waiting
                // count 0; wakes the download task so it moves on to the next checked product.
                mutex.notifyAll();
            }
        }
    }

    /*
     * Install Button Listener.
     */
    class InstlBtnClickListener implements View.OnClickListener {

        public InstlBtnClickListener() {

        }

        /*
         * Install Button onClick.
         *
         * @see android.view.View.OnClickListener#onClick(android.view.View)
         */
        @Override
        public void onClick(View v) {

            // Resets the per-run counters, locks the buttons and checks that the summed file sizes
            // of the checked rows fit in the available internal memory; if they do not, or if the
            // confirm dialog is cancelled, cancel restores the buttons. With at least one row
            // checked it asks for confirmation and lists their names; with none, only the
            // selection buttons come back.
            Log.d(TAG, "install button is pressed");

            installFileNum = 0;
            installFinishedFileNum = 0;
            installedFileNumFailed = 0;
            installResultReceiveNum = 0;

            // Button disable.
            disableSelectButton();
            disableInstallButton();

            // total file size of the installation targets.
            int approveMemorySize = 0;

            MemoryUtil util = new MemoryUtil(logger, con);

            long memoryInternalSize = util.getInternalMemoryAvailableSize();

            // count target installation.
            for (int i = 0; i < downloadedAppNum; i++) {
                if ((apk_items_check[i] != null) && (apk_items_check[i].isChecked())) {
                    // Summed into an int in whatever unit getFileSize returns, then compared by
                    // MemoryUtil.
                    approveMemorySize += infoArray[i].getFileSize();
                }
            }

            // Memory capacity available check
            if (!util.checkMemory(memoryInternalSize, approveMemorySize)) {
                cancel();
            } else {

                StringBuffer msgBuffer = new StringBuffer();

                // count the number which is chosen as download target.
                msgBuffer.append(getString(R.string.inst_srv_title_install_confirm));

                for (int i = 0; i < downloadedAppNum; i++) {

                    if (apk_items_check[i].isChecked()) {

                        // One per checked product for now; raised after each download to that
                        // product's APK count.
                        installFileNum++;
                        msgBuffer.append("\n" + apk_items[i]);
                    }
                }

                if (installFileNum != 0) {

                    // Install target confirm.
                    AlertDialog.Builder alert = new AlertDialog.Builder(con);
                    alert.setMessage(msgBuffer.toString());
                    alert.setPositiveButton(getString(R.string.inst_srv_bt_exec),
                            new DialogInterface.OnClickListener() {
                                // Processing when sure at [EXECUTE] button.
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        AlertDialog dlg = (AlertDialog) dialog;

                                        // to disenable execute button.
                                        dlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

                                        pd = new ProgressDialog(con);
                                        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        pd.setMessage(getString(R.string.inst_srv_executing));
                                        pd.setCancelable(false);
                                        pd.show();

                                        Log.i(TAG, "onClic():isInstalling true");
                                        isInstalling = true;

                                        startLogCount = 0;
                                        logWriterFinishCount = 0;
                                        // Send firmware update start log write request.
                                        LogWriterUtil.writeFirmUpdateStartLog(con);
                                        // The start log counts as one expected log-write-finished
                                        // broadcast in the shutdown receiver's comparison.
                                        startLogCount = 1;

                                        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
                                            @Override
                                            protected Void doInBackground(Void... params) {

                                                // The whole loop holds mutex and releases it only
                                                // inside mutex.wait while a product's batch is
                                                // installed on the main thread, so products are
                                                // handled strictly one after another.
                                                synchronized (mutex) {
                                                    if (installAppInfoMap != null) {
                                                        Log.d(TAG,
                                                                "installAppInfoMap clear.");
                                                        // Emptied so that only products downloaded in this
                                                        // run are present; doDownload adds each one back,
                                                        // and the result paths look products up here.
                                                        installAppInfoMap = new HashMap<String, CheetahApplicationInfo>();
                                                    }
                                                    for (int i = 0; i < downloadedAppNum; i++) {
                                                        if ((apk_items_check[i] != null) &&
                                                                apk_items_check[i].isChecked()) {
                                                            AccessLog accesslog = new FirmUpdateLog();
                                                            boolean isDownloadSuccess = true;
                                                            try {
                                                                // Download
                                                                String returnCode = doDownload(infoArray[i]);

                                                                if (returnCode
                                                                        .equals(UIReturnCode.Success
                                                                                .getValue())) {
                                                                    // Example: two checked products give installFileNum
                                                                    // 2; if the first download holds three APKs it
                                                                    // becomes 2 + 3 - 1 = 4.
                                                                    installFileNum =
                                                                            installFileNum + apkInfoMap.size() - 1;

                                                                    // when panel is shut down, skip installing.
                                                                    if (machineShutDown) {
                                                                        // After a shutdown notice the downloaded product is
                                                                        // not installed and the loop goes on to the next
                                                                        // checked row; those units stay unfinished, and
                                                                        // resultView counts them as failed.
                                                                        continue;
                                                                    }

                                                                    CheetahApplicationInfo[] infoList =
                                                                            new CheetahApplicationInfo[apkInfoMap
                                                                                    .size()];
                                                                    apkInfoMap.keySet().toArray(infoList);
                                                                    doInstall(infoList);
                                                                    try {
                                                                        // Waits until the batch's last unit is recorded; the
                                                                        // notify comes from a validation rejection, an
                                                                        // install result or ActivationThread. An interrupt
                                                                        // is ignored and the loop continues.
                                                                        mutex.wait();
                                                                    } catch (InterruptedException e) {
                                                                    }
                                                                } else {
                                                                    // A failed download counts as one finished and
                                                                    // failed unit and ends the loop, so later checked
                                                                    // rows are neither downloaded nor finished;
                                                                    // resultView then adds them to the failures.
                                                                    isDownloadSuccess = false;
                                                                    installFinishedFileNum++;
                                                                    installedFileNumFailed++;
                                                                    installResult
                                                                            .append("\n"
                                                                                    + infoArray[i]
                                                                                    .getApplicationName()
                                                                                    + ":"
                                                                                    + returnCode);
                                                                    accesslog.setAccFairResult("ng-other");
                                                                    accesslog.setAccFairUpdateErrCode(ErrorCode
                                                                            .convServInstUiErrorCode(ErrorCode
                                                                                    .getUIRetunCode(returnCode)));
                                                                    // stop at the first failed download
                                                                    return null;
                                                                }
                                                            } catch (Exception e) {
                                                                // An exception from doDownload is logged as a system
                                                                // error and also stops the loop.
                                                                isDownloadSuccess = false;
                                                                Log.e(TAG, "<Exception>", e);
                                                                installFinishedFileNum++;
                                                                installedFileNumFailed++;
                                                                installResult.append("\n"
                                                                        + infoArray[i]
                                                                        .getApplicationName()
                                                                        + ":"
                                                                        + UIReturnCode.UIInternalError
                                                                        .getValue());
                                                                accesslog.setAccFairResult("ng-other");
                                                                accesslog.setAccFairUpdateErrCode(
                                                                        ErrorCode.SYSTEM_ERROR.getValue());
                                                                return null;
                                                            } finally {
                                                                // Only failed downloads are logged here; the install
                                                                // result paths log each unit of a successful
                                                                // download.
                                                                if (!isDownloadSuccess) {
                                                                    // Write log.
                                                                    accesslog.setAccFairUpdateModuleName("M_" +
                                                                            infoArray[i].getProductID());
                                                                    accesslog.setAccFairUpdateMode("remote");
                                                                    accesslog.setAccFairNewPartsNumber(
                                                                            infoArray[i].getProductID());
                                                                    accesslog.setAccFairNewVersion(
                                                                            infoArray[i].getVersion());
                                                                    accesslog.setAccFairPrePartsNumber("none");
                                                                    accesslog.setAccFairPreVersion("none");
                                                                    LogWriterUtil.writeFirmUpdateLog(
                                                                            con, accesslog);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                return null;
                                            }

                                            @Override
                                            protected void onPostExecute(Void result) {
                                                // Runs on the main thread after the loop ends or
                                                // stops early.
                                                resultView();
                                            }
                                        };

                                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                                    } catch (Exception e) {
                                        Log.e(TAG, "<Exception>", e);
                                    }
                                }
                            });
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            // CANCEL
                            cancel();
                        }
                    });
                    alert.show();
                    Log.d(TAG, "install button end");
                } else {
                    enableSelectButton();
                }
            }
        }

        /**
         * Undoes onClick's button locking and clears isInstalling.
         */
        private void cancel() {
            isInstalling = false;
            enableInstallButton();
            enableSelectButton();
        }

        /**
         * Install execution
         *
         * @param infoList applications to install
         */
        public void doInstall(CheetahApplicationInfo[] infoList) {

            // create install object.
            InstallRunnbaleTask task = new InstallRunnbaleTask(infoList);
            // Posted rather than run directly, so the install starts on the main thread while the
            // calling download task goes on to wait on mutex.
            mHandler.post(task);
        }
    }

    /**
     * Returns the part of the archive's versionName before the last '_', so "AB_1.0" gives "AB"; a
     * name without '_' or starting with it gives an empty string. The file must be a readable
     * package archive for getPackageArchiveInfo to report its version.
     */
    public static String getPiecemarkFromApkFile(Context con, File file) {
        PackageManager pm = con.getPackageManager();
        PackageInfo pkgInfo = pm.getPackageArchiveInfo(
                file.getPath(), PackageManager.GET_META_DATA);
        String version = pkgInfo.versionName;
        String piecemark = "";
        int lastIndex = version.lastIndexOf("_");
        if (lastIndex > 0) {
            piecemark = version.substring(0, lastIndex);
        }
        return piecemark;
    }

    // Write firmware update failure log.
    private void writeNgLog(InstallResultAppInfo resultInfo, ErrorCode errorCode) {
        // Writes a remote firmware update failure record for one unit. The module name is the
        // module ID, or "M_" plus the product ID when that is empty; the parts number is the
        // piecemark, or the product ID when that is empty; the previous parts number and version
        // are "none".
        AccessLog accesslog = null;
        accesslog = new FirmUpdateLog();
        accesslog.setAccFairResult("ng-other");
        accesslog.setAccFairUpdateErrCode(errorCode.getValue());
        // Write log.
        if (resultInfo.getModuleID() != null && resultInfo.getModuleID().length() > 0) {
            accesslog.setAccFairUpdateModuleName(resultInfo.getModuleID());
        } else {
            accesslog.setAccFairUpdateModuleName("M_" + resultInfo.getProductID());
        }
        accesslog.setAccFairUpdateMode("remote");
        String piecemark = resultInfo.getPiecemark();
        if (piecemark != null && !piecemark.equals("")) {
            accesslog.setAccFairNewPartsNumber(piecemark);
        } else {
            accesslog.setAccFairNewPartsNumber(resultInfo.getProductID());
        }
        accesslog.setAccFairNewVersion(resultInfo.getVersion());
        accesslog.setAccFairPrePartsNumber("none");
        accesslog.setAccFairPreVersion("none");
        LogWriterUtil.writeFirmUpdateLog(con, accesslog);
    }

    // Write firmware update success log.
    private void writeSuccessLog(InstallResultAppInfo resultInfo) {
        // Same record layout as writeNgLog, with the result "success" and no error code.
        AccessLog accesslog = null;
        accesslog = new FirmUpdateLog();
        accesslog.setAccFairResult("success");
        // Write log.
        if (resultInfo.getModuleID() != null && resultInfo.getModuleID().length() > 0) {
            accesslog.setAccFairUpdateModuleName(resultInfo.getModuleID());
        } else {
            accesslog.setAccFairUpdateModuleName("M_" + resultInfo.getProductID());
        }
        accesslog.setAccFairUpdateMode("remote");
        String piecemark = resultInfo.getPiecemark();
        if (piecemark != null && !piecemark.equals("")) {
            accesslog.setAccFairNewPartsNumber(piecemark);
        } else {
            accesslog.setAccFairNewPartsNumber(resultInfo.getProductID());
        }
        accesslog.setAccFairNewVersion(resultInfo.getVersion());
        accesslog.setAccFairPrePartsNumber("none");
        accesslog.setAccFairPreVersion("none");
        LogWriterUtil.writeFirmUpdateLog(con, accesslog);
    }

    /**
     * Every dialog id produces the product key input dialog, whose OK button
     * mOnClickListener_OkButton handles.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        super.onCreateDialog(id);

        Dialog dialog = new ProductkeyinputDialog(this, mOnClickListener_OkButton);

        return dialog;
    }

    /**
     * Clears the key field and re-enables its execute button each time the dialog is shown again;
     * Back while it is open finishes the activity, and returning false lets the dialog handle the
     * key as well.
     */
    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        ProductkeyinputDialog editDialog = (ProductkeyinputDialog) dialog;
        editDialog.getEditText().setText("");
        editDialog.executeBt.setEnabled(true);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    finish();
                return false;

            }
        });
    }

    /**
     * Stores the entered key in installProductKey and accepts it only at exactly 25 characters;
     * otherwise an error dialog appears whose OK, with no install finished, reopens the key
     * dialog. A valid key shows the progress dialog and asks the superclass for the SSDK version,
     * which continues in onReceiveSsdkVersion.
     */
    private DialogInterface.OnClickListener mOnClickListener_OkButton = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            ProductkeyinputDialog editDialog = (ProductkeyinputDialog) dialog;
            String getText = editDialog.getEditText().getText().toString();
            installProductKey = getText;

            // Verify the number of product key.
            if (getText.length() != 25) {
                showResultDialog(getString(R.string.inst_srv_productkey_count_err));
            } else {
                // Display standby screen when executing.
                pd = new ProgressDialog(con);
                pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                pd.setMessage(getString(R.string.inst_srv_executing));
                pd.setCancelable(false);
                pd.show();
                // Blocks Back during the server checks; dependencyCheck's onPostExecute clears it.
                isInstalling = true;

                getSsdkVersion();
            }

        }
    };

    /**
     * Continues key processing after the SSDK version query whatever result reports: a version
     * containing "_noZoo" is dropped so it is not sent to the server, then dependencyCheck starts.
     */
    @Override
    protected void onReceiveSsdkVersion(boolean result, ComponentInfo ssdkInfo) {
        final String noZooSuffix = "_noZoo";
        mSsdkInfo = ssdkInfo;
        if (mSsdkInfo != null && mSsdkInfo.getVersion() != null
                && mSsdkInfo.getVersion().contains(noZooSuffix)) {
            mSsdkInfo = null;
        }
        dependencyCheck();
    }

    private void dependencyCheck() {
        // Asks the server in the background, with installProductKey as params[0], which product
        // IDs the key covers and whether this device and its components allow them, and turns the
        // reply into a result code string. Only the plain Success value leads to a table; any
        // other value, sometimes joined to the server code with '-', is shown as an error.
        // installAppInfoMap is rebuilt only in the branch where no other judgment code matched.
        AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
            @Override
            protected String doInBackground(String... params) {
                String value = "";
                try {
                    // activate request data.
                    requester = new CheetahRequester(new CheetahActivationController(logger), logger);

                    Log.d(TAG, "getProductKeyInfo start");
                    // *****************************************************************************
                    // 1. Product key validity check server access
                    // *****************************************************************************
                    ResponseGetProductKeyInfo resGetPdtKeyInfo = requester.cheetahGetProductKeyInfo(params[0], con);
                    Log.d(TAG, "getProductKeyInfo end");
                    if (resGetPdtKeyInfo.getResults() == CheetahActivationReturnCode.EDCServerSuccess) {
                        // When Product key is successful end
                        // search product IDs by product key.
                        List<String> pdtIdList = new ArrayList<String>();
                        // Product IDs of all key entries are collected in order, duplicates
                        // included.
                        List<ProductKeyEntryInfo> pctKeyEntryList = resGetPdtKeyInfo.getProductKeyEntryInfoList();
                        for (ProductKeyEntryInfo info : pctKeyEntryList) {
                            for (ProductIdInfo idInfo : info.getProductIdInfoList()) {
                                pdtIdList.add(idInfo.getProductId());
                            }
                        }
                        // *************************************************************************
                        // 2. Device and component judgment
                        // *************************************************************************
                        Log.d(TAG, "deviceAndComponentJudgment start");
                        // Only components that are known are sent, so a dropped "_noZoo" SSDK is
                        // not part of the request.
                        List<ComponentInfo> additionalComponentInfo = new ArrayList<ComponentInfo>();
                        if (mSsdkInfo != null) {
                            additionalComponentInfo.add(mSsdkInfo);
                        }
                        if (mJavaVmInfo != null) {
                            additionalComponentInfo.add(mJavaVmInfo);
                        }
                        ResponseValidityCheck resValidityCheck = requester.cheetahDeviceAndComponentJudgment(
                                pdtIdList, additionalComponentInfo, con);
                        Log.d(TAG, "deviceAndComponentJudgment end");
                        UIReturnCode uiRetCode = UIReturnCodeMap
                                .getUIReturnCodeFromCheetahActivationReturnCode(
                                        resValidityCheck.getResults());
                        Log.d(TAG, "uiRetCode: " + uiRetCode);
                        // connect failed to dependence
                        if (uiRetCode == UIReturnCode.ServerConnectionError) {
                            value = UIReturnCode.ServerConnectionError.getValue();
                        } else if (uiRetCode == UIReturnCode.ServerDependentComponentIsNotInstalled) {
                            // Required firmware/component update is not completed
                            Log.d(TAG, "need component install");
                            value = uiRetCode.getValue();
                        } else if (uiRetCode == UIReturnCode.ServerConditionalInstallation) {
                            // There are firmware/component updates / other applications
                            Log.d(TAG, "conditional install");
                            // On a conditional result, a pending platform or application update
                            // gives the plain code; anything else returns the code joined with the
                            // server code.
                            List<CheetahDependComponentInfo> dependComponentInfoList
                                    = new ArrayList<CheetahDependComponentInfo>();
                            if (hasPlatformUpdate(resValidityCheck.getValidityCheckResult())) {
                                // platform (Java VM) update
                                Log.d(TAG, "need javavm updates");
                            } else if (hasApplicationUpdate(resValidityCheck.getValidityCheckResult(),
                                                            dependComponentInfoList)) {
                                Log.d(TAG, "need application updates");
                            } else {
                                Log.d(TAG, "need other settings");
                                value = uiRetCode.getValue() + "-" + resValidityCheck.getResults().getValue();
                                return value;
                            }
                            value = uiRetCode.getValue();
                        } else if (uiRetCode == UIReturnCode.ServerNeedFirmUpdateError) {
                            // SSDK update
                            Log.d(TAG, "need ssdk(firmware) updates");
                            value = uiRetCode.getValue();
                        } else if (uiRetCode == UIReturnCode.ServerDependencyCheckError) {
                            // Need another missing have not completed
                            Log.d(TAG, "dependency check error");
                            value = uiRetCode.getValue() + "-" + resValidityCheck.getResults().getValue();
                        } else {
                            // Build the table of installable applications
                            installAppInfoMap = new HashMap<String, CheetahApplicationInfo>();
                            // Only the first entry of the first result is examined; if it is
                            // missing or not a server success, the map stays empty and the Success
                            // value leads to the "no install info" message.
                            List<ValidityCheckResult> list = resValidityCheck.getValidityCheckResult();
                            // Perform installation when it is available
                            if ((list != null) &&
                                    (list.size() != 0) &&
                                    (list.get(0).getValidityCheckResultEntryList().size() != 0) &&
                                    ((ValidityCheckResultEntry) list.get(0).getValidityCheckResultEntryList().get(0))
                                            .getResults().equals(
                                                    CheetahActivationReturnCode.EDCServerSuccess)) {
                                //select Zip file information
                                List<ValidityPackageInfo> infoList = ((ValidityCheckResultEntry) list.get(0)
                                        .getValidityCheckResultEntryList().get(0))
                                        .getValiditySelectPackageInfoList();
                                if (infoList != null) {
                                    for (ValidityPackageInfo info : infoList) {
                                        // Packages with a non-success result are left out of the
                                        // table.
                                        if (info.getResults() == CheetahActivationReturnCode.EDCServerSuccess) {
                                            String productId = info.getProductId();
                                            Log.d(TAG, "productId:" + productId);
                                            // For a product already recorded, its term, license
                                            // UID and activation state carry over, so an activated
                                            // product is not activated again; a new product starts
                                            // DEACTIVATED with the "TYPEJ_APPLICATION" type.
                                            if (installedAppInfoMap.containsKey(productId)) {
                                                installAppInfoMap.put(info.getProductId(),
                                                        new CheetahApplicationInfo(
                                                                info.getTitle(),
                                                                info.getNewVersion(),
                                                                installedAppInfoMap
                                                                        .get(productId).getTerm(),
                                                                info.getProductId(),
                                                                installedAppInfoMap
                                                                        .get(productId)
                                                                        .getLicenseUID(),
                                                                installedAppInfoMap
                                                                        .get(productId)
                                                                        .getActivationState(),
                                                                "",
                                                                info.getFileSize()));
                                            } else {
                                                installAppInfoMap.put(info.getProductId(),
                                                        new CheetahApplicationInfo(
                                                                info.getTitle(),
                                                                info.getNewVersion(),
                                                                // Install component
                                                                "TYPEJ_APPLICATION",
                                                                info.getProductId(),
                                                                "",// LICENCEUID
                                                                ApplicationInfoActivateState.DEACTIVATED,
                                                                "",// Expiry
                                                                info.getFileSize()));
                                            }
                                        }
                                    }
                                }
                            }
                            value = UIReturnCode.Success.getValue();
                        }
                    } else {
                        // Maps the failed key lookup: a connection error, or a code that maps to
                        // Success, keeps only the UI code, and anything else is the UI code, '-',
                        // and the server code.
                        value = UIReturnCodeMap
                                .getUIReturnCodeFromCheetahActivationReturnCode(
                                        resGetPdtKeyInfo.getResults()) ==
                                UIReturnCode.ServerConnectionError ?
                                UIReturnCode.ServerConnectionError.getValue() :
                                UIReturnCodeMap
                                        .getUIReturnCodeFromCheetahActivationReturnCode(
                                                resGetPdtKeyInfo.getResults()) ==
                                        UIReturnCode.Success ?
                                        UIReturnCodeMap
                                                .getUIReturnCodeFromCheetahActivationReturnCode(
                                                        resGetPdtKeyInfo
                                                                .getResults()).getValue() :
                                        // access error.
                                        UIReturnCodeMap
                                                .getUIReturnCodeFromCheetahActivationReturnCode(
                                                        resGetPdtKeyInfo.getResults()).getValue()
                                                + "-" + resGetPdtKeyInfo.getResults().getValue();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "<IOException>", e);
                    value = UIReturnCode.IOExceptionError.getValue();
                } catch (Exception e) {
                    Log.e(TAG, "<Exception>", e);
                    value = UIReturnCode.UIInternalError.getValue();
                }

                return value;
            }

            @Override
            protected void onPostExecute(String result) {
                // Runs on the main thread; clears isInstalling so Back works again, and removes
                // the spinner before showing the table or a message.
                isInstalling = false;
                if (pd != null) {
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                }
                if (result.equals(UIReturnCode.Success.getValue())) {
                    //  display the application information table
                    if (installAppInfoMap.size() == 0) {
                        //Display message that application info is none.
                        showResultDialog(getString(R.string.inst_srv_no_install_info_msg));
                    } else {
                        try {
                            createTable();
                        } catch (Exception e) {
                            Log.e(TAG, "<Exception>", e);
                            showResultDialog(getString(R.string.inst_srv_error)
                                    + UIReturnCode.UIInternalError.getValue());
                        }
                    }
                } else {
                    // Display error message when it's not succeeded
                    showResultDialog(getString(R.string.inst_srv_error) + result);
                }
            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, installProductKey);
    }

    /**
     * Downloads one product into the spool directory and prepares its install units: each download
     * result is unpacked, its DALP file is read for name, version, activation need, module ID and
     * DALP save settings, and its APKs go into apkInfoMap. One APK makes the product itself the
     * unit; several make one component record per APK, sharing the product's ID and activation
     * data and listed under the product. Returns the Success value, the UI code joined with the
     * server code on a server error, UIInternalError when no APK was found, or IOExceptionError;
     * other exceptions go to the caller.
     */
    private String doDownload(CheetahApplicationInfo installAppInfo) throws Exception {
        String s;
        try {
            // 3. Object download server access request
            List<String> pdtIdList = new ArrayList<String>();
            // Each request carries a single product ID.
            pdtIdList.add(installAppInfo.getProductID());
            Log.i(TAG, "download start");
            ResponseComponentDownload resComponentDw =
                    requester.cheetahDownloadForNew(pdtIdList,
                            getString(R.string.inst_srv_download_path), con);
            if (resComponentDw.getResults() ==
                    CheetahActivationReturnCode.EDCServerSuccess) {
                // When finishing  current version information
                List<DownloadResultInfo> dwInfoList = resComponentDw
                        .getDownloadResultInfoList();

                for (DownloadResultInfo info : dwInfoList) {
                    // zip decompression
                    UnZipUtil unzip = new UnZipUtil(logger);
                    // Replaced for each download result, so with several results only the last
                    // one's APKs remain for installing.
                    apkInfoMap = new HashMap<CheetahApplicationInfo, File>();
                    List<File> files = unzip.loadApkFile(info.getFilePath());

                    // search DALP API file
                    File dalpFile = unzip.loadDalpFile(info.getFilePath());

                    // Read the DALP file
                    List<CheetahApplicationInfo> appInfoList = DALPInfoUtil.readAppInfo(
                            dalpFile, (new CheetahRequestParameter()).getCountryCode());

                    // DALP files' setting
                    if (appInfoList.size() != 0) {
                        // Only the first DALP entry is used; with none, the product keeps the
                        // values from the server check.
                        installAppInfo.setApplicationName(appInfoList.get(0)
                                .getApplicationName());
                        installAppInfo.setVersion(appInfoList.get(0).getVersion());
                        installAppInfo.setIsNeedActivate(appInfoList.get(0).isNeedActivate());
                        installAppInfo.setModuleID(appInfoList.get(0).getModuleID());
                        installAppInfo.setDalpFileSave(appInfoList.get(0).isDalpFileSave());
                        installAppInfo.setDalpFilePath(appInfoList.get(0).getDalpFilePath());
                        Log.i(TAG, "isNeedInstall=" + appInfoList.get(0).isNeedActivate());
                    }

                    if (files.size() == 1) {
                        installAppInfo.setPiecemark(getPiecemarkFromApkFile(con, files.get(0)));
                        PackageManager pkgManager = getPackageManager();
                        PackageInfo pkgInfo =
                                pkgManager.getPackageArchiveInfo(files.get(0).getPath(), PackageManager.GET_META_DATA);
                        installAppInfo.setPackageName(pkgInfo.packageName);
                        apkInfoMap.put(installAppInfo, files.get(0));
                    }
                    // otherwise each file is handled as a component
                    else {
                        PackageManager pkgManager = getPackageManager();
                        List<CheetahApplicationInfo> applicationInfoList =
                                new ArrayList<CheetahApplicationInfo>();
                        for (File file : files) {
                            PackageInfo pkgInfo =
                                    pkgManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_META_DATA);
                            // Setting publicSourceDir to the archive lets loadLabel read the label
                            // from the unpacked file.
                            pkgInfo.applicationInfo.publicSourceDir = file.getPath();
                            String piecemark = getPiecemarkFromApkFile(con, file);
                            CheetahApplicationInfo appInfo =
                                    new CheetahApplicationInfo(
                                            pkgInfo.applicationInfo.loadLabel(pkgManager).toString(),
                                            pkgInfo.versionName.substring(pkgInfo.versionName
                                                    .lastIndexOf("_") + 1),
                                            piecemark,
                                            "TYPEJ_APPLICATION",
                                            installAppInfo.getProductID(), "",
                                            installAppInfo.getActivationState(),
                                            installAppInfo.isNeedActivate(),
                                            installAppInfo.getModuleID(),
                                            installAppInfo.isDalpFileSave(),
                                            installAppInfo.getDalpFilePath());
                            appInfo.setPiecemark(piecemark);
                            appInfo.setPackageName(pkgInfo.packageName);
                            applicationInfoList.add(appInfo);
                            apkInfoMap.put(appInfo, file);
                        }
                        installAppInfo.setApplicationInfoList(applicationInfoList);
                    }

                    // Adds the product back to installAppInfoMap, which the install run emptied;
                    // result handling looks it up here by product ID.
                    installAppInfoMap.put(installAppInfo.getProductID(), installAppInfo);
                    mDalpFileMap.put(installAppInfo.getProductID(), dalpFile);
                }

                Log.i(TAG, "download end");
                if (apkInfoMap.size() == 0) {
                    return UIReturnCode.UIInternalError.getValue();
                }
            }
            // Also reached when the server did not report success, with apkInfoMap untouched; the
            // result is then the mapped UI code, '-', and the server code.
            s = (UIReturnCodeMap.getUIReturnCodeFromCheetahActivationReturnCode(
                    resComponentDw.getResults()) == UIReturnCode.Success) ?
                    UIReturnCodeMap.getUIReturnCodeFromCheetahActivationReturnCode(
                            resComponentDw.getResults()).getValue() :
                    // Access error
                    UIReturnCodeMap.getUIReturnCodeFromCheetahActivationReturnCode(
                            resComponentDw.getResults()).getValue() + "-" +
                            resComponentDw.getResults().getValue();

        } catch (IOException e) {
            Log.e(TAG, "<IOException>", e);
            s = UIReturnCode.IOExceptionError.getValue();

        }
        return s;
    }

    /**
     * result dialog
     *
     * @param msg
     */
    private void showResultDialog(String msg) {
        // Removes any spinner first, then shows msg with one OK button. Pressing OK reopens the
        // product key dialog only when no unit has finished yet, so errors during the key check
        // lead back to key entry while errors after an install do not.
        if (pd != null) {
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }
        Log.d(TAG, msg);
        // Display warning message
        AlertDialog.Builder resultDialog = new AlertDialog.Builder(con);
        resultDialog.setMessage(msg);
        resultDialog.setNeutralButton(getString(R.string.inst_srv_bt_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        dialog.dismiss();
                        if (installFinishedFileNum <= 0) {
                            showDialog(0);
                        }
                    }
                });
        resultDialog.show();
    }

}
