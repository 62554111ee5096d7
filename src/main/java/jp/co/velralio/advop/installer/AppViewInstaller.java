/*
 * Lists the apps found on external storage, compares each one with the installed version, and
 * installs the rows the user checks. The root holds loose .apk files, and the app and romdata
 * subdirectories hold .zip packages. A background scan fills parallel per-row arrays, and ordered
 * GET_APP_INFO broadcasts fill in each row's name and version. When the user starts an install,
 * InstallerThread handles one checked row at a time and then waits on installerMutex until a
 * result handler (install, arbitration, LUI update or validation failure) updates the shared
 * counters and calls notifyAll. A FirmUpdateLog is written for each row, the application info
 * document is updated, and resultView offers a panel reboot.
 */
package jp.co.velralio.advop.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TableLayout;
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

import javax.xml.parsers.ParserConfigurationException;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.install.util.InstallFile;
import jp.co.velralio.advop.install.util.InstallFileCreator;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.accesslog.LogWriterIntentService;
import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;
import jp.co.velralio.advop.installer.zoo.AppliOfflineUtil;
import jp.co.velralio.advop.langinstaller.ExpandLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstall.util.UnZipUtil;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.ServerInstallLogger;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.bean.CheetahRequestParameter;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;
import jp.co.velralio.advop.serverinstallui.util.ApplicationStatusChangeNotifierUtil;
import jp.co.velralio.advop.serverinstallui.util.DALPInfoUtil;
import jp.co.velralio.advop.serverinstallui.util.LegacyUIUpdateUtil;
import jp.co.velralio.advop.serverinstallui.util.LimitFunctionUtil;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

import org.xml.sax.SAXException;

public class AppViewInstaller extends Activity
{
	private static final String TAG = "Inst:Installer";

	// SD card directories
	private static final String APP_DIR = "app";
	/**
	 * Together with APP_DIR, names the external-storage subdirectories that checkSDCard searches
	 * for .zip packages; loose .apk files are taken only from the storage root.
	 */
	private static final String ROMDATA_DIR = "romdata";

	// Intent extras
	private static final String BACK_ENABLED = "back_enabled";

	private static final String LIMIT_FUNC_PRINTER = "limit_func_printer";

	// Intent
	private static final String ACTION_FORCE_BACKBUTTON = "jp.co.velralio.advop.settings.button_change";

	/**
	 * Broadcast by panelShutDownCallback with APP_NAME set to this package and REBOOT_TYPE set to
	 * REBOOT_TYPE_REBOOT.
	 */
	public static final String INTENT_REBOOT = "jp.co.velralio.advop.monitorservice.REBOOT_INFO";

	/**
	 * Sent by install() to start one package install; the outcome comes back as
	 * ACTION_INSTALL_RESULT to InstallResultReceiver.
	 */
	private static final String ACTION_INSTALL_FROM_SD = "com.android.packageinstaller.INSTALL_FROM_SD";
	private static final String ACTION_INSTALL_RESULT = "com.android.packageinstaller.INSTALL_RESULT";

	/**
	 * recordInstallResult reads this extra with a default of 1, and 1 is the success case, so a
	 * result without a code counts as a success.
	 */
	private static final String INSTALL_RESULT_CODE = "INSTALL_RESULT_CODE";

	/**
	 * Carries the package name on install requests and results; the same name is the key of
	 * accessLogMap.
	 */
	public static final String EXTRA_PKG_NAME = "PKG_NAME";

	// File
	public static final String SERVICE_LOGIN_ENABLE_FILE_PATH = "/ricoh/service_mode_info.txt";

	// LUI
	private static final String LUI_PACKAGE_NAME = "jp.co.velralio.advop.legacy";

	/**
	 * Passed to CatsClient.notifyLuiUpdate by LuiUpdateTask before the LUI package is installed;
	 * LUI_UPDATE_FINISH is sent by NotifyLuiUpdateFinishTask afterwards.
	 */
	public static final int LUI_UPDATE_START = 0;

	public static final int LUI_UPDATE_FINISH = 1;

	/**
	 * Read from the REMOTE_UNINSTALL_RESULT broadcast with UNINSTALL_RESULT_FAILED as the default,
	 * so a missing value counts as a failed uninstall.
	 */
	public static final String EXTRA_UNINSTALL_RESULT_KEY = "UNINSTALL_RESULT";

	public static final String UNINSTALL_RESULT_SUCCESS = "ALL";

	public static final String UNINSTALL_RESULT_FAILED = "NONE";

	/**
	 * Used when a row has neither a module id nor a product id: the module name becomes the last
	 * 15 characters of the package name, e.g. "com.example.app.printer" (23 chars) gives
	 * substring(8) = "ple.app.printer".
	 */
	private static final int MAX_MODULE_ID_LENGTH = 15;

	private static final String SYSTEM_UID = "android.uid.system";

	public final static int TYPE_MFP = 0;

	public final static int TYPE_LP = 1;

	// metadata
	private static final String METADATA_REQUIRED_FUNCTION = "jp.co.velralio.advop.metadata.RequiredFunction";

	/**
	 * Value placed in the REBOOT_TYPE extra of INTENT_REBOOT.
	 */
	public static int REBOOT_TYPE_REBOOT = 2;

	/**
	 * Static lock held by the scan task's background step while getSDCardInfo rebuilds the per-row
	 * arrays.
	 */
	public static String mutex = "mutex";

	/**
	 * One intent is reused for every row; APP_URI and APP_NO are overwritten before each ordered
	 * send in onPostExecute.
	 */
	Intent versionget_intent;
	Context con;
	Button instalBtn;
	Button allSelectBtn;
	Button allSelectWithoutSameBtn;
	Button resetCheckBtn;

	/**
	 * These row views are created by createTable and updated later by ResultReceiver and
	 * renewalInstalledVersion, which index them by row number.
	 */
	TextView[] newVerName;
	TextView[] oldVerName;
	TextView[] newApkID;
	TextView[] oldApkID;
	TextView[] apkNames;

	CheckBox[] apk_items_check;
	File[] files;
	String[] fileNames;

	/**
	 * Number of table rows built by getSDCardInfo; every per-row loop, including the installer
	 * thread's, is bounded by it.
	 */
	int sdCardAppFileNum = 0;

	/**
	 * Per-row name and package, filled asynchronously by ResultReceiver from the package
	 * installer's reply for that row.
	 */
	String[] apk_items;
	String[] pkg_items;

	File[] apk_items_file;
	/**
	 * New version and part number come from ResultReceiver; the installed ones come from
	 * getInstallAppInfo, which stores "" when nothing matches.
	 */
	String[] apk_items_version;
	String[] apk_items_apkID;
	String[] apk_items_installed_version;
	String[] apk_items_installed_apkID;

	/**
	 * True when a package with this row's package name is installed with a non-null versionName;
	 * selects "sd-update" and the arbitration path instead of a plain install.
	 */
	boolean[] is_item_installed;
	int sdCardAppFileNumber = 0;
	/**
	 * Collects one "\nname:result" line per processed item for the result dialog; resultView
	 * empties it once the dialog text is built.
	 */
	StringBuffer installResult;
	TableRow[] tr;
	ProgressDialog pd;
	/**
	 * Counts items that reported an outcome (success or failure); resultView runs when it reaches
	 * installFileNum.
	 */
	int installFinishedFileNum = 0;
	/**
	 * Failed items only; resultView compares it with installFileNum to choose the all-failed,
	 * partly-failed or all-succeeded message.
	 */
	int installedFileNumFailed = 0;
	/**
	 * Number of checked rows at the moment the install button was pressed.
	 */
	int installFileNum = 0;
	int installResultReceiveNum = 0;
	/**
	 * While true, the back key is ignored and a SUPPRESS_ASK shutdown request is vetoed.
	 */
	boolean isInstalling = false;
	/**
	 * Set once the result dialog offers a reboot; aplOnline's completion only triggers the reboot
	 * broadcast while this is true.
	 */
	boolean isReboot = false;
	/**
	 * Set by ShutDownBroadcastReceiver; InstallerThread skips the remaining rows and each result
	 * handler calls resultView again.
	 */
	boolean machineShutDown = false;
	/**
	 * Both flags must be true for enableSelectButton and enableInstallButton to change anything.
	 */
	boolean sdMount = true;
	boolean ableInstall = true;
	/**
	 * Guarded by offlinestate_mutex; aplOnline stops retrying once one "online" request returned 0
	 * and cleared it.
	 */
	boolean offlinestate = true;
	/**
	 * Makes panelShutDownCallback run at most once even though aplOnline can be started from
	 * several places.
	 */
	boolean isPanelShutdownCalled = false;
	String offlinestate_mutex = "mutex";

	/**
	 * Indexed by file number, not by row; apk_items_file_no maps a row back to its entry.
	 */
	private InstallFile[] mInstallFileList;
	String[] apk_items_app_name;
	String[] apk_items_productid;
	String[] apk_items_moduleID;
	/**
	 * DALP settings of the first app entry of a zip row; rows from loose .apk files leave these at
	 * their defaults.
	 */
	boolean[] apk_items_DalpFileSave;
	String[] apk_items_DalpFilePath;
	boolean[] apk_items_isNeedActivate;
	/**
	 * Indexed by file number; entries for loose .apk files stay null, and InstallerThread passes
	 * the entry to DALPInfoUtil.isNeedHdd.
	 */
	private File[] mDalpFileList;
	// SD card file number of each table row (mInstallFileList and mDalpFileList are per file)
	int[] apk_items_file_no;

	ShutDownBroadcastReceiver shutDownBroadcastReceiver;

	/**
	 * Number of views createTable added to TableLayout1 (header plus rows), so the mount receivers
	 * can remove exactly those.
	 */
	int viewCount = 0;

	// install
	ISdkActivationLogger logger = null;
	/**
	 * Keyed by product id and rebuilt on each install click for checked rows that have one; failed
	 * items are removed, and updateAppInfo writes the remaining successful ones.
	 */
	HashMap<String, CheetahApplicationInfo> installAppInfoMap = null;
	/**
	 * Product ids of successful installs without duplicates; updateAppInfo modifies or adds
	 * application info for each of them.
	 */
	List<String> installSuccessAppIds = null;
	CheetahApplicationInfoDocument appInfoDoc = null;
	/**
	 * Snapshot of the recorded application info, read in onCreate and reread after updateAppInfo;
	 * when it is null, every successful id is added rather than modified.
	 */
	HashMap<String, CheetahApplicationInfo> installedAppInfoMap = null;

	/**
	 * Registered lazily by install() and unregistered once every item has finished, or in
	 * onDestroy.
	 */
	private InstallResultReceiver installResultReceiver = null;

	/**
	 * Registered lazily on the local broadcast manager by InstallerThread for ARBITATION_FINISH,
	 * which ends each update install's Adjuster step.
	 */
	private ArbitationResultReceiver resultReceiver = null;
	private Adjuster adjuster = null;
	/**
	 * One FirmUpdateLog per checked row, keyed by package name; the result handlers complete the
	 * entry and send it to LogWriterIntentService.
	 */
	private HashMap<String, AccessLog> accessLogMap = null;
	private LogWriterResultReceiver logWriterResultReceiver = null;

	/**
	 * InstallerThread waits on this after dispatching a row; every result path calls notifyAll, so
	 * installs run strictly one after another.
	 */
	Object installerMutex = new Object();

	@Override
	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy");

		// Each receiver is unregistered through the same registry it was added to (local manager
		// or activity); nulling them lets the lazy registration create fresh ones.
		if (null != resultReceiver)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
			resultReceiver = null;
		}

		if (null != installResultReceiver)
		{
			unregisterReceiver(installResultReceiver);
			installResultReceiver = null;
		}

		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate start");

		setContentView(R.layout.activity_main);

		instalBtn = (Button) findViewById(R.id.installButton);
		allSelectBtn = (Button) findViewById(R.id.selectAllButton);
		resetCheckBtn = (Button) findViewById(R.id.recetCheckButton);
		allSelectWithoutSameBtn = (Button) findViewById(R.id.selectAllWithoutSameButton);

		installResult = new StringBuffer();
		logger = new ServerInstallLogger();
		installSuccessAppIds = new ArrayList<String>();
		appInfoDoc = new CheetahApplicationInfoDocument(logger);

		try
		{
			// If this read fails, installedAppInfoMap stays null; isLuiInstalled then reports
			// false and updateAppInfo adds every id.
			installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
		}
		catch (IOException e)
		{
			Log.e(TAG, "<IOException>", e);
		}
		catch (Exception e)
		{
			Log.e(TAG, "<Exception>", e);
		}

		// The install button stays disabled until a checkbox is checked (see the listener in
		// createTable).
		disableInstallButton();
		versionget_intent = new Intent("com.android.packageinstaller.GET_APP_INFO");

		con = this;
		// If the first character read from this file is '1', installing is blocked for this
		// activity's lifetime.
		File fileExist = new File(SERVICE_LOGIN_ENABLE_FILE_PATH);
		// At most 20 characters are read; only the first one is examined.
		char[] adField = new char[20];
		int addressLength = 0;
		if (fileExist.exists())
		{
			Log.i(TAG, "fileExist-delete");
			FileReader Fr = null;
			try
			{
				Fr = new FileReader(fileExist);
				addressLength = Fr.read(adField);
				Log.i(TAG, "fileRead =" + addressLength + " ad=" + String.valueOf(adField));
			}
			catch (FileNotFoundException e)
			{
				Log.e(TAG, "<FileNotFoundException>", e);
			}
			catch (IOException e)
			{
				Log.e(TAG, "<IOException>", e);
			}
			finally
			{
				try
				{
					if (null != Fr)
					{
						Fr.close();
					}
				}
				catch (IOException e)
				{
					Log.e(TAG, "<IOException>", e);
				}
			}
		}
		// Example: content "1\n" gives addressLength 2 and adField[0] == '1', so ableInstall
		// becomes false and the enable helpers do nothing. A missing or unreadable file leaves
		// addressLength at 0 and installing stays allowed.
		if ((addressLength > 0) && (adField[0] == '1'))
		{
			disableInstallButton();
			ableInstall = false;
		}
		else
		{
			ableInstall = true;
		}

		// set install button listener
		InstlBtnClickListener instbtnlitener = new InstlBtnClickListener();
		// The listener keeps its own copy of the context through setContext, which assigns the
		// shared con field.
		instbtnlitener.setContext(con);
		instalBtn.setOnClickListener(instbtnlitener);

		// The first scan starts here; a media-mounted broadcast starts another one later.
		readSdCardThread();

		Log.d(TAG, "onCreate end");
	}

	// read data from sd card(get apk infomation)
	private void readSdCardThread()
	{
		// progressdialog
		pd = new ProgressDialog(con);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setMessage(getString(R.string.wait_message));
		pd.setCancelable(false);
		pd.show();

		// read SD card asynchronously
		AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>()
		{
			// Counted in onPreExecute on the UI thread because checkSDCard also enables the select
			// buttons, which are views.
			int fileNumbers = 0;

			@Override
			protected void onPreExecute()
			{
				super.onPreExecute();
				fileNumbers = checkSDCard();
			}

			@Override
			protected Integer doInBackground(Void... params)
			{
				//create installFile
				mInstallFileList = new InstallFile[files.length + 1];
				// One InstallFile per listed file, kept by file number so InstallerThread can call
				// preprocess on the right one.
				for(int i = 0; i < files.length; i++)
				{
					mInstallFileList[i] = InstallFileCreator.createInstallFile(getApplicationContext(), files[i]);
				}

				synchronized (AppViewInstaller.mutex)
				{
					// getSDCardInfo runs only when at least one file was found.
					if (fileNumbers > 0)
					{
						sdMount = true;
						// get apk file information
						getSDCardInfo();
					}// end if
				}
				return fileNumbers;
			}// end doInBack

			// For each row, an ordered GET_APP_INFO broadcast is sent with the file URI and row
			// number. The replies reach ResultReceiver later on the main thread, after createTable
			// below has built the views they fill.
			protected void onPostExecute(Integer result)
			{
				// get manager file information
				for (int fileNo = 0; fileNo < sdCardAppFileNum; fileNo++)
				{

					sdCardAppFileNumber = fileNo;

					// send intent
					Uri uri = Uri.fromFile(apk_items_file[fileNo]);
					Log.d(TAG, "APP_URI = " + uri.toString());
					versionget_intent.putExtra("APP_URI", uri);
					versionget_intent.putExtra("APP_NO", fileNo);
					ResultReceiver rec = new ResultReceiver();
					sendOrderedBroadcast(versionget_intent, null, rec, null, 0, null, null);
				}// end for
				// progressdialog dismiss
				if (pd != null && pd.isShowing())
				{
					pd.dismiss();
				}

				// check sdcard if can read apk ,show table
				if (result > 0)
				{
					// create Table contents
					createTable();
				}
				else
				{
					// output Alert
					sdcardGuidance();
				}
			}
		};

		// Runs on the thread pool rather than the default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		Log.d(TAG, "onResume start");

		IntentFilter installIntentFilter = new IntentFilter();
		installIntentFilter.addDataScheme("package");
		installIntentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		installIntentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		installIntentFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);

		// Media mount broadcasts carry a file: URI for the volume, so these filters need the
		// "file" scheme to match.
		IntentFilter mountfilter = new IntentFilter();
		mountfilter.addDataScheme("file");
		mountfilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		mountBroadcastReceiver = new MountBroadcastReceiver();
		registerReceiver(mountBroadcastReceiver, mountfilter);

		IntentFilter unMountfilter = new IntentFilter();
		unMountfilter.addDataScheme("file");
		unMountfilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		unmountBroadcastReceiver = new UnmountBroadcastReceiver();
		registerReceiver(unmountBroadcastReceiver, unMountfilter);

		// Either action means the machine or panel is going down; the receiver vetoes the
		// SUPPRESS_ASK request while work is pending.
		IntentFilter shutdownfilter = new IntentFilter();
		shutdownfilter.addAction("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK");
		shutdownfilter.addAction("jp.co.velralio.advop.legacy.SUPPRESS_INFO");
		shutDownBroadcastReceiver = new ShutDownBroadcastReceiver();
		registerReceiver(shutDownBroadcastReceiver, shutdownfilter);

		// Registered only when absent; onPause unregisters it and clears the field, so each resume
		// registers it again.
		if (null == logWriterResultReceiver)
		{
			logWriterResultReceiver = new LogWriterResultReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("jp.co.velralio.advop.installer.local.LOG_WRITE_FINISH");
			LocalBroadcastManager.getInstance(con).registerReceiver(logWriterResultReceiver, filter);
		}

		Log.d(TAG, "onResume end");
	}// end onResume

	UnmountBroadcastReceiver unmountBroadcastReceiver;

	// sd broadcast receiver
	public class UnmountBroadcastReceiver extends BroadcastReceiver
	{
		/**
		 * Shows the storage guidance, removes the table, and sets sdMount false, which keeps the
		 * enable helpers from turning the buttons back on until storage is mounted again.
		 */
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "Received");
			// sdcard cannot read
			sdcardGuidance();

			if (viewCount > 0)
			{
				TableLayout tablelayout = (TableLayout) findViewById(R.id.TableLayout1);
				// Removes the header and every row createTable added, counted by viewCount.
				tablelayout.removeViews(0, viewCount);
				viewCount = 0;
			}
			sdMount = false;

			disableSelectButton();

			disableInstallButton();
		}
	}// end class

	MountBroadcastReceiver mountBroadcastReceiver;

	// sd broadcast receiver
	public class MountBroadcastReceiver extends BroadcastReceiver
	{
		/**
		 * Clears the old table and starts a full rescan, which rebuilds the arrays and the table.
		 */
		public void onReceive(Context context, Intent intent)
		{
			Log.i(TAG, "Received");
			if (viewCount > 0)
			{
				TableLayout tablelayout = (TableLayout) findViewById(R.id.TableLayout1);
				tablelayout.removeViews(0, viewCount);
				viewCount = 0;
			}

			sdMount = true;
			readSdCardThread();
		}
	}// end class

	@Override
	public void onPause()
	{
		super.onPause();

		// Each of these three receivers is registered again in every onResume.
		unregisterReceiver(mountBroadcastReceiver);
		unregisterReceiver(unmountBroadcastReceiver);
		unregisterReceiver(shutDownBroadcastReceiver);

		if (null != logWriterResultReceiver)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(logWriterResultReceiver);
			logWriterResultReceiver = null;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// While installing or after a reboot was offered, the key is not passed to the superclass,
		// so the back press does not finish the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (isReboot || isInstalling)
			{
				return false;
			}
			else
			{
				return super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Lists the candidate files and returns their count. Example: 2 root .apk files, 1 zip in app/
	 * and no romdata/ directory (listFiles returns null) give files = [a.apk, b.apk, x.zip] and a
	 * result of 3. As a side effect, the select buttons are enabled when anything was found.
	 */
	public int checkSDCard()
	{
		String SDCardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
		Log.d(TAG, "FILEPATH: " + SDCardPath);
		int fileLength = 0;

		int notDefaultFileNum = 0;
		files = null;

		// read apk file from root directory of sd card
		File f = new File(SDCardPath);
		File files1[] = f.listFiles(new FileCheckApk());
		if (files1 != null)
		{
			notDefaultFileNum = files1.length;
			fileLength = fileLength + notDefaultFileNum;
		}

		// read zip file from app directory of sd card
		File af = new File(SDCardPath + "/" + APP_DIR);
		File files2[] = af.listFiles(new FileCheckZip());
		if (files2 != null)
		{
			notDefaultFileNum = files2.length;
			fileLength = fileLength + notDefaultFileNum;
		}

		// read zip file from romdata directory of sd card
		File rf = new File(SDCardPath + "/" + ROMDATA_DIR);
		File files3[] = rf.listFiles(new FileCheckZip());
		if (files3 != null)
		{
			notDefaultFileNum = files3.length;
			fileLength = fileLength + notDefaultFileNum;
		}

		// Copy order fixes the file numbers used by mInstallFileList, mDalpFileList and
		// apk_items_file_no: root apks, then app/ zips, then romdata/ zips.
		files = new File[fileLength];
		int buffer = 0;

		if (files1 != null)
		{
			System.arraycopy(files1, 0, files, 0, files1.length);
			buffer = files1.length;
		}

		if (files2 != null)
		{
			System.arraycopy(files2, 0, files, buffer, files2.length);
			buffer += files2.length;
		}

		if (files3 != null)
		{
			System.arraycopy(files3, 0, files, buffer, files3.length);
			buffer += files3.length;
		}

		// files was just allocated, so only the zero-length case can apply; the select buttons are
		// left as they were.
		if (files == null)
		{
			fileLength = 0;
		}
		else if (files.length == 0)
		{
			fileLength = 0;
		}
		else
		{
			enableSelectButton();
		}

		return fileLength;
	}

	/**
	 * Turns the file listing into table rows. Each .apk gives one row, and each .zip whose apk
	 * list and DALP info load gives one row; a failing zip gives none. Example: [a.apk, x.zip,
	 * y.zip] where y.zip's DALP fails to parse gives rows a (file 0) and x (file 1), so
	 * sdCardAppFileNum is 2.
	 */
	public void getSDCardInfo()
	{
		fileNames = new String[files.length + 1];
		String str_items[] = new String[files.length + 1];

		int i = 0;
		for (i = 0; i < files.length; i++)
		{
			File file = files[i];
			str_items[i] = file.getName();
		}
		apk_items_file = new File[files.length + 1];
		apk_items_app_name = new String[files.length + 1];
		apk_items_productid = new String[files.length + 1];
		apk_items_moduleID = new String[files.length + 1];
		apk_items_DalpFileSave = new boolean[files.length + 1];
		apk_items_DalpFilePath = new String[files.length + 1];
		apk_items_isNeedActivate = new boolean[files.length + 1];
		mDalpFileList = new File[files.length + 1];
		apk_items_file_no = new int[files.length + 1];

		int j = 0;
		for (int k = 0; k < files.length; k++)
		{

			// The .apk suffix check is case-sensitive, while the .zip check lowercases the name
			// first.
			if (str_items[k].endsWith(".apk"))
			{
				int p = str_items[k].lastIndexOf(".apk");
				fileNames[j] = str_items[k].substring(0, p);
				apk_items_file[j] = files[k];
				apk_items_file_no[j] = k;
				Log.d(TAG, fileNames[j]);
				j++;
			}

			if (str_items[k].toLowerCase().endsWith(".zip"))
			{

				UnZipUtil unzip = new UnZipUtil(logger);
				// File Name With Path
				String str_path = files[k].getPath();
				Log.i(TAG, "getSDCardInfo FileName:" + str_path);

				List<File> fileList;
				try
				{
					// On an IOException the zip is skipped entirely and no row is added.
					fileList = unzip.loadApkFileSd(str_path);
				}
				catch (IOException e)
				{
					Log.e(TAG, "<IOException>", e);
					continue;
				}
				for (int i1 = 0; i1 < fileList.size(); i1++)
				{
					Log.i(TAG, " getSDCardInfo FileList.getName:" + fileList.get(i1).getName());
					Log.i(TAG, " getSDCardInfo FileList.getPath:" + fileList.get(i1).getPath());
				}

				List<CheetahApplicationInfo> appInfoList;
				try
				{
					// The DALP file is stored by file number, so InstallerThread finds it through
					// apk_items_file_no.
					mDalpFileList[k] = unzip.loadDalpFileSd(str_path);
					appInfoList = DALPInfoUtil.readAppInfo(mDalpFileList[k], new CheetahRequestParameter().getCountryCode());
				}
				catch (SAXException e)
				{
					Log.e(TAG, "<SAXException>", e);
					continue;
				}
				catch (IOException e)
				{
					Log.e(TAG, "<IOException>", e);
					continue;
				}
				catch (ParserConfigurationException e)
				{
					Log.e(TAG, "<ParserConfigurationException>", e);
					continue;
				}

				for (int i1 = 0; i1 < appInfoList.size(); i1++)
				{
					Log.i(TAG, "getSDCardInfo getProductID(" + i1 + "):" + appInfoList.get(i1).getProductID());
					Log.i(TAG, "getSDCardInfo getApplicationName(" + i1 + "):" + appInfoList.get(i1).getApplicationName());
					Log.i(TAG, "getSDCardInfo getVersion(" + i1 + "):" + appInfoList.get(i1).getVersion());

					int p = str_items[k].lastIndexOf(".zip");
					fileNames[j] = str_items[k].substring(0, p);
					// The row always uses the zip's first apk and first app info entry, whatever
					// the loop index.
					apk_items_file[j] = new File(fileList.get(0).getPath());
					apk_items_file_no[j] = k;
					apk_items_app_name[j] = appInfoList.get(0).getApplicationName();
					apk_items_productid[j] = appInfoList.get(0).getProductID();
					apk_items_isNeedActivate[j] = appInfoList.get(0).isNeedActivate();
					apk_items_moduleID[j] = appInfoList.get(0).getModuleID();
					apk_items_DalpFileSave[j] = appInfoList.get(0).isDalpFileSave();
					apk_items_DalpFilePath[j] = appInfoList.get(0).getDalpFilePath();
					Log.d(TAG, fileNames[j]);
					j++;
					// the entries are locale variants of the zip's one app, which gets one row
					break;
				}
			}
		}
		// Sized by the row count j (plus one spare); ResultReceiver fills them by APP_NO and
		// getInstallAppInfo by row.
		apk_items = new String[j + 1];
		pkg_items = new String[j + 1];
		apk_items_version = new String[j + 1];
		apk_items_installed_apkID = new String[j + 1];
		apk_items_apkID = new String[j + 1];
		apk_items_installed_version = new String[j + 1];
		is_item_installed = new boolean[j + 1];

		// From here on, every per-row loop uses this count.
		sdCardAppFileNum = j;
		Log.d(TAG, "appFileNum = " + sdCardAppFileNum);
	}// end getSDCardInfo

	/**
	 * For each row, scans all installed applications for one whose package name equals the row's
	 * pkg_items entry. A versionName is split at its last '_': "ABC123_1.2.3" gives part number
	 * "ABC123" and version "1.2.3". With no '_', or with '_' at index 0, the part number is "" and
	 * the whole string is the version.
	 */
	public void getInstallAppInfo()
	{
		PackageManager pm1 = getPackageManager();
		PackageInfo packageInfo;
		String title;
		String pkgname;
		List<ApplicationInfo> packageInfos = pm1.getInstalledApplications(PackageManager.GET_ACTIVITIES);

		for (int i = 0; i < sdCardAppFileNum; i++)
		{
			is_item_installed[i] = false;
			for (ApplicationInfo ai : packageInfos)
			{
				try
				{
					packageInfo = pm1.getPackageInfo(ai.packageName, PackageManager.GET_META_DATA);
					title = ai.loadLabel(pm1).toString();
					pkgname = ai.packageName;
					// pkg_items[i] may still be null if that row's reply has not arrived;
					// equals(null) is then false and the row reads as not installed.
					if (title != null && pkgname.equals(pkg_items[i]))
					{
						String tmp = packageInfo.versionName;
						if (tmp == null)
						{
							// keep searching the remaining applications
							Log.e(TAG, "versionName == null");
							apk_items_installed_version[i] = "";
							apk_items_installed_apkID[i] = "";
						}
						else
						{
							int lastIndex = tmp.lastIndexOf("_");
							String tmp_id, tmp_version;
							if (lastIndex > 0)
							{
								tmp_id = tmp.substring(0, lastIndex);
								tmp_version = tmp.substring(lastIndex + 1);
								Log.d(TAG, "tmp_id = " + tmp_id);
							}
							else
							{
								tmp_id = "";
								tmp_version = tmp;
								Log.d(TAG, "tmp_id is null ");
							}
							apk_items_installed_version[i] = tmp_version;
							apk_items_installed_apkID[i] = tmp_id;

							is_item_installed[i] = true;

							Log.d(TAG, "is item installed" + is_item_installed[i] + "," + apk_items_installed_version[i]);

							break;
						}
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					Log.e(TAG, "<NameNotFoundException>", e);
				}

			}

			// Ensures the installed fields are never null; the install click calls equals on them
			// and createTable shows them.
			if (apk_items_installed_version[i] == null)
			{
				apk_items_installed_version[i] = "";
			}

			if (apk_items_installed_apkID[i] == null)
			{
				apk_items_installed_apkID[i] = "";
			}
		}
	}

	/**
	 * TextView showing at most two lines, ellipsized at the end
	 */
	private class SDInstallTextView extends TextView
	{
		public SDInstallTextView(Context context)
		{
			super(context);

			super.setEllipsize(TextUtils.TruncateAt.END);
			super.setMaxLines(2);
		}
	}

	/**
	 * createTable
	 */
	public void createTable()
	{
		Log.i(TAG, "INSTALL:createTable()");
		//SD install update
		TableLayout tablelayout = (TableLayout) findViewById(R.id.TableLayout1);
		TableRow tablerow_head = new TableRow(con);
		TextView headApkNameView  = new SDInstallTextView(con);
		headApkNameView.setText(getString(R.string.apk_name) + "  ");
		headApkNameView.setTextColor(Color.BLACK);
		TextView headOldApkIdView = new SDInstallTextView(con);
		headOldApkIdView.setText(getString(R.string.part_number) + "   ");
		headOldApkIdView.setTextColor(Color.BLACK);
		TextView headOldVerView = new SDInstallTextView(con);
		headOldVerView.setText(getString(R.string.installed_version_name) + "  ");
		headOldVerView.setTextColor(Color.BLACK);
		TextView headNewApkIdView = new SDInstallTextView(con);
		headNewApkIdView.setText(getString(R.string.part_number)+ "   ");
		headNewApkIdView.setTextColor(Color.BLACK);
		TextView headNewVerView = new SDInstallTextView(con);
		headNewVerView.setText(getString(R.string.version_name) + "  ");
		headNewVerView.setTextColor(Color.BLACK);
		TextView headCheckView = new TextView(con);
		headCheckView.setText(" ");
		// Width 0 with weights spreads the row space by weight: name 1.5, four columns 1.0 each
		// and the checkbox 0.5, a total of 6.0, so the name column gets 25%.
		TableRow.LayoutParams headParams = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.5F);
		headParams.setMargins(5, 5, 5, 5);
		TableRow.LayoutParams headParams1 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1.0F);
		headParams1.setMargins(5, 5, 5, 5);
		TableRow.LayoutParams headParams2 = new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 0.5F);

		tablerow_head.addView(headApkNameView, headParams);
		tablerow_head.addView(headOldApkIdView, headParams1);
		tablerow_head.addView(headOldVerView, headParams1);
		tablerow_head.addView(headNewApkIdView, headParams1);
		tablerow_head.addView(headNewVerView, headParams1);
		tablerow_head.addView(headCheckView, headParams2);
		tablerow_head.setBackgroundColor(Color.GREEN);
		tablelayout.addView(tablerow_head);

		viewCount++;

		// SD install update
		tr = new TableRow[sdCardAppFileNum];
		newApkID = new TextView[sdCardAppFileNum];
		oldApkID = new TextView[sdCardAppFileNum];
		newVerName = new TextView[sdCardAppFileNum];
		oldVerName = new TextView[sdCardAppFileNum];
		apkNames = new TextView[sdCardAppFileNum];
		apk_items_check = new CheckBox[sdCardAppFileNum];
		for (int index2 = 0; index2 < sdCardAppFileNum; index2++)
		{
			tr[index2] = new TableRow(this);
			newApkID[index2] = new SDInstallTextView(con);
			apkNames[index2] = new SDInstallTextView(con);
			oldVerName[index2] = new SDInstallTextView(con);
			oldApkID[index2] = new SDInstallTextView(con);
			newVerName[index2] = new SDInstallTextView(con);
			apk_items_check[index2] = new CheckBox(con);

			String name = null;
			// This may still be null here; ResultReceiver sets the name once the package installer
			// replies for this row.
			name = apk_items[index2];
			apkNames[index2].setText(name);
			apkNames[index2].setTextColor(Color.WHITE);
			oldApkID[index2].setText(apk_items_installed_apkID[index2]);
			oldApkID[index2].setTextColor(Color.YELLOW);
			newApkID[index2].setText(apk_items_apkID[index2]);
			newApkID[index2].setTextColor(Color.YELLOW);
			oldVerName[index2].setText(apk_items_installed_version[index2]);
			oldVerName[index2].setTextColor(Color.RED);
			newVerName[index2].setText(apk_items_version[index2]);
			newVerName[index2].setTextColor(Color.BLUE);

			apk_items_check[index2].setGravity(Gravity.TOP);
			tr[index2].addView(apkNames[index2], headParams);
			tr[index2].addView(oldApkID[index2], headParams1);
			tr[index2].addView(oldVerName[index2], headParams1);
			tr[index2].addView(newApkID[index2], headParams1);
			tr[index2].addView(newVerName[index2], headParams1);
			tr[index2].addView(apk_items_check[index2], headParams2);

			// Even rows are gray and odd rows light gray, to tell adjacent rows apart.
			if ((index2 % 2) == 0)
			{
				tr[index2].setBackgroundColor(Color.GRAY);
			}
			else
			{
				tr[index2].setBackgroundColor(Color.LTGRAY);
			}
			tablelayout.addView(tr[index2]);
			viewCount++;
			Log.d(TAG, "newversion: " + newVerName[index2].getText());

			// add listener to check if checked
			apk_items_check[index2].setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// disable button if none checked
					if (!isChecked)
					{
						// On uncheck, the install button stays enabled only if some other row is
						// still checked.
						boolean isCheck = false;
						for (int i = 0; i < sdCardAppFileNum; i++)
						{
							if (apk_items_check[i].isChecked())
							{
								isCheck = true;
								break;
							}
						}

						if (isCheck)
						{
							enableInstallButton();
						}
						else
						{
							disableInstallButton();
						}
					}
					else
					{
						enableInstallButton();
					}

				}
			});
		}

		allSelectBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				for (int i = 0; i < sdCardAppFileNum; i++)
				{
					apk_items_check[i].setChecked(true);
				}
			}
		});
		allSelectWithoutSameBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				for (int i = 0; i < sdCardAppFileNum; i++)
				{
					// Checks rows whose SD version differs from the installed one and never
					// unchecks any; an uninstalled row has "" as installed version, so it is
					// checked unless its SD version is also "".
					if (!apk_items_version[i].equals(apk_items_installed_version[i]))
					{
						apk_items_check[i].setChecked(true);
					}
				}
			}
		});
		resetCheckBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				for (int i = 0; i < sdCardAppFileNum; i++)
				{
					apk_items_check[i].setChecked(false);
				}
			}
		});
	}

	/**
	 * Rereads the installed versions and writes them into the existing row views; it needs
	 * pkg_items, so ResultReceiver calls it after the last row's reply.
	 */
	public void renewalInstalledVersion()
	{
		getInstallAppInfo();
		for (int i = 0; i < sdCardAppFileNum; i++)
		{
			oldVerName[i].setText(apk_items_installed_version[i]);
			oldApkID[i].setText(apk_items_installed_apkID[i]);
			Log.d(TAG, "INSID: " + apk_items_installed_apkID[i]);
		}
	}

	public void sdcardGuidance()
	{
		AlertDialog.Builder alert = new AlertDialog.Builder(con);
		alert.setTitle("Alert");
		alert.setMessage(getString(R.string.sdcard_guidance));
		alert.setPositiveButton("OK", null);
		alert.show();
	}

	/**
	 * Receives the version information of an apk on the SD card
	 */
	class ResultReceiver extends BroadcastReceiver
	{
		/**
		 * Only result code 0 with extras is used. APP_VER is split at its last '_' the same way as
		 * the installed version, and a null APP_VER leaves both fields "".
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int ret = getResultCode();
			Log.i(TAG, "ret = " + ret);
			if (ret == 0)
			{
				Bundle result = getResultExtras(false);
				if (result != null)
				{
					int no = intent.getIntExtra("APP_NO", -1);
					if (no >= 0)
					{
						String tmp = result.getString("APP_VER");
						int lastIndex = 0;
						if (tmp != null)
						{
							lastIndex = tmp.lastIndexOf("_");
						}
						else
						{
							tmp = "";
						}
						String tmp_id, tmp_version;
						if (lastIndex > 0)
						{
							tmp_id = tmp.substring(0, lastIndex);
							tmp_version = tmp.substring(lastIndex + 1);
						}
						else
						{
							tmp_id = "";
							tmp_version = tmp;
						}
						apk_items_version[no] = tmp_version;
						apk_items_apkID[no] = tmp_id;
						Log.i(TAG, "version = " + apk_items_version[no]);
						newVerName[no].setText(apk_items_version[no]);
						newApkID[no].setText(apk_items_apkID[no]);
						apk_items[no] = result.getString("APP_NAME");
						pkg_items[no] = result.getString("PKG_NAME");
						apkNames[no].setText(apk_items[no]);
					}

					// refresh installed versions after the last item
					if (no == sdCardAppFileNum - 1)
					{
						renewalInstalledVersion();
					}
				}
				else
				{
					Log.i(TAG, "result equal NULL");
				}
			}
		}
	}

	class InstlBtnClickListener implements Button.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// startLogCount counts the start log written below; ShutDownBroadcastReceiver expects
			// startLogCount + installFinishedFileNum LOG_WRITE_FINISH broadcasts before it stops
			// vetoing a shutdown.
			startLogCount = 0;
			logWriterFinishCount = 0;

			// write log
			LogWriterUtil.writeFirmUpdateStartLog(con);
			startLogCount = 1;

			accessLogMap = new HashMap<String, AccessLog>();

			installFileNum = 0;
			installFinishedFileNum = 0;
			installedFileNumFailed = 0;
			installResultReceiveNum = 0;

			disableSelectButton();

			disableInstallButton();

			// SD install update
			for (int i = 0; i < sdCardAppFileNum; i++)
			{
				if (apk_items_check[i].isChecked())
				{
					installFileNum++;
					AccessLog firmupdateLog = new FirmUpdateLog();

					// Module name priority: moduleID, then "M_" plus the product id (e.g. "12345"
					// gives "M_12345"), then the package name cut to its last MAX_MODULE_ID_LENGTH
					// characters.
					if (apk_items_moduleID[i] != null && apk_items_moduleID[i].length() != 0)
					{
						firmupdateLog.setAccFairUpdateModuleName(apk_items_moduleID[i]);
					}
					else if (apk_items_productid[i] != null && apk_items_productid[i].length() > 0)
					{
						firmupdateLog.setAccFairUpdateModuleName("M_" + apk_items_productid[i]);
					}
					else
					{
						firmupdateLog.setAccFairUpdateModuleName((pkg_items[i].length() > MAX_MODULE_ID_LENGTH) ? pkg_items[i]
								.substring(pkg_items[i].length() - MAX_MODULE_ID_LENGTH) : pkg_items[i]);
					}

					firmupdateLog.setAccFairUpdateMode(is_item_installed[i] ? "sd-update" : "sd-add");

					// New part number: the apk id, else the product id; when both are empty, none
					// is set.
					if (!apk_items_apkID[i].equals(""))
					{
						firmupdateLog.setAccFairNewPartsNumber(apk_items_apkID[i]);
					}
					else if (apk_items_productid[i] != null && !apk_items_productid[i].equals(""))
					{
						firmupdateLog.setAccFairNewPartsNumber(apk_items_productid[i]);
					}

					firmupdateLog.setAccFairNewVersion(apk_items_version[i]);

					// For a first install, "none" is logged as both previous part number and
					// previous version.
					if (is_item_installed[i])
					{
						if (!apk_items_installed_apkID[i].equals(""))
						{
							firmupdateLog.setAccFairPrePartsNumber(apk_items_installed_apkID[i]);
						}
						else if (apk_items_productid[i] != null && !apk_items_productid[i].equals(""))
						{
							firmupdateLog.setAccFairPrePartsNumber(apk_items_productid[i]);
						}

						firmupdateLog.setAccFairPreVersion(apk_items_installed_version[i]);
					}
					else
					{
						firmupdateLog.setAccFairPrePartsNumber("none");
						firmupdateLog.setAccFairPreVersion("none");
					}

					// Keyed by package name, so two checked rows with the same package share the
					// later log.
					accessLogMap.put(pkg_items[i], firmupdateLog);
				}
			}

			if (installFileNum == 0)
			{
				enableSelectButton();
			}
			else
			{
				isInstalling = true;
				Log.i(TAG, "onClic():isInstalling true");

				StringBuffer differentFileName = new StringBuffer();
				boolean haveDifferent = false;

				if (installAppInfoMap != null)
				{
					installAppInfoMap.clear();
				}
				installAppInfoMap = new HashMap<String, CheetahApplicationInfo>();
				for (int i = 0; i < sdCardAppFileNum; i++)
				{
					if (apk_items_check[i].isChecked())
					{
						// Warns when the installed part number is non-empty and the new one is
						// empty or different, after each has one trailing uppercase letter
						// removed. Example: "D1234567A" installed and "D1234567B" new both become
						// "D1234567", so no warning; a new "D7654321B" triggers one.
						String temp_installed_apkID = getRealApkID(apk_items_installed_apkID[i]);
						String temp_apkID = getRealApkID(apk_items_apkID[i]);

						if ((temp_installed_apkID != null && !temp_installed_apkID.equals("")) && (temp_apkID == null || temp_apkID.equals(""))
								|| (temp_installed_apkID != null && !temp_installed_apkID.equals("") && !temp_installed_apkID.equals(temp_apkID)))
						{
							if (!haveDifferent)
							{
								differentFileName.append(getString(R.string.not_much_part_number) + "\n<<" + getString(R.string.detail) + ">>");
								haveDifferent = true;
							}
							differentFileName.append("\n" + apk_items[i]);
						}

						// Only rows with a product id (zip rows) get application info; plain apk
						// rows succeed without touching installAppInfoMap.
						if (apk_items_productid[i] != null)
						{
							String apkID = apk_items_productid[i];
							String title = apk_items_app_name[i];
							if (title == null)
							{
								title = apk_items[i];
							}
							String newVersion = apk_items_version[i];
							String piecemark = apk_items_apkID[i];
							String term = "TYPEJ_APPLICATION";
							String licenseUID = "";
							boolean isNeedActivate = apk_items_isNeedActivate[i];
							String moduleID = apk_items_moduleID[i];
							boolean isDalpFileSave = apk_items_DalpFileSave[i];
							String dalpFilePath = apk_items_DalpFilePath[i];
							// New entries start DEACTIVATED, with an empty license id and the
							// fixed term "TYPEJ_APPLICATION".
							CheetahApplicationInfo appInfo = new CheetahApplicationInfo(title, newVersion, piecemark, term, apkID, licenseUID,
									ApplicationInfoActivateState.DEACTIVATED, isNeedActivate, moduleID, isDalpFileSave, dalpFilePath);
							installAppInfoMap.put(apkID, appInfo);
						}
					}
				}

				if (haveDifferent)
				{
					AlertDialog.Builder alert = new AlertDialog.Builder(con);
					alert.setTitle("Alert");
					alert.setMessage(differentFileName);
					// "yes" proceeds with every checked row. "cancel" writes a single
					// INSTALL_ERROR log, sends none of the per-row logs, and restores the buttons.
					alert.setPositiveButton("yes", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							doInstall();
						}
					});
					alert.setNegativeButton("cancel", new DialogInterface.OnClickListener()
					{

						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							AccessLog firmupdateLog = new FirmUpdateLog();
							firmupdateLog.setAccFairResult("ng-other");
							firmupdateLog.setAccFairUpdateErrCode(ErrorCode.INSTALL_ERROR.getValue());

							Intent intent = new Intent(con, LogWriterIntentService.class);
							intent.putExtra("log", firmupdateLog);
							startService(intent);

							cancel();
						}
					});
					alert.setCancelable(false);
					alert.show();
				}
				else
				{
					doInstall();
				}
			}
		}

		/**
		 * Undoes the state the click set, so the user can change the selection and try again.
		 */
		private void cancel()
		{
			isInstalling = false;
			enableInstallButton();
			enableSelectButton();
		}

		/**
		 * The progress text starts at "0/N"; the result handlers update it as items finish, and
		 * resultView dismisses it.
		 */
		private void doInstall()
		{
			pd = new ProgressDialog(con);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setMessage(getString(R.string.installing_message) + " " + "0" + "/" + installFileNum);
			pd.setCancelable(false);
			pd.show();

			//run InstallerThread
			Thread installerThread = new InstallerThread();
			installerThread.start();
		}

		/**
		 * @param con_c
		 *            Context
		 */
		public void setContext(Context con_c)
		{
			con = con_c;
		}// end setContext

		/**
		 * Removes one trailing uppercase letter, which marks the kind: "ABC12X" gives "ABC12",
		 * "ABC123" is unchanged, and null or "" gives null.
		 */
		private String getRealApkID(String s)
		{
			if (s == null)
			{
				return null;
			}
			else if (s.length() > 0)
			{
				int len = s.length();
				if (len > 0)
				{
					char fc = s.charAt(len - 1);
					if ('A' <= fc && 'Z' >= fc)
					{
						// don't include kind id
						return s.substring(0, len - 1);
					}
					else
					{
						return s;
					}
				}
				else
				{
					return null;
				}
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * The LUI package first goes through LuiUpdateTask (start notification and possibly an
	 * uninstall); every other package is sent to install() directly.
	 */
	private void executeSDInstall(Intent intent)
	{
		String packageName = intent.getStringExtra(EXTRA_PKG_NAME);

		if (LUI_PACKAGE_NAME.equals(packageName))
		{
			LuiUpdateTask tasks = new LuiUpdateTask(intent);
			tasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			install(intent);
		}
	}

	/**
	 * Copies all extras of the prepared intent into a fresh INSTALL_FROM_SD broadcast. The result
	 * receiver is registered before sending, so the outcome cannot be missed.
	 */
	private void install(Intent intent)
	{
		Log.i(TAG, "install start");

		Intent mintent = new Intent(ACTION_INSTALL_FROM_SD);
		mintent.putExtras(intent.getExtras());

		if (null == installResultReceiver)
		{
			installResultReceiver = new InstallResultReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_INSTALL_RESULT);

			registerReceiver(installResultReceiver, filter);
		}

		sendBroadcast(mintent);
	}

	/**
	 * Runs from the reboot button of the result dialog. It enables the home and back keys, shows a
	 * toast and waits one second on the calling thread. It then sends the LUI-finish notification
	 * in the background, and only after that goes online, which in turn triggers the reboot
	 * broadcast.
	 */
	private void panelShutDown()
	{

		Log.i(TAG, "panelShutDown()");

		int ret = SPLoginWatchService.controlHomeKey(true);

		Log.i(TAG, "homekey true result = " + ret);

		Toast.makeText(con, "Install is end. Panel will be shut down.", Toast.LENGTH_LONG).show();

		// BACK button
		Intent mintent = new Intent(ACTION_FORCE_BACKBUTTON);
		mintent.putExtra(BACK_ENABLED, true);
		sendOrderedBroadcast(mintent, null, null, null, 0, null, null);

		// sleep 1 sec
		try
		{
			Thread.sleep(1000);
		}
		catch (InterruptedException e)
		{
			Log.e(TAG, "<InterruptedException>", e);
		}

		NotifyLuiUpdateFinishTask notifier = new NotifyLuiUpdateFinishTask()
		{
			@Override
			protected void onPostExecute(Void result)
			{
				aplOnline();
			}
		};
		notifier.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Tries up to five times, one second apart, to switch the application online, and stops once a
	 * request returned 0. Example: attempt 1 fails, attempt 2 returns 0 and clears offlinestate,
	 * and attempt 3 exits at the check. Once offlinestate is false, later calls exit at once.
	 */
	private void aplOnline()
	{
		AsyncTask<Void, Void, Void> tasks = new AsyncTask<Void, Void, Void>()
		{

			@Override
			protected Void doInBackground(Void... params)
			{

				for (int i = 0; i < 5; i++)
				{

					// check offlinestate
					synchronized (offlinestate_mutex)
					{
						if (offlinestate == false)
						{
							break;
						}
					}

					// if offlinestate == true send get aplOnline
					int mret = AppliOfflineUtil.doApliOffline2("online");

					// if request is success update offlinestate
					if (mret == 0)
					{
						synchronized (offlinestate_mutex)
						{
							offlinestate = false;
						}
					}

					// write log result code
					Log.i(TAG, "getApliOffline(online) ret:" + mret);

					// sleep 1 sec
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
						Log.e(TAG, "<InterruptedException>", e);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// The reboot is requested only once, and only when resultView offered a reboot;
				// after an all-failed run isReboot is false, so the activity just goes online.
				if (isPanelShutdownCalled == false)
				{
					if (isReboot == true)
					{
						Log.d(TAG, "aplOnline onPostExecute: isPanelShutdownCalled=" + isPanelShutdownCalled + ", isReboot=" + isReboot);
						panelShutDownCallback();
						isPanelShutdownCalled = true;
					}
				}
			}

		};

		tasks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}// end aplOnline

	/**
	 * Sends the reboot request with this package's name and type, then shows a spinner while the
	 * reboot happens.
	 */
	private void panelShutDownCallback()
	{
		Intent mintent = new Intent(INTENT_REBOOT);
		mintent.putExtra("APP_NAME", con.getPackageName());
		mintent.putExtra("REBOOT_TYPE", REBOOT_TYPE_REBOOT);
		sendBroadcast(mintent);
		gotoShutdown();
	}

	/**
	 * Writes the application info first, then counts every item without a reported outcome as
	 * failed. Example: a shutdown after 2 of 5 items succeeded gives failed = 3, so the
	 * partial-failure message with a reboot button is shown.
	 */
	private void resultView()
	{
		Log.i(TAG, "resultView()");

		// update installed app information
		updateAppInfo();

		if (installFinishedFileNum < installFileNum)
		{
			installedFileNumFailed += (installFileNum - installFinishedFileNum);
		}

		isReboot = false;

		// progressdialog dismiss
		pd.dismiss();

		AlertDialog.Builder alert = new AlertDialog.Builder(con);
		alert.setTitle(getString(R.string.install_result));
		alert.setCancelable(false);

		// When every item failed, no reboot is offered: the buttons are restored, the application
		// goes online and the LUI-finish notification is sent.
		if (installedFileNumFailed == installFileNum)
		{
			alert.setMessage(getString(R.string.failed_all_message) + "\n\n<<" + getString(R.string.detail) + ">>" + installResult);
			alert.setPositiveButton("OK", null);
			alert.show();
			installResult.delete(0, installResult.length());
			isReboot = false;

			enableSelectButton();

			enableInstallButton();

			// executes aplOnline online when installed all file is fail.
			aplOnline();
			// executes notifyLuiUpdate(1) when installed all file is fail.
			new NotifyLuiUpdateFinishTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else if (installedFileNumFailed > 0)
		{
			alert.setMessage(installedFileNumFailed + getString(R.string.failed_num_message) + "\n" + getString(R.string.reboot_message) + "\n\n<<"
					+ getString(R.string.detail) + ">>" + installResult);
			alert.setPositiveButton(R.string.button_reboot, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					panelShutDown();
				}
			});
			alert.show();
			installResult.delete(0, installResult.length());
			isReboot = true;
		}
		else
		{
			alert.setMessage(getString(R.string.succeed_all_message) + "\n" + getString(R.string.reboot_message) + "\n\n<<"
					+ getString(R.string.detail) + ">>" + installResult);
			alert.setPositiveButton(R.string.button_reboot, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					panelShutDown();
				}
			});
			alert.show();
			installResult.delete(0, installResult.length());

			isReboot = true;
		}

		// Only the all-failed case clears isInstalling here; the finish paths that call resultView
		// clear it themselves afterwards.
		if (installedFileNumFailed == installFileNum)
		{
			isInstalling = false;
			Log.i(TAG, "isInstalling =" + isInstalling);
		}
	}

	private void disableSelectButton()
	{
		allSelectBtn.setEnabled(false);
		allSelectBtn.setTextColor(Color.GRAY);
		allSelectWithoutSameBtn.setEnabled(false);
		allSelectWithoutSameBtn.setTextColor(Color.GRAY);
		resetCheckBtn.setEnabled(false);
		resetCheckBtn.setTextColor(Color.GRAY);
	}

	/**
	 * Has no effect while storage is unmounted or installing is blocked by the service flag file.
	 */
	private void enableSelectButton()
	{
		if (sdMount && ableInstall)
		{
			allSelectBtn.setEnabled(true);
			allSelectBtn.setTextColor(Color.BLACK);
			allSelectWithoutSameBtn.setEnabled(true);
			allSelectWithoutSameBtn.setTextColor(Color.BLACK);
			resetCheckBtn.setEnabled(true);
			resetCheckBtn.setTextColor(Color.BLACK);
		}
	}

	private void disableInstallButton()
	{
		instalBtn.setEnabled(false);
		instalBtn.setTextColor(Color.GRAY);
	}

	private void enableInstallButton()
	{
		if (sdMount && ableInstall)
		{
			instalBtn.setEnabled(true);
			instalBtn.setTextColor(Color.BLACK);
		}
	}

	private void gotoShutdown()
	{
		ProgressDialog progressDialog = new ProgressDialog(AppViewInstaller.this);
		progressDialog.setMessage(getString(R.string.reboot_message));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();
	}

	class LuiUpdateTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * Holds the install intent until the LUI steps finish, then hands it to install().
		 */
		Intent receiveIntent = null;
		String packageName = null;
		UninstallResultReceiver mUninstallResultReceiver = null;

		LuiUpdateTask(Intent data)
		{
			receiveIntent = data;
			packageName = receiveIntent.getStringExtra(EXTRA_PKG_NAME);
		}

		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean result = false;
			int retry_count = 0;

			// Makes up to five start-notification attempts, without any pause between them; the
			// result is false only if all five threw.
			if (LUI_PACKAGE_NAME.equals(packageName))
			{
				// notify lui update start
				while (retry_count < 5)
				{
					CatsClient client = new CatsClient(30000);
					try
					{
						Log.i(TAG, "LegacyUI Update Start. count[" + retry_count + "]");
						client.notifyLuiUpdate(LUI_UPDATE_START);
						result = true;
						break;
					}
					catch (Exception e)
					{
						retry_count++;
					}
				}// end while

				if (retry_count == 5)
				{
					result = false;
				}
			}
			else
			{
				// do nothing
				result = true;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			// If the recorded application info lists the LUI package and it does not run with the
			// system uid, it is uninstalled first; otherwise it is installed over the existing
			// one.
			if (result)
			{
				if (isLuiInstalled() && !LegacyUIUpdateUtil.isLuiUidSystem(getApplicationContext()))
				{
					unInstallLui();
				}
				else
				{
					install();
				}
			}
			else
			{
				// A failed start notification finishes the item the same way as an arbitration
				// failure: a SYSTEM_ERROR log, a result line, counter updates and waking the
				// installer thread.
				AccessLog firmupdateLog = accessLogMap.get(packageName);
				firmupdateLog.setAccFairResult("ng-other");
				firmupdateLog.setAccFairUpdateErrCode(ErrorCode.SYSTEM_ERROR.getValue());

				Intent logwriterintent = new Intent(con, LogWriterIntentService.class);
				logwriterintent.putExtra("log", firmupdateLog);
				startService(logwriterintent);

				// Error Result.
				String productId = receiveIntent.getExtras().getString("PRODUCT_ID");
				String apkName = receiveIntent.getExtras().getString("APK_NAME");
				Log.i(TAG, "InstallResultReceiver:productid : " + productId);
				installResult.append("\n" + apkName + ":" + getString(R.string.failed) + "("
						+ ErrorCode.SYSTEM_ERROR.getNumber() + ")");
				if (installAppInfoMap.containsKey(productId))
				{
					installAppInfoMap.remove(productId);
				}
				installFinishedFileNum++;
				installedFileNumFailed++;
				installResultReceiveNum++;

				if (installFinishedFileNum == installFileNum)
				{
					// all install finish
					resultView();
					isInstalling = false;
					Log.i(TAG, "isInstalling =" + isInstalling);
				}
				else
				{
					pd.setMessage(getString(R.string.finished_message) + " " + installFinishedFileNum + "/" + installFileNum);
				}

				// Without this notify, InstallerThread would stay blocked in wait() and never
				// reach the next checked row.
				synchronized (installerMutex)
				{
					installerMutex.notifyAll();
				}// end synchronized

				if (machineShutDown)
				{
					resultView();
				}
			}
		}

		/**
		 * Checks the recorded application info, not the package manager.
		 */
		private boolean isLuiInstalled()
		{
			boolean isLuiInstalled = false;
			if (null == installedAppInfoMap)
			{
				return isLuiInstalled;
			}
			for (CheetahApplicationInfo value : installedAppInfoMap.values())
			{
				if (null != value && LUI_PACKAGE_NAME.equals(value.getPackageName()))
				{
					isLuiInstalled = true;
					break;
				}
			}
			return isLuiInstalled;
		}

		/**
		 * The ordered uninstall's own result receiver only logs how many packages were accepted;
		 * the install continues from UninstallResultReceiver once REMOTE_UNINSTALL_RESULT arrives.
		 */
		private void unInstallLui()
		{
			Log.i(TAG, "unInstallLui() start");
			Intent intent = LegacyUIUpdateUtil.createLuiUninstallIntent();
			UninstallReceiver uninstallreceiver = new UninstallReceiver();

			mUninstallResultReceiver = new UninstallResultReceiver();

			IntentFilter iFilter = new IntentFilter("com.android.packageinstaller.REMOTE_UNINSTALL_RESULT");

			registerReceiver(mUninstallResultReceiver, iFilter);

			sendOrderedBroadcast(intent, null, uninstallreceiver, null, 0, null, null);
		}

		private void install()
		{
			AppViewInstaller.this.install(receiveIntent);
		}

		private class UninstallResultReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.i(TAG, "UninstallResultReceiver onReceive()");
				Bundle result = intent.getExtras();

				if (null == result)
				{
					Log.e(TAG, "lui uninstall failed. result == null");
				}
				else
				{
					String uninstallResult = result.getString(EXTRA_UNINSTALL_RESULT_KEY, UNINSTALL_RESULT_FAILED);

					if (UNINSTALL_RESULT_SUCCESS.equals(uninstallResult))
					{
						removeFromInstalledAppInfo();
					}
					else
					{
						Log.e(TAG, "lui uninstall failed. result = " + uninstallResult);
					}
				}

				// The install proceeds whether or not the uninstall succeeded.
				unregistUninstallReceiver();
				install();
			}

			/**
			 * Finds the row whose SD archive is the LUI package and drops that product id from
			 * installedAppInfoMap, so updateAppInfo later adds a fresh entry instead of modifying
			 * the removed one.
			 */
			private void removeFromInstalledAppInfo()
			{
				PackageManager pm = getPackageManager();
				PackageInfo packageInfo;

				for (int i = 0; i < apk_items_productid.length; i++)
				{
					packageInfo = pm.getPackageArchiveInfo(apk_items_file[i].getPath(), PackageManager.GET_META_DATA);
					if (null != packageInfo && LUI_PACKAGE_NAME.equals(packageInfo.packageName))
					{
						installedAppInfoMap.remove(apk_items_productid[i]);
						break;
					}
				}
			}

			private void unregistUninstallReceiver()
			{
				if (null != mUninstallResultReceiver)
				{
					unregisterReceiver(mUninstallResultReceiver);
					mUninstallResultReceiver = null;
				}
			}
		}

		private class UninstallReceiver extends BroadcastReceiver
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// get Extra
				Bundle result = intent.getExtras();
				if (null != result)
				{
					// get result code
					int num = result.getInt("REQ_ACCEPTED_PKG_NUM", 0);

					Log.i(TAG, "UninstRcv num:" + String.valueOf(num));
				}
				else
				{
					// get result failed
					Log.w(TAG, "UninstRcv: result is null");
				}
			}
		}
	}

	/**
	 * Receives the Adjuster's outcome for an update install. RESULT true installs directly; false
	 * asks the user, where "yes" installs anyway and "no" records an arbitration failure.
	 */
	private class ArbitationResultReceiver extends BroadcastReceiver
	{

		private Intent receiveIntent = null;

		/**
		 * Finishes the item as failed: logs ARBITRATION_FAILURE, adds a result line, drops the
		 * product id, advances the counters and wakes InstallerThread.
		 */
		public void errorPostProcessing()
		{

			if (receiveIntent != null)
			{
				String apkName = receiveIntent.getStringExtra("APK_NAME");
				if (apkName == null)
				{
					apkName = "noname";
				}

				AccessLog firmupdateLog = accessLogMap.get(receiveIntent.getStringExtra(EXTRA_PKG_NAME));
				firmupdateLog.setAccFairResult("ng-other");
				firmupdateLog.setAccFairUpdateErrCode(ErrorCode.ARBITRATION_FAILURE.getValue());

				Intent intent = new Intent(con, LogWriterIntentService.class);
				intent.putExtra("log", firmupdateLog);
				startService(intent);

				// Error Result.
				String productId = receiveIntent.getStringExtra("PRODUCT_ID");
				Log.d(TAG, "ArbitationResultReceiver:productid : " + productId);
				installResult.append("\n" + apkName + ":" + getString(R.string.failed) + "("
						+ ErrorCode.ARBITRATION_FAILURE.getNumber() + ")");
				if (installAppInfoMap.containsKey(productId))
				{
					installAppInfoMap.remove(productId);
				}
			}
			else
			{
				Log.i(TAG, "[ERROR] receiveIntent is invalid");
			}

			installFinishedFileNum++;
			installedFileNumFailed++;
			installResultReceiveNum++;
			if (installFinishedFileNum == installFileNum)
			{
				// all install finish
				resultView();
				isInstalling = false;
				Log.i(TAG, "isInstalling =" + isInstalling);
			}
			else
			{
				pd.setMessage(getString(R.string.finished_message) + " " + installFinishedFileNum + "/" + installFileNum);
			}

			synchronized (installerMutex)
			{
				installerMutex.notifyAll();
			}// end synchronized

			if (machineShutDown)
			{
				resultView();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The arbitration for this item is over, so the reference to its Adjuster is dropped.
			adjuster = null;
			receiveIntent = intent;
			Log.i(TAG, "onReceive");
			boolean result = intent.getBooleanExtra("RESULT", false);
			if (!result)
			{
				// start install?
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(con);
				String apkName = receiveIntent.getStringExtra("APK_NAME");
				if (apkName == null)
				{
					apkName = "noname";
				}
				alertDialogBuilder.setTitle(apkName);

				alertDialogBuilder.setMessage(R.string.update_confirm_dialog_message);
				alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();
						executeSDInstall(receiveIntent);
					}
				});
				alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.dismiss();

						errorPostProcessing();
					}
				});
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.setCancelable(false);
				alertDialog.show();
			}
			else
			{
				executeSDInstall(receiveIntent);
			}
		}
	}

	// --------------------------------------------------------------------------
	// local class
	// --------------------------------------------------------------------------

	private class InstallerThread extends Thread
	{
		/**
		 * The constructor runs on the creating UI thread, so the system configuration is
		 * initialized before run() reads the machine type.
		 */
		public InstallerThread()
		{
			SystemConfiguration.getInstance().initSysConfig(getApplicationContext());
		}

		@Override
		public void run()
		{
			super.run();

			PackageManager pm = getPackageManager();
			SystemConfiguration.MachineType type = SystemConfiguration.getInstance().getMachineType();

			// Each checked row is handled while holding installerMutex. The update and new-install
			// branches wait on it, which releases the lock until a result handler calls notifyAll;
			// the validation-failure branch does not wait.
			for (int i = 0; i < sdCardAppFileNum; i++)
			{
				synchronized (installerMutex)
				{
					// install checked items only, and none once the machine is shutting down
					if (apk_items_check[i].isChecked() && machineShutDown == false)
					{
						//preprocess install
						mInstallFileList[apk_items_file_no[i]].preprocess();

						Log.d(TAG, "apk_items_installed_version[i]:" + apk_items_installed_version[i]);
						Log.d(TAG, "apk_items_installed_apkID[i]:" + apk_items_installed_apkID[i]);
						Log.d(TAG, "apk_items_version[i]:" + apk_items_version[i]);
						Log.d(TAG, "apk_items_apkID[i]:" + apk_items_apkID[i]);
						Log.d(TAG, "apk_items_productid[i]:" + apk_items_productid[i]);

						Log.d(TAG, "apk_items_installed_version[i]:" + apk_items_installed_version[i] + "apk_items_version[i]=" + apk_items_version[i]);

							// start install
							Intent intent = new Intent(ACTION_INSTALL_FROM_SD);

							Uri uri = Uri.fromFile(apk_items_file[i]);
							Log.i(TAG, "Install:main  Uri:" + uri.toString());
							intent.putExtra("INSTALL_APP_URI", uri);

							intent.putExtra("APK_NAME", apk_items[i]);
							intent.putExtra("PRODUCT_ID", apk_items_productid[i]);
							intent.putExtra("APK_ID", apk_items_apkID[i]);
							intent.putExtra("FILE_PATH", apk_items_file[i]);

							Log.d(TAG, "is item installed" + is_item_installed[i] + "," + apk_items[i]);

							boolean isValidationError = false;

							// check if has HDD
							boolean needHdd = DALPInfoUtil.isNeedHdd(mDalpFileList[apk_items_file_no[i]]);
							SystemConfiguration.HddConnectState hddConnectState = SystemConfiguration.getInstance().getHddConnectState();
							UIReturnCode.DependencyCheckErrorDetail errDetail = UIReturnCode.DependencyCheckErrorDetail.LimitFuncError;
							ErrorCode errorCode = ErrorCode.DEPENDENCY_CHECK_FAIL;

							// get requiredFunction
							PackageInfo packageInfo = pm.getPackageArchiveInfo(apk_items_file[i].getPath(), PackageManager.GET_META_DATA);
							Bundle bundle = (null != packageInfo) ? packageInfo.applicationInfo.metaData : null;

							String requiredFunction = null;
							if (null != bundle)
							{
								requiredFunction = bundle.getString(METADATA_REQUIRED_FUNCTION);
							}

							// validation check of the package file
							if (null == packageInfo)
							{
								isValidationError = true;
								errorCode = ErrorCode.ILLEGAL_FILE;
							}
							// check print only
							else if (SystemConfiguration.MachineType.LP.equals(type) && !LimitFunctionUtil.isInstallablePrintOnlyMachine(requiredFunction))
							{
								isValidationError = true;
								errDetail = UIReturnCode.DependencyCheckErrorDetail.LimitFuncError;
								errorCode = ErrorCode.DEPENDENCY_CHECK_FAIL;
							}
							// check if it can be run
							else if (!InstallValidationCheck.getInstance().isValidApplication(packageInfo))
							{
								isValidationError = true;
								errDetail = UIReturnCode.DependencyCheckErrorDetail.InvalidMachineModelError;
								errorCode = ErrorCode.DEPENDENCY_CHECK_FAIL;
							}
							// HDD connection check
							else if (needHdd && hddConnectState.equals(SystemConfiguration.HddConnectState.DISCONNECTED))
							{
								isValidationError = true;
								errDetail = UIReturnCode.DependencyCheckErrorDetail.HddError;
								errorCode = ErrorCode.GW_HDD_NOT_AVAILABLE;
							}
							// validation check of versionName
							else if (packageInfo.versionName == null)
							{
								isValidationError = true;
								errorCode = ErrorCode.ILLEGAL_FILE;
							}

							// A rejected row is finished on this thread without any broadcast;
							// only the view update is posted to the main handler.
							if(isValidationError)
							{
								// Error Result.
								AccessLog firmupdateLog = accessLogMap.get(pkg_items[i]);
								firmupdateLog.setAccFairResult("ng-other");
								firmupdateLog.setAccFairUpdateErrCode(errorCode.getValue());

								Intent intentLog = new Intent(con, LogWriterIntentService.class);
								intentLog.putExtra("log", firmupdateLog);
								startService(intentLog);

								Log.i(TAG, "InstallResultReceiver:productid : " + apk_items_productid[i]);

								installResult.append("\n" + apk_items[i] + ":" + getString(R.string.failed) + "("
										+ UIReturnCode.convertToUiReturnCode(errorCode, errDetail) + ")");
								if (installAppInfoMap.containsKey(apk_items_productid[i]))
								{
									installAppInfoMap.remove(apk_items_productid[i]);
								}

								installFinishedFileNum++;
								installedFileNumFailed++;
								installResultReceiveNum++;
								// A copy of the count is taken so the posted runnable compares the
								// value from this moment, not one changed by later rows.
								final int finishedFileNum = installFinishedFileNum;

								// update view
								mHandler.post(new Runnable()
								{
									public void run()
									{
										if (finishedFileNum == installFileNum)
										{
											// all install finish
											resultView();
											isInstalling = false;
											Log.i(TAG, "isInstalling =" + isInstalling);
										}
										else
										{
											pd.setMessage(getString(R.string.finished_message) + " " + finishedFileNum + "/" + installFileNum);
										}

										if (machineShutDown)
										{
											resultView();
										}
									}// end run
								});
							}
							else if (is_item_installed[i])
							{
							// Update Install
							Log.i(TAG, "Update " + pkg_items[i]);
							intent.putExtra(EXTRA_PKG_NAME, pkg_items[i]);
							intent.putExtra("MODE", 0);

							if (null == resultReceiver)
							{
								Log.i(TAG, "registerReceiver");
								resultReceiver = new ArbitationResultReceiver();
								IntentFilter filter = new IntentFilter();
								filter.addAction("jp.co.velralio.advop.installer.local.ARBITATION_FINISH");
								LocalBroadcastManager.getInstance(con).registerReceiver(resultReceiver, filter);
							}
							adjuster = new Adjuster(getApplicationContext(), intent);
							adjuster.start();

							try
							{
								installerMutex.wait();
							}
							catch (InterruptedException e)
							{
								Log.e(TAG, "<InterruptedException>", e);
							}
						}
						else
						{
							// new Install
							executeSDInstall(intent);
							try
							{
								installerMutex.wait();
							}
							catch (InterruptedException e)
							{
								Log.e(TAG, "<InterruptedException>", e);
							}
						}
					}// end if
				}// end synchronized
			}// end for
		}// end run
	}// end class

	/**
	 * InstallResultReceiver
	 */
	class InstallResultReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			// The broadcast's work is moved to the main looper, because it updates dialogs and
			// shared counters also used by main-thread handlers.
			Handler mHandler = new Handler(Looper.getMainLooper());
			mHandler.post(new Runnable()
			{
				public void run()
				{
					processInstallResult(context, intent);
				}
			});
		}

		private void processInstallResult(final Context context, final Intent intent)
		{
			final int ret = intent.getIntExtra(INSTALL_RESULT_CODE, 1);
			String pPack = intent.getStringExtra(EXTRA_PKG_NAME);
			Log.d(TAG, "InstallResultReceiver PKG_NAME=" + pPack);
			if (pPack == null) {
				pPack = "none";
			}
			final String pkgName = pPack;
			// A package whose metadata names a language is expanded as a language pack first; its
			// result is recorded only after the expansion completes.
			String lang = MetaDataUtils.getLanguageFromMetaData(context, pkgName);
			if (lang != null && !lang.isEmpty()) {
				//language package
				LanguagePack langPack = new LanguagePack(pkgName, lang, context);
				expandLangPack(ret, pkgName, langPack);
			}
			else
			{
				recordInstallResult(ret, pkgName);
			}
		}

		private void expandLangPack(final int ret, final String pkgName, LanguagePack langPack)
		{
			ExpandLanguageModuleTask task = new ExpandLanguageModuleTask() {
				public void onCompleteExpandLanguagePack() {
					recordInstallResult(ret, pkgName);
				}
			};
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, langPack);
		}

		/**
		 * Finishes one reported install. If pkgName matches no row, the name stays "noname" and
		 * the product id "none"; a successful code then fails the application-info lookup and is
		 * logged as UIInternalError.
		 */
		private void recordInstallResult(final int ret, final String pkgName)
		{
			String pkgInst = "noname";
			String pdName = "none";
			String pName = null;
			AccessLog firmupdateLog = accessLogMap.get(pkgName);
			if (firmupdateLog == null)
			{
				firmupdateLog = new FirmUpdateLog();
			}
			File installerFile = null;
			// pkg_items has one spare slot at the end, so the loop stops before it.
			for (int i = 0; i < pkg_items.length - 1; i++)
			{
				if (pkg_items[i].equals(pkgName))
				{
					pkgInst = apk_items[i];
					pdName = apk_items_productid[i];
					installerFile = apk_items_file[i];
					pName = apk_items_apkID[i];
					break;
				}
			}
			installFinishedFileNum++;

			Log.i(TAG, "InstallResultReceiver ret=" + ret);
			Log.i(TAG, "InstallResultReceiver:productid : " + pdName);
			switch (ret)
			{
				// install succeeded
				case 1:
					// On success with a product id, the app info entry is completed with the
					// archive's package name and piecemark. A zip with several apps searches its
					// sub-list by application name. An IOException maps to AppInfoFileAccessError,
					// and any other throwable to UIInternalError.
					if (pdName != null)
					{
						if (!installSuccessAppIds.contains(pdName))
						{
							installSuccessAppIds.add(pdName);
						}

						UIReturnCode errorReturnCode = UIReturnCode.UIInternalError;
						try
						{
							if (installAppInfoMap.containsKey(pdName))
							{
								CheetahApplicationInfo activationTargetAppInfo = installAppInfoMap.get(pdName);
								CheetahApplicationInfo targetPackageAppInfo = null;
								if (activationTargetAppInfo.getApplicationInfoList() != null	&&	activationTargetAppInfo.getApplicationInfoList().size() > 0	) {
									for (CheetahApplicationInfo appInfo : activationTargetAppInfo.getApplicationInfoList())
									{
										if (appInfo.getApplicationName().equals(pkgInst))
										{
											targetPackageAppInfo = appInfo;
											break;
										}
									}
								} else {
									targetPackageAppInfo = activationTargetAppInfo;
								}
								if (targetPackageAppInfo == null)
								{
									throw new Exception("package is not found.");
								}

								PackageManager pm1 = getPackageManager();
								PackageInfo packageInfo = pm1.getPackageArchiveInfo(installerFile.getPath(), PackageManager.GET_META_DATA);
								targetPackageAppInfo.setPackageName(packageInfo.packageName);
								if (pName != null)
								{
									targetPackageAppInfo.setPiecemark(pName);
								}
								else
								{
									targetPackageAppInfo.setPiecemark("");
								}
							}
							else
							{
								throw new Exception("app info is not found.");
							}
							errorReturnCode = UIReturnCode.Success;
						}
						catch (IOException e)
						{
							Log.e(TAG, "activation + <IOException>", e);
							errorReturnCode = UIReturnCode.AppInfoFileAccessError;
						}
						catch (Throwable e)
						{
							Log.e(TAG, "activation + <Exception>", e);
							errorReturnCode = UIReturnCode.UIInternalError;
						}

						String resultStr = "";
						switch (errorReturnCode)
						{
							case Success:
								resultStr = getString(R.string.inst_srv_success);
								firmupdateLog.setAccFairResult("success");
								installResult.append("\n" + pkgInst + ":" + resultStr);
								break;
							default:
								resultStr = errorReturnCode.getValue();
								firmupdateLog.setAccFairResult("ng-other");
								firmupdateLog.setAccFairUpdateErrCode(ErrorCode.convServInstUiErrorCode(errorReturnCode));
								installResult.append("\n" + pkgInst + ":" + getString(R.string.inst_srv_error) + "(" + resultStr + ")");
								break;
						}
					}
					else
					{
						firmupdateLog.setAccFairResult("success");
						installResult.append("\n" + pkgInst + ":" + getString(R.string.inst_srv_success));
					}
					break;

				// The package installer's code is converted twice: once to the log error code and
				// once to the number shown in the result line.
				default:
					Log.d(TAG, "Install ResultCode = " + ret);
					firmupdateLog.setAccFairResult("ng-other");
					String errCode = ErrorCode.convPkgInstErrorCode(ret).getValue();
					firmupdateLog.setAccFairUpdateErrCode(errCode);
					installedFileNumFailed++;
					installResultReceiveNum++;
					installResult.append("\n" + pkgInst + ":" + getString(R.string.failed) + "(" + ErrorCode.convPkgInstErrorCode(ret).getNumber()
							+ ")");
					if (installAppInfoMap.containsKey(pdName))
					{
						installAppInfoMap.remove(pdName);
					}
					break;
			}

			// Every outcome sends its log, which later produces one of the LOG_WRITE_FINISH counts
			// the shutdown veto waits for.
			Intent intent = new Intent(con, LogWriterIntentService.class);
			intent.putExtra("log", firmupdateLog);
			startService(intent);

			// After the last item, the result dialog is shown and the install receiver is
			// released; install() registers a new one for the next run.
			if (installFinishedFileNum == installFileNum)
			{
				// all install finish
				resultView();
				isInstalling = false;
				Log.i(TAG, "isInstalling =" + isInstalling);

				if (null != installResultReceiver)
				{
					unregisterReceiver(installResultReceiver);
					installResultReceiver = null;
				}
			}
			else
			{
				pd.setMessage(getString(R.string.finished_message) + " " + installFinishedFileNum + "/" + installFileNum);
			}

			// Lets InstallerThread move on to the next checked row.
			synchronized (installerMutex)
			{
				installerMutex.notifyAll();
			}// end synchronized

			if (machineShutDown)
			{
				resultView();
			}
		}
	}// end class

	/**
	 * Update App Info when Install Finished 
	 */
	private void updateAppInfo()
	{
		try
		{
			{
				for (String id : installSuccessAppIds)
				{

					if (null != installedAppInfoMap && installedAppInfoMap.containsKey(id))
					{
						Log.i(TAG, "modify app info:" + id);
						appInfoDoc.modifyCheetahApplicationInfo(installAppInfoMap.get(id));	// modify cheetahappinfo
					}
					else
					{
						Log.i(TAG, "add app info:" + id);
						appInfoDoc.addCheetahApplicationInfo(installAppInfoMap.get(id));
					}
				}

				// notify application status change
				ApplicationStatusChangeNotifierUtil.sendNotifyStateChangedBroadcast(ApplicationStatusChangeNotifierUtil.ActionType.INSTALL,
						ApplicationStatusChangeNotifierUtil.RebootType.PANEL, installSuccessAppIds, this);

				Log.d(TAG, "get appinfo");
				if (null != installedAppInfoMap)
				{
					installedAppInfoMap.clear();
				}
				Log.d(TAG, "clear");
				installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
			}
		}
		catch (IOException e)
		{
			Log.e(TAG, "<IOException>", e);
		}
		catch (Exception e)
		{
			Log.e(TAG, "<Exception>", e);
		}
	}

	/**
	 * Disables the buttons, marks the machine as shutting down, restores the home and back keys
	 * and goes online. For SUPPRESS_ASK it vetoes the shutdown by putting false under this
	 * package's name in the ordered broadcast's result extras.
	 */
	public class ShutDownBroadcastReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			disableSelectButton();
			disableInstallButton();

			machineShutDown = true;
			Log.i(TAG, "Received :" + intent.getAction());
			Log.i(TAG, "Received+ machineShutDown. now Installing is " + isInstalling);
			// homekey true
			int ret = SPLoginWatchService.controlHomeKey(true);
			Log.i(TAG, "homekey true result = " + ret);

			// BACK button
			Intent mintent = new Intent(ACTION_FORCE_BACKBUTTON);
			mintent.putExtra(BACK_ENABLED, true);
			context.sendOrderedBroadcast(mintent, null, null, null, 0, null, null);

			// get aplOnline
			aplOnline();

			if (intent.getAction().equals("jp.co.velralio.advop.monitorservice.SUPPRESS_ASK"))
			{
				if (isInstalling)
				{
					// Cancel Reboot
					Bundle result = getResultExtras(false);
					if (null != result)
					{
						result.putBoolean(getPackageName(), false);
					}
				}
				else if(logWriterFinishCount != startLogCount + installFinishedFileNum)
				{
					Log.d(TAG, "LogWriterIntentService processing");
					// Cancel Reboot
					Bundle result = getResultExtras(false);
					if (null != result)
					{
						result.putBoolean(getPackageName(), false);
					}
				}
			}
		}

	}

	private class LogWriterResultReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			logWriterFinishCount++;
			Log.i(TAG, "LogWriteCount(" + logWriterFinishCount + "/" + (startLogCount + installFinishedFileNum) + ")");
		}
	}

	/**
	 * Created during activity construction on the main thread, so the runnables InstallerThread
	 * posts run on the UI thread.
	 */
	private final Handler mHandler = new Handler();
	private int startLogCount = 0;
	private int logWriterFinishCount = 0;

	/**
	 * Makes up to five finish-notification attempts with a one-second pause after each failure
	 * except the last; failing every attempt is only logged.
	 */
	class NotifyLuiUpdateFinishTask extends AsyncTask<Void, Void, Void>
	{
		final int RETRY_MAX_COUNT = 5;

		@Override
		protected Void doInBackground(Void... params)
		{
			int retry_count = 0;

			// notify lui update finish
			while (retry_count < RETRY_MAX_COUNT)
			{
				CatsClient client = new CatsClient(30000);
				try
				{
					client.notifyLuiUpdate(LUI_UPDATE_FINISH);
					Log.i(TAG, "LegacyUI Update Finish.");
					break;
				}
				catch (Exception e)
				{
					retry_count++;
					if (retry_count != RETRY_MAX_COUNT)
					{
						try
						{
							Thread.sleep(1 * 1000);
						}
						catch (InterruptedException e1)
						{
							Log.e(TAG, "<InterruptedException>", e1);
						}// end try sleep
					}// end if
				}// end try notify
			}// end while

			if (retry_count == RETRY_MAX_COUNT)
			{
				Log.i(TAG, "notifyLuiUpdate()\u3000fail.");
			}

			return null;
		}// end doInbackground
	}// end class
}// end class
