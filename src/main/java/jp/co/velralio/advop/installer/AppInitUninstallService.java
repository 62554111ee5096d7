/*
 * Runs one initialization request that arrives as an intent carrying a request bundle. The service
 * parses option flags from the bundle's data string, records that string, shows a dialog and
 * fetches the machine type, destination and PnP model through CatsClient on a worker thread. On
 * the main thread it then removes the matching installed packages through an ordered
 * remote-uninstall broadcast, asks the launcher to reset its layout, and updates the OEM flag
 * file. It ends by answering the requester, unless the request turns replies off, and stopping
 * itself. While the work runs, a shutdown suppress ask is refused so the device is not powered off
 * midway.
 */
package jp.co.velralio.advop.installer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.cats.CatsClient;

/**
 * Started service only: every step is driven by onStartCommand and by the broadcast receivers it
 * registers, and each path ends in sendResult, which stops the service.
 */
public class AppInitUninstallService extends Service {

	private final static String TAG = "InitUninstSrv";

	// 結果
	public static final int RESULT_LAUNCHER_SUCCESS = 0;
	/**
	 * Values the launcher puts in EXTRA_RESULT; isInitialized counts only RESULT_LAUNCHER_SUCCESS
	 * as success, and a missing extra is read as RESULT_LAUNCHER_FAIL.
	 */
	public static final int RESULT_LAUNCHER_FAIL = 1;

	// zooアプリのOEMフラグファイル保存先
	public static final String OEM_FLAG_FILEPATH = new StringBuilder()
			.append(File.separator).append("ricoh")
			.append(File.separator).append("installer")
			.append(File.separator).append("OEM").toString();

	// 機器の種別
	public static final int TYPE_MFP = 0;
	/**
	 * This class compares only against TYPE_MFP: the config log prints MFP for it and LP for any
	 * other value.
	 */
	public static final int TYPE_LP = 1;

	// 仕様
	public static final int DEST_DOM = 0;
	/**
	 * This class logs and forwards the destination value as fetched without comparing it with
	 * these codes.
	 */
	public static final int DEST_NA = 1;
	public static final int DEST_EU = 2;
	public static final int DEST_CH = 3;
	public static final int DEST_TW = 4;
	public static final int DEST_ASIA = 5;

	/** Launcherに通知するIntentのEXTRA：機械仕向 */
	public static final String EXTRA_DESTINATION="machine_destination";

	/** Launcherに通知するIntentのEXTRA：機械種別 */
	public static final String EXTRA_TYPE="machine_type";

	/** Launcherに通知するIntentのEXTRA：PnPモデル文字列 */
	public static final String EXTRA_PNP="pnp_model";

	/** Launcherに通知するIntentのEXTRA：Wide対応か否か */
	public static final String EXTRA_ISWIDE="is_wide";

	/** Launcherに通知するIntentのEXTRA：OEM対応か否か */
	public static final String EXTRA_IS_OEM="is_oem";

	/** Launcherに通知するIntentのEXTRA：AppSite対応か否か */
	public static final String EXTRA_APP_SITE="app_site";

	/** HasSmartApp を定義 */
	public static final String EXTRA_HASSMARTAPP="smart_app";

	/** LauncherからもらったIntentのEXTRA:初期化結果 */
	public static final String EXTRA_RESULT="result";

	/**
	 * Extras of the remote uninstall exchange: the request carries the package list, and the
	 * result carries a string that UninstallResultReceiver maps to an error code.
	 */
	private static final String EXTRA_UNINSTALL_RESULT = "UNINSTALL_RESULT";
	private static final String EXTRA_TARGET_PACKAGE_NAME_LIST = "TARGET_PACKAGE_NAME_LIST";

	//アンインストール状態結果
	private static final int NOT_ACCEPTED = -1;
	/**
	 * NOT_ACCEPTED is matched against the ordered broadcast's final result code; ONE_OR_MORE and
	 * NONE are stored when the uninstall result string names them, and any nonzero code makes the
	 * uninstall step fail.
	 */
	private static final int ONE_OR_MORE = -2;
	private static final int NONE = -3;

	/** Intent: zooアプリ再起動 */
	public static final String INTENT_INIT_LAUNCHER_CONFIG = "com.android.launcher.action.INITIALIZE_LAYOUT";
	/** Intent: アンイントール要求 */
	private static final String INTENT_REQ_REMOTE_UNINSTALL = "com.android.packageinstaller.REQ_REMOTE_UNINSTALL";
	/** Intent: zooアプリ再起動結果 */
	public static final String INTENT_INIT_LAUNCHER_CONFIG_RESULT = "com.android.launcher.action.INITIALIZE_LAYOUT_RESULT";
	/** Intent: アンイントール結果 */
	private static final String INTENT_REMOTE_UNINSTALL_RESULT = "com.android.packageinstaller.REMOTE_UNINSTALL_RESULT";

	//cats
	private static final String INTENT_EXTRA_KEY_SP_COMMAND_REQ = "sp_command_req";
	/**
	 * Keys of the request bundle; all of them except reply are echoed back unchanged in the
	 * answer.
	 */
	private static final String KEY_KIND = "kind";
	private static final String KEY_REQID = "reqid";
	private static final String KEY_SPNO = "spno";
	private static final String KEY_SPSUBNO = "spsubno";
	private static final String KEY_REPLY = "reply";
	private static final String KEY_DATA = "data";
	/**
	 * Only VAL_REPLY_OFF is tested; any other reply value makes sendResult and sendBusyResult send
	 * an answer.
	 */
	private static final int VAL_REPLY_OFF = 0;
	private static final int VAL_REPLY_ON = 1;
	//cats

	private final Handler handler = new Handler();
	/**
	 * Raised only after the data string is recorded and cleared only in onDestroy, so it spans one
	 * whole request up to stopSelf.
	 */
	private boolean initUninstallStarted = false;				//初期化中フラグ
	private BroadcastReceiver systemModeAskBroadcastReceiver = new SystemModeAskBroadcastReceiver();
	/**
	 * Set by SuppressAskBroadcastReceiver once an ask came while no work ran; nothing here clears
	 * it, so every later start fails at once in startInitUninstall.
	 */
	private volatile boolean shutdownOkAnswered = false;		//シャットダウン応答フラグ
	/**
	 * True from the moment the dialog is shown until the launcher result arrives; while true,
	 * suppress asks are refused.
	 */
	private boolean isShutdownNg = false;						//シャットダウンNG通知フラグ
	private BroadcastReceiver suppressAskBroadcastReceiver = new SuppressAskBroadcastReceiver();


	/**
	 * Null until startInitUninstall shows the dialog, which is why both branches of sendResult
	 * check it before hiding.
	 */
	private ApkUpdateDialogUtils initUninstallDialogUtils = null;	//操作部ダイアログ

	/**
	 * Registered lazily on first use and unregistered in onDestroy; null means not registered.
	 */
	BroadcastReceiver initLauncherConfigResultReceiver = null;
	BroadcastReceiver uninstallResultReceiver = null;

	/**
	 * Zero means no uninstall error has been reported.
	 */
	private int uninstallErrorCode = 0;

	private Context mContext = null;

	/**
	 * Option flags parsed from the request data string on each accepted start and copied into the
	 * machine config.
	 */
	private boolean mHasSmartApp;
	private boolean mIsWideMFP;
	private boolean mIsSupportAppSite;
	private boolean mIsOem;
	private boolean mIsCamelPreInstall;
	private Bundle mSpCommandReqData;

	UtilInitUninstall.MachineConfigInfo  mMachineConfigInfo = null;
	/**
	 * Reply value for the requester: 1 for success, 0 for failure, set by sendResult just before
	 * its sender thread reads it.
	 */
	int result = -1;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		ApkUpdateUtils.putInfoLog(TAG+"#onCreate");
		// Both ask receivers live for the whole service lifetime so shutdown and mode asks are
		// answered even before a request starts.
		registerSystemModeAskBroadcastReceiver();
		registerSuppressAskBroadcastReceiver();
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mContext = this;
		// super.onStartCommand returns START_STICKY by default, so a restart by the system can
		// bring a null intent; such a start is stopped without work and is not restarted again.
		if (intent == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// A second start while initialization is running is answered as failed. The running one
		// keeps its request data and continues.
		if (initUninstallStarted) {
			ApkUpdateUtils.putInfoLog(TAG+"#onStartCommand initialization already running");
			sendBusyResult(intent.getBundleExtra(INTENT_EXTRA_KEY_SP_COMMAND_REQ));
			return super.onStartCommand(intent, flags, startId);
		}
		// The data string in this bundle is the only source of the option flags and is the value
		// written to the record.
		mSpCommandReqData = intent.getBundleExtra(INTENT_EXTRA_KEY_SP_COMMAND_REQ);
		String spData = mSpCommandReqData.getString(KEY_DATA);
		ApkUpdateUtils.putInfoLog(TAG+"#onStartCommand");
		mHasSmartApp = UtilInitUninstall.getHasSmartApp(spData);
		mIsWideMFP = UtilInitUninstall.getIsWide(spData);
		mIsSupportAppSite = UtilInitUninstall.getIsSupportAppSite(spData);
		mIsOem = UtilInitUninstall.getIsOem(spData);
		mIsCamelPreInstall = UtilInitUninstall.getIsCamelPreInstall(spData);
		ApkUpdateUtils.putInfoLog("InitUninstSrv HasSmartApp: " + mHasSmartApp
				+ " mIsWideMFP: " +  mIsWideMFP
				+ " AppSite: " +  mIsSupportAppSite
				+ " OEM: " +  mIsOem
				+ " mIsCamelPreInstall: " + mIsCamelPreInstall);

		//SpDataを記録
		if (UtilInitUninstall.writeSpDataRecord(spData) == true){
			// The busy flag is raised only when the record was written, so a failed write answers
			// this request and leaves later starts free.
			initUninstallStarted = true;
			startInitUninstall();
		} else {
			ApkUpdateUtils.putErrorLog(TAG+"Can't record SPdata.");
			// sendResult also stops the service, so onDestroy unregisters the ask receivers.
			sendResult(false);
			return super.onStartCommand(intent, flags, startId);
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		ApkUpdateUtils.putInfoLog(TAG + "#onDestroy");
		// The two result receivers are unregistered only if they were registered; the ask
		// receivers always were, in onCreate.
		unregisterSystemModeAskBroadcastReceiver();
		unregisterSuppressAskBroadcastReceiver();
		unregisterInitLauncherConfigResultReceiver();
		unregisterUninstallResultReceiver();
		// Clearing the flag lets a new service instance accept a fresh request.
		initUninstallStarted = false;
		super.onDestroy();
	}

	private void registerSystemModeAskBroadcastReceiver() {
		ApkUpdateUtils.putDebugLog(TAG + "#registerSystemModeAskBroadcastReceiver");
		IntentFilter filter = new IntentFilter();
		// Power mode and offline asks go to SystemModeAskBroadcastReceiver for as long as the
		// service lives.
		filter.addAction("jp.co.velralio.advop.monitorservice.POWER_MODE_ASK");
		filter.addAction("jp.co.velralio.advop.monitorservice.APPLI_OFFLINE_ASK");
		registerReceiver(systemModeAskBroadcastReceiver, filter);
	}

	private void unregisterSystemModeAskBroadcastReceiver() {
		ApkUpdateUtils.putDebugLog(TAG + "#unregisterSystemModeAskBroadcastReceiver");
		unregisterReceiver(systemModeAskBroadcastReceiver);
	}

	private void unregisterInitLauncherConfigResultReceiver() {
		ApkUpdateUtils.putDebugLog(TAG + "#unregisterInitLauncherConfigResultReceiver");
		// The null check covers a run that ended before the launcher step; nulling the field lets
		// sendInitLauncherConfig register a fresh receiver.
		if (initLauncherConfigResultReceiver != null) {
			unregisterReceiver(initLauncherConfigResultReceiver);
			initLauncherConfigResultReceiver = null;
		}
	}

	private void unregisterUninstallResultReceiver() {
		ApkUpdateUtils.putDebugLog(TAG + "#unregisterUninstallResultReceiver");
		if (uninstallResultReceiver != null) {
			unregisterReceiver(uninstallResultReceiver);
			uninstallResultReceiver = null;
		}
	}

	private void registerSuppressAskBroadcastReceiver() {
		ApkUpdateUtils.putDebugLog(AppInitUninstallService.class.getSimpleName() + "#registerSuppressAskBroadcastReceiver");
		IntentFilter filter = new IntentFilter();
		filter.addAction(SuppressAskBroadcastReceiver.INTENT_ACTION_SUPPRESS_ASK);
		registerReceiver(suppressAskBroadcastReceiver, filter);

	}

	private void unregisterSuppressAskBroadcastReceiver() {
		ApkUpdateUtils.putDebugLog(AppInitUninstallService.class.getSimpleName() + "#unregisterSuppressAskBroadcastReceiver");
		unregisterReceiver(suppressAskBroadcastReceiver);
	}
	
	//初期化開始
	private void startInitUninstall(){
		// A shutdown already accepted means the device may be going down, so the request fails
		// without showing the dialog or fetching data.
		if (shutdownOkAnswered) {
			/* インタラプト */
			ApkUpdateUtils.putInfoLog(TAG + "stop service by shutdown");
			sendResult(false);
		} else {
			// Raised before the dialog and the worker thread so any suppress ask that comes during
			// the work is refused.
			isShutdownNg = true;
			//表示
			initUninstallDialogUtils = new ApkUpdateDialogUtils(this);
			initUninstallDialogUtils.showDialog();

			//初期化開始
			CatsConfigInfoRequestThread requestThread = new CatsConfigInfoRequestThread();
			requestThread.start();
		}
		return;
	}

	/**
	 * Final step: the launcher answered the layout reset, so this updates the OEM flag file,
	 * decides success from both results and answers the requester.
	 */
	private class InitLauncherConfigResultReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			//アプリ種別情報保存
			new Thread(new Runnable(){
				@Override
				public void run() {
					// The model info update runs on its own thread and is not awaited; its outcome
					// does not affect the reply.
					CheetahModelInfo cheetah = CheetahModelInfo.getInstance();
					if (cheetah != null){
						Log.i(TAG, "InitLauncherConfigResultReceiver.onReceive: execute update. [HasSmartApp:" + mHasSmartApp
								+ " IsWideMFP:" + mIsWideMFP + " IsSupportAppSite:" + mIsSupportAppSite
								+ " IsOem:" + mIsOem + " IsCamelPreInstall:" + mIsCamelPreInstall + "]");
						cheetah.update(mHasSmartApp, mIsWideMFP, mIsSupportAppSite, mIsOem, mIsCamelPreInstall);
					}
				}
			}).start();

			// Returns true when the file already matched mOesOem... (see below).
			boolean isCreatedOemFlag = handleOemFlagFile(mIsOem);

			// A reply without the result extra counts as RESULT_LAUNCHER_FAIL.
			int replyResult = intent.getIntExtra(AppInitUninstallService.EXTRA_RESULT, AppInitUninstallService.RESULT_LAUNCHER_FAIL);
			// シャットダウン通知をもらわないようにする
			isShutdownNg = false;
			// For example, a file update that succeeded and a launcher result of 0 give success;
			// the same file result with a launcher result of 1 gives failure.
			boolean isSucceededInit = isInitialized(isCreatedOemFlag, replyResult);
			if (isSucceededInit) {
				Log.d(TAG, "Initialization Success.");
				sendResult(true);

			} else {
				Log.e(TAG, "Failed to init");

				sendResult(false);
			}
		}
	}

	/**
	 * Answers the ordered suppress ask: putting false under this package name in the result extras
	 * refuses it, while adding nothing lets the ask pass.
	 */
	class SuppressAskBroadcastReceiver extends BroadcastReceiver {

		static final String INTENT_ACTION_SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";

		@Override
		public void onReceive(Context context, Intent intent) {
			ApkUpdateUtils.putInfoLog(TAG +"#onReceive ansNG:"+ isShutdownNg);
			// After an OK answer every further ask passes without a refusal.
			if (!shutdownOkAnswered) {
				if (isShutdownNg) {
					Bundle bundle = getResultExtras(true);
					bundle.putBoolean(getPackageName(), false);
				} else {
					// An ask while no work runs is accepted, and from then on startInitUninstall
					// fails each new request.
					shutdownOkAnswered = true;
				}
			}
		}
	}

	/**
	 * Posted to the main-thread handler with the fetched config; decides between uninstalling
	 * first and going straight to the launcher reset.
	 */
	private class InitUninstallRunnableTask implements Runnable {
		UtilInitUninstall.MachineConfigInfo machineConfigInfo = null;

		public InitUninstallRunnableTask(UtilInitUninstall.MachineConfigInfo machineconfigInfo) {
			this.machineConfigInfo = machineconfigInfo;
		}

		@Override
		public void run() {

			//該当するアンイントールアプリ一覧を取得
			List<UtilInitUninstall.UninstallApplicationInfo> uninstallApplicationInfolist = UtilInitUninstall.getUninstallApplicationInfoList();
			// A null candidate list skips the uninstall step entirely.
			if (uninstallApplicationInfolist == null) {

				//アンイントールアプリが無い場合
				sendInitLauncherConfig(machineConfigInfo);
				return;
			}

			//アンインストール対象パッケージ名チェック
			ArrayList<String> uninstallPackageNameList = UtilInitUninstall.getUninstallPackageNameList(mContext,uninstallApplicationInfolist, machineConfigInfo);

			// Keeps only candidates that are installed, in installed-package order: candidates [a,
			// b, c] with installed [b, x, a] give [b, a]; the break adds each installed package at
			// most once.
			ArrayList<String> targetPackageNameList = new ArrayList<String>();
			PackageManager packageManager = mContext.getPackageManager();
			List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
			for (PackageInfo packageInfo : packageInfoList){
				for (String uninstallPackageName :uninstallPackageNameList) {
					if (uninstallPackageName.equals(packageInfo.packageName)) {
						targetPackageNameList.add(uninstallPackageName);
						ApkUpdateUtils.putDebugLog("uninstall=" + packageInfo.packageName);
						break;
					}
				}
			}

			// When none of the candidates are installed, no uninstall request is sent.
			if (targetPackageNameList.size() != 0) {
				//アンイントール結果受信receiver
				if (uninstallResultReceiver == null) {
					// Registered before the request goes out so a result sent right after
					// acceptance is not missed.
					uninstallResultReceiver = new UninstallResultReceiver();
					IntentFilter uninstallResultReceiverFilter = new IntentFilter(INTENT_REMOTE_UNINSTALL_RESULT);
					registerReceiver(uninstallResultReceiver, uninstallResultReceiverFilter);
				}
				//送信Intent要求
				Intent uninstallRequestIntent = new Intent(INTENT_REQ_REMOTE_UNINSTALL);
				uninstallRequestIntent.putStringArrayListExtra(EXTRA_TARGET_PACKAGE_NAME_LIST, targetPackageNameList);

				//送信Receiver
				BroadcastReceiver uninstallRequestAcceptedReceiver = new UninstallRequestAcceptedReceiver();
				//sendOrderedBroadcast
				ApkUpdateUtils.putInfoLog("sendOrderedBroadcast Intent=" + uninstallRequestIntent.getAction());
				// Sent ordered with initial code 0, so UninstallRequestAcceptedReceiver sees the
				// code left by the last receiver in line.
				sendOrderedBroadcast(uninstallRequestIntent, null, uninstallRequestAcceptedReceiver, null, 0, null, null);
			} else {
				//再起動
				sendInitLauncherConfig(machineConfigInfo);

				ApkUpdateUtils.putDebugLog(getClass().getSimpleName() + "No uninstall applications. just reset");
			}
		}

		/**
		 * Maps the result string onto uninstallErrorCode; any other string leaves the code as it
		 * was, and only a code of zero lets the launcher reset follow.
		 */
		private class UninstallResultReceiver extends BroadcastReceiver {
			public void onReceive(Context context, Intent intent) {
				String result = intent.getStringExtra(EXTRA_UNINSTALL_RESULT);
				ApkUpdateUtils.putInfoLog("UninstallResultReceiver:onReceive() UNINSTALL_RESULT=" + result);
				//結果チェック
				if (result.equals("ONE_OR_MORE")) {
					uninstallErrorCode = ONE_OR_MORE;
				} else if (result.equals("NONE")) {
					uninstallErrorCode = NONE;
				}

				//アンインストール結果確認
				if (uninstallErrorCode != 0) {
					// A failed uninstall ends the request without the launcher reset.
					sendResult(false);
				} else {
					//再起動
					sendInitLauncherConfig(machineConfigInfo);
				}
			}
		}

		/**
		 * Reads the ordered broadcast's final code: NOT_ACCEPTED fails the request, 0 means no
		 * receiver changed the initial code and goes straight to the launcher reset, and any other
		 * code leaves the flow to UninstallResultReceiver.
		 */
		private class UninstallRequestAcceptedReceiver extends BroadcastReceiver {
			public void onReceive(Context context, Intent intent) {
				int result = getResultCode();
				ApkUpdateUtils.putInfoLog("UninstallRequestAcceptedReceiver:onReceive() result=" + result);
				if (result == NOT_ACCEPTED) {
					uninstallErrorCode = result;
					ApkUpdateUtils.putDebugLog(TAG + "Uninstallation is not accepted.");

					sendResult(false);
				} else if (result == 0) {
					ApkUpdateUtils.putDebugLog(TAG +"No uninstall applications. just reset");
					// 再起動
					sendInitLauncherConfig(machineConfigInfo);
				}
			}
		}

	}

	/**
	 * アプリ種別情報通知処理
	 */
	class CatsConfigInfoRequestThread extends Thread {

		/**
		 * Up to MAX_RETRY_COUNT + 1 attempts, INTERVAL ms apart; READ_TIME is the read timeout
		 * handed to CatsClient.
		 */
		private static final int INTERVAL=5000;
		private static final int MAX_RETRY_COUNT=3;
		private static final int READ_TIME = 60000;
		private int count;

		public CatsConfigInfoRequestThread(){
			super("CatsConfigInfoRequestThread");
			this.count = 0;
		}

		public void run(){

			ApkUpdateUtils.putDebugLog(getClass().getSimpleName()+"#run Start");

			// The option flags are copied in first so the config carries them whatever the fetch
			// does.
			UtilInitUninstall.MachineConfigInfo machineConfigInfo = new UtilInitUninstall.MachineConfigInfo();
			machineConfigInfo.setHasSmartApp(mHasSmartApp);
			machineConfigInfo.setIsWide(mIsWideMFP);
			machineConfigInfo.setSupportAppSite(mIsSupportAppSite);
			machineConfigInfo.setIsOem(mIsOem);
			machineConfigInfo.setIsCamelPreInstall(mIsCamelPreInstall);
			CatsClient catsClient = new CatsClient(READ_TIME);
			// count runs from 0 to 3, giving four attempts; after the fourth failure count is 4
			// and the loop ends.
			while(this.count <= MAX_RETRY_COUNT){
				try {
					// An exception from any of the three reads fails the whole attempt, and the
					// next attempt reads all three again.
					machineConfigInfo.setType(catsClient.getSysconfig().getMachineType());
					machineConfigInfo.setDestination(catsClient.getSysconfig().getMachine_destination());
					machineConfigInfo.setPnpName(catsClient.getSysparam().getPnpModel());
					ApkUpdateUtils.putInfoLog("[MachineConfigInfo]Type="+(machineConfigInfo.getType()==TYPE_MFP? "MFP" : "LP"));
					ApkUpdateUtils.putInfoLog("[MachineConfigInfo]Destination="+machineConfigInfo.getDestination());
					ApkUpdateUtils.putInfoLog("[MachineConfigInfo]PnP Name="+machineConfigInfo.getPnpName());
					break;
				} catch (Exception e){
					ApkUpdateUtils.putErrorLog(Log.getStackTraceString(e));
					count++;
					try {
						// The sleep also follows the last failed attempt, before the failure is
						// posted.
						Thread.sleep(INTERVAL);
					} catch (InterruptedException e1) {
						ApkUpdateUtils.putErrorLog(Log.getStackTraceString(e1));
					}
				}
			}

			// When every attempt failed, the request is answered as failed on the main thread.
			if (this.count > MAX_RETRY_COUNT) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						sendResult(false);
					}
				});
				return;
			}
			// The handler was created with the service on the main thread, so the task and its
			// receiver registrations run there.
			handler.post(new InitUninstallRunnableTask(machineConfigInfo));
			ApkUpdateUtils.putDebugLog(TAG+"#run End");
		}

	}

	//再起動送信
	private void sendInitLauncherConfig(UtilInitUninstall.MachineConfigInfo machineConfigInfo){
		// Only the machine config values go into the extras; the launcher answers with
		// INTENT_INIT_LAUNCHER_CONFIG_RESULT.
		Intent sendIntent = new Intent(AppInitUninstallService.INTENT_INIT_LAUNCHER_CONFIG);

		//機器情報
		sendIntent.putExtra(AppInitUninstallService.EXTRA_DESTINATION, machineConfigInfo.getDestination());
		sendIntent.putExtra(AppInitUninstallService.EXTRA_TYPE, machineConfigInfo.getType());
		sendIntent.putExtra(AppInitUninstallService.EXTRA_PNP, machineConfigInfo.getPnpName());
		sendIntent.putExtra(AppInitUninstallService.EXTRA_HASSMARTAPP, machineConfigInfo.hasSmartApp());
		sendIntent.putExtra(AppInitUninstallService.EXTRA_ISWIDE, machineConfigInfo.isWide());
		sendIntent.putExtra(AppInitUninstallService.EXTRA_APP_SITE, machineConfigInfo.IsSupportAppSite());
		sendIntent.putExtra(AppInitUninstallService.EXTRA_IS_OEM, machineConfigInfo.isOem());

		//初期化結果受信Receiver
		if (initLauncherConfigResultReceiver == null) {
			// Registered once per run; later calls reuse the registered receiver.
			initLauncherConfigResultReceiver = new InitLauncherConfigResultReceiver();
			IntentFilter filter = new IntentFilter(AppInitUninstallService.INTENT_INIT_LAUNCHER_CONFIG_RESULT);
			registerReceiver(initLauncherConfigResultReceiver, filter);
		}

		ApkUpdateUtils.putInfoLog("sendBroadcast Intent="+AppInitUninstallService.INTENT_INIT_LAUNCHER_CONFIG);
		// Unordered broadcast; this method does not wait, and the answer arrives at
		// InitLauncherConfigResultReceiver.
		sendBroadcast(sendIntent);
	}

	//結果送信通知
	private void sendResult(final boolean result){

		// Bundle.getInt returns 0 for a missing key, so a request without a reply value is treated
		// as VAL_REPLY_OFF.
		final int replyValue = mSpCommandReqData.getInt(KEY_REPLY);
		if(replyValue == VAL_REPLY_OFF) {
			//CATS通知なし
			Log.i(TAG,"sendResult: not send response.");

			// 初期化開始前はダイアログが無い
			if (initUninstallDialogUtils != null) {
				initUninstallDialogUtils.hideAlert();
			}
			// stopSelf leads to onDestroy, which unregisters the receivers and clears the busy
			// flag.
			stopSelf();
		}
		else {

			if(result) {
				// Stored in a field so the sender thread below reads the value set by this call.
				this.result = 1;
			}
			else {
				this.result = 0;
			}

			// The reply goes out on its own thread; the dialog is hidden and the service stopped
			// without waiting for it.
			new Thread(new Runnable(){

				@Override
				public void run() {
					// The icon flag file is created before the reply on both success and failure.
					PackageInstallResultService.createZooIconFlagFile();
					CatsClient catsClient = new CatsClient(3000);
					// Two attempts with a 3000 ms client timeout; if both throw, the reply is
					// dropped after logging.
					for(int i = 1 ; i <= 2  ; i++){
						Log.i(TAG,"send to cats("+i+")");
						try{
							Log.i(TAG,"sendSpCommandRes");
							if (mSpCommandReqData != null) {
								catsClient.sendSpCommandRes( mSpCommandReqData.getInt(KEY_KIND)
										, mSpCommandReqData.getInt(KEY_REQID)
										, mSpCommandReqData.getInt(KEY_SPNO)
										, mSpCommandReqData.getInt(KEY_SPSUBNO)
										, AppInitUninstallService.this.result
										, mSpCommandReqData.getString(KEY_DATA) );
							} else {
								ApkUpdateUtils.putErrorLog(TAG + "SpCommandReq is null");
							}
							// Returning ends the retries after a send, and also when the request
							// bundle is null.
							return;
						} catch (SocketTimeoutException e) {
							// SocketTimeoutException is a subclass of IOException, so it must be
							// caught first to get its own log line.
							ApkUpdateUtils.putErrorLog(TAG + "Can't send to cats(time out)");
						} catch (IOException e) {
							ApkUpdateUtils.putErrorLog(TAG + "Can't send to cats");
						}
					}
				}

			}).start();

			// 初期化開始前はダイアログが無い
			if (initUninstallDialogUtils != null) {
				initUninstallDialogUtils.hideAlert();
			}
			stopSelf();
		}
	}

	// Answers a request that arrived while initialization runs as failed, leaving the running
	// request's data, dialog and service alone.
	private void sendBusyResult(final Bundle req) {
		// A missing reply key reads as 0, so such a busy request gets no answer.
		if (req.getInt(KEY_REPLY) == VAL_REPLY_OFF) {
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				CatsClient catsClient = new CatsClient(3000);
				// Same two-attempt pattern as sendResult, always with result 0, meaning failure.
				for (int i = 1; i <= 2; i++) {
					try {
						catsClient.sendSpCommandRes(req.getInt(KEY_KIND), req.getInt(KEY_REQID),
								req.getInt(KEY_SPNO), req.getInt(KEY_SPSUBNO), 0, req.getString(KEY_DATA));
						return;
					} catch (IOException e) {
						ApkUpdateUtils.putErrorLog(TAG + "Can't send to cats");
					}
				}
			}
		}).start();
	}

	/**
	 * OEMフラグファイルを操作する
	 * <lu>
	 * <li>parameterが true の場合、OEMフラグファイルを作成します</li>
	 * <li>parameterが false の場合、OEMフラグファイルを削除します</li>
	 * </lu>
	 * @param isCreatedOemFlag OEMフラグファイルの作成フラグ
	 * @return OEMフラグファイルの作成結果
	 */
	private boolean handleOemFlagFile(boolean isCreatedOemFlag) {
		// Returns true when nothing needed doing: flag false and no file, or flag true and the
		// file present. Deleting an existing file for false or creating a missing one for true
		// returns that operation's outcome.
		boolean isSuccess = true;

		File file = new File(OEM_FLAG_FILEPATH);
		// ファイルが存在しないときにisOemがtrueの場合ファイルを作る
		if (!isCreatedOemFlag && file.exists()) {
			isSuccess = file.delete();
			if (!isSuccess) {
				Log.e(TAG, "Failed to delete oem flag file");
			}
		} else if (isCreatedOemFlag && !file.exists()) {
			try {
				isSuccess  = file.createNewFile();
			} catch(IOException e) {
				Log.e(TAG, "Failed to create oem flag file");
				isSuccess = false;
			}
		}
		return isSuccess;
	}

	/**
	 * 初期化の成否を判定する
	 * <lu>
	 * <li>OEMフラグファイルの作成成否が true かつ  初期化結果が0の場合、初期化が成功したことを返します。</li>
	 * <li>上記以外の場合、初期化成功しなかったことを返します</li>
	 * </lu>
	 * @param isCreatedOemFlag OEMフラグファイルの作成結果
	 * @param launcherInitResult ランチャーの初期化結果
	 * @return 初期化成功した場合true, しなかった場合false
	 */
	private boolean isInitialized(boolean isCreatedOemFlag, int launcherInitResult) {
		// Success needs both the OEM file result and a launcher result equal to
		// RESULT_LAUNCHER_SUCCESS; any other launcher value, including the default
		// RESULT_LAUNCHER_FAIL, fails.
		boolean isInitalizedLauncher = true;
		if (launcherInitResult != AppInitUninstallService.RESULT_LAUNCHER_SUCCESS){
			Log.e(TAG, "Failed to initialize the launcher");
			isInitalizedLauncher = false;
		}

		boolean result = false;
		if (isCreatedOemFlag && isInitalizedLauncher) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}
}
