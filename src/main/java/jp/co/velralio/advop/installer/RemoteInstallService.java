/*
 * Runs remote application management as a started service: install, uninstall, activate,
 * deactivate and list requests from a remote or internal server, RCS package installs and firmware
 * updates, and a version-file write. onStartCommand dispatches on request_kind and re-enters
 * itself through startService after the start access log and after doOffline. Installs continue
 * through the package installer's GET_APP_INFO reply, InstallRunnbaleTask validation, optional
 * arbitration by Adjuster, and InstallResultReceiver. Many paths end in
 * WriteFirmUpdateLogWithStopSelf, which writes an access log, sends the result from its callback
 * and stops the service; request fields, installState and offlinestate carry state between steps.
 */
package jp.co.velralio.advop.installer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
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

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.CheetahLogClient;
import jp.co.velralio.advop.cheetahlog.Response;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateStartConfigLog;
import jp.co.velralio.advop.install.util.InstallFile;
import jp.co.velralio.advop.install.util.InstallFileCreator;
import jp.co.velralio.advop.install.util.RisInstallFile;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.zoo.AppliOfflineUtil;
import jp.co.velralio.advop.langinstaller.DeleteLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.ExpandLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.util.UnZipUtil;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.InstallResultAppInfo;
import jp.co.velralio.advop.serverinstallui.ServerInstallLogger;
import jp.co.velralio.advop.serverinstallui.bean.CheetahAppListDocument;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.bean.CheetahRequestParameter;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;
import jp.co.velralio.advop.serverinstallui.util.ApplicationStatusChangeNotifierUtil;
import jp.co.velralio.advop.serverinstallui.util.DALPInfoUtil;
import jp.co.velralio.advop.serverinstallui.util.FileIOUtil;
import jp.co.velralio.advop.serverinstallui.util.InstalledAppInfoUtil;
import jp.co.velralio.advop.serverinstallui.util.LegacyUIUpdateUtil;
import jp.co.velralio.advop.serverinstallui.util.LimitFunctionUtil;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

import org.xml.sax.SAXException;

public class RemoteInstallService extends Service {

	private static final String TAG = "Inst:RmtInstSrv";
	public static final String TAG_INSTALL = "install";
	/**
	 * Action broadcast to the package installer to install an APK; sendInstallIntent also stamps
	 * it onto the intent built from an arbitration result.
	 */
	private static final String INTENT_INSTALL = "com.android.packageinstaller.INSTALL_FROM_SD";
	/**
	 * Used twice per uninstall: as the action of the arbitration intent handed to Adjuster in
	 * arbitration(), and as the ordered broadcast sent from ArbitationResultReceiver once
	 * arbitration succeeds.
	 */
	private static final String INTENT_UNINSTALL = "com.android.packageinstaller.REQ_REMOTE_UNINSTALL";
	private static final String INTENT_HDD_ON = "jp.co.velralio.advop.monitorservice.POWER_ON_HDD";
	/**
	 * Result actions for RCS requests, chosen by sendResultIntent from requestKind; each carries
	 * the result and error_code extras.
	 */
	private static final String INTENT_RESULT_INSTALL = "jp.co.velralio.advop.installer.REMORTE_INSTALL_RETURN";
	private static final String INTENT_RESULT_FIRM_INSTALL = "jp.co.velralio.advop.installer.REMORTE_FIRM_UPDATE_RETURN";

	/**
	 * Result actions for internal-server requests, picked by selectResposeActionName and sent by
	 * sendResultBroadcast together with the request id.
	 */
	private static final String ACTION_REMOTE_INSTALL_RESULT = "jp.co.velralio.advop.installer.REMOTE_INSTALL_RESULT";
	private static final String ACTION_REMOTE_UNINSTALL_RESULT = "jp.co.velralio.advop.installer.REMOTE_UNINSTALL_RESULT";
	private static final String ACTION_REMOTE_ACTIVATE_RESULT = "jp.co.velralio.advop.installer.REMOTE_ACTIVATE_RESULT";
	private static final String ACTION_REMOTE_DEACTIVATE_RESULT = "jp.co.velralio.advop.installer.REMOTE_DEACTIVATE_RESULT";
	private static final String ACTION_REMOTE_GETLIST_RESULT = "jp.co.velralio.advop.installer.REMOTE_GETLIST_RESULT";

	private static final String EXTRA_INTERNAL_SERVER = "internal_server";
	private static final String EXTRA_ID = "id";
	/**
	 * Both keys hold the same text, so the installer's result package name and the arbitration
	 * package name travel under one extra.
	 */
	public static final String EXTRA_INSTALLRESULT_PACKAGE_NAME = "PKG_NAME";
	private static final String EXTRA_ARBITRATION_PKG_NAME = "PKG_NAME";
	private static final String EXTRA_RESULT = "result";

	// request kind
	static final int APP_INSTALLREQ = 0;
	static final int APP_UNINSTALL_REQ = 1;
	static final int APP_ACTIVATE_REQ = 2;
	static final int APP_DEACTIVATE_REQ = 3;
	static final int APP_LIST_REQ = 4;
	static final int APP_INSTALLREQ_WITH_LOCK = 5;
	static final int APP_UNINSTALL_REQ_WITH_LOCK = 6;
	/**
	 * Negative kinds come from RCS and report back through sendResultIntent; kinds 0 to 6 report
	 * through sendResultNotify. onStartCommand also compares the raw numbers 0 to 6 directly when
	 * deciding whether to power on the HDD.
	 */
	static final int APP_INSTALL_REQ_FROM_RCS = -1;
	static final int APP_FIRMUPDAT_REQ_FROM_RCS = -2;
	/**
	 * Requests the once-per-boot check of the system version file; this kind takes its own branch
	 * in onStartCommand and does not load the app info document.
	 */
	static final int CH_VERSION_INFO_REQ = 100;

	public static final int TYPE_MFP = 0;
	public static final int TYPE_LP = 1;

	/**
	 * Values of the result extra in RCS result intents.
	 */
	private static int RCS_SUCCESS = 1;
	private static int RCS_FAILED = 0;

	//install result
	static final int TOOL_SUCCESSED = 0;
	/**
	 * Shares -3 with TOOL_NOT_FOUND_ERROR, and sendFailedInstall maps the installer code -3 onto
	 * this value as well.
	 */
	static final int TOOL_FILE_ERROR = -3;
	static final int TOOL_MEMORY_ERROR = -51;
	static final int TOOL_UPDATE_PROHABIT_ERROR = -50;
	static final int TOOL_OTHER_ERROR = -15;
	static final int TOOL_APP_STOP_ERROR = -31;
	static final int TOOL_RICOH_APP_UNINSTALL_ERROR = -71;
	static final int TOOL_BUSY_ERROR = -27;

	/**
	 * error_code values for RCS failures; InstallRunnbaleTask picks among INVALID_FILE_ERROR,
	 * RFU_ERROR_INVALID_MACHINE_MODEL, LIMIT_FUNCTION_ERROR and HDD_ERROR by which validation
	 * failed, and the firmware path also sends the machine model code.
	 */
	private static final int INVALID_FILE_ERROR = -2;
	static final int TOOL_NOT_FOUND_ERROR = -3;
	private static final int RFU_ERROR_INVALID_MACHINE_MODEL = -611;
	private static final int HDD_ERROR = -613;

	private static final int LIMIT_FUNCTION_ERROR = -612;

	private static final String FIRMWARE_FILE_PATH = "/cache/recovery/";

	/**
	 * Packages doUninstall refuses to remove; LEGACY_PACKAGE is also used as the install target
	 * name as it stands in InstallRunnbaleTask instead of being looked up by product ID.
	 */
	private static String BANNER_PACKAGE = "jp.co.velralio.advop.banner";

	private static String LEGACY_PACKAGE = "jp.co.velralio.advop.legacy";

	private static String LEGACYDATA_PACKAGE = "jp.co.velralio.advop.legacydata";

	private static String STATEINFO_PACKAGE = "jp.co.velralio.advop.stateinfo";

	private static String ANNOUNCE_PACKAGE = "jp.co.velralio.advop.announce";

	/**
	 * Reboot type extra put on INTENT_REBOOT when a remote install needs a reboot and the request
	 * did not come from the internal server.
	 */
	public static int REBOOT_TYPE_REBOOT = 2;

	/**
	 * doRFU reads SYSFS_FILEPATH_G2 when the SDK level is at least this value, otherwise
	 * SYSFS_FILEPATH.
	 */
	private static final int G2_BUILD_VERSION = 17;

	/**
	 * doRFU writes --update_package=<filePath> into RFU_COMMAND_FILEPATH, creating the directory
	 * first when absent, and deletes the file again when the sysfs status is not 0.
	 */
	private static final String RFU_COMMAND_DIRECTORYPATH = "/cache/recovery";
	private static final String RFU_COMMAND_FILEPATH = "/cache/recovery/command";
	/**
	 * The first line of this node decides the firmware result in doRFU: 0 is success, -1 gives
	 * error -701, any other text gives -699.
	 */
	private static final String SYSFS_FILEPATH = "/sys/devices/platform/mfppanel_keypad/r_update";
	private static final String SYSFS_FILEPATH_G2 = "/sys/devices/platform/mfppanel_power/r_update";
	/**
	 * Metadata key read from the APK archive; on LP machines LimitFunctionUtil decides from its
	 * value whether the app may be installed.
	 */
	private static final String METADATA_REQUIRED_FUNCTION = "jp.co.velralio.advop.metadata.RequiredFunction";
	/**
	 * Preferences file named install; doRFU stores is_install=true after a successful firmware
	 * command, and while it is true a firmware request is refused on its second pass with -501.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences prefs;
	public static final String ID_IS_INSTALL = "is_install";
	/**
	 * Taken from the first entry of the DALP app list during an install; AppInfoResultReceiver
	 * combines them with the installer's reply to build the entry kept in installAppInfoMap.
	 */
	String apk_items_productid;
	String apk_items_moduleID;
	boolean apk_items_isNeedActivate;
	String apk_items_app_name;
	boolean apk_items_DalpFileSave = false;
	String apk_items_DalpFilePath = null;
	/**
	 * True after doOffline has switched apps to ex_offline; failure and completion paths read it
	 * to decide whether online mode must be restored. doOffline changes it under
	 * offlinestate_mutex.
	 */
	private boolean offlinestate = false;
	private String offlinestate_mutex = "mutex";
	/**
	 * Mode arguments for doOffline: OFFLINE_EX sends ex_offline, ONLINE sends online and stops the
	 * keep-alive timer.
	 */
	private int OFFLINE_EX = 1;
	private int ONLINE = 0;
	/**
	 * Keep-alive timer started once apps are offline; it sends go_on every minute until stopTimer
	 * runs.
	 */
	Timer timer = null;
	static final String STATE_TRUE = "true";
	static final String STATE_FALSE = "false";

	/**
	 * Sticky broadcast marking that the version file check already ran; a sticky intent lasts
	 * until it is removed or the device restarts, so the check runs once per boot.
	 */
	private static final String STICKY_BROADCAST_INTENT = "jp.co.velralio.advop.installer.HDD_AVAILABILITY";
	public static final String INTENT_REBOOT = "jp.co.velralio.advop.monitorservice.REBOOT_INFO";
	private static final String EXTRA_REBOOT_INTENT_APPNAME = "APP_NAME";
	private static final String EXTRA_REBOOT_INTENT_REBOOT_TYPE = "REBOOT_TYPE";
	/**
	 * Holds one line of the form system=<major+2000>.<rest>, written by writeVersion and compared
	 * by compareVersion.
	 */
	private static final String SYSTEM_VERSION_FILE_PATH = "/mnt/hdd/jp.co.velralio.advop.installer/cheetah_version.txt";
	private static final String SYSTEM_VERSION_ID = "system";

	/**
	 * When the first character of this file is 1, install, uninstall and RCS requests are refused
	 * as prohibited.
	 */
	public static final String SERVICE_LOGIN_ENABLE_FILE_PATH = "/ricoh/service_mode_info.txt";

	private static final String TARGET_MACHINE_MODEL_INFO_FILE = "TargetMachineModelInfo.xml";
	/**
	 * Created from the copied archive in onStartCommand; InstallRunnbaleTask calls its preprocess
	 * before validating the APK.
	 */
	private InstallFile mInstallFile;

	/**
	 * Request parameters copied from the extras on each pass; the restart intents built by
	 * LogWriter callbacks and doOffline put them back so later passes see the same values.
	 */
	private int apli_id = 0;
	private int service_id = 0;
	private String path = null;
	private String product_id = null;
	private long entryId = 0;

	private int requestKind = 0;

	private boolean internalServer = false;
	private int requestId = 0;
	String fileName = null;
	String packageName = null;
	String filePath = null;

	/**
	 * installState moves from READY to PROCESSING on the first pass, to WRITE_LOG while a terminal
	 * access log is written, then to FINISH. RCS requests arriving in any state other than READY
	 * or PROCESSING are refused with -699, and ShutDownBroadcastReceiver vetoes shutdown during
	 * WRITE_LOG.
	 */
	private static final int STATE_READY = 0;
	private static final int STATE_PROCESSING = 1;
	private static final int STATE_WRITE_LOG = 2;
	private static final int STATE_FINISH = 3;
	private int installState = STATE_READY;

	private static final int MAX_MODULE_ID_LENGTH = 15;

	/**
	 * Set while a remote tool install or uninstall runs; ShutDownBroadcastReceiver vetoes shutdown
	 * while this or writingHdd is true. Failure paths reset it before reporting.
	 */
	volatile boolean isToolInstalling = false;
	ShutDownBroadcastReceiver shutDownBroadcastReceiver = null;
	boolean machineShutDown = false;
	/**
	 * Whether the target package existed before this install; the log builders write none as the
	 * previous version when false, and a complete Lui uninstall clears it.
	 */
	boolean isInstalled = true;
	/**
	 * Registered in onCreate for REMOTE_UNINSTALL_RESULT; uninstallLui unregisters it so the Lui
	 * uninstall result reaches UninstallResultReceiver instead of finishing the request.
	 */
	DeleteResultReceiver mDeleteResultReceiver = null;
	private ApkUpdateDialogUtils apkUpdateServiceViewUtils = null;

	/**
	 * First extracted APK; after a successful install the files under its parent directory are
	 * deleted.
	 */
	File updateFile = null;
	File mDalpFile = null;


	int errorCode = 0;
	boolean isReboot = false;
	/**
	 * True while the version file is written on the HDD thread; read by ShutDownBroadcastReceiver.
	 */
	volatile boolean writingHdd = false;

	/**
	 * Single entry keyed by the product ID of the APK being installed, built in
	 * AppInfoResultReceiver; installedAppInfoMap below holds the entries already registered and is
	 * reloaded after updateAppInfo.
	 */
	HashMap<String, CheetahApplicationInfo> installAppInfoMap = null;
	/**
	 * Package name reported by the installer's GET_APP_INFO reply; used to find the previous entry
	 * for the log and to recognise the legacy package.
	 */
	String mTargetPackageName;

	ISdkActivationLogger logger = null;
	CheetahApplicationInfoDocument appInfoDoc = null;
	HashMap<String, CheetahApplicationInfo> installedAppInfoMap = null;
	Context con;
	Uri installAppUri;

	/**
	 * Arbitration runner for the current request; ArbitationResultReceiver clears it when the
	 * local ARBITATION_FINISH broadcast arrives.
	 */
	Adjuster adjuster = null;
	ArbitationResultReceiver resultReceiver = null;
	InstallResultReceiver installResultReceiver = null;
	UninstallResultReceiver mUninstallResultReceiver = null;

	private InstallResultAppInfo installResultApp = new InstallResultAppInfo();

	/**
	 * Created when the service object is built on the main thread, so InstallRunnbaleTask posted
	 * to it runs on the main looper.
	 */
	private final Handler mHandler = new Handler();

	private void setState(int nextState) {
		Log.i(TAG, "installState[" + installState + "]->[" + nextState + "]");
		installState = nextState;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Prepares the dialog helper and preferences and registers DeleteResultReceiver for the
	 * lifetime of the service; onDestroy removes it through unregisterBroadCastReceivers.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		apkUpdateServiceViewUtils = new ApkUpdateDialogUtils(this);
		prefs = this.getSharedPreferences(TAG_INSTALL, Context.MODE_PRIVATE);
		editor = prefs.edit();

		mDeleteResultReceiver = new DeleteResultReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.android.packageinstaller.REMOTE_UNINSTALL_RESULT");
		registerReceiver(mDeleteResultReceiver, intentFilter);
	}

	/**
	 * Validates and dispatches one pass of a request. Each early return ends the pass after
	 * handing work to an async step that either restarts the service with new extras or finishes
	 * it. A null intent does nothing, and START_NOT_STICKY keeps the system from recreating the
	 * service after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			Bundle bundle = intent.getExtras();

			super.onCreate();
			logger = new ServerInstallLogger();

			requestKind = bundle.getInt("request_kind", 0);
			Log.i(TAG, "onStart requestKind=" + requestKind);
			//check internal server flag
			internalServer = bundle.getBoolean(EXTRA_INTERNAL_SERVER, false);
			Log.i(TAG, "Is this request from a internal server? " + internalServer);

			con = this;

			// HDD power-on is broadcast for external requests of kinds 0 to 6 on every pass,
			// re-entries included; internal-server, RCS and version requests skip it.
			if (internalServer ||
					(requestKind != 0 && requestKind != 5 && requestKind != 1 && requestKind != 6 &&
					requestKind != 2 && requestKind != 3 && requestKind != 4)){
				//Nothing
			}else{
				// HDD power on
				Intent hddIntent = new Intent(INTENT_HDD_ON);
				hddIntent.putExtra("REQUEST_APPLI_NAME", getPackageName());
				sendBroadcast(hddIntent);
			}
			// check the sticky broadcast to write the version file only once
			if (requestKind == CH_VERSION_INFO_REQ) {

				IntentFilter filter = new IntentFilter();
				filter.addAction(STICKY_BROADCAST_INTENT);
				// Registering a null receiver returns the current sticky intent without
				// registering anything; null means no earlier request in this boot has set the
				// flag.
				Intent receiveIntent = registerReceiver(null, filter);

				if (null == receiveIntent) {
					Log.i(TAG, "First HDD access.");
					Intent hddFlagIntent = new Intent(STICKY_BROADCAST_INTENT);
					// The sticky flag is set before the thread starts, so a second version request
					// arriving meanwhile takes the skip branch.
					sendStickyBroadcast(hddFlagIntent);

					Thread thread = new Thread() {
						public void run() {
							Log.d(TAG, "HDD access thread start.");

							File sysVerFile = new File(SYSTEM_VERSION_FILE_PATH);

							boolean isNeed = true;
							if(sysVerFile.exists()) {
								FileReader reader = null;
								try {
									reader = new FileReader(sysVerFile);
									BufferedReader br = new BufferedReader(reader);
									String sysVersion = br.readLine();
									br.close();

									if(null != sysVersion) {
										// Reads the text after system=; for a line system=2003.10
										// this yields 2003.10. If system= is absent, indexOf gives
										// -1 and the substring starts at index 6.
										int index = sysVersion.indexOf("system=");
										String filesVersion = sysVersion.substring(index + 7);
										Log.i(TAG, "filesVersion:" + filesVersion);
										if(null != filesVersion) {
											String newVersion  = getSystemVersion();
											// compareVersion returns 0 only when the stored major
											// minus 2000 and the stored minor equal the
											// firmware's, e.g. 2003.10 against 3.10; any other
											// result deletes the file so it is rewritten below.
											if(compareVersion(filesVersion, newVersion) == 0) {
												isNeed = false;
											}else{
												sysVerFile.delete();
											}
										}else{
											sysVerFile.delete();
										}
									}else{
										sysVerFile.delete();
									}
								} catch (IOException e) {
									Log.e(TAG,"<IOException>" , e);
								}finally {
									if (null != reader) {
										try {
											reader.close();
										} catch (IOException e) {
											Log.e(TAG, "<IOException>" , e);
										}
									}

								}

							}
							if (isNeed) {
								Log.i(TAG, "make file");
								// writingHdd brackets the write so ShutDownBroadcastReceiver can
								// veto a shutdown while the file is being written.
								writingHdd = true;
								writeVersion();
								writingHdd = false;
							}
							writingHdd = false;
							Log.d(TAG, "HDD access thread end.");
						}
					};
					thread.start();
					// The service stops at once; the thread keeps running in the process and
					// finishes the file on its own.
					stopSelf();
				}else{
					Log.i(TAG, "Skip HDD access.");
					stopSelf();
				}
			} else {
				// Each non-version request loads the registered app entries first; a read failure
				// is only logged and installedAppInfoMap keeps its previous value, and the log
				// builders fall back to bare records when it is null.
				appInfoDoc = new CheetahApplicationInfoDocument(logger);
				try {
					installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
				} catch (IOException e) {
					Log.e(TAG, "<IOException>" , e);
				} catch (Exception e) {
					Log.e(TAG, "<IOException>" , e);
				}

				// RCS install: the first pass (READY) writes the start log and restarts the
				// service with the same extras; the second pass (PROCESSING) falls through to the
				// parameter checks. Any other state refuses the request with -699.
				if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
					//get Param
					fileName = bundle.getString("file_name");
					packageName = bundle.getString("package_name");

					if (installState == STATE_READY){
						setState(STATE_PROCESSING);
						Log.i(TAG, "writeFirmUpdateStartLog");
						AsyncTask<AccessLog, Void, Boolean> logWriter = new LogWriter() {
							@Override
							protected void onPostExecute(Boolean result) {
								Intent intent = new Intent(RemoteInstallService.this, RemoteInstallService.class);
								intent.putExtra("request_kind", requestKind);
								intent.putExtra("file_name", fileName);
								intent.putExtra("package_name", packageName);
								startService(intent);
							}
						};
						AccessLog accesslog[] = {new FirmUpdateStartConfigLog()};

						logWriter.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								accesslog[0]);

						return START_NOT_STICKY;
					}else if (installState == STATE_PROCESSING){
						//Nothing
					}else{
						AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
							@Override
							protected void onPostExecute(Boolean result) {
								sendResultIntent(requestKind, RCS_FAILED, -699);
								super.onPostExecute(result);
							}
						};
						logWriter.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								createNgLog(ErrorCode.SYSTEM_ERROR));

						return START_NOT_STICKY;
					}

					// Parameters are validated only on the second pass, after the start log has
					// been written.
					if (null == fileName || fileName.equals("")) {
						Log.i(TAG, "fileName is null");
						installState = STATE_FINISH;

						AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
							@Override
							protected void onPostExecute(Boolean result) {
								sendResultIntent(requestKind, RCS_FAILED, -699);
								super.onPostExecute(result);
							}
						};
						logWriter.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								createNgLog(ErrorCode.SYSTEM_ERROR));

						return START_NOT_STICKY;
					}
					if (null == packageName || packageName.equals("")) {
						Log.i(TAG, "packageName is null");
						installState = STATE_FINISH;

						AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
							@Override
							protected void onPostExecute(Boolean result) {
								sendResultIntent(requestKind, RCS_FAILED, -699);
								super.onPostExecute(result);
							}
						};
						logWriter.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								createNgLog(ErrorCode.SYSTEM_ERROR));

						return START_NOT_STICKY;
					}
					Log.i(TAG, "packageName:" + packageName
							+ " file_name:" + fileName);

				} else if (requestKind == APP_FIRMUPDAT_REQ_FROM_RCS) {
					// rdelivaの場合, installStateを確認する
					if (installState == STATE_READY) {
						// Firmware update follows the same two-pass pattern; its restart intent
						// carries only request_kind and file_path.
						setState(STATE_PROCESSING);
						filePath = bundle.getString("file_path");

						// ファームアップ開始ログ出力
						Log.i(TAG, "writeFirmUpdateStartLog");
						AsyncTask<AccessLog, Void, Boolean> logWriter = new LogWriter() {
							@Override
							protected void onPostExecute(Boolean result) {
								Intent intent = new Intent(RemoteInstallService.this, RemoteInstallService.class);
								intent.putExtra("request_kind", requestKind);
								intent.putExtra("file_path", filePath);
								startService(intent);
							}
						};

						AccessLog accesslog[] = {new FirmUpdateStartConfigLog()};

						logWriter.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR, accesslog[0]);

						return START_NOT_STICKY;

					} else if (installState == STATE_PROCESSING) {
						filePath = bundle.getString("file_path");
						if (null == filePath || filePath.equals("")) {
							Log.i(TAG, "filePath is null");
							setState(STATE_FINISH);

							AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
								@Override
								protected void onPostExecute(Boolean result) {
									sendResultIntent(requestKind, RCS_FAILED, -699);
									super.onPostExecute(result);
								}
							};
							logWriter.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									createNgLog(ErrorCode.SYSTEM_ERROR));

							return START_NOT_STICKY;
						}

						// Once doRFU has stored is_install=true, further firmware requests fail as
						// busy with -501.
						if (prefs.getBoolean(ID_IS_INSTALL, false)) {
							setState(STATE_FINISH);

							AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
								@Override
								protected void onPostExecute(Boolean result) {
									sendResultIntent(requestKind, RCS_FAILED, -501);
									super.onPostExecute(result);
								}
							};
							logWriter.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									createNgLog(ErrorCode.TOOL_BUSY_ERROR));

							return START_NOT_STICKY;
						}

					} else {
						AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
							@Override
							protected void onPostExecute(Boolean result) {
								sendResultIntent(requestKind, RCS_FAILED, -699);
								super.onPostExecute(result);
							}
						};
						logWriter.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								createNgLog(ErrorCode.SYSTEM_ERROR));

						return START_NOT_STICKY;
					}

				} else {
					// Remote requests: apli_id and service_id identify the request to CatsClient,
					// and entry_id becomes the hexadecimal entry id of the start log.
					apli_id = bundle.getInt("apli_id", 0);
					service_id = bundle.getInt("service_id", 0);
					path = bundle.getString("path");
					product_id = bundle.getString("product_id");
					entryId = bundle.getLong("entry_id");

					if (internalServer) {
						requestId = bundle.getInt(EXTRA_ID, 0);
						Log.i(TAG, "Internal server request id:" + requestId
								+ " path:" + path + " product_id:" + product_id);
					} else {
						Log.i(TAG, "RemoteControlService install apli_id:"
								+ apli_id + "service_id:" + service_id
								+ "path:" + path + "product_id:" + product_id);
						Log.i(TAG, "RemoteControlService install entry_id:"
								+ entryId);
					}

					if (requestKind == APP_INSTALLREQ
							|| requestKind == APP_INSTALLREQ_WITH_LOCK
							|| requestKind == APP_UNINSTALL_REQ
							|| requestKind == APP_UNINSTALL_REQ_WITH_LOCK) {

						// The shutdown receiver is registered once per service instance; it lets a
						// running install or log write veto a SUPPRESS_ASK broadcast.
						if (shutDownBroadcastReceiver == null) {
							IntentFilter shutDownFilter = new IntentFilter();
							shutDownFilter
									.addAction("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK");
							shutDownFilter
									.addAction("jp.co.velralio.advop.legacy.SUPPRESS_INFO");
							shutDownBroadcastReceiver = new ShutDownBroadcastReceiver();
							registerReceiver(shutDownBroadcastReceiver,
									shutDownFilter);
						}

						// The first pass of an install or uninstall is recognised by a missing
						// availableHDD extra in READY state; its restart intent still omits
						// availableHDD, so the next pass goes on to the HDD check.
						if ((null == intent.getStringExtra("availableHDD")) && (installState == STATE_READY)) {
							setState(STATE_PROCESSING);

							Log.i(TAG, "writeFirmUpdateStartLog");
							AsyncTask<AccessLog, Void, Boolean> logWriter = new LogWriter() {
								@Override
								protected void onPostExecute(Boolean result) {
									Intent intent = new Intent(RemoteInstallService.this, RemoteInstallService.class);
									intent.putExtra("request_kind", requestKind);
									intent.putExtra("apli_id", apli_id);
									intent.putExtra("service_id", service_id);
									intent.putExtra("path", path);
									intent.putExtra("product_id", product_id);
									intent.putExtra("entry_id", entryId);
									if (internalServer) {
										intent.putExtra("internal_server", internalServer);
										intent.putExtra("id", requestId);
									}
									startService(intent);
								}
							};
							AccessLog accesslog[] = { new FirmUpdateStartConfigLog() };
							// entry_id is written as eight hexadecimal digits, e.g. 26 becomes
							// 0000001a.
							accesslog[0].setAccCnfgEntryId(String.format("%08x", entryId));

							logWriter.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, accesslog[0]);
							return START_NOT_STICKY;
						}
					}

					if (requestKind == APP_INSTALLREQ
						|| requestKind == APP_INSTALLREQ_WITH_LOCK
						|| requestKind == APP_ACTIVATE_REQ
						|| requestKind == APP_LIST_REQ) {

						// Install, activate and list need a file path, while deactivate and
						// uninstall need a product ID; a missing value fails the request with
						// TOOL_OTHER_ERROR.
						if (null == path || path.equals("")) {
							Log.i(TAG, "path is null");
							AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
								@Override
								protected void onPostExecute(Boolean result) {
									sendResultNotify(TOOL_OTHER_ERROR);
									super.onPostExecute(result);
								}
							};
							logWriter.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									createNgLog(ErrorCode.SYSTEM_ERROR));
							return START_NOT_STICKY;
						}
					} else if (requestKind == APP_DEACTIVATE_REQ
						|| requestKind == APP_UNINSTALL_REQ
						|| requestKind == APP_UNINSTALL_REQ_WITH_LOCK) {
						if (null == product_id || product_id.equals("")) {
							Log.i(TAG, "product_id is null");
							AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
								@Override
								protected void onPostExecute(Boolean result) {
									sendResultNotify(TOOL_OTHER_ERROR);
									super.onPostExecute(result);
								}
							};
							logWriter.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									createNgLog(ErrorCode.SYSTEM_ERROR));
							return START_NOT_STICKY;
						}
					}
				}

				// While SPLoginWatchService reports a login, installs and uninstalls are refused
				// as busy.
				if ((requestKind == APP_INSTALLREQ || requestKind == APP_INSTALLREQ_WITH_LOCK
						|| requestKind == APP_UNINSTALL_REQ || requestKind == APP_UNINSTALL_REQ_WITH_LOCK)
						&& SPLoginWatchService.islogin) {
					AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
						@Override
						protected void onPostExecute(Boolean result) {
							sendResultNotify(TOOL_BUSY_ERROR);
							super.onPostExecute(result);
						}
					};
					logWriter.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							createNgLog(ErrorCode.TOOL_BUSY_ERROR));
					return START_NOT_STICKY;
				}
				// service mode check
				if (requestKind == APP_FIRMUPDAT_REQ_FROM_RCS || requestKind == APP_INSTALL_REQ_FROM_RCS
						|| requestKind == APP_INSTALLREQ || requestKind == APP_INSTALLREQ_WITH_LOCK
						|| requestKind == APP_UNINSTALL_REQ || requestKind == APP_UNINSTALL_REQ_WITH_LOCK) {
					// Reads up to 20 characters of the service-mode file; a missing file or a read
					// failure leaves charlen at 0 and lets the request continue.
					File file = new File(SERVICE_LOGIN_ENABLE_FILE_PATH);
					char charbuff[] = new char[20];
					int charlen = 0;
					if (file.exists()) {
						FileReader fileReader = null;
						Log.i(TAG, "fileExist-delete");
						try {
							fileReader = new FileReader(file);
							charlen = fileReader.read(charbuff);
						} catch (FileNotFoundException e) {
							Log.e(TAG, "<FileNotFoundException>" , e);
						} catch (IOException e) {
							Log.e(TAG, "<IOException>" , e);
						} finally {
							if (null != fileReader) {
								try {
									fileReader.close();
								} catch (IOException e) {
									Log.e(TAG, "<IOException>" , e);
								}
							}
						}
					}
					// RCS kinds receive -603 through the result intent; remote kinds receive
					// TOOL_UPDATE_PROHABIT_ERROR through sendResultNotify.
					if (charlen > 0 && charbuff[0] == '1') {
						AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
							@Override
							protected void onPostExecute(Boolean result) {
								if (requestKind == APP_FIRMUPDAT_REQ_FROM_RCS || requestKind == APP_INSTALL_REQ_FROM_RCS) {
									sendResultIntent(requestKind, RCS_FAILED, -603);
								} else {
								sendResultNotify(TOOL_UPDATE_PROHABIT_ERROR);
								}
								super.onPostExecute(result);
							}
						};
							logWriter.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									createNgLog(ErrorCode.GW_VERSION_UP_PROHIBITED));
						return START_NOT_STICKY;
					}
				}

				//HDD状態チェック
				if (!internalServer &&
					(requestKind == APP_INSTALLREQ || requestKind == APP_INSTALLREQ_WITH_LOCK
					|| requestKind == APP_UNINSTALL_REQ || requestKind == APP_UNINSTALL_REQ_WITH_LOCK
					|| requestKind == APP_ACTIVATE_REQ || requestKind == APP_DEACTIVATE_REQ
					|| requestKind == APP_LIST_REQ)) {

					// No availableHDD extra means the HDD has not been checked yet: the ordered
					// GET_CTL_HDD_AVAILABILITY broadcast goes out with NatSettingReceiver as its
					// final receiver and this pass ends. STATE_FALSE refuses the request; any
					// other value, such as true from the doOffline restart, continues.
					String availableHDD = intent.getStringExtra("availableHDD");
					if (null == availableHDD) {
						Log.i(TAG, "try hddAvailableCheck");
						Intent hddIntent = new Intent(
								"jp.co.velralio.advop.monitorservice.GET_CTL_HDD_AVAILABILITY");
						hddIntent.putExtra("apli_id", apli_id);
						hddIntent.putExtra("service_id", service_id);
						hddIntent.putExtra("request_kind", requestKind);
						hddIntent.putExtra("path", path);
						hddIntent.putExtra("product_id", product_id);
						NatSettingReceiver rec = new NatSettingReceiver();
						sendOrderedBroadcast(hddIntent, null, rec, null,
								0, null, null);
						return START_NOT_STICKY;
					} else if (STATE_FALSE.equals(availableHDD)) {
						Log.i(TAG, "hdd no available");

						AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
							@Override
							protected void onPostExecute(Boolean result) {
								sendResultNotify(TOOL_OTHER_ERROR);
								super.onPostExecute(result);
							}
						};
						logWriter.executeOnExecutor(
								AsyncTask.THREAD_POOL_EXECUTOR,
								createNgLog(ErrorCode.GW_HDD_NOT_AVAILABLE));
						return START_NOT_STICKY;
					} else {
						Log.i(TAG, "hdd available!!");
					}
				}

				if ((requestKind == APP_INSTALLREQ || requestKind == APP_INSTALLREQ_WITH_LOCK
						|| requestKind == APP_ACTIVATE_REQ || requestKind == APP_LIST_REQ)
						&& path != null && path.startsWith("/hdd/ts")) {
					// Maps the remote HDD prefix onto the local mount, e.g. /hdd/ts/app.zip
					// becomes /mnt/hdd/app.zip.
					path = path.replaceFirst("/hdd/ts", "/mnt/hdd");
				}

				// Only plain install and uninstall take apps offline; the WITH_LOCK kinds skip
				// this step. The first pass calls doOffline and ends, and the restart from
				// doOffline sets offline_state, so that pass starts the keep-alive timer instead.
				if (requestKind == APP_INSTALLREQ || requestKind == APP_UNINSTALL_REQ) {
						boolean offline_state = bundle.getBoolean("offline_state", false);
					Log.i(TAG, "offline_state" + offline_state);
					if (!offline_state) {
							doOffline(OFFLINE_EX);

						return START_NOT_STICKY;
					}else{
						Log.i(TAG, "offline success!!");
						startTimer();
					}
				}

				if (requestKind == APP_INSTALL_REQ_FROM_RCS
						|| requestKind == APP_INSTALLREQ || requestKind == APP_INSTALLREQ_WITH_LOCK) {
					// The progress dialog and isToolInstalling apply to remote tool installs, not
					// to RCS installs.
					if (requestKind == APP_INSTALLREQ || requestKind == APP_INSTALLREQ_WITH_LOCK) {
					apkUpdateServiceViewUtils.showDialog();

					isToolInstalling = true;
					}

					// Working directory that receives the copied archive and the extracted files.
					final String dir = "/data/data/jp.co.velralio.advop.installer/cheetah/files/";
					final File dirfile = new File(dir);
					if (!dirfile.exists()) {
						if (!dirfile.mkdirs()) {
							Log.e(TAG, "Failed to make directory::" + dir);
						}
					}

					if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
						//ファイルパス設定
						path = "/data/data/" + packageName + "/files/" + fileName;
						// RCS installs read from the requesting package's files directory;
						// isFileInPackageFilesDir rejects a name such as ../other that would
						// resolve outside it.
						if (!isFileInPackageFilesDir(packageName, path)) {
							Log.w(TAG, "invalid install path:" + path);
							AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
								@Override
								protected void onPostExecute(Boolean result) {
									sendResultIntent(requestKind, RCS_FAILED, INVALID_FILE_ERROR);
									super.onPostExecute(result);
								}
							};
							logWriter.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									createNgLog(ErrorCode.ILLEGAL_FILE));
							return START_NOT_STICKY;
						}
					}

					Log.i(TAG, " RemoteInstallService install path"
							+ path);
					// The archive is copied into the working directory and mInstallFile is built
					// from the copy; a failed copy is only logged.
					String outzip = "";
					String zippath = new File(path).getName();
					outzip = dir + zippath;
						try {
							FileIOUtil.copyTransfer(path, outzip);
						} catch (IOException e) {
							Log.w(TAG, "Failed to copy", e);
						}
					mInstallFile = InstallFileCreator.createInstallFile(getApplicationContext(),  new File(outzip));
					UnZipUtil m_unzip = new UnZipUtil(logger);
					// A true result from checkApkFile is handled as an invalid file and ends the
					// request.
					if (m_unzip.checkApkFile(path)) {
						//ファイル存在チェック
						Log.i(TAG, "zip file not found");

						if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
							AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
								@Override
								protected void onPostExecute(Boolean result) {
									sendResultIntent(requestKind, RCS_FAILED, INVALID_FILE_ERROR);
									super.onPostExecute(result);
								}
							};
							logWriter.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									createNgLog(ErrorCode.ILLEGAL_FILE));
						} else {
							if (offlinestate) {
								doOffline(ONLINE);
							}
							AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
								@Override
								protected void onPostExecute(Boolean result) {
									sendResultNotify(TOOL_OTHER_ERROR);
									super.onPostExecute(result);
								}
							};
							logWriter.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									createNgLog(ErrorCode.ILLEGAL_FILE));
						}
					} else {
						List<File> FileList = null;
						try {
							// Extracts the APKs into the working directory; only the first one is
							// installed below.
							FileList = m_unzip.loadApkFile2(path, dir);
						} catch (IOException e) {
							Log.e(TAG, "loadApkFile2<IOException> ", e);
							if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
								AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
									@Override
									protected void onPostExecute(Boolean result) {
										sendResultIntent(requestKind, RCS_FAILED, INVALID_FILE_ERROR);
										super.onPostExecute(result);
									}
								};
								logWriter.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										createNgLog(ErrorCode.ILLEGAL_FILE));
								return START_NOT_STICKY;
							} else {
								isToolInstalling = false;

								if (offlinestate) {
									doOffline(ONLINE);
								}
								AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
									@Override
									protected void onPostExecute(Boolean result) {
										apkUpdateServiceViewUtils
												.showUpdateFailed(Integer
														.toString(TOOL_FILE_ERROR));
										sendResultNotify(TOOL_FILE_ERROR);
										super.onPostExecute(result);
									}
								};
								logWriter.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										createNgLog(ErrorCode.ILLEGAL_FILE));
								return START_NOT_STICKY;
							}
						}

						//ログ出力用
						for (int i = 0; i < FileList.size(); i++) {
							Log.i(TAG, " RemoteInstallService FileList.getName:"
									+ FileList.get(i).getName());
							Log.i(TAG, " RemoteInstallService FileList.getPath:"
									+ FileList.get(i).getPath());
						}

						List<CheetahApplicationInfo> appInfoList = null;
						boolean error = false;
						try {
							// The DALP file supplies the app entries, filtered by country code,
							// and whether a reboot is needed; a parse failure or an empty list
							// ends the request as an invalid file.
							mDalpFile = m_unzip.loadDalpFile2(path, dir);
							appInfoList = DALPInfoUtil.readAppInfo(mDalpFile, new CheetahRequestParameter().getCountryCode());
							isReboot = DALPInfoUtil.isNeedReboot(mDalpFile);
						} catch (SAXException e) {
							Log.e(TAG, "loadDalpFile2<SAXException>", e);
							error = true;
						} catch (IOException e) {
							Log.e(TAG, "loadDalpFile2<IOException>", e);
							error = true;
						} catch (ParserConfigurationException e) {
							Log.e(TAG, "loadDalpFile2<ParserConfigurationException>", e);
							error = true;
						}

						if (error || (appInfoList.size() == 0)) {
							if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
								AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
									@Override
									protected void onPostExecute(Boolean result) {
										sendResultIntent(requestKind, RCS_FAILED, INVALID_FILE_ERROR);
										super.onPostExecute(result);
									}
								};
								logWriter.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										createNgLog(ErrorCode.ILLEGAL_FILE));
							} else {
								isToolInstalling = false;
								if (offlinestate) {
									doOffline(ONLINE);
								}
								AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
									@Override
									protected void onPostExecute(Boolean result) {
										apkUpdateServiceViewUtils
												.showUpdateFailed(Integer
														.toString(TOOL_FILE_ERROR));
										sendResultNotify(TOOL_FILE_ERROR);
										super.onPostExecute(result);
									}
								};
								logWriter.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										createNgLog(ErrorCode.ILLEGAL_FILE));
							}
							return START_NOT_STICKY;
						}
						Log.i(TAG, " RemoteInstallService getProductID:"
								+ appInfoList.get(0).getProductID());
						Log.i(TAG, " RemoteInstallService getApplicationName:"
								+ appInfoList.get(0).getApplicationName());
						Log.i(TAG, " RemoteInstallService getVersion:"
								+ appInfoList.get(0).getVersion());
						Log.i(TAG, " RemoteInstallService getModuleID:"
								+ appInfoList.get(0).getModuleID());
						Log.i(TAG, " RemoteInstallService isNeedActivate:"
								+ appInfoList.get(0).isNeedActivate());

						Log.i(TAG, " RemoteInstallService updateFile:"
								+ FileList.get(0).getPath());
						Log.i(TAG, " RemoteInstallService isReboot:"
								+ isReboot);
						// Only the first APK and the first app entry are used for this install.
						updateFile = new File(FileList.get(0).getPath());

						apk_items_app_name = appInfoList.get(0)
								.getApplicationName();
						apk_items_productid = appInfoList.get(0).getProductID();
						apk_items_isNeedActivate = appInfoList.get(0)
								.isNeedActivate();
						apk_items_moduleID = appInfoList.get(0).getModuleID();
						apk_items_DalpFileSave = appInfoList.get(0).isDalpFileSave();
						apk_items_DalpFilePath = appInfoList.get(0).getDalpFilePath();



						// Asks the package installer for the APK's name, version and package
						// through an ordered broadcast; AppInfoResultReceiver continues the
						// install from its result.
						installAppUri = Uri.fromFile(updateFile);
						Intent versionget_intent = new Intent(
								"com.android.packageinstaller.GET_APP_INFO");
						versionget_intent.putExtra("APP_URI", installAppUri);
						AppInfoResultReceiver getappinfo = new AppInfoResultReceiver();
						sendOrderedBroadcast(versionget_intent, null, getappinfo, null, 0, null, null);


					}

				} else if (requestKind == APP_FIRMUPDAT_REQ_FROM_RCS) {
					// The firmware file must match the target machine model before doRFU writes
					// the recovery command; stopSelf follows either way, and doRFU's failure
					// branch also stops the service once its log is written.
					if (InstallValidationCheck.getInstance().isValidFirmware(filePath, TARGET_MACHINE_MODEL_INFO_FILE)) {
						doRFU();
					} else {
						Log.w(TAG, "invalid machine model err");
						//machine model不一致の場合
						sendResultIntent(requestKind, RCS_FAILED,
								RFU_ERROR_INVALID_MACHINE_MODEL);
					}
					stopSelf();

				} else if (requestKind == APP_UNINSTALL_REQ
						|| requestKind == APP_UNINSTALL_REQ_WITH_LOCK) {
					// Uninstall continues asynchronously through doUninstall, arbitration and
					// DeleteResultReceiver.
					isToolInstalling = true;
					apkUpdateServiceViewUtils.showDialog();
					// uninstall start
					doUninstall();
				} else if (requestKind == APP_ACTIVATE_REQ) {
					//activate start
					int retcode = activateFromLicenseFile(path);
					// Activation and deactivation run synchronously on this pass and stop the
					// service once the result is sent.
					sendResultNotify(retcode);
					stopSelf();
				} else if (requestKind == APP_DEACTIVATE_REQ) {
					//deactivate start
					int retcode = activateStateChangeFromProductID(product_id, null, false, null, null, null);
					sendResultNotify(retcode);
					stopSelf();
				} else if (requestKind == APP_LIST_REQ) {
					// get list start
					@SuppressWarnings("unused")
					CheetahAppListDocument cheetahAppListDoc = new CheetahAppListDocument(logger, this.path, this.getApplicationContext());
					// List success is judged only by whether a file exists at path after the
					// document object has been constructed.
					File apkListFile = new File(path);
					int ret = 0;
					if (apkListFile.exists()) {
						ret = TOOL_SUCCESSED ;
					}else{
						ret = TOOL_OTHER_ERROR;
					}
					sendResultNotify(ret);
					stopSelf();

				}
			}
		}
		return START_NOT_STICKY;
	}

	/**
	 * Accepts filePath only when its canonical form lies inside /data/data/<pkgName>/files.
	 * Package names containing a slash or equal to . or .. are rejected first. The trailing
	 * separator keeps a sibling directory from matching: /data/data/p/files2/a does not start with
	 * /data/data/p/files/. An I/O error during canonicalisation rejects the path.
	 */
	private static boolean isFileInPackageFilesDir(String pkgName, String filePath) {
		if (pkgName.indexOf('/') >= 0 || pkgName.equals(".") || pkgName.equals("..")) {
			return false;
		}
		try {
			String basePath = new File("/data/data/" + pkgName + "/files").getCanonicalPath() + File.separator;
			return new File(filePath).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			Log.e(TAG, "<IOException>" , e);
			return false;
		}
	}

	/**
	 * Stops the keep-alive timer, starts restoring online mode when apps were taken offline, and
	 * unregisters the receivers this service holds.
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		stopTimer();
		if (offlinestate == true) {
			doOffline(ONLINE);
		}

		super.onDestroy();
		unregisterBroadCastReceivers();
	}

	/**
	 * Writes the recovery command naming filePath, then reads the sysfs update node to learn
	 * whether the update was accepted. On 0 it stores is_install, sends a success intent and
	 * notifies CatsClient on a thread; otherwise it deletes the command file and fails with -701
	 * for -1 or -699 for other text. An I/O error anywhere fails with -699.
	 */
	private void doRFU() {
		final File rfuCommandFile = new File(RFU_COMMAND_FILEPATH);
		final File rfuCommandFileDir = new File(RFU_COMMAND_DIRECTORYPATH);
		File sysfs = null;
		if (android.os.Build.VERSION.SDK_INT >= G2_BUILD_VERSION) {
			sysfs = new File(SYSFS_FILEPATH_G2);
		} else {
			sysfs = new File(SYSFS_FILEPATH);
		}

		FileWriter fw = null;
		FileReader fr = null;
		try {
			Boolean bretval = Boolean.valueOf(false);
			if (!rfuCommandFileDir.exists()) {
				Log.i(TAG, "mkdirs /cache/recovery");
				rfuCommandFileDir.mkdirs();
			}
			Boolean retval = rfuCommandFile.createNewFile();

			if (rfuCommandFile.exists()) {
				Log.d(TAG, "RFU command File exists. retval=" + retval);
			} else {
				Log.d(TAG, "RFU command File does not exist. retval=" + retval);
			}
			fw = new FileWriter(rfuCommandFile);
			String setPath = "--update_package=" + filePath;
			Log.i("RFUTest", "setpath:" + setPath);
			fw.write(setPath);

			fr = new FileReader(sysfs);
			BufferedReader br = new BufferedReader(fr);
			String str = br.readLine();
			br.close();

			Log.i(TAG, "rfu:sysfs =" + str);
			int result;
			if (str.equals("0")) {
				result = RCS_SUCCESS;
				errorCode = 0;
				// is_install makes onStartCommand refuse later firmware requests as busy.
				editor.putBoolean("is_install", true);
				editor.commit();
			} else if (str.equals("-1")) {
				result = RCS_FAILED;
				errorCode = -701;
				rfuCommandFile.delete();
			} else {
				result = RCS_FAILED;
				errorCode = -699;
				rfuCommandFile.delete();
			}

			if (result == RCS_FAILED) {
				new WriteFirmUpdateLogWithStopSelf() {
					@Override
					protected void onPostExecute(Boolean result) {
						sendResultIntent(requestKind, RCS_FAILED, errorCode);
						super.onPostExecute(result);
					}
				}.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						createNgLog(ErrorCode.SYSTEM_ERROR));
			} else {

				// The success path does not stop the service here; the caller in onStartCommand
				// does.
				sendResultIntent(requestKind, RCS_SUCCESS, errorCode);

				// チーターへ更新開始を通知する.
				notifyCheetahPrgUpdateStart();
			}
		} catch (IOException e) {
			Log.e(TAG,"<IOException>" , e);
			new WriteFirmUpdateLogWithStopSelf() {
				@Override
				protected void onPostExecute(Boolean result) {
					sendResultIntent(requestKind, RCS_FAILED, -699);
					super.onPostExecute(result);
				}
			}.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					createNgLog(ErrorCode.SYSTEM_ERROR));
		}finally {
			try {
				if (fr != null) {
				    fr.close();
				}
				if (fw != null){
				    fw.close();
				}
				} catch (IOException e) {
					Log.e(TAG, "<IOException>" , e);
				}
			}
	}

	// チーターへ更新開始通知する.
	private void notifyCheetahPrgUpdateStart (){
		// The notice runs on its own thread so the caller does not wait for the CatsClient
		// retries.
		Thread cheetahPrgUpdateStart = new CheetahPrgUpdateStart();
		cheetahPrgUpdateStart.start();

		return;
	}

	/**
	 * Resolves product_id to a package through the registered entries, refuses protected packages,
	 * removes any stored RIS directory and language packs, then hands the package to arbitration.
	 * An unknown product ID is reported like a failed uninstall with TOOL_FILE_ERROR. Each refusal
	 * restores online mode first when apps were taken offline.
	 */
	private void doUninstall() {
		// Uninstall start
		String packageName = getPackageNameFromProductID(product_id);
		if (packageName != null && !packageName.equals("")) {
			// banner, stateinfo, legacy, announce, legacydata と limited_uninstall 指定アプリはアンインストール不可
			if (BANNER_PACKAGE.equals(packageName)
					|| STATEINFO_PACKAGE.equals(packageName)
					|| LEGACY_PACKAGE.equals(packageName)
					|| ANNOUNCE_PACKAGE.equals(packageName)
					|| LEGACYDATA_PACKAGE.equals(packageName)
					|| MetaDataUtils.isLimitedUnistall(con, packageName)) {
				Log.i(TAG, packageName + " is denied to uninstall.");
				if (offlinestate) {
					doOffline(ONLINE);
				}
				AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
					@Override
					protected void onPostExecute(Boolean result) {
						apkUpdateServiceViewUtils
						.showUpdateFailed(Integer
								.toString(TOOL_RICOH_APP_UNINSTALL_ERROR));
						sendResultNotify(TOOL_RICOH_APP_UNINSTALL_ERROR);
						super.onPostExecute(result);
					}
				};
				logWriter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						createUninstallNgLog(product_id, ErrorCode.TOOL_RICOH_APP_UNINSTALL_ERROR));

				return;
			}

			// RIS packages keep a stored directory, which is deleted before the package itself is
			// removed.
			if(InstallFileCreator.isRisPackage(packageName)) {
				RisInstallFile.deleteStoredDirectory(packageName);
			}

			ArrayList<String> appList = new ArrayList<String>();
			appList.add(packageName);
			final ArrayList<String> list = appList;

			List<LanguagePack> langPacks = new ArrayList<LanguagePack>();
			for(String pkg : list){
				// Language Module
				String locales = MetaDataUtils.getLanguageFromMetaData(this, pkg);
				if (locales != null && !locales.isEmpty()) {
					LanguagePack langPack = new LanguagePack(pkg, locales, this);
					langPacks.add(langPack);
				}
			}

			// Language packs are deleted first; arbitration starts from the task's completion
			// callback, so the package is removed only after its packs are gone.
			if(!langPacks.isEmpty()){
				// Language Module あり
				DeleteLanguageModuleTask task = new DeleteLanguageModuleTask() {
					@Override
					public void onCompleteDeleteLanguagePack() {
						arbitration(packageName, list);
					}
				};
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, langPacks.toArray(new LanguagePack[langPacks.size()]));
			}else{
				// Language Module なし
				arbitration(packageName, list);
			}

		} else {
			Log.i(TAG, "uninstall package not found.");
			if (offlinestate) {
				doOffline(ONLINE);
			}
			//treat like uninstall failed
			AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
				@Override
				protected void onPostExecute(Boolean result) {
					apkUpdateServiceViewUtils.showUpdateFailed(Integer.toString(TOOL_FILE_ERROR));
					sendResultNotify(TOOL_FILE_ERROR);
					super.onPostExecute(result);
				}
			};
			logWriter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.UNINSTALL_FAIL));
		}
	}

	/**
	 * Starts Adjuster with MODE 1 (uninstall) and the one-element target list; its outcome arrives
	 * as the local ARBITATION_FINISH broadcast for ArbitationResultReceiver, which is registered
	 * once and reused by later calls.
	 */
	private void arbitration(final String packageName, final ArrayList<String> list){
		Intent adjustIntent = new Intent(INTENT_UNINSTALL);
		adjustIntent.putExtra("TARGET_PACKAGE_NAME_LIST", list);
		Log.i(TAG, "Uninstall " + packageName);
		adjustIntent.putExtra(EXTRA_ARBITRATION_PKG_NAME, packageName);
		adjustIntent.putExtra("MODE", 1);

		if (null == resultReceiver) {
			resultReceiver = new ArbitationResultReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter
			.addAction("jp.co.velralio.advop.installer.local.ARBITATION_FINISH");

			LocalBroadcastManager.getInstance(con).registerReceiver(resultReceiver,
					intentFilter);
		}
		adjuster = new Adjuster(getApplicationContext(), adjustIntent);
		adjuster.start();
	}

	/**
	 * Unregisters each receiver the service may hold and nulls the field so a later call skips it;
	 * the arbitration receiver was registered with LocalBroadcastManager and is removed there.
	 */
	private void unregisterBroadCastReceivers() {
		if (null != mDeleteResultReceiver) {
			unregisterReceiver(mDeleteResultReceiver);
			mDeleteResultReceiver = null;
		}

		if (null != shutDownBroadcastReceiver) {
			unregisterReceiver(shutDownBroadcastReceiver);
			shutDownBroadcastReceiver = null;
		}
		if (null != resultReceiver) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
			resultReceiver = null;
		}
		if (null != installResultReceiver) {
			unregisterReceiver(installResultReceiver);
			installResultReceiver = null;
		}

	}

	/**
	 * Finishes a remote uninstall when the package installer reports its result. UNINSTALL_RESULT
	 * equal to ALL counts as success; any other value, a missing extra included, is reported as
	 * TOOL_FILE_ERROR. Either way online mode is restored and CheetahInfoReferenceService is
	 * started to rebuild component info before the log is written.
	 */
	private class DeleteResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String uninstall_result = intent.getStringExtra("UNINSTALL_RESULT");
			Log.i(TAG, "[BroadCast] :" + intent.getAction() + " result:" + uninstall_result);
			isToolInstalling = false;
			if (offlinestate) {
				doOffline(ONLINE);
			}

			// コンポーネント情報を再構築する.
			final Intent cheetahInfoReferenceIntent = new Intent(context,
					CheetahInfoReferenceService.class);
			context.startService(cheetahInfoReferenceIntent);

			// write FirmUpdateLog
			if("ALL".equals(uninstall_result)){

				new WriteFirmUpdateLogWithStopSelf() {
					@Override
					protected void onPostExecute(Boolean result) {
						sendResultNotify(TOOL_SUCCESSED);
						apkUpdateServiceViewUtils.showUpdateEnd(false);
						super.onPostExecute(result);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						createUninstallSuccessLog(product_id));

			}else{
				new WriteFirmUpdateLogWithStopSelf() {
					@Override
					protected void onPostExecute(Boolean result) {
						sendResultNotify(TOOL_FILE_ERROR);
						apkUpdateServiceViewUtils.showUpdateFailed(Integer.toString(TOOL_FILE_ERROR));
						super.onPostExecute(result);
					}
				}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
						createUninstallNgLog(product_id, ErrorCode.UNINSTALL_FAIL));
			}
		}
	}

	/**
	 * Builds a result intent only for the two RCS kinds; for any other kind the intent stays null
	 * and nothing is sent. Example: a failed firmware update sends REMORTE_FIRM_UPDATE_RETURN with
	 * result 0 and the given error_code.
	 */
	private void sendResultIntent(int requestKind, int ret, int errorCode) {
		Intent intent = null;

		if (requestKind == APP_FIRMUPDAT_REQ_FROM_RCS) {
			intent = new Intent(INTENT_RESULT_FIRM_INSTALL);
		} else if (requestKind == APP_INSTALL_REQ_FROM_RCS) {

			if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
				intent = new Intent(INTENT_RESULT_INSTALL);
			} else {
				return;
			}
		}
		if (intent != null) {
			intent.putExtra("result", ret);
			intent.putExtra("error_code", errorCode);
			Log.i(TAG, "ret=" + ret + " error_code=" + errorCode);
			sendOrderedBroadcast(intent, null, null, null, 0, null, null);
		}
	}

	/**
	 * Internal-server requests get a broadcast from sendResultBroadcast; all others are reported
	 * to CatsClient on a pool thread with up to two attempts.
	 */
	private void sendResultNotify(int result) {

		Log.i(TAG, "SendResultNotify:result=" + result);

		//internal server
		if (internalServer) {
			sendResultBroadcast(result);

		} else {
			SendResultTask sendTask = new SendResultTask();
			sendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					result);
		}
	}

	/**
	 * Linear search of the installed applications by package name; a null name matches nothing
	 * because equals(null) returns false.
	 */
	private boolean isInstalled(String packageName, Context con) {
		boolean flg = false;
		//install済アプリケーションチェック

		List<ApplicationInfo> list= con.getPackageManager().getInstalledApplications(
				PackageManager.GET_ACTIVITIES);
		Iterator<ApplicationInfo> ite = list.iterator();

		while(ite.hasNext()){
			ApplicationInfo item = ite.next();

			if(item.packageName.equals(packageName)){
				flg = true;
				break;
			}

		}

		return flg;
	}

	/**
	 * Installs that contain the Lui component notify it first, possibly uninstalling it, before
	 * the install intent goes out; other installs are sent directly.
	 */
	private void updateApplication(final Intent intent, final Intent sendIntent){
		if(LegacyUIUpdateUtil.containLui(intent)){
			notifyLuiUpdateStart(intent, sendIntent);
		}else{
			sendInstallIntent(intent, sendIntent);
		}
	}

	/**
	 * The notify task gets argument 0 here and 1 after the install result. If Lui acknowledged the
	 * update start and does not run with the system UID it is uninstalled before the install;
	 * otherwise the install proceeds at once.
	 */
	private void notifyLuiUpdateStart(final Intent intent, final Intent sendIntent){
		NotifyLuiUpdateTask task = new NotifyLuiUpdateTask(){
			@Override
			public void onCompleteNotifyLuiUpdate(boolean result) {
				if(result && !LegacyUIUpdateUtil.isLuiUidSystem(getApplicationContext())){
					// LegacyUI update start recieved.
					uninstallLui(intent, sendIntent);
				}else{
					// LegacyUI runs with the system UID, or no LegacyUI update start recieved.
					sendInstallIntent(intent, sendIntent);
				}
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer(0));
	}

	/**
	 * Swaps uninstall result receivers: DeleteResultReceiver is removed so the Lui uninstall
	 * result is not taken as the end of a remote uninstall, and UninstallResultReceiver resumes
	 * the install with the saved intents.
	 */
	private void uninstallLui(final Intent intent, final Intent sendIntent){
		if (null != mDeleteResultReceiver) {
			unregisterReceiver(mDeleteResultReceiver);
			mDeleteResultReceiver = null;
		}
		Intent uninstallIntent = LegacyUIUpdateUtil.createLuiUninstallIntent();
		UninstallReceiver ss = new UninstallReceiver();
		mUninstallResultReceiver = new UninstallResultReceiver(intent, sendIntent);
		IntentFilter uninstallIntentFilter =
				new IntentFilter("com.android.packageinstaller.REMOTE_UNINSTALL_RESULT");
		registerReceiver(mUninstallResultReceiver, uninstallIntentFilter);
		sendOrderedBroadcast(uninstallIntent, null, ss, null, 0, null, null);
	}
	
	/**
	 * Resumes the install after a Lui uninstall whatever its result; only a full ALL result marks
	 * the target as not installed, so the log then reports none as the previous version.
	 */
	private class UninstallResultReceiver extends BroadcastReceiver{
		private Intent mArbitationIntent;
		private Intent mSendIntent;
		public UninstallResultReceiver(Intent arbitaionIntent, Intent sendIntent){
			mArbitationIntent = arbitaionIntent;
			mSendIntent = sendIntent;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String uninstallResult = intent.getStringExtra("UNINSTALL_RESULT");
			if("ALL".equals(uninstallResult)){
				changeInstalledAppState();
			}
			sendInstallIntent(mArbitationIntent, mSendIntent);
		}

		private void changeInstalledAppState(){
			isInstalled = false;
		}
	}

	/**
	 * Sends INSTALL_FROM_SD carrying every extra of the arbitration result intent, after removing
	 * the Lui receiver if present and registering InstallResultReceiver on first use.
	 */
	private void sendInstallIntent(final Intent arbitaionIntent, final Intent sendIntent){
		if (null != mUninstallResultReceiver) {
			unregisterReceiver(mUninstallResultReceiver);
			mUninstallResultReceiver = null;
		}
		sendIntent.setAction(INTENT_INSTALL);
		sendIntent.putExtras(arbitaionIntent.getExtras());
		if (null == installResultReceiver) {
			installResultReceiver = new InstallResultReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.android.packageinstaller.INSTALL_RESULT");
			registerReceiver(installResultReceiver, filter);
		}
		sendBroadcast(sendIntent);
	}

	/**
	 * Reads the app info document afresh on each call; returns null when reading fails or the
	 * product ID has no entry.
	 */
	private String getPackageNameFromProductID(String productID){

		HashMap<String, CheetahApplicationInfo> installedAppInfoMap = null;

		Log.d(TAG, "getPackageNameFromProductID:"+productID);

		CheetahApplicationInfoDocument appInfoDoc= new CheetahApplicationInfoDocument(logger);
		try{
			installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
		}catch(IOException e){
			Log.e(TAG, "<IOException>" , e);
		}catch(Exception e){
			Log.e(TAG, "<IOException>" , e);
		}

		if(installedAppInfoMap == null){
			return null;
		}
		CheetahApplicationInfo targetAppInfoDoc = installedAppInfoMap.get(productID);
		if(targetAppInfoDoc == null){
			return null;
		}

		return targetAppInfoDoc.getPackageName();
	}

	/**
	 * Rewrites the registered entry for productID with a new license UID and activation state,
	 * keeping its other fields, then starts CheetahInfoReferenceService. Returns TOOL_FILE_ERROR
	 * when the entry is missing, when activation has no UID, or when the write throws. Apps that
	 * need no activation return TOOL_SUCCESSED unchanged; deactivation with a null UID stores an
	 * empty string.
	 */
	private int activateStateChangeFromProductID(String productID, String uid, boolean isActivate, String licenseType, String expirationDate, String expirationTerm) {
		int retcode = 0;

		Log.i(TAG, "activateStateChangeFromProductID start isActivate=" + isActivate);

		ApplicationInfoActivateState state = isActivate ? ApplicationInfoActivateState.ACTIVATED : ApplicationInfoActivateState.DEACTIVATED;

		HashMap<String, CheetahApplicationInfo> installedAppInfoMap = null;

		CheetahApplicationInfoDocument appInfoDoc= new CheetahApplicationInfoDocument(logger);
		try{
			installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
		}catch(IOException e){
			Log.e(TAG, "<IOException>" , e);
		}catch(Exception e){
			Log.e(TAG, "<IOException>" , e);
		}

		CheetahApplicationInfo targetAppInfo = installedAppInfoMap.get(productID);

		if(targetAppInfo == null){
			Log.e(TAG, "target is null");
			return TOOL_FILE_ERROR;
		}


		if (isActivate && !targetAppInfo.isNeedActivate()) {
			Log.e(TAG, "no need activate");
			return TOOL_SUCCESSED;
		}

		if(uid == null){
			if (isActivate) {
				return TOOL_FILE_ERROR;
			}
			uid = "";
		}
		CheetahApplicationInfo tempInfo = new CheetahApplicationInfo(targetAppInfo.getApplicationName(),
				targetAppInfo.getVersion(), targetAppInfo.getPiecemark(), targetAppInfo.getTerm(),
				targetAppInfo.getProductID(), uid, state, targetAppInfo.isNeedActivate(),
				targetAppInfo.getModuleID(), targetAppInfo.isDalpFileSave(), targetAppInfo.getDalpFilePath());

		tempInfo.setLicenseType(licenseType);
		tempInfo.setExpirationDate(expirationDate);
		tempInfo.setExpirationTerm(expirationTerm);
		try {
			Log.i(TAG, "modifiActivateStart");
			appInfoDoc.modifyCheetahApplicationInfo(tempInfo);

			final Intent cheetahInfoReferenceIntent = new Intent(this,	CheetahInfoReferenceService.class);
			startService(cheetahInfoReferenceIntent);

		} catch (Exception e) {
			Log.e(TAG, "<Exception>" , e);
			retcode = TOOL_FILE_ERROR;
		}

		return retcode;

	}

	/**
	 * Reads product ID, UID, license type and expiration values from the license file at path,
	 * each getter parsing it with a new controller. A missing product ID or UID fails with
	 * TOOL_FILE_ERROR; the other values may be null and are stored as read.
	 */
	private int activateFromLicenseFile(String path) {
		int retcode = TOOL_FILE_ERROR;

		Log.i(TAG, "activateFromLicenseFile start");

		String productid = getProductIdFromLicense(path);
		if(productid == null){
			Log.i(TAG, "productid is null");
			return retcode;
		}

		String uid = getLicenseUiddFromLicense(path);
		if(uid == null){
			Log.i(TAG, "uid is null");
			return retcode;
		}

		String licenseType = getLicenseTypeFromLicense(path);

		String expirationDate = getExpirationDateFromLicense(path);

		String expirationTerm = getExpirationTermFromLicense(path);

		retcode = activateStateChangeFromProductID(productid, uid, true, licenseType, expirationDate, expirationTerm);
		Log.i(TAG, "retcode=" + retcode);

		return retcode;

	}



	private String getProductIdFromLicense(String path) {
		final CheetahActivationController controller = new CheetahActivationController(logger);
		return controller.getProductIDFromLicenceFilePath(path);
	}


	private String getLicenseUiddFromLicense(String path) {
		final CheetahActivationController controller = new CheetahActivationController(logger);
		return controller.getUIDFromLicenceFilePath(path);
	}

	private String getLicenseTypeFromLicense(String path) {
		final CheetahActivationController controller = new CheetahActivationController(logger);
		return controller.getLicenseTypeFromLicenceFilePath(path);
	}

	private String getExpirationDateFromLicense(String path) {
		final CheetahActivationController controller = new CheetahActivationController(logger);
		return controller.getExpirationDateFromLicenceFilePath(path);
	}

	private String getExpirationTermFromLicense(String path) {
		final CheetahActivationController controller = new CheetahActivationController(logger);
		return controller.getExpirationTermFromLicenceFilePath(path);
	}

	/**
	 * Moves the result onto the main looper so processing runs in order with the other main-thread
	 * steps of the install.
	 */
	private class InstallResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {

			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					processInstallResult(context, intent);
				}
			});
		}

		private void processInstallResult(final Context context, final Intent intent) {
			// A missing INSTALL_RESULT_CODE defaults to 1, which counts as success.
			int ret = intent.getIntExtra("INSTALL_RESULT_CODE", 1);

			NotifyLuiUpdateTask task = new NotifyLuiUpdateTask(){
				@Override
				public void onCompleteNotifyLuiUpdate(boolean result) {
				}
			};
			// Passes 1 to the Lui notify task after the install; its completion callback does
			// nothing here.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer(1));

			Log.i(TAG, ":InstallResultReceiver returnCode:" + ret);
			if (ret != 1) {
				sendFailedInstall(ret);
			} else {
				processSuccessedInstall(context, intent);
			}
		}
	}

	/**
	 * Registers the installed app: picks the entry from installAppInfoMap, or its sub-entry with
	 * the same application name, sets its package name from the APK archive, stores it via
	 * updateAppInfo, copies its DALP file and deletes the extracted files. Language packs named in
	 * the package metadata are expanded before success is reported.
	 */
	private void processSuccessedInstall(Context context, Intent intent) {
		String packageName = intent.getStringExtra(EXTRA_INSTALLRESULT_PACKAGE_NAME);
		String productid = apk_items_productid;
		Log.d(TAG, "InstallResultReceiver:productid : " + productid);
		//アプリ情報書き込む。
		if (productid != null && productid.length() > 0) {
			String apkName = installAppInfoMap.get(apk_items_productid).getApplicationName();

			CheetahApplicationInfo activationTargetAppInfo = null;
			if (installAppInfoMap.containsKey(productid)) {
				activationTargetAppInfo = installAppInfoMap.get(productid);
			}
			CheetahApplicationInfo targetPackageAppInfo = null;
			// An entry with sub-entries is matched to the sub-entry whose application name equals
			// the top entry's name; an entry without sub-entries is used itself.
			if (activationTargetAppInfo != null && activationTargetAppInfo.getApplicationInfoList() != null && activationTargetAppInfo.getApplicationInfoList().size() > 0) {
				for (CheetahApplicationInfo appInfo : activationTargetAppInfo.getApplicationInfoList()) {
					if (appInfo.getApplicationName().equals(apkName)) {
						targetPackageAppInfo = appInfo;
						break;
					}
				}
			} else {
				targetPackageAppInfo = activationTargetAppInfo;
			}
			if (targetPackageAppInfo != null) {
				// The package name is taken from the APK archive at the recorded file path rather
				// than from the installer's reply.
				PackageInfo pkgInfo = getPackageManager().getPackageArchiveInfo(installResultApp.getFilePath().getPath(), PackageManager.GET_META_DATA);
				targetPackageAppInfo.setPackageName(pkgInfo.packageName);

			}

			updateAppInfo();
			//DALPファイルを保存する。
			CheetahApplicationInfoDocument.copyDalpFile(targetPackageAppInfo);


			// Removes the files under the extraction directory once the app is registered.
			deleteFile(new File(updateFile.getParent()));
		}

		String locales = MetaDataUtils.getLanguageFromMetaData(context, packageName);
		if (locales != null && !locales.isEmpty()) {
			LanguagePack langPack = new LanguagePack(packageName, locales, context);
			expandLangPack(context, productid, langPack);
		}else{
			sendSuccessedInstall(context, productid);
		}
	}

	private void expandLangPack(final Context context, final String productid, LanguagePack langPack) {
		ExpandLanguageModuleTask expandTask = new ExpandLanguageModuleTask() {
			@Override
			public void onCompleteExpandLanguagePack() {
				sendSuccessedInstall(context, productid);
			}
		};
		expandTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, langPack);

	}

	/**
	 * RCS installs send success through the result intent after the log. Remote installs rebuild
	 * component info, restore online mode, write the log between WRITE_LOG and FINISH so a
	 * shutdown is vetoed meanwhile, report TOOL_SUCCESSED, and request a reboot when the DALP
	 * asked for one and the request is external.
	 */
	private void sendSuccessedInstall(Context context, String productid) {
		if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
			new WriteFirmUpdateLogWithStopSelf() {
				@Override
				protected void onPostExecute(Boolean result) {
					sendResultIntent(requestKind, RCS_SUCCESS, errorCode);
					super.onPostExecute(result);
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					createInstallSuccessLog(productid));
		} else {

			final Intent cheetahInfoReferenceIntent = new Intent(context,
					CheetahInfoReferenceService.class);
			context.startService(cheetahInfoReferenceIntent);
			if (offlinestate) {
				doOffline(ONLINE);
			}
			// write FirmUpdateLog
			new LogWriter() {
				@Override
				protected void onPreExecute() {
					setState(STATE_WRITE_LOG);
				};
				@Override
				protected void onPostExecute(Boolean result) {
					setState(STATE_FINISH);
					sendResultNotify(TOOL_SUCCESSED);
					apkUpdateServiceViewUtils
					    .showUpdateEnd(isReboot);
					// 再起動要求
					if (!internalServer && isReboot) {
						Intent i = new Intent(INTENT_REBOOT);
						i.putExtra(EXTRA_REBOOT_INTENT_APPNAME,
								con.getPackageName());
						i.putExtra(EXTRA_REBOOT_INTENT_REBOOT_TYPE,
								REBOOT_TYPE_REBOOT);
						sendBroadcast(i);
					}
					stopSelf();
				}

			}.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					createInstallSuccessLog(productid));
		}
	}

	/**
	 * Remote requests get a mapped code: -4 becomes TOOL_MEMORY_ERROR (-51), -3 and 102 become
	 * TOOL_FILE_ERROR (-3), anything else TOOL_OTHER_ERROR (-15). RCS requests receive the
	 * installer code unchanged as error_code. Both log the code as converted by
	 * ErrorCode.convPkgInstErrorCode.
	 */
	private void sendFailedInstall(int ret) {
		errorCode=ret;
		int retcode = RCS_FAILED;
		if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
			AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
				@Override
				protected void onPostExecute(Boolean result) {
					sendResultIntent(requestKind, RCS_FAILED,
							errorCode);
					super.onPostExecute(result);
				}
			};
			logWriter.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					createInstallNgLog(apk_items_productid, ErrorCode.convPkgInstErrorCode(errorCode)));
		} else {
			isToolInstalling = false;


			// write FirmUpdateLog
			if (offlinestate) {
				doOffline(ONLINE);
			}
			AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
				@Override
				protected void onPostExecute(Boolean result) {
					int return_error;
					switch (errorCode) {
					case -4:
						return_error = TOOL_MEMORY_ERROR;
						break;
					case -3:
					case 102:
						return_error = TOOL_FILE_ERROR;
						break;
					default:
						return_error = TOOL_OTHER_ERROR;
						break;
					}
					sendResultNotify(return_error);
					apkUpdateServiceViewUtils.showUpdateFailed(Integer.toString(return_error));
					super.onPostExecute(result);
				}
			};
			logWriter.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR,
					createInstallNgLog(apk_items_productid, ErrorCode.convPkgInstErrorCode(errorCode)));
		}
	}

	/**
	 * Handles the end of arbitration. MODE 0 continues an install through updateApplication; MODE
	 * 1 sends the uninstall to the package installer, whose result reaches DeleteResultReceiver. A
	 * false RESULT fails the request: installs report -699 to RCS or TOOL_APP_STOP_ERROR
	 * otherwise, uninstalls TOOL_APP_STOP_ERROR. An unknown mode fails with TOOL_OTHER_ERROR.
	 */
	private class ArbitationResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			adjuster = null;
			final Intent sendIntent = new Intent();
			int mode = intent.getIntExtra("MODE", -1);
			Boolean result = intent.getBooleanExtra("RESULT",
					false);

			if (!result) {
				Log.d(TAG + ":ArbitationResultReceiver",
						"onReceive:Arbitration fail");

				if (offlinestate) {
					doOffline(ONLINE);
				}
				if (mode == 0) {
					AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
						@Override
						protected void onPostExecute(Boolean result) {
							if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
								sendResultIntent(requestKind, RCS_FAILED, -699);
								apkUpdateServiceViewUtils.showUpdateFailed(Integer.toString(-699));
							} else {
								sendResultNotify(TOOL_APP_STOP_ERROR);
								apkUpdateServiceViewUtils.showUpdateFailed(Integer.toString(TOOL_APP_STOP_ERROR));
							}
							super.onPostExecute(result);
						}
					};
					logWriter.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							createInstallNgLog(apk_items_productid, ErrorCode.ARBITRATION_FAILURE));
				}else{
					// write FirmUpdateLog
					AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
						@Override
						protected void onPostExecute(Boolean result) {
							sendResultNotify(TOOL_APP_STOP_ERROR);
							apkUpdateServiceViewUtils.showUpdateFailed(Integer.toString(TOOL_APP_STOP_ERROR));
							super.onPostExecute(result);
						}
					};
					logWriter.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							createUninstallNgLog(product_id, ErrorCode.ARBITRATION_FAILURE));
				}
				return;
			}

			if (mode == 0) {
				Log.d(TAG + ":ArbitationResultReceiver",
						"onReceive:mode=INSTALL");
				updateApplication(intent, sendIntent);

			} else if (mode == 1) {
				Log.d(TAG + ":ArbitationResultReceiver",
						"onReceive:mode=UNINSTALL");
				sendIntent.setAction(INTENT_UNINSTALL);
				// Forwards the arbitration extras, the package list included, to the uninstall
				// broadcast.
				sendIntent.putExtras(intent.getExtras());

				UninstallReceiver ss = new UninstallReceiver();
				sendOrderedBroadcast(sendIntent, null, ss, null, 0, null, null);
			} else {
				Log.d(TAG + ":ArbitationResultReceiver", "onReceive:unknown mode=" + mode);
				if (offlinestate) {
					doOffline(ONLINE);
				}
				AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
					@Override
					protected void onPostExecute(Boolean result) {
						sendResultNotify(TOOL_OTHER_ERROR);
						apkUpdateServiceViewUtils.showUpdateFailed(Integer.toString(TOOL_OTHER_ERROR));
						super.onPostExecute(result);
						super.onPostExecute(result);
					}
				};
				logWriter.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						createNgLog(ErrorCode.SYSTEM_ERROR));
			}
		}
	}

	/**
	 * Final receiver of the ordered uninstall broadcast; it only logs how many packages were
	 * accepted, while the outcome arrives through DeleteResultReceiver or UninstallResultReceiver.
	 */
	class UninstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle result = getResultExtras(false);

			if (result != null) {
				String aaa = "REQ_ACCEPTED_PKG_NUM";
				int num = result.getInt(aaa, 0);
				Log.d(TAG,
						"UninstallReceiver:onReceiver() num= " + num);
			} else {
				Log.d(TAG, "UninstallReceiver:onReceiver() num= null");
			}
		}
	}

	/**
	 * Recurses through directories and deletes each regular file beneath, logging any failure; an
	 * exception is logged and ends that call.
	 */
	private void deleteFile(File file) {
		try {
			if (file.exists()) {
				if (file.isDirectory()) {
					File[] files = file.listFiles();
					for (int i = 0; i < files.length; i++) {
						deleteFile(files[i]);
					}
				} else {
					if (!file.delete()) {
						Log.w(TAG, "failed to delete " + file.getPath());
					} else {
						Log.i(TAG, file.getPath() + " is deleted");
					}
				}

			}
		} catch (Exception e) {
			Log.e(TAG, "<Exception>" , e);
		}
	}

	/**
	 * Writes the new entry into the app info document, modifying a registered product ID or adding
	 * a new one, broadcasts the install state change with its reboot type, then reloads
	 * installedAppInfoMap so later log building sees the stored entries. Errors are only logged.
	 */
	private void updateAppInfo() {
		try {
			if(installedAppInfoMap.containsKey(apk_items_productid)) {
				Log.i(TAG, "modify app info:" + apk_items_productid);

				appInfoDoc.modifyCheetahApplicationInfo(installAppInfoMap.get(apk_items_productid));
			}else{
				Log.i(TAG, "add app info:" + apk_items_productid);
				appInfoDoc.addCheetahApplicationInfo(installAppInfoMap.get(apk_items_productid));
			}
			//アプリケーションの状態が変化したことを通知する。
			ApplicationStatusChangeNotifierUtil.RebootType type = ApplicationStatusChangeNotifierUtil.judgeRebootType(isReboot, false);
			ApplicationStatusChangeNotifierUtil.sendNotifyStateChangedBroadcast(ApplicationStatusChangeNotifierUtil.ActionType.INSTALL, type, apk_items_productid, this);

			installedAppInfoMap.clear();
			installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();

		}  catch (IOException e) {
			Log.e(TAG, "<IOException>" , e);
		} catch (Exception e) {
			Log.e(TAG, "<IOException>" , e);
		}

	}

	/**
	 * Switches apps offline or back online on a pool thread, trying up to three times one second
	 * apart, and stops early when offlinestate already matches. On success offlinestate changes
	 * under the mutex and SUPPRESS_LOOP_BACK_SC is broadcast with suppress 1 or 0. After an
	 * OFFLINE_EX attempt the service restarts with offline_state and availableHDD true, or the
	 * request fails as busy.
	 */
	private void doOffline(int mode) {
		AsyncTask<Integer, Void, Integer> task = new AsyncTask<Integer, Void, Integer>() {
			private static final int RET_SUCCESS = 0;
			int mode;
			protected Integer doInBackground(Integer... in_param) {

				mode = in_param[0];
				String s_mode = null;
				if (mode== OFFLINE_EX) {
					s_mode = "ex_offline";
				} else {
					s_mode = "online";
					stopTimer();
				}
				// Starts at -1 so a run without a successful attempt is not taken as success.
				int ret = RET_SUCCESS - 1;
				for (int i = 0; i < 3; i++) {
					synchronized (offlinestate_mutex) {
						// Checked under the mutex because several of these tasks can run at once
						// on the pool.
						if ((offlinestate && (mode == OFFLINE_EX)) || (!offlinestate && (mode == ONLINE))) {
							break;
						}
					}
					ret = AppliOfflineUtil.doApliOffline2(s_mode);
					if (ret == RET_SUCCESS) {
						synchronized (offlinestate_mutex) {
							Intent suppressIntent = new Intent("jp.co.velralio.advop.legacy.SUPPRESS_LOOP_BACK_SC");
							if (mode == OFFLINE_EX) {
								offlinestate = true;
								suppressIntent.putExtra("suppress", 1);
								sendBroadcast(suppressIntent);
							} else {
								offlinestate = false;
								suppressIntent.putExtra("suppress", 0);
								sendBroadcast(suppressIntent);
							}
						}
						break;
					} else {
						Log.i(TAG, "getApliOffline(" + mode + ") ret:"
								+ ret);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							Log.e(TAG, "<InterruptedException>" , e);
						}
					}
				}

				return ret;
			}

			protected void onPostExecute(Integer ret) {
				if (mode == OFFLINE_EX) {
					Log.i(TAG, "getApliOffline onPostExecute ret:"
							+ ret);

						if (ret == RET_SUCCESS) {
							Intent intent = new Intent(RemoteInstallService.this,
									RemoteInstallService.class);
							// The restart repeats the request with offline_state and availableHDD
							// set, so the next pass skips both the HDD query and the offline step.
							intent.putExtra("apli_id", apli_id);
							intent.putExtra("service_id", service_id);
							intent.putExtra("request_kind", requestKind);
							intent.putExtra("path", path);
							intent.putExtra("product_id", product_id);
							intent.putExtra("offline_state", true);
							intent.putExtra("availableHDD", STATE_TRUE);
							if (internalServer) {
								intent.putExtra(EXTRA_INTERNAL_SERVER, internalServer);
								intent.putExtra(EXTRA_ID, requestId);
							}
							Log.i(TAG, "getApliOffline offline_state:" + ret);
							startService(intent);
						} else {
							AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
								@Override
								protected void onPostExecute(Boolean result) {
									sendResultNotify(TOOL_BUSY_ERROR);
									super.onPostExecute(result);
								}
							};
							logWriter.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(ErrorCode.TOOL_BUSY_ERROR));
						}

				}
			}
		};
		task.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, mode);
	}

	/**
	 * Schedules go_on one minute after the call and then every minute; a new Timer is created when
	 * stopTimer has dropped the previous one.
	 */
	private void startTimer() {
		Log.d(TAG, "startTimer");
		if (timer == null) {
			timer = new Timer();
		}

		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				int retcode = AppliOfflineUtil.doApliOffline2("go_on");
				Log.i(TAG,"getApliOffline(go_on) ret ="+ retcode);
			}
		};

		timer.schedule(task, 1000 * 60, 1000 * 60);

	}
	/**
	 * Cancels pending go_on calls and drops the Timer, since a cancelled Timer cannot schedule
	 * again.
	 */
	private void stopTimer(){
		Log.d(TAG, "stopTimer");
		if (timer != null) {
			timer.cancel();
			timer.purge();
				timer = null;
			}
	}

	/**
	 * Answers SUPPRESS_ASK by putting false under this package's name into the ordered broadcast's
	 * result extras while a tool install runs, the version file is written, or a terminal log is
	 * being written. Each received broadcast also sets machineShutDown.
	 */
	public class ShutDownBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Received :" + intent.getAction()
					+ " isToolInstalling:" + isToolInstalling
					+ " writingHdd:" + writingHdd
					+ " installState:" + installState);

			if ((isToolInstalling || writingHdd)
					&& intent.getAction().equals(
							"jp.co.velralio.advop.monitorservice.SUPPRESS_ASK")) {
				Bundle result = getResultExtras(false);
				if (result != null) {
					result.putBoolean(getPackageName(), false);
				}
			} else if ((installState == STATE_WRITE_LOG)
					&& intent.getAction().equals(
							"jp.co.velralio.advop.monitorservice.SUPPRESS_ASK")) {
				Log.d(TAG,
						"LogWriter processing");
				Bundle result = getResultExtras(false);
				if (result != null) {
					result.putBoolean(getPackageName(), false);
				}
			}

			machineShutDown = true;

		}
	}

	/**
	 * Returns 0 when the stored version equals newVersion, -1 when the stored one is newer or
	 * newVersion is null, and 1 otherwise. The stored major carries a 2000 offset: 2003.10 against
	 * 3.10 gives 0, against 3.11 gives 1, against 3.9 gives -1. A null oldVersion returns 1.
	 */
	private int compareVersion(String oldVersion, String newVersion) {
		int result = 1;

		if (null != oldVersion) {
			if (null == newVersion) {
				result = -1;
			} else {
				int oldMajor = 0;
				int oldMinor = 0;
				int newMajor = 0;
				int newMinor = 0;

				String[] oldVersions = oldVersion.split("\\.");
				String[] newVersions = newVersion.split("\\.");
				Log.i(TAG, oldVersion + " " + newVersion);
				Log.i(TAG, String.valueOf(oldVersions.length));
				Log.i(TAG, String.valueOf(newVersions.length));
				if (oldVersions.length > 0) {
					oldMajor = Integer.valueOf(oldVersions[0]);
					// A stored major below 2000 returns 1 at once, so onStartCommand deletes and
					// rewrites the file.
					if (oldMajor < 2000) {
						return result;
					} else {
						oldMajor -= 2000;
					}
				}

				if (oldVersions.length > 1) {
					oldMinor = Integer.valueOf(oldVersions[1]);
				}

				if (newVersions.length > 0) {
					newMajor = Integer.valueOf(newVersions[0]);
				}

				if (newVersions.length > 1) {
					newMinor = Integer.valueOf(newVersions[1]);
				}

				Log.i(TAG, "oldMajor=" + oldMajor + "oldMinor="
						+ oldMinor + "newMajor=" + newMajor + "newMinor="
						+ newMinor);
				if (oldMajor > newMajor) {
					result = -1;
				} else if (oldMajor >= newMajor) {
					if (oldMinor > newMinor) {
						result = -1;
					} else if (oldMinor >= newMinor) {
						result = 0;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Writes system=<major+2000>.<rest> from the firmware version; 3.10.2 becomes system=2003.10.2
	 * because the split keeps everything after the first dot. A version without a dot returns
	 * false. Up to four attempts each delete, recreate and sync the file to disk, pausing two
	 * seconds after each failed attempt.
	 */
	private boolean writeVersion() {
		boolean isSucceed = false;
		String[] versions = getSystemVersion().split("\\.", 2);

		if (versions.length < 2 || null == versions[0] || null == versions[1]) {
			Log.e(TAG, "versionStringError!!");
			return isSucceed;
		}
		int majorVesion = Integer.valueOf(versions[0])
				+ 2000;
		String firmwafeVersionString = majorVesion + "." + versions[1];
		String firmwareVersionString = SYSTEM_VERSION_ID + "="
				+ firmwafeVersionString;

		Log.i(TAG, "systemVersionString:::" + firmwareVersionString);

		for (int i = 0; i < 4; i++) {
			try {
				File file = new File(SYSTEM_VERSION_FILE_PATH);
				File apkFileParentDir = new File(file.getParent());
				if (!apkFileParentDir.exists()) {
                                    apkFileParentDir.mkdirs();
				}

				if (file.exists()) {
				    boolean ret = file.delete();
				    Log.i(TAG, "apkFile delet:" + ret);
				}
				file.createNewFile();

				FileOutputStream fos = new FileOutputStream(file);
				try {
					fos.write(firmwareVersionString.getBytes());
					fos.getFD().sync();
				} finally {
					fos.close();
				}

			    isSucceed = true;
			} catch (Exception e) {
                    Log.e(TAG, "<<Exception>>", e);
			} finally {
				if (isSucceed) {
					break;
				}
				Log.i(TAG, "retry:" + i);
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					Log.e(TAG, "<InterruptedException>" , e);
				}
			}
		}

		return isSucceed;
	}

	/**
	 * Takes the text after the last underscore of Build.DISPLAY, e.g. ABC_3.10 gives 3.10; without
	 * an underscore past the first character the whole string is returned, and a null display
	 * gives null.
	 */
	public static String getSystemVersion() {
		String firmwareVersion = null;
		try {
			final String displayName = Build.DISPLAY;
			String str = displayName;
			if (null != str) {
				int intIndex = str.lastIndexOf("_");
				if (intIndex > 0) {
					firmwareVersion = str.substring(intIndex + 1);
				} else {
					firmwareVersion = str;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "<Exception>" , e);
		}

		return firmwareVersion;
	}

	/**
	 * Takes the text before the last underscore of Build.DISPLAY, e.g. ABC_3.10 gives ABC; when no
	 * such underscore exists the fixed default below is returned.
	 */
	public static String getSystemPartNumber() {

		String firmwarePartNumber = null;
		try {
			final String displayName = Build.DISPLAY;
			String str = displayName;
			if (null != str) {
				int intIndex = str.lastIndexOf("_");
				if (intIndex > 0) {
					firmwarePartNumber = str.substring(0, intIndex);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "<Exception>" , e);
		}

		if (firmwarePartNumber == null) {
			Log.i(TAG, "firmVersion:null");
			// Fallback used when Build.DISPLAY yields no part number.
			firmwarePartNumber = "D1501440";
		}
		return firmwarePartNumber;
	}

	/**
	 * Builds a detailed success record: new version and parts number from installAppInfoMap,
	 * module name falling back to M_<productid>, and previous values from the registered entry for
	 * mTargetPackageName, or none for a first install. Without a product ID, a loaded
	 * installedAppInfoMap, or an entry in installAppInfoMap it returns the bare success record.
	 */
	private FirmUpdateLog[] createInstallSuccessLog(String apk_items_productid) {


		FirmUpdateLog[] firmupdateLog = {new FirmUpdateLog()};
		Log.d(TAG, "createInstallSuccessLog()");

		if(apk_items_productid != null &&
				apk_items_productid.length() > 0 &&
				installedAppInfoMap != null) {
			CheetahApplicationInfo installAppInfo = installAppInfoMap.get(apk_items_productid);
			if (installAppInfo != null) {
				firmupdateLog[0].setAccFairResult("success");
				firmupdateLog[0].setAccFairUpdateMode("remote");
				firmupdateLog[0].setAccFairNewVersion(installAppInfo.getVersion());

				String newPiecemark =installAppInfo.getPiecemark();
				if(newPiecemark != null && !newPiecemark.equals("")) {
					firmupdateLog[0].setAccFairNewPartsNumber(newPiecemark);
				}else{
					firmupdateLog[0].setAccFairNewPartsNumber(apk_items_productid);
				}

				if(installAppInfo.getModuleID() != null &&
						installAppInfo.getModuleID().length() > 0){
					firmupdateLog[0].setAccFairUpdateModuleName(installAppInfo.getModuleID());
				}else{
					firmupdateLog[0].setAccFairUpdateModuleName("M_" + apk_items_productid);
				}

				// The previous values come from the registered entry whose package name equals
				// mTargetPackageName.
				if(isInstalled){

					InstalledAppInfoUtil util = new InstalledAppInfoUtil(installedAppInfoMap);

					final CheetahApplicationInfo installedAppInfo = util.findCheetahApplicationInfoFromPackageName(mTargetPackageName);
					firmupdateLog[0].setAccFairPreVersion(installedAppInfo.getVersion());

					String prePiecemark = installedAppInfo.getPiecemark();
					if(prePiecemark != null && !prePiecemark.equals("")) {
						firmupdateLog[0].setAccFairPrePartsNumber(prePiecemark);
					}else{
						firmupdateLog[0].setAccFairPrePartsNumber(apk_items_productid);
					}
				}else{
					firmupdateLog[0].setAccFairPreVersion("none");
					firmupdateLog[0].setAccFairPrePartsNumber("none");
				}
			}else{
				firmupdateLog = createSuccessLog();
			}
		}else{
			firmupdateLog = createSuccessLog();
		}


		return firmupdateLog;
	}

	/**
	 * Same record as createInstallSuccessLog with result ng-other and the given error code;
	 * missing data falls back to createNgLog.
	 */
	private FirmUpdateLog[] createInstallNgLog(String apk_items_productid, ErrorCode errcode) {

		FirmUpdateLog[] firmupdateLog = {new FirmUpdateLog()};
		Log.d(TAG, "createInstallNgLog()");

		if(apk_items_productid != null &&
				apk_items_productid.length() > 0 &&
				installedAppInfoMap != null) {
			CheetahApplicationInfo installAppInfo = installAppInfoMap.get(apk_items_productid);
			if (installAppInfo != null) {
				firmupdateLog[0].setAccFairResult("ng-other");
				firmupdateLog[0].setAccFairUpdateErrCode(errcode.getValue());
				firmupdateLog[0].setAccFairUpdateMode("remote");
				firmupdateLog[0].setAccFairNewVersion(installAppInfo.getVersion());

				String newPiecemark =installAppInfo.getPiecemark();
				if(newPiecemark != null && !newPiecemark.equals("")) {
					firmupdateLog[0].setAccFairNewPartsNumber(newPiecemark);
				}else{
					firmupdateLog[0].setAccFairNewPartsNumber(apk_items_productid);
				}

				if(installAppInfo.getModuleID() != null &&
						installAppInfo.getModuleID().length() > 0){
					firmupdateLog[0].setAccFairUpdateModuleName(installAppInfo.getModuleID());
				}else{
					firmupdateLog[0].setAccFairUpdateModuleName("M_" + apk_items_productid);
				}

				if(isInstalled){

					InstalledAppInfoUtil util = new InstalledAppInfoUtil(installedAppInfoMap);

					final CheetahApplicationInfo installedAppInfo = util.findCheetahApplicationInfoFromPackageName(mTargetPackageName);
					firmupdateLog[0].setAccFairPreVersion(installedAppInfo.getVersion());

					String prePiecemark = installedAppInfo.getPiecemark();
					if(prePiecemark != null && !prePiecemark.equals("")) {
						firmupdateLog[0].setAccFairPrePartsNumber(prePiecemark);
					}else{
						firmupdateLog[0].setAccFairPrePartsNumber(apk_items_productid);
					}
				}else{
					firmupdateLog[0].setAccFairPreVersion("none");
					firmupdateLog[0].setAccFairPrePartsNumber("none");
				}
			}else{
				firmupdateLog = createNgLog(errcode);
			}
		}else{
			firmupdateLog = createNgLog(errcode);
		}


		return firmupdateLog;
	}

	/**
	 * Uninstall record: new version and parts number are none, and the previous values come from
	 * the registered entry loaded at the start of the request; missing data falls back to a bare
	 * success record.
	 */
	private FirmUpdateLog[] createUninstallSuccessLog(String productId) {
		FirmUpdateLog[] firmupdateLog = {new FirmUpdateLog()};

		Log.d(TAG, "createUninstallNgLog()");

		if(productId != null &&
				productId.length() > 0 &&
				installedAppInfoMap != null) {
			Log.d(TAG, "productId = " + productId);
			CheetahApplicationInfo appInfo = installedAppInfoMap.get(productId);
			if (appInfo != null) {
					firmupdateLog[0] = new FirmUpdateLog();
					firmupdateLog[0].setAccFairResult("success");
					firmupdateLog[0].setAccFairUpdateMode("remote");

					if(appInfo.getModuleID() != null &&
							appInfo.getModuleID().length() != 0){
						firmupdateLog[0].setAccFairUpdateModuleName(appInfo.getModuleID());
					}else{
						firmupdateLog[0].setAccFairUpdateModuleName("M_" + appInfo.getProductID());
					}

					firmupdateLog[0].setAccFairNewVersion("none");

					firmupdateLog[0].setAccFairNewPartsNumber("none");

					firmupdateLog[0].setAccFairPreVersion(appInfo.getVersion());

					String prePiecemark = appInfo.getPiecemark();
					if (prePiecemark != null && !prePiecemark.equals("")) {
						firmupdateLog[0].setAccFairPrePartsNumber(prePiecemark);
					} else {
						firmupdateLog[0].setAccFairPrePartsNumber(productId);
					}
				}else{
					firmupdateLog = createSuccessLog();
				}
		}else{
			firmupdateLog = createSuccessLog();
		}

		return firmupdateLog;
	}

	/**
	 * Failure counterpart of createUninstallSuccessLog, adding ng-other and the error code;
	 * missing data falls back to createNgLog.
	 */
	private FirmUpdateLog[] createUninstallNgLog(String productId, ErrorCode errcode) {
		FirmUpdateLog[] firmupdateLog = {new FirmUpdateLog()};

		Log.d(TAG, "createUninstallNgLog()");

		if(productId != null &&
				productId.length() > 0 &&
				installedAppInfoMap != null) {
			Log.d(TAG, "productId = " + productId);
			CheetahApplicationInfo appInfo = installedAppInfoMap.get(productId);
			if (appInfo != null) {
				firmupdateLog[0] = new FirmUpdateLog();
				firmupdateLog[0].setAccFairResult("ng-other");
				firmupdateLog[0].setAccFairUpdateErrCode(errcode.getValue());
				firmupdateLog[0].setAccFairUpdateMode("remote");

				if(appInfo.getModuleID() != null &&
						appInfo.getModuleID().length() != 0){
					firmupdateLog[0].setAccFairUpdateModuleName(appInfo.getModuleID());
				}else{
					firmupdateLog[0].setAccFairUpdateModuleName("M_" + appInfo.getProductID());
				}

				firmupdateLog[0].setAccFairNewVersion("none");

				firmupdateLog[0].setAccFairNewPartsNumber("none");

				firmupdateLog[0].setAccFairPreVersion(appInfo.getVersion());

				String prePiecemark = appInfo.getPiecemark();
				if (prePiecemark != null && !prePiecemark.equals("")) {
				firmupdateLog[0].setAccFairPrePartsNumber(prePiecemark);
				} else {
					firmupdateLog[0].setAccFairPrePartsNumber(productId);
				}
			}else{
				firmupdateLog = createNgLog(errcode);
			}
		}else{
			firmupdateLog = createNgLog(errcode);
		}

		return firmupdateLog;
	}

	/**
	 * Minimal records carrying only the remote mode, the result and, for failures, the error code.
	 */
	private FirmUpdateLog[] createNgLog(ErrorCode errcode) {
		FirmUpdateLog[] firmupdateLog = {new FirmUpdateLog()};
		firmupdateLog[0].setAccFairUpdateMode("remote");
		firmupdateLog[0].setAccFairResult("ng-other");
		firmupdateLog[0].setAccFairUpdateErrCode(errcode.getValue());
		return firmupdateLog;
	}

	private FirmUpdateLog[] createSuccessLog(){
		FirmUpdateLog[] firmupdateLog = {new FirmUpdateLog()};
		firmupdateLog[0].setAccFairUpdateMode("remote");
		firmupdateLog[0].setAccFairResult("success");
		return firmupdateLog;
	}

	/**
	 * Log writer that ends a request: for install, uninstall and RCS kinds it moves installState
	 * to WRITE_LOG before writing and to FINISH afterwards, then stops the service. Subclasses
	 * send their result in onPostExecute and call super last, so the result goes out before
	 * stopSelf.
	 */
	private class WriteFirmUpdateLogWithStopSelf extends LogWriter {
		@Override
		protected void onPreExecute() {
			if(requestKind == APP_INSTALL_REQ_FROM_RCS
					|| requestKind == APP_INSTALLREQ_WITH_LOCK
					|| requestKind == APP_INSTALLREQ
					|| requestKind == APP_UNINSTALL_REQ_WITH_LOCK
					|| requestKind == APP_UNINSTALL_REQ
					|| requestKind == APP_FIRMUPDAT_REQ_FROM_RCS){

				setState(STATE_WRITE_LOG);
			}
		};

		@Override
		protected void onPostExecute(Boolean result) {
			if (requestKind == APP_INSTALL_REQ_FROM_RCS
					|| requestKind == APP_INSTALLREQ_WITH_LOCK
					|| requestKind == APP_INSTALLREQ
					|| requestKind == APP_UNINSTALL_REQ_WITH_LOCK
					|| requestKind == APP_UNINSTALL_REQ
					|| requestKind == APP_FIRMUPDAT_REQ_FROM_RCS) {

				setState(STATE_FINISH);
			}
			stopSelf();
		};
	}

	/**
	 * Reports apli_id, service_id, requestKind and the result to CatsClient, trying twice; returns
	 * 0 on success and -1 after two I/O failures, and the value is only logged.
	 */
	class SendResultTask extends AsyncTask<Integer, Void, Integer> {

		@Override
		protected Integer doInBackground(Integer... result) {
			final int limit = 2;
			CatsClient catsClient = new CatsClient(30000);
			int catsResult = -1;

			for (int i = 1; i <= limit; i++) {
				try {
					Log.i(TAG, "catsResponse:" +
							"apliid:" + apli_id +
							"serviceid:" + service_id +
							"requestKind:" + requestKind +
							"ret" + result[0]);
					catsClient.notifyAppManagementResult(apli_id, service_id,
							requestKind, (int) result[0]);
					catsResult = 0;
					break;
				} catch (SocketTimeoutException e) {
					Log.e(TAG, "Can't notify to cats(time out) "
							+ ": SendResultTask", e);
				} catch (IOException e) {
					Log.e(TAG, "Can't notify to cats "
							+ ": SendResultTask", e);
				}
			}
			return catsResult;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.i(TAG, "notifyAppManagementResult():resultt = " + result);
		}
	}

	/**
	 * Sends the update-start notice to CatsClient with the same two-attempt retry, stopping at the
	 * first success.
	 */
	class CheetahPrgUpdateStart extends Thread {

		@Override
		public void run() {
			super.run();

			final int limit = 2;
			CatsClient catsClient = new CatsClient(30000);

			for (int i = 1; i <= limit; i++) {
				Log.i(TAG, "Notify to cats(" + i
						+ ") : CheetahPrgUpdateStart");
				try {
					catsClient.notifyCheetahPrgUpdateStart();
					break;
				} catch (SocketTimeoutException e) {
					Log.e(TAG, "Can't notify to cats(time out) "
							+ ": CheetahPrgUpdateStart", e);
				} catch (IOException e) {
					Log.e(TAG, "Can't notify to cats "
							+ ": CheetahPrgUpdateStart", e);
				}
			}
		}
	}

	/**
	 * Runs on the main looper after AppInfoResultReceiver. Checks run in order: required function
	 * on LP machines, machine model, HDD need against connection state, readable version name; the
	 * first failure wins. RCS failures get -612, -611, -613, -2 or -699 accordingly, while remote
	 * requests get TOOL_FILE_ERROR. A valid APK already installed goes through arbitration with
	 * MODE 0; a new one is broadcast to the installer directly.
	 */
	class InstallRunnbaleTask implements Runnable {

		public InstallRunnbaleTask() {
			SystemConfiguration.getInstance().initSysConfig(getApplicationContext());
		}

		@Override
		public void run() {
			mInstallFile.preprocess();

			PackageManager pkgManager = getPackageManager();
			PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(updateFile.getPath(), PackageManager.GET_META_DATA);
			// Metadata is read only when the archive could be parsed.
			Bundle bundle = (null != pkgInfo) ? pkgInfo.applicationInfo.metaData : null;
			String requiredFunction = null;
			SystemConfiguration.MachineType type = SystemConfiguration.getInstance().getMachineType();
			if (bundle != null) {
				requiredFunction = bundle.getString(METADATA_REQUIRED_FUNCTION);
			}

			boolean isValidationError = false;
			boolean needHdd = DALPInfoUtil.isNeedHdd(mDalpFile);
			SystemConfiguration.HddConnectState hddConnectState = SystemConfiguration.getInstance().getHddConnectState();
			UIReturnCode.DependencyCheckErrorDetail errDetail = null;

			// version validation
			if (SystemConfiguration.MachineType.LP.equals(type) && !LimitFunctionUtil.isInstallablePrintOnlyMachine(requiredFunction)) {
				//キャンセル
				isValidationError = true;
				errDetail = UIReturnCode.DependencyCheckErrorDetail.LimitFuncError;
			} else if (!InstallValidationCheck.getInstance().isValidApplication(pkgInfo)) {
				//キャンセル
				isValidationError = true;
				errDetail = UIReturnCode.DependencyCheckErrorDetail.InvalidMachineModelError;
			} else if (needHdd && hddConnectState.equals(SystemConfiguration.HddConnectState.DISCONNECTED)) {
				//キャンセル
				isValidationError = true;
				errDetail = UIReturnCode.DependencyCheckErrorDetail.HddError;
			} else if (pkgInfo == null || pkgInfo.versionName == null) {
				//キャンセル
				isValidationError = true;
			}

			if (isValidationError) {
				int errCode = -699;
				int toolError = TOOL_FILE_ERROR;
				ErrorCode accessLogErrCode = ErrorCode.DEPENDENCY_CHECK_FAIL;

				if(errDetail == UIReturnCode.DependencyCheckErrorDetail.InvalidMachineModelError){
					errCode = RFU_ERROR_INVALID_MACHINE_MODEL;
				}else if(errDetail == UIReturnCode.DependencyCheckErrorDetail.LimitFuncError){
					errCode = LIMIT_FUNCTION_ERROR;
				} else if(errDetail == UIReturnCode.DependencyCheckErrorDetail.HddError){
					errCode = HDD_ERROR;
					accessLogErrCode = ErrorCode.GW_HDD_NOT_AVAILABLE;
				} else if (pkgInfo == null || pkgInfo.versionName == null){
					errCode = INVALID_FILE_ERROR;
				}

				if (offlinestate) {
					doOffline(ONLINE);
				}

				final int errCodeFinal = errCode;
				final int toolErrorFinal = toolError;
				AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {

					@Override
					protected void onPostExecute(Boolean result) {
						if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
							sendResultIntent(requestKind, RCS_FAILED, errCodeFinal);
						} else {
							sendResultNotify(toolErrorFinal);
						}
						apkUpdateServiceViewUtils.showUpdateFailed(Integer.toString(toolErrorFinal));
						super.onPostExecute(result);
					}
				};
				logWriter.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, createNgLog(accessLogErrCode));

				stopSelf();
				return;

			}
			Intent installIntent = new Intent(INTENT_INSTALL);
			Log.i(TAG,
					"Install:main  Uri:" + installAppUri.toString());
			installIntent.putExtra("INSTALL_APP_URI",
					installAppUri);

			String pkg_name ;
			// The legacy package keeps the name the installer reported; other targets are looked
			// up by product ID in the registered entries.
			if(LEGACY_PACKAGE.equals(mTargetPackageName)){
				pkg_name = mTargetPackageName;
			}else{
				pkg_name = getPackageNameFromProductID(apk_items_productid);
			}

			// Also decides whether the logs report a previous version.
			isInstalled = isInstalled(pkg_name, con);
			if (isInstalled) {
				Log.i(TAG, "Update " + pkg_name);
				installIntent.putExtra("PKG_NAME",
						pkg_name);
				installIntent.putExtra("MODE",
						0);
				//adjust
				if (null == resultReceiver) {

					resultReceiver = new ArbitationResultReceiver();
					IntentFilter intentFilter = new IntentFilter();
					intentFilter
							.addAction("jp.co.velralio.advop.installer.local.ARBITATION_FINISH");
					LocalBroadcastManager.getInstance(con).registerReceiver(resultReceiver,
							intentFilter);
				}
				// ArbitationResultReceiver continues from here with MODE 0.
				adjuster = new Adjuster(getApplicationContext(),
						installIntent);
				adjuster.start();

			} else {
				if (null == installResultReceiver) {
					installResultReceiver = new InstallResultReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction("com.android.packageinstaller.INSTALL_RESULT");
					registerReceiver(installResultReceiver, filter);
				}
				sendBroadcast(installIntent);
			}

		}

	}

	/**
	 * Continues an install with the installer's reply to GET_APP_INFO. A nonzero result code fails
	 * as an invalid file and missing result extras as a system error; otherwise it builds the new
	 * entry for installAppInfoMap and posts InstallRunnbaleTask.
	 */
	private class AppInfoResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			int ret = getResultCode();
			Log.i(TAG, "AppInfoResultReceiver:getResult():ret = "+ret);
			if(ret != 0) {	// failed to get application info
				if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
					AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
						@Override
						protected void onPostExecute(Boolean result) {
							sendResultIntent(requestKind, RCS_FAILED, INVALID_FILE_ERROR);
							super.onPostExecute(result);
						}
					};
					logWriter.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							createNgLog(ErrorCode.ILLEGAL_FILE));
				} else {
					isToolInstalling = false;

					if (offlinestate) {
						doOffline(ONLINE);
					}
					AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
						@Override
						protected void onPostExecute(Boolean result) {

							sendResultNotify(TOOL_FILE_ERROR);
							apkUpdateServiceViewUtils.showUpdateFailed(Integer.toString(TOOL_FILE_ERROR));
							super.onPostExecute(result);

						}
					};
					logWriter.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							createNgLog(ErrorCode.ILLEGAL_FILE));

				}
				return;
			}

			Bundle result = getResultExtras(false);

			if(result == null) {	// failed to get application info
				Log.i(TAG, "AppInfoResultReceiver:getResultExtra()is null");
				if (requestKind == APP_INSTALL_REQ_FROM_RCS) {
					AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
						@Override
						protected void onPostExecute(Boolean result) {
							sendResultIntent(requestKind, RCS_FAILED, -699);
							super.onPostExecute(result);
						}
					};
					logWriter.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							createNgLog(ErrorCode.SYSTEM_ERROR));
				} else {
					isToolInstalling = false;

					if (offlinestate) {
						doOffline(ONLINE);
					}
					AsyncTask<AccessLog, Void, Boolean> logWriter = new WriteFirmUpdateLogWithStopSelf() {
						@Override
						protected void onPostExecute(Boolean result) {
							sendResultNotify(TOOL_FILE_ERROR);
							apkUpdateServiceViewUtils.showUpdateFailed(Integer.toString(TOOL_FILE_ERROR));
							super.onPostExecute(result);
						}
					};
					logWriter.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR,
							createNgLog(ErrorCode.SYSTEM_ERROR));
				}
				return;
			}

			installResultApp.setAppName(result.getString("APP_NAME"));
			installResultApp.setVersion(result.getString("APP_VER"));
			mTargetPackageName = result.getString("PKG_NAME");

			if(apk_items_productid != null &&
					apk_items_productid.length() > 0) {
				//アプリ情報取得
				installAppInfoMap = new HashMap<String, CheetahApplicationInfo>();
				// APP_VER is split at its last underscore into a parts number and a version:
				// P1_1.0.2 gives P1 and 1.0.2; without an underscore past the first character the
				// whole value is the version and the parts number stays empty.
				String tmp = result.getString("APP_VER");
				String tmp_id= "";
				String tmp_version = "";
				int index = 0;
				if (null != tmp) {
					index = tmp.lastIndexOf("_");
				} else {
					tmp = "";
				}
				if (index > 0) {
					tmp_id = tmp.substring(0,index);
					tmp_version = tmp.substring(index + 1);
				} else {
					tmp_version = tmp;
				}
				final String apkID = apk_items_productid;

				String title = apk_items_app_name;
				if (null == title) {
					title =  result.getString("APP_NAME");
				}

				final String term = "TYPEJ_APPLICATION";
				final String newVersion = tmp_version;

				String licenseUID = "";
				ApplicationInfoActivateState actState = ApplicationInfoActivateState.DEACTIVATED;
				try {
					// An update keeps the activation state and license UID of the registered
					// entry; a new product starts deactivated with an empty UID.
					if(installedAppInfoMap.containsKey(apk_items_productid)) {
						CheetahApplicationInfo ap = installedAppInfoMap.get(apk_items_productid);
						actState = ap.getActivationState();
						licenseUID = ap.getLicenseUID();
					}
				}catch(Exception e) {
					Log.e(TAG, "<Exception>" , e);
				}

				final CheetahApplicationInfo appInfo = new
						CheetahApplicationInfo(title, newVersion,
						tmp_id, term, apkID, licenseUID, actState,
						getPackageNameFromProductID(apkID), apk_items_isNeedActivate,
						apk_items_moduleID, apk_items_DalpFileSave, apk_items_DalpFilePath);

				installAppInfoMap.put(apkID, appInfo);

				installResultApp.setProductID(apkID);
				installResultApp.setFilePath(updateFile);
			}

			InstallRunnbaleTask task = new InstallRunnbaleTask();
			mHandler.post(task);

		}
	}

	/**
	 * Writes one access log through CheetahLogClient for install, uninstall and RCS kinds; other
	 * kinds return true without writing. It retries up to ten times two seconds apart on 404, 503
	 * or an I/O error, succeeds on 202, and stops without success on any other code or exception.
	 * A null log returns false.
	 */
	private class LogWriter extends AsyncTask<AccessLog, Void, Boolean> {
		@Override
		protected Boolean doInBackground(AccessLog... arg) {
			Boolean result = false;

			if(requestKind != APP_INSTALL_REQ_FROM_RCS
					&& requestKind != APP_FIRMUPDAT_REQ_FROM_RCS
					&& requestKind != APP_INSTALLREQ
					&& requestKind != APP_INSTALLREQ_WITH_LOCK
					&& requestKind != APP_UNINSTALL_REQ
					&& requestKind != APP_UNINSTALL_REQ_WITH_LOCK){
				result = true;
			} else if (arg[0] != null) {
				int loopMax = 10;
				for (int i = 0; i < loopMax; i++) {

					CheetahLogClient client;
					try {
						client = new CheetahLogClient();
						Response res = client.writeAccessLog(arg[0]);

						if (res.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND
								|| res.getResponseCode() == HttpURLConnection.HTTP_UNAVAILABLE) {
							Log.d(TAG + ":" + "LogWriter",
									"ResponseCode=" + res.getResponseCode()
									+ " :retry[" + i + "]");
						} else {
							if (res.getResponseCode() == HttpURLConnection.HTTP_ACCEPTED) {
								Log.d(TAG + ":" + "LogWriter", "ResponseCode="
										+ res.getResponseCode());
								result = true;
								break;
							} else {
								Log.d(TAG + ":" + "LogWriter",
										"ResponseCode=" + res.getResponseCode()
										+ " :retry[" + i + "]");
								break;
							}
						}
					} catch (IOException e) {
						Log.d(TAG
								+ ":"
								+ "LogWriter",
								"IOException=" + e.getMessage() + ":retry[" + i + "]");
					} catch (Exception e) {
						Log.d(TAG + ":" + "LogWriter",
								"Exception=" + e.getMessage());
						break;
					}
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
					}
				}
			}
			return result;
		}
	}

	/**
	 * Sends the result with the request id under the action for requestKind; kinds without an
	 * action, such as the RCS kinds, send nothing.
	 */
	private void sendResultBroadcast(int result) {
		String actionName = selectResposeActionName();
		Log.i(TAG, "action:" + actionName
				+ " id:" + requestId + " result:" + result);

		if (actionName.isEmpty() == false) {
			Intent intent = new Intent(actionName);
			intent.putExtra(EXTRA_ID, requestId);
			intent.putExtra(EXTRA_RESULT, result);
			con.sendBroadcast(intent);
		}
	}

	/**
	 * Maps requestKind to its internal-server result action, returning an empty string for
	 * unmapped kinds.
	 */
	private String selectResposeActionName() {
		String action = "";
		switch (requestKind) {
		case APP_INSTALLREQ:
		case APP_INSTALLREQ_WITH_LOCK:
			action = ACTION_REMOTE_INSTALL_RESULT;
			break;
		case APP_ACTIVATE_REQ:
			action = ACTION_REMOTE_ACTIVATE_RESULT;
			break;
		case APP_DEACTIVATE_REQ:
			action = ACTION_REMOTE_DEACTIVATE_RESULT;
			break;
		case APP_LIST_REQ:
			action = ACTION_REMOTE_GETLIST_RESULT;
			break;
		case APP_UNINSTALL_REQ:
		case APP_UNINSTALL_REQ_WITH_LOCK:
			action = ACTION_REMOTE_UNINSTALL_RESULT;
			break;
		default:
			break;
		}

		return action;
	}
}
