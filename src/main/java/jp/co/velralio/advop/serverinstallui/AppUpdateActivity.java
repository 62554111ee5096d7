/*
 * Lets an operator find server updates for installed applications, download the chosen products,
 * install their apks and reboot the panel. The first press of the update button runs the server
 * dependency check and redraws the table with checkboxes. The button's label then changes, so the
 * next press installs. A background loop holding mutex downloads one product at a time, posts
 * InstallRunnbaleTask to the main thread, and waits until the arbitration and install-result
 * receivers have counted every apk of that product and called notifyAll. Shared counters feed
 * resultView's summary and reboot offer, and ShutDownBroadcastReceiver can veto a shutdown while
 * an install runs.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.AlertDialog;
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
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableRow;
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
import jp.co.velralio.advop.installer.Adjuster;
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
import jp.co.velralio.advop.serverinstall.ResponseComponentDownload;
import jp.co.velralio.advop.serverinstall.ResponseValidityCheck;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstall.bean.DownloadResultInfo;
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

public class AppUpdateActivity extends SPLoginServerInstallActivity {
	/**
	 * Context used for dialogs, views and log writes; it is this Activity, set in onCreate and
	 * again through InstlBtnClickListener.setContext.
	 */
	Context con;
	/**
	 * Spinner shown during the update check and the install; resultView dismisses it without a
	 * null check, so the install path must create it first.
	 */
	ProgressDialog pd;
	/**
	 * Parallel per-row arrays: index i matches infoArray[i] and the views of row i in appAl, and
	 * each is sized to downloadedAppNum.
	 */
	String[] fileNames, apk_items, apk_items_version, apk_items_installed_version, apk_items_part_number, pkg_items;
	CheckBox apk_items_check[];
	TextView newVerName[], oldVerName[], apkNames[], partNumberName[];
	TableRow tr[];
	Button updateBtn,allSelectBtn,resetCheckBtn;
	/**
	 * Holds one detail line per apk for the result dialog; resultView clears it after showing it,
	 * and both the background loop and the main thread append to it.
	 */
	StringBuffer installResult;
	/**
	 * Number of table rows: child apks after createTable, products after refreshTable; every loop
	 * over the checkbox array uses it as the bound.
	 */
	int downloadedAppNum = 0;

	/**
	 * installFileNum counts apks expected in this run, installFinishedFileNum counts apks that
	 * ended in success or failure, and installedFileNumFailed counts the failures; each press of
	 * the update button resets all four.
	 */
	int installFinishedFileNum = 0, installedFileNumFailed = 0,
			installFileNum = 0, installResultReceiveNum = 0;
	// The installFinishedFileNum at which every apk of the product being installed has finished
	int installBatchEndFileNum = 0;
	/**
	 * Lock and condition shared by the install loop and the result handlers: the loop waits on it
	 * after each product, and the handler that finishes that product's last apk calls notifyAll.
	 * Both "mutex" literals are interned, so this is the same object as offlinestate_mutex.
	 */
	public static String mutex = "mutex";

	/**
	 * True while the update check or an install runs; it blocks the Back key and makes a
	 * SUPPRESS_ASK broadcast answer false.
	 */
	boolean isInstalling = false;
	/**
	 * Set once the result dialog offers a reboot; it blocks Back and lets aplOnline's completion
	 * call panelShutDownCallback.
	 */
	boolean isReboot = false;
	/**
	 * Set by a shutdown broadcast; afterwards no further product is installed and each later
	 * install result shows resultView at once.
	 */
	boolean machineShutDown = false;

	/**
	 * False when the service-mode file starts with '1'; then enableInstallButton and
	 * enableSelectButton do nothing, so the buttons stay disabled for the Activity's life.
	 */
	boolean ableInstall = true;
	/**
	 * Stays true until doApliOffline2("online") returns 0 inside aplOnline; once false, later
	 * aplOnline tasks return immediately.
	 */
	boolean offlinestate = true;
	/**
	 * One-shot flag read by addViewToListview to take installed version and part number from
	 * installedAppInfoMap; that method resets it.
	 */
	boolean isUpdate = false;

	private static final String TAG = "Inst:Srv:UpdAct";
	public static final int TYPE_LP = 1;
	public static final int TYPE_MFP = 0;
	AbsoluteLayout titleAl = null;
	AbsoluteLayout appAl = null;
	/**
	 * Product ID to update info: dependencyCheck builds it, the install loop replaces and
	 * doDownload refills it, and renewalInstalledVersion writes its successful entries to the
	 * document.
	 */
	HashMap<String, CheetahApplicationInfo> updateAppInfoMap = null;
	/**
	 * Product ID to installed info as read from the application info document;
	 * renewalInstalledVersion rereads it after an install.
	 */
	HashMap<String, CheetahApplicationInfo> installedAppInfoMap = null;
	/**
	 * Row order of the table, shared by the row arrays and the checkboxes.
	 */
	CheetahApplicationInfo[] infoArray = null;

	/**
	 * Apk info to downloaded apk file for the product being installed; its keys become
	 * InstallRunnbaleTask's list, and doDownload recreates it for each download result.
	 */
	static HashMap<CheetahApplicationInfo, File> apkInfoMap;
	CheetahApplicationInfoDocument appInfoDoc = null;
	/**
	 * Product IDs with at least one successfully installed apk; recordUpdateResult adds each ID
	 * once and renewalInstalledVersion writes them to the document.
	 */
	List<String> installSuccessAppIds = new ArrayList<String>();

	CheetahRequester requester = null;
	ISdkActivationLogger logger = null;

	ShutDownBroadcastReceiver shutDownBroadcastReceiver;
	ArbitationResultReceiver arbitationResultReceiver = null;
	Adjuster adjuster = null;
	UpdateResultReceiver resultReceiver = null;

	/**
	 * Guards offlinestate inside aplOnline's background task.
	 */
	String offlinestate_mutex = "mutex";
	/**
	 * Keeps panelShutDownCallback to a single call even when aplOnline runs several times.
	 */
	boolean isPanelShutdownCalled = false;

	/**
	 * Service-mode file checked in onCreate; a leading '1' disables installing.
	 */
	public static final String SERVICE_LOGIN_ENABLE_FILE_PATH = "/ricoh/service_mode_info.txt";

	/**
	 * Ordered broadcast that re-enables the back button before a shutdown; BACK_ENABLED carries
	 * the flag.
	 */
	private static final String ACTION_FORCE_BACKBUTTON
			= "jp.co.velralio.advop.settings.button_change";
	private static final String BACK_ENABLED = "back_enabled";
	private static final String LIMIT_FUNC_PRINTER = "limit_func_printer";
	/**
	 * Manifest metadata key giving the function an apk needs, checked against print-only machines
	 * before install.
	 */
	private static final String METADATA_REQUIRED_FUNCTION =
			"jp.co.velralio.advop.metadata.RequiredFunction";

	/**
	 * Package name to result info for the current product's apks; each InstallRunnbaleTask.run
	 * rebuilds it and the arbitration and install-result handlers read it.
	 */
	private HashMap<String, InstallResultAppInfo> installResultAppInfoMap = null;
	/**
	 * Main-thread handler: install tasks and install results are posted to it so that views and
	 * counters are touched on that thread.
	 */
	private final Handler mHandler = new Handler();

	private LogWriterResultReceiver logWriterResultReceiver = null;
	/**
	 * Log writes expected so far are startLogCount plus one per finished apk, and
	 * ShutDownBroadcastReceiver compares that sum with logWriterFinishCount.
	 */
	private int startLogCount = 0;
	private int logWriterFinishCount = 0;
	/**
	 * SDK component sent to the server's component judgment; null when none was received or its
	 * version contains _noZoo.
	 */
	private ComponentInfo mSsdkInfo = null;
	private ComponentInfo mJavaVmInfo = null;
	/**
	 * Product ID to the dalp file from its download, read to decide whether the product needs the
	 * HDD.
	 */
	private Map<String, File> mDalpFileMap = new HashMap<String, File>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_app_update);
		updateBtn = (Button) findViewById(R.id.updateButton);
		allSelectBtn = (Button) findViewById(R.id.selectAllButton);
		resetCheckBtn= (Button) findViewById(R.id.resetCheckButton);

		logger = new ServerInstallLogger();
		requester = new CheetahRequester(new CheetahActivationController(logger), logger);
		installResult = new StringBuffer();

		con = this;

		// delete all files in download folder
		deleteFile(new File(
				getString(R.string.inst_srv_download_path)));

		// Up to 20 chars are read from the service-mode file and only the first matters: '1'
		// disables installing, while any other char, or a missing, empty or unreadable file,
		// leaves it enabled.
		int ad;
		FileReader fr = null;
		int fileReadRes = 0;
		char buf[] = new char[20];
		File f = new File(SERVICE_LOGIN_ENABLE_FILE_PATH);
		if (f.exists()) {
			Log.i(TAG, "fileExist-delete");
		try {
			fr = new FileReader(f);
			fileReadRes = fr.read(buf);
			Log.i(TAG, "fileReadRes:" + fileReadRes + " ad:" + String.valueOf(buf));
		} catch (FileNotFoundException e) {
			Log.e(TAG, "fwu forbidden check err", e);
		} catch (IOException e) {
			Log.e(TAG, "fwu forbidden check err", e);
		} finally {
			try {
				if(fr != null){
					fr.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "onCreate(): fr.close() throws IOException", e);
				}
			}
		}
		// read returns the number of chars read, or -1 at end of file, so only a non-empty read is
		// examined.
		if (fileReadRes > 0) {
			ad = buf[0];
			if (ad == '1') {
				disableInstallButton();
				ableInstall = false;
			} else {
				ableInstall = true;
			}
		} else {
			ableInstall = true;
		}

		// A single listener serves the update button and picks update check or install from the
		// button's label.
		InstlBtnClickListener instbtnlitener = new InstlBtnClickListener();
		instbtnlitener.setContext(con);
		updateBtn.setOnClickListener(instbtnlitener);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume start");

		// broadcast receiver
		IntentFilter installInstallFilter = new IntentFilter();
		installInstallFilter.addDataScheme("package");
		installInstallFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		installInstallFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		installInstallFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);

		IntentFilter shutDownFilter = new IntentFilter();
		shutDownFilter.addAction("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK");
		shutDownFilter.addAction("jp.co.velralio.advop.legacy.SUPPRESS_INFO");

		// A new shutdown receiver is registered on every resume and unregistered in onPause, so
		// these two calls must stay paired.
		shutDownBroadcastReceiver = new ShutDownBroadcastReceiver();
		registerReceiver(shutDownBroadcastReceiver, shutDownFilter);
		// The null check prevents a second registration; onPause nulls the field so the next
		// resume registers again.
		if (logWriterResultReceiver == null) {
			logWriterResultReceiver = new LogWriterResultReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("jp.co.velralio.advop.installer.local.LOG_WRITE_FINISH");

			LocalBroadcastManager.getInstance(con).registerReceiver(
					logWriterResultReceiver, intentFilter);
		}
		Log.d(TAG, "onResume end");
	}

	@Override
	protected void onCtlRequestServiceConnected() {
		// The table is built only after the superclass's control-request service connects, not in
		// onCreate.
		createTable();
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterReceiver(shutDownBroadcastReceiver);

		if (logWriterResultReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					logWriterResultReceiver);
			logWriterResultReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The arbitration receiver (local) and the install-result receiver (global) are created
		// lazily during an install and outlive pause and resume, so they are released only here.
		if (arbitationResultReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(
					arbitationResultReceiver);
			arbitationResultReceiver = null;
		}
		if (resultReceiver != null) {
			unregisterReceiver(resultReceiver);
			resultReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Returning false while installing or after a reboot prompt swallows Back, so the
			// screen cannot be left mid-install.
			if (isReboot || isInstalling) {
				return false;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Recursively deletes the files under the given path but keeps the directories, so the
	 * download folder stays in place but empty. Failed deletes are logged and any exception is
	 * caught, so callers never see an error.
	 */
	private void deleteFile(File file) {
		try {
			if (file.exists()) {
				if (file.isDirectory()) {
					File[] f = file.listFiles();
					for (int i = 0; i < f.length; i++) {
						deleteFile(f[i]);
					}
				} else {
					boolean ret1 = file.delete();
					if (!ret1) {
						Log.w(TAG, "failed to delete " + file.getPath());
					} else {
						Log.i(TAG, file.getPath() + " is deleted");
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "<Exception>", e);
		}
	}

	/**
	 * Builds the first table from the application info document with the button in update-check
	 * mode and the select buttons hidden until refreshTable. An I/O error or any other exception
	 * clears the rows and shows an error dialog with the matching UI return code.
	 */
	public void createTable() {
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			updateBtn.setText(getString(R.string.inst_srv_bt_update_check));
			allSelectBtn.setVisibility(View.INVISIBLE);
			resetCheckBtn.setVisibility(View.INVISIBLE);
			Log.i(TAG, "get appinfo");

			appInfoDoc = new CheetahApplicationInfoDocument(logger);
			installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();

			Log.d(TAG, "INSTALL:createTable()");
			titleAl = (AbsoluteLayout) findViewById(R.id.titleView);
			appAl = (AbsoluteLayout) findViewById(R.id.appLayout);

			TextView textview = new TextView(con);
			textview.setText(getString(R.string.apk_name) + "  ");
			setTextviewLayout(textview);

			TextView textview0 = new TextView(con);
			textview0.setText(getString(R.string.installed_version_name) + "  ");
			textview0.setGravity(android.view.Gravity.CENTER_VERTICAL|android.view.Gravity.CENTER_HORIZONTAL);
			setTextviewLayout(textview0);

			TextView textview1 = new TextView(con);
			textview1.setText(getString(R.string.version_name) + "  ");
			textview1.setGravity(android.view.Gravity.CENTER_VERTICAL|android.view.Gravity.CENTER_HORIZONTAL);
			setTextviewLayout(textview1);

			View line = new View(con);
			line.setBackgroundColor(Color.DKGRAY);

			// Fixed pixel layout: header columns at x 20, 515 and 634 on an 844-wide row, with a
			// separator at y 36.
			titleAl.addView(textview, new AbsoluteLayout.LayoutParams(322, 16, 20, 10));
			titleAl.addView(textview0, new AbsoluteLayout.LayoutParams(116, 16, 515, 10));
			titleAl.addView(textview1, new AbsoluteLayout.LayoutParams(120, 16,	634, 10));
			titleAl.addView(line, new AbsoluteLayout.LayoutParams(844, 1,0, 36));

			List<CheetahApplicationInfo> appInfoList = new ArrayList<CheetahApplicationInfo>();
			// Flattens products into rows: a product with child apks adds one row per child, and
			// one without children adds itself. For example, product A with 3 children and product
			// B with none give 4 rows.
			for (CheetahApplicationInfo appInfo : installedAppInfoMap.values()) {
				if (appInfo.getApplicationInfoList() != null
						&& appInfo.getApplicationInfoList().size() != 0) {
					downloadedAppNum += appInfo.getApplicationInfoList().size();
					for (CheetahApplicationInfo apkInfo : appInfo
							.getApplicationInfoList()) {
						appInfoList.add(apkInfo);
					}
				} else { // if appinfodoc doesnt have childapplication node;
					downloadedAppNum++;
					appInfoList.add(appInfo);
				}
			}

			// With no rows there is nothing to update, so the button is disabled.
			if (downloadedAppNum == 0) {
				showResultDialog(getString(R.string.inst_srv_no_installedapp_msg));
				disableInstallButton();
			} else {
				infoArray = new CheetahApplicationInfo[downloadedAppNum];
				appInfoList.toArray(infoArray);
				addViewToListview();
			}
		} catch (IOException ioEx) {
			showResultDialog(getString(R.string.inst_srv_error)
					+ UIReturnCode.AppInfoFileAccessError.getValue());
			Log.e(TAG, "<Exception>", ioEx);
			if (appAl != null) {
				appAl.removeAllViews();
			}

		} catch (Exception e) {
			showResultDialog(getString(R.string.inst_srv_error)
					+ UIReturnCode.UIInternalError.getValue());
			Log.e(TAG, "<Exception>", e);
			if (appAl != null) {
				appAl.removeAllViews();
			}
		}

	}

	/**
	 * draw applist on a activity
	 */
	private void addViewToListview() {

		// Creates the name, part-number and installed-version views for each row. Row i sits at y
		// = i*97+36 with a separator at (i+1)*97, so row 2 is at y 230 and its line at 291.
		// refreshTable adds the new-version column and the checkboxes separately.
		apk_items = new String[downloadedAppNum];
		apk_items_installed_version=new String[downloadedAppNum];
		apk_items_version = new String[downloadedAppNum];
		apk_items_part_number=new String[downloadedAppNum];
		newVerName=new TextView[downloadedAppNum];
		oldVerName=new TextView[downloadedAppNum];
		apkNames = new TextView[downloadedAppNum];
		partNumberName=new TextView[downloadedAppNum];
		View[] view=new View[downloadedAppNum];

		for (int i = 0; i < downloadedAppNum; i++) {
			apk_items[i] = infoArray[i].getApplicationName();
			// In update mode infoArray holds update info whose version is the new one, so the
			// installed values are looked up by product ID in installedAppInfoMap.
			if(isUpdate){
				apk_items_installed_version[i]=installedAppInfoMap.get(infoArray[i].getProductID()).getVersion();
				apk_items_part_number[i]=installedAppInfoMap.get(infoArray[i].getProductID()).getPiecemark();
			}else{
				apk_items_installed_version[i]=infoArray[i].getVersion();
				apk_items_part_number[i]=infoArray[i].getPiecemark();
			}
			view[i]= new View(con);
			view[i].setBackgroundColor(Color.DKGRAY);
			apkNames[i]=new TextView(con);
			oldVerName[i]=new TextView(con);
			partNumberName[i]=new TextView(con);

			apkNames[i].setTextColor(Color.WHITE);
			apkNames[i].setText(apk_items[i]);
			apkNames[i].setTextSize(18f);

			oldVerName[i].setText(apk_items_installed_version[i]);
			oldVerName[i].setTextColor(Color.WHITE);
			oldVerName[i].setGravity(android.view.Gravity.CENTER_VERTICAL|android.view.Gravity.CENTER_HORIZONTAL);
			oldVerName[i].setTextSize(18f);

			partNumberName[i].setText(apk_items_part_number[i]);
			partNumberName[i].setTextColor(Color.WHITE);
			partNumberName[i].setGravity(android.view.Gravity.LEFT);
			partNumberName[i].setTextSize(18f);

			appAl.addView(apkNames[i], new AbsoluteLayout.LayoutParams(322, 30, 20, i * 97 + 36));
			appAl.addView(partNumberName[i], new AbsoluteLayout.LayoutParams(116, 30, 382, i * 97 + 36));
			appAl.addView(oldVerName[i], new AbsoluteLayout.LayoutParams(116, 30, 516, i * 97 + 36));
			appAl.addView(view[i], new AbsoluteLayout.LayoutParams(844, 1, 0, (i+1) * 97));
		}
		// Resetting here limits isUpdate to a single call.
		isUpdate=false;
	}

	private void setTextviewLayout(TextView textview) {
		// The later setTextColor wins, so header text ends up white at size 9.
		textview.setTextColor(Color.BLACK);
		textview.setTextSize(9f);
		textview.setTextColor(Color.WHITE);
	}

	/**
	 * Writes each product with a successful apk back to the application info document, modifying
	 * known products and adding new ones, after marking it and its children with tool "other". It
	 * then sends the state-change broadcast and rereads the document to refresh the
	 * installed-version column. Failed children were already removed from the update info, so they
	 * are not written.
	 */
	public void renewalInstalledVersion() {
		try {
			for (String id : installSuccessAppIds) {
				CheetahApplicationInfo info = updateAppInfoMap.get(id);
				// A product ID missing from updateAppInfoMap is skipped.
				if (info == null) {
					Log.d(TAG, "info is null");
					continue;
				}
				info.setTool("other");
				List<CheetahApplicationInfo> childs = info
						.getApplicationInfoList();
				for (CheetahApplicationInfo info1 : childs) {
					info1.setTool("other");
				}
				if (installedAppInfoMap.containsKey(id)) {
					Log.i(TAG, "modify app info:" + id);
					appInfoDoc.modifyCheetahApplicationInfo(info);

				} else {
					Log.i(TAG, "add app info:" + id);
					appInfoDoc.addCheetahApplicationInfo(info);
				}
			}

			ApplicationStatusChangeNotifierUtil.sendNotifyStateChangedBroadcast(
					ApplicationStatusChangeNotifierUtil.ActionType.INSTALL,
					ApplicationStatusChangeNotifierUtil.RebootType.PANEL,
					installSuccessAppIds, this);

			Log.d(TAG, "get appinfo");
			// Rereading makes the installed-version column show the versions just written.
			installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo(); // refresh information

			for (int i = 0; i < downloadedAppNum; i++) {
				apk_items_installed_version[i] = installedAppInfoMap.get(infoArray[i].getProductID()).getVersion();
				oldVerName[i].setText(apk_items_installed_version[i]);
			}
		} catch (IOException ioEx) {
			Log.e(TAG, "<Exception>", ioEx);
			showResultDialog(getString(R.string.inst_srv_error) + UIReturnCode.AppInfoFileAccessError.getValue());
		} catch (Exception e) {
			Log.e(TAG, "<Exception>", e);
			showResultDialog(getString(R.string.inst_srv_error) + UIReturnCode.UIInternalError.getValue());
		}
	}

	public void doInstall(CheetahApplicationInfo[] infoList) {
		// Only posts the task; the calling background loop then waits on mutex, and the posted
		// task's synchronized blocks can enter only after that wait has released the lock.
		mHandler.post(new InstallRunnbaleTask(infoList));
	}

	private void panelShutDown() {
		// Called from the reboot button: it hides the list, re-enables the home and back keys,
		// then sleeps one second on the main thread before aplOnline. aplOnline's completion
		// starts the reboot because isReboot is true.
		Log.d(TAG, "panelShutDown");
		appAl.setVisibility(View.INVISIBLE);
		int ret = SPLoginWatchService.controlHomeKey(true);
		Log.i(TAG, "enable homekey ret:"+ret);
		Toast.makeText(con, "Install is end. Panel will be shut down.",
				Toast.LENGTH_LONG).show();
		Intent backButtontionIntent = new Intent(ACTION_FORCE_BACKBUTTON);
		backButtontionIntent.putExtra(BACK_ENABLED, true);
		sendOrderedBroadcast(backButtontionIntent, null, null, null, 0, null, null);

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			Log.e(TAG, "", e);
		}
		Log.i(TAG, "panelShutDown");
		aplOnline();
	}

	private void aplOnline() {
		// Tries up to five times, one second apart, to switch the device back online; a return of
		// 0 clears offlinestate and ends the loop. For example, failures on tries 1 and 2 and
		// success on try 3 end the task after about three seconds.
		AsyncTask<Void, Void, Void> apliofftask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... unused) {
				int ret = 0;
				int i = 0;
				while (offlinestate && i < 5) {

					// Checked again under the lock because another aplOnline task may have cleared
					// the flag since the loop condition was read.
					synchronized (offlinestate_mutex) {
						if (!offlinestate) {
							return null;
						}
					}

					ret = AppliOfflineUtil.doApliOffline2("online");
					if(ret == 0){
						synchronized (offlinestate_mutex) {
							offlinestate = false;
						}
					}

					Log.i(TAG, "getApliOffline(online) ret:" + ret);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						Log.i(TAG, "", e);
					}
					i++;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void unused) {
				// trigger the panel shutdown only once, after a reboot was requested
				if (!isPanelShutdownCalled && isReboot) {
					Log.v(TAG, "aplOnline onPostExecute: isPanelShutdownCalled="
							+ isPanelShutdownCalled + ", isReboot=" + isReboot);
					panelShutDownCallback();
					// onPostExecute always runs on the main thread, so a second aplOnline task
					// sees this flag and skips the callback.
					isPanelShutdownCalled = true;
				}
			}
		};
		apliofftask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void panelShutDownCallback(){
		// Asks the monitor service to reboot on behalf of this package, then shows a spinner for
		// the rest of the shutdown.
		Intent shutdownIntent = new Intent("jp.co.velralio.advop.monitorservice.REBOOT_INFO");
		String appName = con.getPackageName();
		shutdownIntent.putExtra("APP_NAME", appName);
		shutdownIntent.putExtra("REBOOT_TYPE", jp.co.velralio.advop.installer.AppViewInstaller.REBOOT_TYPE_REBOOT);
		sendBroadcast(shutdownIntent);
		gotoShutdown();
	}

	private void resultView() {
		// Runs first so successful products are saved before the dialog offers a reboot.
		renewalInstalledVersion();

		Log.i(TAG, "resultView()");
		// Apks that never reported back count as failures: with installFileNum 4 and
		// installFinishedFileNum 3, one more failure is added.
		if (installFinishedFileNum < installFileNum) {
			installedFileNumFailed += installFileNum - installFinishedFileNum;
		}

		Log.i(TAG, "installResult =" + installResult);
		isReboot = false;
		// The spinner is dismissed here without a null check, so it must have been shown by the
		// install path.
		pd.dismiss();

		AlertDialog.Builder alert = new AlertDialog.Builder(con);
		alert.setTitle(getString(R.string.install_result));
		// pop up a dialog allow user select reboot now or later
		if (installedFileNumFailed == installFileNum) {
			alert.setTitle(getString(R.string.failed));
			alert.setMessage(getString(R.string.failed_all_message) + "\n\n<<"
					+ getString(R.string.detail) + ">>" + installResult);
			alert.setPositiveButton(getString(R.string.inst_srv_bt_ok), null);
			alert.show();
			// clear the information previously stored
			installResult.delete(0, installResult.length());
			isReboot = false;
			enableSelectButton();
			enableInstallButton();
		} else if (installedFileNumFailed > 0) {
			alert.setTitle(getString(R.string.failed));
			alert.setMessage(installedFileNumFailed + getString(R.string.failed_num_message) +"\n"+ getString(R.string.reboot_message) + "\n\n<<"
					+ getString(R.string.detail) + ">>" + installResult);
			// The button disables itself when pressed, so panelShutDown runs once per dialog.
			alert.setPositiveButton(R.string.button_reboot,
			// need shutdown all activities and apks

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							((AlertDialog) dialog).getButton(
									AlertDialog.BUTTON_POSITIVE).setEnabled(
									false);
							panelShutDown();

						}
					});
			alert.show();
			installResult.delete(0, installResult.length());
			isReboot = true;
		} else {
			// if all succeed
			alert.setTitle(getString(R.string.succeed_all_message));
			alert.setMessage(getString(R.string.reboot_message) + "\n\n<<"
					+ getString(R.string.detail) + ">>" + installResult);
			alert.setPositiveButton(R.string.button_reboot,
			// need shutdown all activities and apks

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							((AlertDialog) dialog).getButton(
									AlertDialog.BUTTON_POSITIVE).setEnabled(
									false);
							panelShutDown();
						}
					});
			alert.show();

			installResult.delete(0, installResult.length());
			isReboot = true;

		}
		// After any success isInstalling stays true, which together with isReboot keeps Back
		// blocked until the reboot.
		if (installedFileNumFailed == installFileNum) {
			isInstalling = false;
			Log.i(TAG, "isInstalling =" + isInstalling);
		}
	}

	private void disableSelectButton() {
		allSelectBtn.setEnabled(false);
		allSelectBtn.setTextColor(Color.GRAY);

		resetCheckBtn.setEnabled(false);
		resetCheckBtn.setTextColor(Color.GRAY);
	}

	/**
	 * When ableInstall is false the select buttons are not re-enabled, so service mode keeps them
	 * disabled; enableInstallButton follows the same rule.
	 */
	private void enableSelectButton() {
		if (ableInstall) {
			allSelectBtn.setEnabled(true);
			allSelectBtn.setTextColor(Color.BLACK);

			resetCheckBtn.setEnabled(true);
			resetCheckBtn.setTextColor(Color.BLACK);
		}
	}

	private void disableInstallButton() {
		updateBtn.setEnabled(false);
		updateBtn.setTextColor(Color.GRAY);
	}

	private void enableInstallButton() {
		if (ableInstall) {
			updateBtn.setEnabled(true);
			updateBtn.setTextColor(Color.BLACK);
		}
	}

	private void gotoShutdown() {
		// The dialog is local and has no button, so nothing in this class dismisses it; it stays
		// up while the reboot proceeds.
		ProgressDialog shutdownDialog = new ProgressDialog(this);
		shutdownDialog.setMessage(getString(R.string.reboot_message));
		shutdownDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		shutdownDialog.show();
	}

	/**
	 *
	 * @param msg
	 *            The string to show when a dialog is displayed
	 */
	private void showResultDialog(String msg) {
		// Also dismisses the spinner, so error paths that show this dialog leave no spinner
		// behind.
		Log.i(TAG, msg);
		AlertDialog.Builder resultDialog = new AlertDialog.Builder(con);
		resultDialog.setMessage(msg);
		resultDialog.setNeutralButton(
				getString(R.string.inst_srv_bt_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		resultDialog.show();
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}

	/**
	 * Downloads one product, unpacks its apks and dalp, fills installAppInfo from the dalp's first
	 * entry, and registers each apk in apkInfoMap and the product in updateAppInfoMap and
	 * mDalpFileMap. It returns Success's value, or UIInternalError when no apk was found, or
	 * IOExceptionError on I/O failure. Any other result gives the mapped UI code joined by '-' to
	 * the server code.
	 */
	private String doDownload(CheetahApplicationInfo installAppInfo)
			throws Exception {
		try {
			List<String> pdtIdList = new ArrayList<String>();
			pdtIdList.add(installAppInfo.getProductID());
			Log.i(TAG, "download start");
			ResponseComponentDownload resComponentDw = requester
					.cheetahDownloadForUpdate(
							pdtIdList,
							getString(R.string.inst_srv_download_path),
							con);
			if (resComponentDw.getResults() == CheetahActivationReturnCode.EDCServerSuccess) {

				List<DownloadResultInfo> dwInfoList = resComponentDw
						.getDownloadResultInfoList();
				for (DownloadResultInfo info : dwInfoList) {
					UnZipUtil unzip = new UnZipUtil(logger);
					// Recreated for each download result, so after the loop the map holds the apks
					// of the last result.
					apkInfoMap = new HashMap<CheetahApplicationInfo, File>();
					List<File> files = unzip.loadApkFile(info.getFilePath());
					File dalpFile = unzip.loadDalpFile(info.getFilePath());
					List<CheetahApplicationInfo> appInfoList = DALPInfoUtil
							.readAppInfo(dalpFile, new CheetahRequestParameter()
									.getCountryCode());
					// Only the first dalp entry is used; with none, installAppInfo keeps the
					// values it had before.
					if (appInfoList.size() != 0) {
						installAppInfo.setApplicationName(appInfoList.get(0).getApplicationName());
						installAppInfo.setVersion(appInfoList.get(0).getVersion());
						installAppInfo.setIsNeedActivate(appInfoList.get(0).isNeedActivate());
						installAppInfo.setModuleID(appInfoList.get(0).getModuleID());
						installAppInfo.setDalpFileSave(appInfoList.get(0).isDalpFileSave());
						installAppInfo.setDalpFilePath(appInfoList.get(0).getDalpFilePath());
					}

					// A single apk is installed as the product itself; several apks become child
					// entries, each keyed in apkInfoMap to its own file.
					if (files.size() == 1) {
						PackageManager pkgManager = getPackageManager();
						PackageInfo pkgInfo=pkgManager.getPackageArchiveInfo(files.get(0).getPath(), PackageManager.GET_META_DATA);
						installAppInfo.setPackageName(pkgInfo.packageName);
						Log.d(TAG,"PackageName="+pkgInfo.packageName+":file.size()==1");
						// the package holds a single apk
						apkInfoMap.put(installAppInfo, files.get(0));
						installAppInfo.setPiecemark(AppViewInstaller.getPiecemarkFromApkFile(con, files.get(0)));
					} else {
						// the package holds several apks
						PackageManager pkgManager = getPackageManager();
						List<CheetahApplicationInfo> applicationInfoList = new ArrayList<CheetahApplicationInfo>();
						for (File file : files) {
							PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_META_DATA);
							pkgInfo.applicationInfo.publicSourceDir = file.getPath();
							// Set for every apk, so the product ends up with the piecemark of the
							// last file.
							installAppInfo.setPiecemark(AppViewInstaller.getPiecemarkFromApkFile(con, file));
							// The child's version is the text after the last underscore of
							// versionName: "A_B_2.10" gives "2.10", and with no underscore
							// lastIndexOf is -1, so the whole name is kept.
							CheetahApplicationInfo appInfo = new CheetahApplicationInfo(
									pkgInfo.applicationInfo.loadLabel(pkgManager).toString(),
									pkgInfo.versionName.substring(pkgInfo.versionName.lastIndexOf("_")+1),
									installAppInfo.getPiecemark(),
									"TYPEJ_APPLICATION",
									installAppInfo.getProductID(),
									"",
									installAppInfo.getActivationState(),
									installAppInfo.isNeedActivate(),
									installAppInfo.getModuleID(),
									installAppInfo.isDalpFileSave(),
									installAppInfo.getDalpFilePath());
							appInfo.setPackageName(pkgInfo.packageName);
							Log.d(TAG,"PackageName="+pkgInfo.packageName+":file.size()!=1");
							applicationInfoList.add(appInfo);
							apkInfoMap.put(appInfo, file);
						}
						installAppInfo.setApplicationInfoList(applicationInfoList);
					}
					updateAppInfoMap.put(installAppInfo.getProductID(), installAppInfo);
					mDalpFileMap.put(installAppInfo.getProductID(), dalpFile);
				}
				Log.i(TAG, "download end");
				if (apkInfoMap.size() == 0) {
					return UIReturnCode.UIInternalError.getValue();
				}
			}

			// Success maps to the plain code; any other result also carries the server's code
			// after '-', so the error dialog shows both.
			if (UIReturnCodeMap.getUIReturnCodeFromCheetahActivationReturnCode(
					resComponentDw.getResults()) == UIReturnCode.Success) {
				return UIReturnCodeMap
						.getUIReturnCodeFromCheetahActivationReturnCode(
								resComponentDw.getResults()).getValue();
			} else {
				return UIReturnCodeMap
						.getUIReturnCodeFromCheetahActivationReturnCode(
								resComponentDw.getResults()).getValue()
						+ "-" + resComponentDw.getResults().getValue();
			}
		} catch (IOException e) {
			Log.e(TAG, "<IOException>", e);
			return UIReturnCode.IOExceptionError.getValue();
		}
	}

	private void getUpdateInfo() {
		// Starts the update check: shows the spinner, sets isInstalling so Back is blocked, and
		// asks the superclass for the SDK version, whose answer arrives in onReceiveSsdkVersion.
		pd = new ProgressDialog(con);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(getString(R.string.inst_srv_executing));
		pd.setCancelable(false);
		pd.show();
		isInstalling = true;
		getSsdkVersion();
	}

	@Override
	protected void onReceiveSsdkVersion(boolean isSuccess, ComponentInfo ssdkInfo) {
		// An SDK version containing _noZoo is dropped, so it is not sent to the server's component
		// judgment.
		final CharSequence SUFFIX_F1_SSDK_VERSION = "_noZoo";
		mSsdkInfo = ssdkInfo;
		// When mSsdkInfo has _noZoo, deletes mSsdkInfo
		if (null != mSsdkInfo) {
			if (null != mSsdkInfo.getVersion() && mSsdkInfo.getVersion().contains(SUFFIX_F1_SSDK_VERSION)) {
				mSsdkInfo = null;
			}
		}

		dependencyCheck();
	}

	private void dependencyCheck() {
		// Asks the server, off the main thread, which installed components may be updated, and
		// lists those products. Each error code ends the task with that code, some joined to the
		// server code by '-'. Only a plain success reaches the list building and then
		// refreshTable.
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... unused) {

				try {
					List<String> keyList = new ArrayList<String>();
					Log.d(TAG, "componentJudgment start");
					List<ComponentInfo> additionalComponentInfo = new ArrayList<ComponentInfo>();

					if (null != mSsdkInfo) {
						additionalComponentInfo.add(mSsdkInfo);
					}
					if (null != mJavaVmInfo) {
						additionalComponentInfo.add(mJavaVmInfo);
					}

					ResponseValidityCheck resValidityCheck = requester
							.cheetahComponentJudgment(keyList, additionalComponentInfo, true, con);
					Log.d(TAG, "componentJudgment end");
					UIReturnCode uiRetCode = UIReturnCodeMap
							.getUIReturnCodeFromCheetahActivationReturnCode(resValidityCheck
									.getResults());
					Log.d(TAG, "uiRetCode: " + uiRetCode);

					if (uiRetCode == UIReturnCode.ServerConnectionError) {
						return UIReturnCode.ServerConnectionError.getValue();
					} else if (uiRetCode == UIReturnCode.ServerDependentComponentIsNotInstalled) {
						Log.d(TAG, "need component install");
						return uiRetCode.getValue();
					} else if (uiRetCode == UIReturnCode.ServerConditionalInstallation) {
						// need app or java vm updates
						Log.d(TAG, "conditional install");
						// In this conditional case every branch returns, so the update list is not
						// built.
						List<CheetahDependComponentInfo> dependComponentInfoList = new ArrayList<CheetahDependComponentInfo>();

						if (hasPlatformUpdate(resValidityCheck
								.getValidityCheckResult())) {
							// need java vm update
							Log.d(TAG, "need javavm updates");
							return uiRetCode.getValue();
						} else if (hasApplicationUpdate(resValidityCheck
								.getValidityCheckResult(),
								dependComponentInfoList)) {
							// need app update when new java is not release.
							Log.d(TAG, "need application updates");
							return uiRetCode.getValue();
						}
						Log.d(TAG, "need other settings");
						return uiRetCode.getValue() + "-"
								+ resValidityCheck.getResults().getValue();
					} else if (uiRetCode == UIReturnCode.ServerNeedFirmUpdateError) {
						// need ssdk(Firmware) update
						Log.d(TAG, "need ssdk(firmware) updates");
						return uiRetCode.getValue();
					} else if (uiRetCode == UIReturnCode.ServerDependencyCheckError) {
						Log.d(TAG, "dependency check error");
						return uiRetCode.getValue() + "-"
								+ resValidityCheck.getResults().getValue();
					}

					// A new map is built on each check, so products from an earlier check do not
					// linger.
					updateAppInfoMap = new HashMap<String, CheetahApplicationInfo>();
					List<ValidityCheckResult> list = resValidityCheck
							.getValidityCheckResult();
					// Only the first entry of the first validity result is read, and only when
					// that entry's result is success.
					if (list != null && list.size() != 0
							&& list.get(0).getValidityCheckResultEntryList().size() != 0
							&& list.get(0).getValidityCheckResultEntryList()
									.get(0).getResults()
									.equals(CheetahActivationReturnCode.EDCServerSuccess)) {
						List<ValidityPackageInfo> infoList = list.get(0)
								.getValidityCheckResultEntryList().get(0)
								.getValiditySelectPackageInfoList();
						if (infoList != null) {
							for (ValidityPackageInfo info : infoList) {
								if (info.getResults() == CheetahActivationReturnCode.EDCServerSuccess) {
									String pdtKey = info.getProductId();
									// Products the server lists that are not in
									// installedAppInfoMap are ignored; term, license and
									// activation state are carried over from the installed entry.
									if (installedAppInfoMap
											.containsKey(pdtKey)) {
										updateAppInfoMap
												.put(pdtKey,
														new CheetahApplicationInfo(
												//update information
												info.getTitle(),
												//latest version
												info.getNewVersion(),
												//object term
												installedAppInfoMap.get(pdtKey)
												.getTerm(),
												//product id
												info.getProductId(),
												//license
												installedAppInfoMap.get(pdtKey)
												.getLicenseUID(),
												//activate state
												installedAppInfoMap.get(pdtKey)
												.getActivationState(),
												//local version no need
												"",
												//file size
												info.getFileSize()));
									}
								}
							}
						}
					}
					return UIReturnCode.Success.getValue();
				} catch (Exception e) {
					Log.e(TAG, "<Exception>", e);
					return UIReturnCode.UIInternalError.getValue();
				}
			}

			@Override
			protected void onPostExecute(String result) {
				// Runs on the main thread; a successful check redraws the table and changes the
				// button's label to install.
				isInstalling = false;
				if (pd != null && pd.isShowing()) {
					pd.dismiss();
				}
				if (result.equals(UIReturnCode.Success.getValue())) {
					refreshTable();
				} else {
					showResultDialog(getString(R.string.inst_srv_error) + result);
				}
			}
		};

		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private void refreshTable() {
		// Redraws the table with one row per product that has an update, adds the new-version
		// column and a checkbox per row, and wires select-all and reset. It also switches the
		// button label so the next press installs. With no updates a message is shown and the rows
		// stay cleared.
		Log.d(TAG, "refreshTable");
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
        }
        appAl.removeAllViews();
        if (updateAppInfoMap.size() > 0) {
            downloadedAppNum = updateAppInfoMap.size();
            infoArray = new CheetahApplicationInfo[downloadedAppNum];
            updateAppInfoMap.values().toArray(infoArray);
            // isUpdate makes addViewToListview take the installed versions from
            // installedAppInfoMap instead of the update info.
            isUpdate=true;
            addViewToListview();

            apk_items_check = new CheckBox[downloadedAppNum];

            for (int i = 0; i < downloadedAppNum; i++) {
                if (updateAppInfoMap.containsKey(infoArray[i].getProductID())) {
                	apk_items_version[i] = updateAppInfoMap.get(infoArray[i].getProductID()).getVersion();
                	apk_items_check[i] = new CheckBox(con);
                	newVerName[i] = new TextView(con);

                	newVerName[i].setText(apk_items_version[i]);
                	newVerName[i].setTextColor(Color.WHITE);
                	newVerName[i].setGravity(android.view.Gravity.CENTER_VERTICAL|android.view.Gravity.CENTER_HORIZONTAL);
                	newVerName[i].setTextSize(18f);
                	appAl.addView(newVerName[i], new AbsoluteLayout.LayoutParams(116, 30, 634, i * 97 + 36));
                	// The checkbox sits 5 px above the text line, at y i*97+31, and is 46 px tall.
                	appAl.addView(apk_items_check[i], new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, 46, 772, i * 97 + 31));
                	Log.d(TAG,"newversion: "+newVerName[i].getText());
                }
                // Checking enables install; unchecking keeps it enabled only while another box is
                // still checked, so the button follows whether any row is selected.
                apk_items_check[i].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							enableInstallButton();
                        } else {
                        	// keep the install button enabled while any item is still checked
                        	boolean isCheck=false;
                        	for(int i=0;i<downloadedAppNum;i++){
                        		if (apk_items_check[i].isChecked()) {
                        			isCheck=true;
                        			break;
                        		}
                        	}
                        	if (isCheck) {
                        		enableInstallButton();
                        	} else{
                        		disableInstallButton();
                        	}
                        }

					}
                });
            }

            resetCheckBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					for(int i=0;i<downloadedAppNum;i++){
						// Checks the row for null before unchecking it, which also triggers the
						// listener above and so disables the install button.
						if (apk_items_check[i]!= null) {
							apk_items_check[i].setChecked(false);
						}
					}

				}
			});

            allSelectBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					for(int i=0;i<downloadedAppNum;i++){
						apk_items_check[i].setChecked(true);
					}

				}
			});
            // InstlBtnClickListener compares the button text with this label to choose the install
            // path.
            updateBtn.setText(getString(R.string.inst_srv_bt_update));
            allSelectBtn.setVisibility(View.VISIBLE);
            resetCheckBtn.setVisibility(View.VISIBLE);
            enableSelectButton();
            // Install stays disabled until a checkbox is checked.
            disableInstallButton();
        } else {
        	showResultDialog(getString(R.string.inst_srv_no_update_info_msg));
        }
    }

	/**
	 * Writes a remote firmware-update access log with result ng-other and the given error code.
	 * The module name falls back to M_ plus the product ID when there is no module ID, so product
	 * 123 logs module M_123. The new and previous part numbers fall back to the product IDs when
	 * no piecemark is set.
	 */
	private void writeNgLog(InstallResultAppInfo resultInfo,
			CheetahApplicationInfo installedAppInfo, ErrorCode errorCode) {
		AccessLog firmupdateLog = new FirmUpdateLog();
		firmupdateLog.setAccFairResult("ng-other");
		firmupdateLog.setAccFairUpdateErrCode(errorCode.getValue());
		if (resultInfo.getModuleID() != null
				&& resultInfo.getModuleID().length() > 0) {
			firmupdateLog.setAccFairUpdateModuleName(resultInfo.getModuleID());
		} else {
			firmupdateLog.setAccFairUpdateModuleName("M_" + resultInfo.getProductID());
		}

		firmupdateLog.setAccFairUpdateMode("remote");

		String piecemark = resultInfo.getPiecemark();
		if (piecemark == null || piecemark.equals("")) {
			firmupdateLog.setAccFairNewPartsNumber(resultInfo.getProductID());
		} else {
			firmupdateLog.setAccFairNewPartsNumber(piecemark);
		}

		firmupdateLog.setAccFairNewVersion(resultInfo.getVersion());

		String prePiecemark = installedAppInfo.getPiecemark();
		if (prePiecemark == null || prePiecemark.equals("")) {
			firmupdateLog.setAccFairPrePartsNumber(installedAppInfo.getProductID());
		} else {
			firmupdateLog.setAccFairPrePartsNumber(prePiecemark);
		}

		firmupdateLog.setAccFairPreVersion(installedAppInfo.getVersion());
		LogWriterUtil.writeFirmUpdateLog(con, firmupdateLog);

	}

	/**
	 * Writes the same fields as writeNgLog, with result success and no error code.
	 */
	private void writeSuccessLog(InstallResultAppInfo resultInfo,
			CheetahApplicationInfo installedAppInfo) {
		AccessLog firmupdateLog = new FirmUpdateLog();
		firmupdateLog.setAccFairResult("success");

		if (resultInfo.getModuleID() != null
				&& resultInfo.getModuleID().length() > 0) {
			firmupdateLog.setAccFairUpdateModuleName(resultInfo.getModuleID());
		} else {
			firmupdateLog.setAccFairUpdateModuleName("M_" + resultInfo.getProductID());
		}

		firmupdateLog.setAccFairUpdateMode("remote");

		String piecemark = resultInfo.getPiecemark();
		if (piecemark == null || piecemark.equals("")) {
			firmupdateLog.setAccFairNewPartsNumber(resultInfo.getProductID());
		} else {
			firmupdateLog.setAccFairNewPartsNumber(piecemark);
		}

		firmupdateLog.setAccFairNewVersion(resultInfo.getVersion());

		String prePiecemark = installedAppInfo.getPiecemark();
		if (prePiecemark == null || prePiecemark.equals("")) {
			firmupdateLog.setAccFairPrePartsNumber(installedAppInfo.getProductID());
		} else {
			firmupdateLog.setAccFairPrePartsNumber(prePiecemark);
		}

		firmupdateLog.setAccFairPreVersion(installedAppInfo.getVersion());
		LogWriterUtil.writeFirmUpdateLog(con, firmupdateLog);
	}

	/**
	 * Runs on the main thread through mHandler and starts the install of one product's apks. Each
	 * apk either fails local validation, which is recorded at once, or is handed to the Adjuster.
	 */
	class InstallRunnbaleTask implements Runnable {
		private CheetahApplicationInfo[] infoList;

		public InstallRunnbaleTask(CheetahApplicationInfo[] infoList) {
			this.infoList = infoList;
			// Initialises the system configuration before run reads the machine type and HDD
			// state.
			SystemConfiguration.getInstance().initSysConfig(AppUpdateActivity.this.getApplicationContext());
		}

		public void run() {
			PackageManager pkgManager = getPackageManager();
			// Rebuilt per product, so only this product's packages can be looked up by the result
			// handlers.
			installResultAppInfoMap = new HashMap<String, InstallResultAppInfo>();
			// Batch end: with 2 apks already finished and 3 in this product it is 5, and the
			// handler that brings installFinishedFileNum to 5 wakes the waiting loop.
			installBatchEndFileNum = installFinishedFileNum + infoList.length;
			SystemConfiguration.MachineType type = SystemConfiguration.getInstance().getMachineType();
			for (int i = 0; i < infoList.length; i++) {
				Uri uri = Uri.fromFile(apkInfoMap.get(infoList[i]));
				Log.d(TAG, "Install:main  Uri:" + uri.toString());
				InstallResultAppInfo installResultAppInfo = new InstallResultAppInfo();
				installResultAppInfo.setAppName(infoList[i].getApplicationName());
				installResultAppInfo.setVersion(infoList[i].getVersion());
				installResultAppInfo.setProductID(infoList[i].getProductID());
				installResultAppInfo.setPackageName(infoList[i].getPackageName());
				installResultAppInfo.setFilePath(apkInfoMap.get(infoList[i]));
				installResultAppInfo.setPiecemark(AppViewInstaller.getPiecemarkFromApkFile(con, installResultAppInfo.getFilePath()));
				// Counts the apks after this one, giving 2, 1, 0 for three apks.
				installResultAppInfo.setWaitingCount(infoList.length - i - 1);
				installResultAppInfo.setModuleID(infoList[i].getModuleID());
				// Keyed by package name because the install results identify the apk by PKG_NAME.
				installResultAppInfoMap.put(installResultAppInfo.getPackageName(), installResultAppInfo);

				Intent installIntent = new Intent("com.android.packageinstaller.INSTALL_FROM_SD");

				installIntent.putExtra("INSTALL_APP_URI", uri);
				installIntent.putExtra("APK_NAME", infoList[i].getApplicationName());
				installIntent.putExtra("PRODUCT_ID",infoList[i].getProductID());
				installIntent.putExtra("INSTALL_WAITING_COUNT", infoList.length - i - 1);

				CheetahApplicationInfo info = null;
				info = installedAppInfoMap.get(infoList[i].getProductID());
				// When the apk is a child of the installed product, its old version comes from the
				// installed child with the same name, or is empty when none matches.
				if (!info.getApplicationName().equals(infoList[i].getApplicationName())) {
					installIntent.putExtra("OLD_APK_VERSION", "");
					for (CheetahApplicationInfo childInfo : info.getApplicationInfoList()) {
						if (childInfo.getApplicationName().equals(infoList[i].getApplicationName())) {
							installIntent.putExtra("OLD_APK_VERSION", childInfo.getVersion());
							break;
						}
					}
				} else {
					installIntent.putExtra("OLD_APK_VERSION", info.getVersion());
				}

				// The checks run in order and the first one that fails sets the error: the
				// print-only limit on LP machines, then the machine model, then HDD presence for
				// products whose dalp requires it.
				boolean isValidationError = false;	// For error process
				boolean needHdd = DALPInfoUtil.isNeedHdd(mDalpFileMap.get(infoList[i].getProductID()));
				SystemConfiguration.HddConnectState hddConnectState =
					SystemConfiguration.getInstance().getHddConnectState();
				UIReturnCode.DependencyCheckErrorDetail errDetail = UIReturnCode.DependencyCheckErrorDetail.LimitFuncError;
				ErrorCode errorCode = ErrorCode.DEPENDENCY_CHECK_FAIL;
				PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(apkInfoMap.get(infoList[i]).getPath(), PackageManager.GET_META_DATA);
				String requiredFunction = null;
				Bundle bundle = pkgInfo.applicationInfo.metaData;
				if (bundle != null) {
					requiredFunction = bundle.getString(METADATA_REQUIRED_FUNCTION);
				}
				// Limit Functions validation check
				if (SystemConfiguration.MachineType.LP.equals(type) && !LimitFunctionUtil.isInstallablePrintOnlyMachine(requiredFunction)) {
					isValidationError = true;
					errDetail = UIReturnCode.DependencyCheckErrorDetail.LimitFuncError;
					errorCode = ErrorCode.DEPENDENCY_CHECK_FAIL;
				// machine model validation check
				} else if( !InstallValidationCheck.getInstance().isValidApplication(pkgInfo) ) {
					isValidationError = true;
					errDetail = UIReturnCode.DependencyCheckErrorDetail.InvalidMachineModelError;
					errorCode = ErrorCode.DEPENDENCY_CHECK_FAIL;
				// HDD connection check
				} else if (needHdd && hddConnectState.equals(SystemConfiguration.HddConnectState.DISCONNECTED)) {
					isValidationError = true;
					errDetail = UIReturnCode.DependencyCheckErrorDetail.HddError;
					errorCode = ErrorCode.GW_HDD_NOT_AVAILABLE;
				}

				if (isValidationError) {

						// This block cannot be entered until the background loop waits on mutex,
						// so the notifyAll below cannot come before that wait.
						synchronized (mutex) {
							installFinishedFileNum++;
							installedFileNumFailed++;
							installResultReceiveNum++;
							String apkName = infoList[i].getApplicationName();
							String productId = infoList[i].getProductID();
							Log.i(TAG, apkName + ":error_code =" + errorCode);
							installResult.append("\n" + apkName + ":"
									+ getString(R.string.failed) + "("
									+ UIReturnCode.ServerDependencyCheckError.getValue()
									+ "-" + errDetail.getValue() +")"
							);
							// Removing the failed child from the update info keeps
							// renewalInstalledVersion from writing it as installed; a single-apk
							// product has the same name and is left alone.
							if (!apkName
									.equals(updateAppInfoMap.get(productId)
											.getApplicationName())) {
								for (CheetahApplicationInfo appInfo : updateAppInfoMap
										.get(productId).getApplicationInfoList()) {
									if (appInfo.getApplicationName().equals(
											apkName)) {
										updateAppInfoMap.get(productId)
												.getApplicationInfoList()
												.remove(appInfo);
										break;
									}
								}
							}

							writeNgLog(installResultAppInfo, infoList[i], errorCode);
							// Earlier apks may still be installing: the last of them to finish ends the product
							if (installFinishedFileNum == installBatchEndFileNum) {
								deleteFile(new File(getString(R.string.inst_srv_download_path)));
								mutex.notifyAll();
							}
						}


				} else {
					String pkg_name = infoList[i].getPackageName();
					Log.i(TAG, "Update " + pkg_name);
					installIntent.putExtra("PKG_NAME", pkg_name);
					installIntent.putExtra("MODE", 0);
					// Registered the first time an apk passes validation and kept until onDestroy.
					if (arbitationResultReceiver == null) {
						arbitationResultReceiver = new ArbitationResultReceiver();
						IntentFilter intentFilter = new IntentFilter();
						intentFilter.addAction("jp.co.velralio.advop.installer.local.ARBITATION_FINISH");
						LocalBroadcastManager.getInstance(con)
								.registerReceiver(arbitationResultReceiver,
										intentFilter);
					}

					// The full install intent goes to the Adjuster; ArbitationResultReceiver later
					// forwards the intent it receives to the package installer.
					adjuster = new Adjuster(getApplicationContext(), installIntent);
					adjuster.start();
				}

			}
		}

	}

	/**
	 * Receives the package installer's INSTALL_RESULT and handles it on the main thread, where the
	 * counters and maps are updated.
	 */
	class UpdateResultReceiver extends BroadcastReceiver {
		public void onReceive(final Context context, final Intent intent) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					processUpdateResult(context, intent);
				}
			});
		}

		private void processUpdateResult(Context context, Intent intent) {

			// A missing result code defaults to 1, which recordUpdateResult treats as success.
			int ret = intent.getIntExtra(
					"INSTALL_RESULT_CODE",
					1);

			String pkgName = intent.getStringExtra("PKG_NAME");

			if (pkgName == null) {
				pkgName = "none";
			}

			// A package that declares a language in its metadata first has its language pack
			// expanded in the background, and its result is recorded only when that finishes.
			String langName = MetaDataUtils.getLanguageFromMetaData(context, pkgName);
			if (langName == null || langName.isEmpty()) {
				recordUpdateResult(ret, pkgName);
			} else {
				LanguagePack langPack = new LanguagePack(pkgName, langName, context);
				expandLanguagePack(ret, pkgName, langPack);
			}

		// After a shutdown request the summary is shown on each result, without waiting for the
		// batch to end or for a language pack to finish.
		if (machineShutDown) {
			resultView();
		}
		}

		private void expandLanguagePack(int ret, String pkgName, LanguagePack langPack) {

			ExpandLanguageModuleTask task = new ExpandLanguageModuleTask() {
				@Override
				public void onCompleteExpandLanguagePack() {
					recordUpdateResult(ret, pkgName);
				}
			};

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					new LanguagePack[]{langPack});
		}

		/**
		 * Counts the apk as finished and records success (code 1) or failure. Success adds the
		 * product to installSuccessAppIds once and stores the apk's version and piecemark in the
		 * update info. Failure counts it, logs the converted error code and drops a failed child.
		 * The handler that finishes the batch copies the dalp file, empties the download folder
		 * and wakes the install loop.
		 */
		private void recordUpdateResult(int ret, String pkgName) {
			InstallResultAppInfo info = installResultAppInfoMap.get(pkgName);
			String apkName = info.getAppName();
			if (apkName == null) {
				apkName = "nonname";
			}
			installFinishedFileNum++;

			Log.i(TAG, apkName + ":UpdResRcv" + " ret=" + ret);
			String productId = info.getProductID();

			// Get install application information
			InstallResultAppInfo resultInfo = installResultAppInfoMap
					.get(pkgName);
			CheetahApplicationInfo installedAppInfo = installedAppInfoMap
					.get(productId);

			if (ret == 1) {
				if (!installSuccessAppIds.contains(productId)) {
					installSuccessAppIds.add(productId);
				}

				File file = resultInfo.getFilePath();
				PackageManager pkgManager = getPackageManager();

				PackageInfo pkgInfo=pkgManager.getPackageArchiveInfo(file.getPath(), PackageManager.GET_META_DATA);

				// The stored version is the text after the last underscore of the apk's
				// versionName.
				updateAppInfoMap.get(productId).setVersion(pkgInfo.versionName.substring(pkgInfo.versionName.lastIndexOf("_")+1));
				updateAppInfoMap.get(productId).setPiecemark(
						AppViewInstaller.getPiecemarkFromApkFile(con, file));
				// Adds a line such as "name: ver1.0→2.0", the old version from the installed info
				// and the new one from the result info.
				installResult.append("\n" + apkName + ": ver"
						+installedAppInfo.getVersion() + "\u2192"
						+ resultInfo.getVersion());
				writeSuccessLog(resultInfo, installedAppInfo);
			} else {
				installedFileNumFailed++;
				installResultReceiveNum++;
				Log.i(TAG, apkName + ":error_code =" + ret);
				installResult.append("\n" + apkName + ":"
						+ getString(R.string.failed) + "("
						+ ErrorCode.convPkgInstErrorCode(ret).getNumber() + ")");

				if (!apkName.equals(updateAppInfoMap.get(productId).getApplicationName())) {
					for (CheetahApplicationInfo appInfo : updateAppInfoMap.get(productId)
							.getApplicationInfoList()) {
						if (appInfo.getApplicationName().equals(apkName)) {
							updateAppInfoMap.get(productId)
									.getApplicationInfoList()
									.remove(appInfo);
							break;
						}
					}
				}
				writeNgLog(resultInfo, installedAppInfo, ErrorCode.convPkgInstErrorCode(ret));
			}

			if (installFinishedFileNum == installBatchEndFileNum) {
				CheetahApplicationInfoDocument.copyDalpFile(installedAppInfo);
				deleteFile(new File(getString(R.string.inst_srv_download_path)));
				synchronized (mutex) {
					mutex.notifyAll();
				}
			}
		}
	}

	/**
	 * Handles a shutdown request: disables the buttons, sets machineShutDown so no further product
	 * is installed, re-enables the home and back keys and starts aplOnline. For SUPPRESS_ASK it
	 * vetoes by writing false under this package name into the ordered broadcast's result extras,
	 * either while installing or while log writes are still pending.
	 */
	public class ShutDownBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			disableSelectButton();
			disableInstallButton();
			machineShutDown = true;
			int ret = SPLoginWatchService.controlHomeKey(true);
			Log.i(TAG, "ShutdownRcv: isInstalling: " + isInstalling
					+ " enableHomeKey:" + ret);
			Intent backButtontionIntent = new Intent(ACTION_FORCE_BACKBUTTON);
			backButtontionIntent.putExtra(BACK_ENABLED, true);
			context.sendOrderedBroadcast(backButtontionIntent, null, null, null, 0, null, null);
			aplOnline();
			if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK")) {
				if (isInstalling) {
					// getResultExtras(false) returns null when the sender supplied no extras, and
					// then nothing is written.
					Bundle result = getResultExtras(false);
					if (result != null) {
						result.putBoolean(getPackageName(), false);
					}
				} else {
					// Each finished apk plus the start log should produce one LOG_WRITE_FINISH:
					// with the start log and 3 finished apks, 4 are expected, and with only 3
					// received the shutdown is vetoed.
					if (logWriterFinishCount != startLogCount
							+ installFinishedFileNum) {
						Log.d(TAG, "LogWriterIntentService processing");
						Bundle result = getResultExtras(false);
						if (result != null) {
							result.putBoolean(getPackageName(), false);
						}
					}
				}
			}
		}
	}

	/**
	 * When the label reads update it checks free memory, shows the spinner and runs the install
	 * loop in the background; with any other label it starts the update check.
	 */
	class InstlBtnClickListener implements View.OnClickListener {
		public void onClick(View v) {
			Log.d(TAG, "update(check update status) button is pressed");
			installFileNum = 0;
			installFinishedFileNum = 0;
			installedFileNumFailed = 0;
			installResultReceiveNum = 0;

			disableSelectButton();
			disableInstallButton();

			AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... unused) {
					String result = UIReturnCode.Success.getValue();

					// The loop holds mutex for its whole run and gives it up only inside wait,
					// which pairs with the notifyAll from whichever handler finishes a product, so
					// products install strictly one after another.
					synchronized (mutex) {
						// Replaced with an empty map that doDownload refills with the downloaded
						// products' info.
						if(updateAppInfoMap != null){
						Log.d(TAG, "updateAppInfoMap clear.");
						updateAppInfoMap = new HashMap<String, CheetahApplicationInfo>();
						}
						for (int i = 0; i < downloadedAppNum; i++) {
							boolean isDownloadSuccess = false;
							AccessLog accesslog = new FirmUpdateLog();

							if (apk_items_check[i] != null && apk_items_check[i].isChecked()) {
								try {
									result = doDownload(infoArray[i]);
									// A failed download counts one finished and failed apk and
									// returns, so later checked products are not attempted; the
									// finally block still writes its log first.
									if (!result.equals(UIReturnCode.Success.getValue())) {
										installFinishedFileNum++;
										installedFileNumFailed++;
										installResult.append("\n"+ infoArray[i].getApplicationName() + ":"+ result// fail to download
												);
										accesslog
												.setAccFairResult("ng-other");
										accesslog
												.setAccFairUpdateErrCode(ErrorCode
														.convServInstUiErrorCode(ErrorCode
																.getUIRetunCode(result)));
										return null;
									} else {
										isDownloadSuccess = true;
										// Each row was counted as one apk before the loop, so a
										// product with N apks adds N-1; for example 3 apks turn 1
										// into 3.
										installFileNum += apkInfoMap.size() - 1;
										// After a shutdown request the product is still downloaded
										// but not installed, and resultView later counts its apks
										// as failed.
										if (!machineShutDown) {
											CheetahApplicationInfo[] infoList = new CheetahApplicationInfo[apkInfoMap.size()];
											apkInfoMap.keySet().toArray(infoList);
											doInstall(infoList);

											try {
												// Releases mutex and blocks until the product's last
												// apk is finished and notifyAll is called.
												mutex.wait();
											} catch (InterruptedException e) {
												e.printStackTrace();
											}
										}
									}
								} catch (Exception e) {
									Log.e(TAG, "<Exception>", e);
									installFinishedFileNum++;
									installedFileNumFailed++;
									installResult.append("\n"
											+ infoArray[i].getApplicationName() + ":"
											+ UIReturnCode.UIInternalError.getValue() // failed to download
									);
									accesslog.setAccFairResult("ng-other");
									accesslog.setAccFairUpdateErrCode(ErrorCode.SYSTEM_ERROR.getValue());
									return null;
								} finally {
									// Writes the NG access log only for download failures; success
									// logs are written per apk by the result handlers.
									if (!isDownloadSuccess) {
										if (infoArray[i].getModuleID() != null
												&& infoArray[i].getModuleID().length() > 0) {
											accesslog.setAccFairUpdateModuleName(infoArray[i].getModuleID());
										} else {
											accesslog.setAccFairUpdateModuleName("M_" + infoArray[i].getProductID());
										}

										String productId = infoArray[i].getProductID();
										accesslog.setAccFairNewPartsNumber(productId);
										accesslog.setAccFairNewVersion(infoArray[i].getVersion());

										String prePiecemark =
											installedAppInfoMap.get(productId).getPiecemark();
										if (prePiecemark != null && !prePiecemark.equals("")) {
											accesslog.setAccFairPrePartsNumber(prePiecemark);
										} else {
											accesslog.setAccFairPrePartsNumber(productId);
										}
										accesslog.setAccFairPreVersion(
											installedAppInfoMap.get(productId).getVersion());
										accesslog.setAccFairUpdateMode("remote");
										LogWriterUtil.writeFirmUpdateLog(con, accesslog);
									}
								}
							}
						}
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void unused) {
					// Runs on the main thread once the loop ends or returns early.
					resultView();
				}
			};

			if (updateBtn.getText().equals(getString(R.string.inst_srv_bt_update))) {
				startLogCount = 0;
				logWriterFinishCount = 0;
				// The start log counts as one expected log write in the shutdown check.
				LogWriterUtil.writeFirmUpdateStartLog(con);
				startLogCount = 1;
				MemoryUtil util = new MemoryUtil(logger, con);
				long limit = util.getInternalMemoryAvailableSize();
				int fileSize = 0;

				for (int i = 0; i < downloadedAppNum; i++) {
					if (apk_items_check[i]!=null && apk_items_check[i].isChecked()) {
						fileSize += infoArray[i].getFileSize();
					}
				}
				// The total size of the checked products must fit in free internal memory;
				// otherwise the buttons come back and a storage NG log is written.
				if (!util.checkMemory(limit, fileSize)) {
					enableSelectButton();
					enableInstallButton();
					LogWriterUtil.writeFirmUpdateNgLog(con, "remote", ErrorCode.STORAGE_NOT_ENOUGH);
					return;
				}
				pd = new ProgressDialog(con);
				pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				pd.setMessage(getString(R.string.inst_srv_executing));
				pd.setCancelable(false);
				pd.show();
				Log.i(TAG, "onClic():isInstalling true");
				isInstalling = true;
				// installFileNum starts at one per checked row, and the loop adds each product's
				// extra apks.
				for (int i = 0; i < downloadedAppNum; i++) {
					if (apk_items_check[i]!=null && apk_items_check[i].isChecked()) {
						installFileNum++;
					}
				}
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				getUpdateInfo();
			}
			Log.d(TAG, "update(check update status) button end");

		}

		public void setContext(Context con_c) {
			con = con_c;
		}
	}

	/**
	 * Gets the Adjuster's verdict for one apk. If RESULT is true the original extras go straight
	 * to the package installer; if false the user is asked whether to update anyway, and declining
	 * records an arbitration failure. The INSTALL_RESULT receiver is registered the first time an
	 * install is sent.
	 */
	private class ArbitationResultReceiver extends BroadcastReceiver {

		/**
		 * Latest arbitration intent and its extras; the dialog's buttons read these fields when
		 * pressed, not when the dialog was built.
		 */
		private Intent receiveIntent = null;
		private Bundle result = null;

		@Override
		public void onReceive(Context context, Intent intent) {
			// The Adjuster has reported, so its reference is dropped.
			adjuster = null;
			receiveIntent = intent;
			result = intent.getExtras();
			if (!intent.getBooleanExtra("RESULT", false)) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						con);
				String apkName = receiveIntent.getStringExtra("APK_NAME");
				if (apkName == null) {
					apkName = "nonname";
				}
				alertDialogBuilder.setTitle(apkName);
				alertDialogBuilder
						.setMessage(R.string.update_confirm_dialog_message);
				alertDialogBuilder.setPositiveButton(R.string.yes,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								Intent installIntent = new Intent(
										"com.android.packageinstaller.INSTALL_FROM_SD");
								installIntent.putExtras(receiveIntent
										.getExtras());
								if (resultReceiver == null) {
									resultReceiver = new UpdateResultReceiver();
									IntentFilter filter = new IntentFilter();
									filter.addAction("com.android.packageinstaller.INSTALL_RESULT");
									registerReceiver(resultReceiver, filter);
								}
								sendBroadcast(installIntent);
							}
						});
				alertDialogBuilder.setNegativeButton(R.string.no,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								errorPostProcessing();
							}
						});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				Intent installIntent = new Intent(
						"com.android.packageinstaller.INSTALL_FROM_SD");
				installIntent.putExtras(intent.getExtras());
				if (resultReceiver == null) {
					resultReceiver = new UpdateResultReceiver();
					IntentFilter filter = new IntentFilter();
					filter.addAction("com.android.packageinstaller.INSTALL_RESULT");
					registerReceiver(resultReceiver, filter);
				}
				sendBroadcast(installIntent);
			}
		}

		/**
		 * Records the declined apk as failed with ARBITRATION_FAILURE under mutex, like the other
		 * result paths. The counters advance even without a stored intent, but the install loop is
		 * woken only when an intent exists and the batch is complete.
		 */
		public void errorPostProcessing() {
			synchronized (mutex) {
				if (receiveIntent != null && result != null) {
					String apkName = receiveIntent.getStringExtra("APK_NAME");
					if (apkName == null) {
						apkName = "nonname";
					}
					String productId = receiveIntent.getStringExtra("PRODUCT_ID");
					Log.v(TAG, "InstallResultReceiver:productid : " + productId);

					// The error code from the extras is only logged; the result line always shows
					// ARBITRATION_FAILURE.
					int errorCode = result.getInt("error_code", -1);
					Log.i(TAG, apkName + ":error_code =" + errorCode);
					installResult.append("\n" + apkName + ":"
							+ getString(R.string.failed) + "("
							+ ErrorCode.ARBITRATION_FAILURE.getNumber() + ")"
					);

					String pkgName = receiveIntent.getStringExtra("PKG_NAME");
					InstallResultAppInfo resultInfo = installResultAppInfoMap.get(pkgName);
					CheetahApplicationInfo installedAppInfo = installedAppInfoMap.get(productId);
					writeNgLog(resultInfo, installedAppInfo, ErrorCode.ARBITRATION_FAILURE);
					if (!apkName.equals(updateAppInfoMap.get(productId).getApplicationName())) {
						for (CheetahApplicationInfo appInfo :
							updateAppInfoMap.get(productId).getApplicationInfoList()) {
							if (appInfo.getApplicationName().equals(apkName)) {
								updateAppInfoMap.get(productId).getApplicationInfoList()
											.remove(appInfo);
								break;
							}
						}
					}
				} else {
					Log.e(TAG, "receiveIntent is invalid");
				}

				installedFileNumFailed++;
				installResultReceiveNum++;
				installFinishedFileNum++;
				if (receiveIntent!=null && installFinishedFileNum == installBatchEndFileNum) {
					deleteFile(new File(getString(R.string.inst_srv_download_path)));
					mutex.notifyAll();
				}
				if (machineShutDown) {
					resultView();
				}
			}
		}

	}

	/**
	 * Counts LOG_WRITE_FINISH broadcasts from the log writer; it is registered only between
	 * onResume and onPause.
	 */
	private class LogWriterResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			logWriterFinishCount += 1;
			Log.i(TAG, "LogWriteCount(" + logWriterFinishCount + "/"
					+ (startLogCount + installFinishedFileNum) + ")");
		}
	}
}
