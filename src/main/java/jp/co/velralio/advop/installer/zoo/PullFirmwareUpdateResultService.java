/*
 * Installs or updates the applications whose requests were saved before a firmware update, once
 * the update result arrives. onStartCommand reads the saved requests from preferences and splits
 * them into install and update lists. It then binds ControllerRequestService, and each callback
 * starts the next step: Java VM and SDK version queries, an app-offline request, dependency
 * checks, downloads, and one install at a time through the package installer broadcast or the
 * hybrid manager. License activation follows each install. Per-product outcomes collect in shared
 * maps, and a system overlay window shows them. A persisted install state lets the shutdown
 * receiver veto shutdown while installs run.
 */
package jp.co.velralio.advop.installer.zoo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.HybridAppMngResult;
import jp.co.velralio.advop.cats.resources.JavaVmRomInfoRes;
import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.installer.CheetahInfoReferenceService;
import jp.co.velralio.advop.installer.InstallValidationCheck;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.SystemConfiguration;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;
import jp.co.velralio.advop.installer.zoo.HybridAppMngRequester.HybridAppManageResultListener;
import jp.co.velralio.advop.installer.zoo.InstallResult.InstallResultReason;
import jp.co.velralio.advop.installer.zoo.MachineStateManager.AppliOfflineResultListener;
import jp.co.velralio.advop.installer.zoo.MachineStateManager.OfflineMode;
import jp.co.velralio.advop.langinstaller.ExpandLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.HybridActivationController;
import jp.co.velralio.advop.serverinstall.ResponseActivation;
import jp.co.velralio.advop.serverinstall.ResponseConnectServer;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstallui.AppViewInstaller;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoApplicationType;
import jp.co.velralio.advop.serverinstallui.InstallResultAppInfo;
import jp.co.velralio.advop.serverinstallui.ServerInstallLogger;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCodeMap;
import jp.co.velralio.advop.serverinstallui.requester.CheetahRequester;
import jp.co.velralio.advop.serverinstallui.util.LimitFunctionUtil;
import jp.co.velralio.advop.serverinstallui.util.MemoryUtil;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

/**
 * ファーム更新結果を受け取り、保存済みのアプリのインストール・更新を行うサービス。
 *
 */
public class PullFirmwareUpdateResultService extends
		Service implements IDependencyCheckResultListener, IDownloadResultListener {

	/**
	 * デバッグ用ログ機能 タグ
	 */
	public static final String TAG = "Inst:Z:FwuResSrv";

	public static final int TYPE_MFP = 0;
	public static final int TYPE_LP = 1;

	// ===== 定数ここから ====
	private static final String PREFERENCE_TAG = "tmpInstallInfo";
	/**
	 * Key under which the saved request list is stored as JSON in the "tmpInstallInfo"
	 * preferences; getSavedInstallRequestedInfo reads it and clearInstallRequestedInfo wipes the
	 * whole file.
	 */
	private static final String PREFERENCE_KEY = "info";

	/**
	 * Extra情報(result)。<br>
	 * ファーム更新結果が設定されている。1=成功， 0=失敗
	 */
	public static final String KEY_RESULT = "result";

	/**
	 * Extra情報(reason)。<br>
	 * ファーム更新失敗時の失敗理由が設定されてくる。
	 */
	public static final String KEY_REASON = "reason";

	/**
	 * Passed to sendResultIntentFirmUpdate, which puts it in the "isSuccess" extra of the firmware
	 * update broadcast.
	 */
	private static final boolean FIRMWARE_UPDATE_SUCCESS = true; // ファーム自動アップデート成功
	private static final boolean FIRMWARE_UPDATE_FAILURE = false; // ファーム自動アップデート失敗

	// ===== プライベート変数ここから ====
	private ControllerRequestService mCtlRequestService;
	/**
	 * The views are looked up in show() and stay null until the overlay is first inflated, so
	 * resultView and showProgressBar must only run after show().
	 */
	private LinearLayout mInstallListLayout = null;
	private LinearLayout mInstallListErrorLayout = null;
	private LinearLayout mUpdateListLayout = null;
	private LinearLayout mUpdateListErrorLayout = null;

	private TextView mInstallMessage;
	private TextView mUpdateMessage;
	private TextView mBlankTextView;

	private ProgressBar mProgressBar;

	/**
	 * Taken from the KEY_RESULT extra and reset to failure at every start command;
	 * outputUpdateResult reads it to decide which firmware result to broadcast after the installs.
	 */
	private int mPullFwUpdateResult = SD_INSTALL_FAILURE;

	private BroadcastReceiver mUninstallResultReceiver = null;

	// SuppressView表示関連
	private View mAlertView = null;
	/**
	 * Guards show() and hide() so the overlay view is added to the WindowManager once and removed
	 * once; adding the same view twice would throw.
	 */
	private boolean mIsVisible = false;
	WindowManager.LayoutParams mParamsDialog;
	private WindowManager mWinManager;
	// SD経由インストール処理用
	private static final String ACTION_INSTALL_FROM_SD = "com.android.packageinstaller.INSTALL_FROM_SD";
	// インストール結果受信用
	private static final String INSTALL_RESULT = "com.android.packageinstaller.INSTALL_RESULT";

	// インストール対象APKのURI指定用
	private static final String EXTRA_INSTALL_APP_URI = "INSTALL_APP_URI";

	// インストールパッケージ名取得用
	private static final String EXTRA_PACKAGE_NAME = "PKG_NAME";
	
	/**
	 * Broadcast by rebootPanel, carrying this package name under KEY_APP_NAME and
	 * REBOOT_TYPE_REBOOT under KEY_REBOOT_TYPE.
	 */
	private static final String ACTION_REBOOT_INFO = "jp.co.velralio.advop.monitorservice.REBOOT_INFO";

	// 再起動要求の送信元アプリ名
	private static final String KEY_APP_NAME = "APP_NAME";

	// 再起動種別
	private static final String KEY_REBOOT_TYPE = "REBOOT_TYPE";

	/**
	 * Value sent under KEY_REBOOT_TYPE by rebootPanel.
	 */
	private static final int REBOOT_TYPE_REBOOT = 2;
	/**
	 * Outcome per product id. download() seeds every requested id with UNKNOWN and the internal
	 * error code, so an app that never reaches a later step still shows as failed. Later steps
	 * overwrite the entry. resultView counts and lists from this map.
	 */
	private Map<String, InstallResult> mResultReasonMap = new HashMap<String, InstallResult>();
	/**
	 * Display name per product id, used to build the success and error lists in resultView.
	 */
	private Map<String, String> mResultApplicationNameMap = new HashMap<String, String>();
	// ライセンス認証の実行用
	private ActivationExecutor mActivationExecutor = null;
	// インストール処理待ちのアプリケーション情報
	private List<CheetahApplicationInfo> mRequestInfoList = null;

	/**
	 * Product id to MONO or HYBRID, filled by collectApplicationType. It decides whether the Java
	 * VM check runs, and its values are copied onto the dependency-check and download results.
	 */
	private Map<String, ApplicationInfoApplicationType> mApplicationTypeMap = new HashMap<String, ApplicationInfoApplicationType>();
	/**
	 * Set by ShutDownBroadcastReceiver; the download loop checks it before each request and stops
	 * issuing more once it is true.
	 */
	boolean mMachineShutDown = false;
	private SharedPreferences mSharedPreferences;
	private SharedPreferences.Editor mEditor;
	
	// ダウンロードしたAPKファイルの格納用
	private Map<CheetahApplicationInfo, File> mDownloadedApkMap = new HashMap<CheetahApplicationInfo, File>();

	/**
	 * Reads and writes the app info XML that records installed applications; created in onCreate
	 * with the same logger as the requests.
	 */
	private CheetahApplicationInfoDocument mAppInfoXmlDoc = null;
	private List<String> installSuccessAppIds = new ArrayList<String>();
	/**
	 * Applications already recorded in the XML. It is read at start, updated by writeAppInfoXmlDoc
	 * and re-read before results are shown. collectApplicationType uses it for update types, and
	 * createAccessLog uses it for the previous version.
	 */
	private Map<String, CheetahApplicationInfo> mInstalledAppInfoMap = null;
	/**
	 * Per product id info assembled in onReceiveDownloadResult, later given package, version and
	 * license data and written to the XML on completion.
	 */
	private HashMap<String, CheetahApplicationInfo> mInstallAppInfoMap = new HashMap<String, CheetahApplicationInfo>();
	private ISdkActivationLogger mLogger = null;
	// シャットダウン通知関連
	private static final String ACTION_LEGACY_SUPPRESS_INFO = "jp.co.velralio.advop.legacy.SUPPRESS_INFO";

	/**
	 * シャットダウン抑制問い合わせのアクション文字列
	 */
	private static final String ACTION_SUPPRESS_ASK = "jp.co.velralio.advop.monitorservice.SUPPRESS_ASK";

	private Context mContext;

	/**
	 * Keyed by package name and filled just before each native install broadcast, because the
	 * install result intent identifies the app only by its package name extra.
	 */
	private HashMap<String, InstallResultAppInfo> mInstallResultAppInfoMap = new HashMap<String, InstallResultAppInfo>();

	/**
	 * Created in onCreate on the main thread; worker-thread callbacks post through it so UI and
	 * install sequencing run on the main thread.
	 */
	private Handler mHandler = null;
	/**
	 * Set when a download result needs a reboot or a hybrid result carries the reboot code; it
	 * changes the finish button into a reboot button.
	 */
	private boolean mIsReboot = false;
	/**
	 * Chooses the controller reboot path over the panel reboot, and while true the finish paths
	 * keep the power-mode block in place.
	 */
	private boolean mIsHybridReboot = false;

	/**
	 * Saved requests split by install type. The two maps below are filled from the
	 * dependency-check results and are the source for downloads and for isUpdate.
	 */
	private List<InstallRequestedInfo> mInstallRequestedInfo = null;
	private Map<String, CheetahApplicationInfo> mInstallRequestedAppMap = null;
	private List<InstallRequestedInfo> mUpdateRequestedInfo = null;
	private Map<String, CheetahApplicationInfo> mUpdateRequestedAppMap = null;

	// 全てのアプリのダウンロードが成功したかを判定する
	private boolean mIsDownloadResultSuccess = true;
	/**
	 * Set on the first reboot() call so a second tap cannot start a second reboot.
	 */
	private boolean mIsRebooting = false;
	/**
	 * The cast to LocalBinder only works for a binding within this process. A successful
	 * connection starts the version and dependency chain through onCtlRequestServiceConnected.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		/**
		 * ControllerRequestService からのコールバック
		 */
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.d(TAG, "onServiceConnected");
			ControllerRequestService.LocalBinder binder = (ControllerRequestService.LocalBinder) service;
			mCtlRequestService = binder.getService();
			onCtlRequestServiceConnected();
		}

		/**
		 * ControllerRequestService 切断時のコールバック
		 */
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.d(TAG, "onServiceDisconnected");
			mCtlRequestService = null;
		}
	};
	/**
	 * Type of the app currently being installed, set in executeNextRequest. The install result
	 * receiver and the completion path read it to choose native or hybrid handling, which relies
	 * on only one install running at a time.
	 */
	private ApplicationInfoApplicationType mAppType = ApplicationInfoApplicationType.MONO;
	private ComponentInfo mSsdkVersion;
	private ComponentInfo mJavaVmVersion;
	private int mJavaVMVersionRetryCount = 0;
	/**
	 * Blocks power-mode transitions while the service works; finish paths cancel the block and
	 * terminate it, except when a hybrid reboot is pending.
	 */
	private MachineStateManager mMachineControlManager;

	// ===== 定数ここから ====
	// パッケージマネージャーにおいてインストールが成功したことを示す
	private static final int SD_INSTALL_SUCCESS = 1;
	// パッケージマネージャーにおいてインストールが失敗したことを示す
	private static final int SD_INSTALL_FAILURE = 0;
	
	/**
	 * Registered in onCreate; kept in a field so unregisterBroadcastReceivers can remove it once
	 * and null it.
	 */
	protected BroadcastReceiver shutDownBroadcastReceiver = null;

	private static final String EXTRA_INSTALL_RESULT_CODE = "INSTALL_RESULT_CODE";
	private static final String EXTRA_UNINSTALL_RESULT = "UNINSTALL_RESULT";
	private static final String ACTION_UNINSTALL_REQ = "com.android.packageinstaller.REQ_REMOTE_UNINSTALL";
	private static final String ACTION_UNINSTALL_RESULT = "com.android.packageinstaller.REMOTE_UNINSTALL_RESULT";
	private static final String EXTRA_REMOTE_UNINSTALL_TARGET = "TARGET_PACKAGE_NAME_LIST";
	/**
	 * Manifest meta-data key read from each downloaded APK to decide whether it may be installed
	 * on an LP machine.
	 */
	private static final String META_DATA_REQUIRED_FUNCTION = "jp.co.velralio.advop.metadata.RequiredFunction";

	/**
	 * Action of the broadcast sent by sendResultIntentFirmUpdate to report the firmware update
	 * result.
	 */
	private static final String INTENT_NOTIFY_FIRMWARE_UPDATE = "jp.co.velralio.advop.installer.action.NOTIFY_FIRMWARE_UPDATE";
	
	/**
	 * The three actions handled by onStartCommand; any other action only releases the power-mode
	 * block again.
	 */
	public static final String ACTION_BLOCK_OPERATION = "jp.co.velralio.advop.installer.zoo.BLOCK_OPERATION";
	public static final String ACTION_UNBLOCK_OPERATION = "jp.co.velralio.advop.installer.zoo.UNBLOCK_OPERATION"; 
	public static final String ACTION_APLI_INSTALL = "jp.co.velralio.advop.installer.zoo.ACTION_APLI_INSTALL";
	
	/**
	 * Read timeout in milliseconds (60 s) for the CatsClient used in JavaVMSettingCheckTask.
	 */
	private static final int CATS_READ_TIME = 60 * 1000;
	private static final String STRING_EMPTY = "";
	
	/**
	 *  Java VMバージョン取得リトライ回数
	 */
	private static final int JAVA_VM_VERSION_RETRY_MAX_COUNT = 24;
	/**
	 *  Java VMバージョン取得リトライ間隔(ミリ秒 )
	 */
	private static final int JAVA_VM_VERSION_RETRY_INTERVAL = 5 * 1000;
	
	/**
	 * アプリオフライン要求リトライ回数
	 */
	private static final int APPLI_OFFLINE_RETRY_MAX_COUNT = 36;
	/**
	 * Counts failed app-offline attempts. With the maximum of 36 there are at most 37 requests
	 * (the first plus 36 retries) before the offline error is shown, and the count then goes back
	 * to 0.
	 */
	private int mAppliOfflineRetryCount = 0;
	// ===== インターフェースここから ====
	/**
	 * onBindメソッド 未使用
	 *
	 * @param intent
	 *            起動から渡されるIntent、未使用
	 *
	 * @return IBinder サービスとのバインダーオブジェクト 今回は使用しない
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so there is no binder to return.
		return null;
	}

	/**
	 * サービスが開始される際に呼び出されるメッソド
	 */
	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		// Marks the static installing flag for ServerInstallActivity while this service exists;
		// onDestroy clears it.
		ServerInstallActivity.setInstallingFromZoo(true);
		// Registered before any work starts so a shutdown request arriving mid-install can be
		// vetoed.
		registerBroadcastReceivers();
		// The "package" preferences hold "zoo_state", which is kept apart from the
		// "tmpInstallInfo" file that clearInstallRequestedInfo wipes.
		mSharedPreferences = getSharedPreferences("package", Context.MODE_PRIVATE);
		mEditor = mSharedPreferences.edit();
		mLogger = new ServerInstallLogger();
		mAppInfoXmlDoc = new CheetahApplicationInfoDocument(mLogger);
		mContext = this;
		
		// UIスレッドにHandlerから処理をポストさせるため、インスタンス化
		// HandlerはUIスレッドで作られるのが前提。またメインスレッドでインスタンス化されてない場合も例外が発生してしまうため
		// メインスレッドで作成されることが確実なonCreate()メソッドで作成
		if (mHandler == null) {
			mHandler = new Handler();
		}
		// Created here, not in onStartCommand, because every start command calls
		// blockPowerModeTransition on it.
		mMachineControlManager = new  MachineStateManager(this);
	}

	/**
	 * サービス終了時の後処理
	 */
	@Override
	public void onDestroy() {
		Log.i(TAG, "onDestroy");
		ServerInstallActivity.setInstallingFromZoo(false);
		// Releases the shutdown and uninstall receivers; the null checks inside make a second call
		// after a finish path harmless.
		unregisterBroadcastReceivers();
		if (mCtlRequestService != null) {
			unbindService(mConnection);
			mCtlRequestService = null;
		}
		// Removes the download directory so downloaded APKs and license files do not outlive the
		// service.
		ServerInstallUtil.deleteFile(new File(getString(R.string.inst_srv_download_path)));
		if (mMachineControlManager != null) {
			// Releases the block taken in onStartCommand even when a hybrid reboot kept it held at
			// finish.
			mMachineControlManager.cancelPowerModeTransitionBlock(this.getClass().getName());
			mMachineControlManager.terminate();
		}
		super.onDestroy();
	}

	/**
	 * ファーム更新処理開始
	 *
	 * @param intent
	 *            起動時に渡されるIntent
	 * @param flags
	 *            defaultのflag。未使用
	 * @param startId
	 *            委譲されたスタートリクエストを識別するためのid
	 *
	 * @return int START_NOT_STICKY
	 *
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Without an intent there is no action or result to act on, so the service stops at once.
		if (intent == null){
			stopSelf();
		}else {
			Log.i(TAG, "onStartCommand: " + intent.getAction());
			// Reset per command so a result from an earlier start cannot leak into this one.
			mPullFwUpdateResult = SD_INSTALL_FAILURE;
			// Every command first blocks power-mode transitions. BLOCK keeps the block, UNBLOCK
			// and unknown actions release it right away, and APLI_INSTALL keeps it until a finish
			// path.
			mMachineControlManager.blockPowerModeTransition(this.getClass().getName());
			if (ACTION_BLOCK_OPERATION.equals(intent.getAction())){
				// BLOCK only shows the overlay with a progress message and waits for a later
				// command.
				show(getString(R.string.package_install_progress_message));
			}else if (ACTION_UNBLOCK_OPERATION.equals(intent.getAction())){
				mMachineControlManager.cancelPowerModeTransitionBlock(this.getClass().getName());
				mMachineControlManager.terminate();
				hide();
			}else if (ACTION_APLI_INSTALL.equals(intent.getAction())) {
				try {
					// Old downloads are cleared and the installed-app XML is loaded first, because
					// collectApplicationType needs that map. A read failure reports firmware
					// failure and ends with the generic error.
					ServerInstallUtil.deleteFile(
							new File(getString(R.string.inst_srv_download_path)));
					mInstalledAppInfoMap = mAppInfoXmlDoc.readCheetahApplicationInfo();
				} catch (Exception e) {
					Log.e(TAG, "<Exception>", e);
					sendResultIntentFirmUpdate(FIRMWARE_UPDATE_FAILURE);
					showFinishMessage(getString(R.string.zoo_message_other_error));
					return START_NOT_STICKY;
				}
				// A missing extra counts as failure.
				mPullFwUpdateResult = intent.getIntExtra(KEY_RESULT, SD_INSTALL_FAILURE);
				// ファーム更新が成功の場合
				if (mPullFwUpdateResult == SD_INSTALL_SUCCESS) {
					// An empty saved list means the firmware update was the only work, so success
					// is broadcast and a simple message is shown.
					List<InstallRequestedInfo> savedRequestProductIdList = getSavedInstallRequestedInfo();
					if (!savedRequestProductIdList.isEmpty()) {
						// The first show() adds the overlay. The second call only replaces its
						// text because the overlay is already visible.
						show(getString(R.string.zoo_app_install_overview_message));
						if (InstallState.PRE_FIRMUPDATE.getId() == getInstallState()) {
							show(getString(R.string.package_install_progress_message));
						}
						// Persisting the state before binding means a restart or shutdown check
						// sees that the firmware step is done.
						setInstallState(InstallState.FIRMUPDATE_DONE);
						// mProgressBar exists only after show(), which is why show() runs first.
						mProgressBar.setVisibility(View.VISIBLE);
						
						// インストールの処理対象リストの作成
						divideInstallOrUpdateProductIdList(savedRequestProductIdList);
						
						// コントローラー要求サービスにバインドし、接続後に依存関係確認を行う
						Intent controllerRequestIntent = new Intent(mContext, ControllerRequestService.class);
						// Work continues asynchronously in onCtlRequestServiceConnected once the
						// binding connects.
						bindService(controllerRequestIntent, mConnection, Context.BIND_AUTO_CREATE);								
					}else {
						sendResultIntentFirmUpdate(FIRMWARE_UPDATE_SUCCESS);
						showFinishMessage(getString(R.string.zoo_message_simple_fwu_success));
					}
				} else {
					// The failure path still broadcasts the result, then picks a message by
					// reason. A missing reason defaults to 9, which no branch matches, so it gets
					// the generic failure message.
					sendResultIntentFirmUpdate(FIRMWARE_UPDATE_FAILURE);
					int reason = intent.getIntExtra(KEY_REASON, 9);
					Log.e(TAG, "Fimware Update failed. reason=" + reason);
					String errorMessage;
					// Each listed reason code selects its own message resource; the named
					// constants stand for the offline and server-disconnect reasons.
					if (reason == 2) {
						errorMessage = getString(R.string.zoo_message_error_fwu_prohibit);
					} else if (reason == 3) {
						errorMessage = getString(R.string.zoo_message_error_firmupdate_failed_hdd_not_available);
					} else if (reason == 4) {
						errorMessage = getString(R.string.zoo_message_firm_update_cancel_fail_latest);
					} else if (reason == ERROR_REASON_OFFLINE) {
						errorMessage = getString(R.string.zoo_message_error_offline);
					} else if (reason == ERROR_REASON_SERVER_DISCONNECT) {
						errorMessage = getString(R.string.zoo_message_error_server_disconnect);
					} else if (reason == 11) {
						errorMessage = getString(R.string.zoo_message_error_firmupdate_recovery_failed);
					} else if (reason == 15) {
						errorMessage = getString(R.string.zoo_message_pull_firmware_update_fail_custom);
					} else if (reason == 14) {
						// メッセージを表示せずに画面を閉じて終了する
						hide();
						// Reason 14 closes the overlay without a message and returns before
						// showFinishMessage. The saved requests and the install state are
						// therefore left as they are.
						mMachineControlManager.cancelPowerModeTransitionBlock(this.getClass().getName());
						mMachineControlManager.terminate();
						return START_NOT_STICKY;
					} else {
						errorMessage = getString(R.string.zoo_message_pull_firmware_update_fail);
					}
					
					showFinishMessage(errorMessage);
				}
			}else {
				// Unknown action: the block taken above is released at once.
				mMachineControlManager.cancelPowerModeTransitionBlock(this.getClass().getName());
				mMachineControlManager.terminate();
			}
		}
		return START_NOT_STICKY;
	}



	/**
	 * Requests that contain a hybrid app first check the Java VM setting and version, and that
	 * check calls getSsdkVersion itself. Otherwise the SDK version is requested directly.
	 */
	protected void onCtlRequestServiceConnected() {
		if (containsHybridApp()) {
			checkHybridAppAvailability();
		} else {
			getSsdkVersion();
		}
	}

	/**
	 * Receives the SDK version built in getSsdkVersion and decides whether the Java VM ROM info is
	 * also needed before going offline.
	 */
	protected void onReceiveSsdkVersion(ComponentInfo ssdkVersion) {
		final String SUFFIX_F1_SSDK_VERSION = "_noZoo";
		mSsdkVersion = ssdkVersion;
		// A version containing the suffix skips the Java VM query, so mJavaVmVersion keeps
		// whatever value it had when the dependency and download requests are built.
		if (mSsdkVersion != null && mSsdkVersion.getVersion() != null
				&& mSsdkVersion.getVersion().contains(SUFFIX_F1_SSDK_VERSION)) {
			mMachineControlManager.requestAppliOffline(OfflineMode.OFFLINE, new AppliOfflineResultListenerImpl());
		}else {
			getJavaVmRomInfo();
		}
	}

	/**
	 * javaVmVersion may be null when getJavaVmRomInfo found empty fields; it is stored and passed
	 * on to the dependency and download requests either way.
	 */
	protected void onReceiveJavaVmRomInfo(ComponentInfo javaVmVersion) {
		mJavaVmVersion = javaVmVersion;
		mMachineControlManager.requestAppliOffline(OfflineMode.OFFLINE, new AppliOfflineResultListenerImpl());
	}

	/**
	 * Returns true only when the connect response enables both the activation and the component
	 * server; a null requester gives false. The call blocks, so it runs on the worker thread.
	 */
	private boolean isNetworkAvailable(CheetahRequester ctlRequester) {
		boolean result = false;
		if (ctlRequester != null) {
			ResponseConnectServer res = ctlRequester.cheetahConnectServer(mContext);
			if (res.isEnableActivationServer() && res.isEnableComponentServer()) {
				result = true;
			}
		}
		return result;
	}

	/**
	 * Linear scan of mApplicationTypeMap; one HYBRID value is enough.
	 */
	private boolean containsHybridApp() {
		for (Entry<String, ApplicationInfoApplicationType> entry : mApplicationTypeMap.entrySet()) {
			if (ApplicationInfoApplicationType.HYBRID.equals(entry.getValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * サーバ接続を確認したうえで、依存関係確認リクエストを別スレッドで実行する
	 */
	private void dependencyCheck(final int mode) {
		// Mode 0 checks the install list and any other mode checks the update list. The server is
		// polled with a 10 s sleep between tries. A try is made while count is 0 to 10, so the
		// count check ends it at the 12th failed try after about 110 s of sleeping, unless the
		// two-minute deadline passes first.
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void... param) {
				CheetahActivationController actController = new CheetahActivationController(
						mLogger);
				// サーバに接続できるようになるまでリトライする
				CheetahRequester ctlRequester = new CheetahRequester(actController, mLogger);
				int count = 0;
				final long LENGTH_OF_TIME = 2 * 60 * 1000;
				final long MAX_TIME = System.currentTimeMillis() + LENGTH_OF_TIME;
				while (!isNetworkAvailable(ctlRequester)) {
					if (System.currentTimeMillis() > MAX_TIME || count > 10) {
						Log.e(TAG, "server connect timeout.");
						// Called from the worker thread, so showFinishMessage posts the actual UI
						// work to the main thread.
						showFinishMessage(getString(R.string.zoo_message_error_server_disconnect));
						return null;
					}
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
					}
					++count;
				}
				EdcServerRequest dpcRequester = null;
				if (mode == 0) { // Installの場合
					dpcRequester = new DependencyCheckRequest(PullFirmwareUpdateResultService.this,
							getProductIdFromInstallRequestedInfo(mInstallRequestedInfo), mode, mSsdkVersion, mJavaVmVersion,
							mContext);
					Log.d(TAG, "dependencyCheck request.post");
				} else {
					dpcRequester = new DependencyCheckRequest(PullFirmwareUpdateResultService.this,
							getProductIdFromInstallRequestedInfo(mUpdateRequestedInfo), mode, mSsdkVersion, mJavaVmVersion,
							mContext);
					Log.d(TAG, "dependencyCheck request.post");
				}
				// This service is passed as the listener, so the result comes back through
				// onReceiveDependencyCheckResult.
				dpcRequester.post();

				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}


	/**
	 * On success, mode 0 stores the install map and, if updates are also requested, starts the
	 * mode 1 check and returns. Only the last check goes on to type assignment, storage check and
	 * download. Specific error codes get specific messages.
	 */
	@Override
	public void onReceiveDependencyCheckResult(DependencyCheckResult result) {
		// アプリ依存関係確認レスポンスにおけるUIReturnCode受取
		Log.i(TAG, "dependencyChkRes: " + result.getmUIReturnCode().getValue());
		if (UIReturnCode.Success.equals(result.getmUIReturnCode())) { // 成功時
			if (result.getMode() == 0) { // Installの場合
				mInstallRequestedAppMap = result.getmApplicationInfo();
				// The update check is chained here so both maps are filled before downloading
				// starts.
				if (mUpdateRequestedInfo.size() > 0) {
					dependencyCheck(1);
					return;
				}
			}else {
				mUpdateRequestedAppMap = result.getmApplicationInfo();
			}
			
			// Each product's type is copied onto whichever result map holds that id. An id found
			// in neither is only logged, while a null entry or value ends the whole run.
			for (Entry<String, ApplicationInfoApplicationType> entry : mApplicationTypeMap.entrySet()) {
				if (entry != null && entry.getValue() != null) {
					if (mInstallRequestedAppMap != null && mInstallRequestedAppMap.containsKey(entry.getKey())) {
						mInstallRequestedAppMap.get(entry.getKey()).setApplicationType(entry.getValue());
					} else if (mUpdateRequestedAppMap != null && mUpdateRequestedAppMap.containsKey(entry.getKey())) {
						mUpdateRequestedAppMap.get(entry.getKey()).setApplicationType(entry.getValue());
					} else {
						// 設定対象のproductIdが見つからない場合ログだけ表示
						Log.w(TAG, "target productId not found");
					}
				} else {
					// ここに来ることは基本的にない。
					Log.e(TAG, "applicationTypeInfo is null");
					showFinishMessage(R.string.zoo_message_other_error);
					return;
				}
			}
			
			// The controller service is no longer needed after the version queries, so it is
			// unbound before downloading.
			if (mCtlRequestService != null) {
				unbindService(mConnection);
				mCtlRequestService = null;
			}
			
			// Compares the sum of the file sizes from both result maps against free internal
			// storage before any download starts.
			if (!isExistStrageSpace()) {
				showFinishMessage(getString(R.string.zoo_message_error_capacity_lack));
				return;
			}
			// Posted so setInstallState and the AsyncTask start happen on the main thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					download();
				}
			});
		} else if (UIReturnCode.ServerNeedFirmUpdateError.equals(
				result.getmUIReturnCode())) {
			// The firmware-needed code shows the generic install failure message instead of the
			// result's own message.
			Log.d(TAG, result.getmUIReturnCode().name());
			Log.e(TAG, "need fwu: " + result.getmUIReturnCode().toString());
			showFinishMessage(getString(R.string.zoo_message_error_install_fail));
		} else if (UIReturnCode.ServerDependentComponentIsNotInstalled.equals(
				result.getmUIReturnCode())) {
			Log.e(TAG, "dependent comp not installed: " + result.getmUIReturnCode().toString());
			showFinishMessage(result.getErrorMessage(PullFirmwareUpdateResultService.this));
		} else {
			Log.e(TAG, "other err:" + result.getmUIReturnCode().toString());
			showFinishMessage(result.getErrorMessage(PullFirmwareUpdateResultService.this));
		}
	}

	/**
	 * Marks the state as installing first, which makes the shutdown receiver veto shutdown from
	 * now on. The background part seeds results and posts one download request per app.
	 * onPostExecute then reads what onReceiveDownloadResult gathered in mIsDownloadResultSuccess
	 * and mDownloadedApkMap.
	 */
	private void download() {
		Log.i(TAG, "download start");
		setInstallState(InstallState.INSTALLING_AFTER_FIRMUPDATE);
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void... param) {
				// Cleared so results from an earlier run on this instance cannot mix in.
				mResultReasonMap.clear();
				mResultApplicationNameMap.clear();
				
				if (mInstallRequestedAppMap != null) {
					for (CheetahApplicationInfo cheetahApplicationInfo : mInstallRequestedAppMap.values()) {
						String productId = cheetahApplicationInfo.getProductID();
						if (productId != null) {
							// Seeded as UNKNOWN with the internal error code; entries are
							// overwritten only by later steps, so an app that stops early keeps
							// this failure.
							mResultReasonMap.put(productId, new InstallResult(
									InstallResultReason.UNKNOWN,
									CheetahActivationReturnCode.CheetahInternalError.getValue()));
							mResultApplicationNameMap.put(productId, cheetahApplicationInfo.getApplicationName());
						}
					}
					
				}
				
				if (mUpdateRequestedAppMap != null) {
					for (CheetahApplicationInfo cheetahApplicationInfo : mUpdateRequestedAppMap.values()) {
						String productId = cheetahApplicationInfo.getProductID();
						if (productId != null) {
							mResultReasonMap.put(productId, new InstallResult(
									InstallResultReason.UNKNOWN,
									CheetahActivationReturnCode.CheetahInternalError.getValue()));
							mResultApplicationNameMap.put(productId, cheetahApplicationInfo.getApplicationName());
						}
					}
					
				}
				
				// 物理再起動項目の設定
				mIsHybridReboot = false;
				
				// Install entries are requested with mode 0 and update entries with mode 1 below.
				// mIsHybridReboot was reset just before, and the download results may set it
				// again.
				if (mInstallRequestedAppMap != null) {
					Iterator<Entry<String, CheetahApplicationInfo>> installAppItr = mInstallRequestedAppMap
							.entrySet().iterator();
					while (installAppItr.hasNext()) {
						// The shutdown flag is checked before each request; breaking leaves the
						// remaining apps with their seeded UNKNOWN result.
						if (!mMachineShutDown) {
							Entry<String, CheetahApplicationInfo> entry = installAppItr.next();
							EdcServerRequest downloadRequester = new DownloadRequest(
									PullFirmwareUpdateResultService.this,
									entry.getValue(), 0, mSsdkVersion, mJavaVmVersion,
									entry.getValue().getApplicationType(), 
									mContext);
							// SSDKセットして送信
							Log.d(TAG, "install download request.post");

							// The result comes back through onReceiveDownloadResult, which this
							// service implements.
							downloadRequester.post();

						}else {
							Log.d(TAG, "download break");
							break;
						}
					}
				}

				if (mUpdateRequestedAppMap != null) {
					Iterator<Entry<String, CheetahApplicationInfo>> updateAppItr = mUpdateRequestedAppMap
							.entrySet().iterator();
					while (updateAppItr.hasNext()) {
						if (!mMachineShutDown) {
							Entry<String, CheetahApplicationInfo> entry = updateAppItr.next();
							EdcServerRequest downloadRequester = new DownloadRequest(
									PullFirmwareUpdateResultService.this,
									entry.getValue(), 1, mSsdkVersion, mJavaVmVersion,
									entry.getValue().getApplicationType(), 
									mContext);
							// SSDKセットして送信
							Log.d(TAG, "update download request.post");
							downloadRequester.post();
						}else {
							Log.d(TAG, "download break");
							break;
						}
					}
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				// A shutdown during downloads ends the run with the generic error instead of
				// installing.
				if (mMachineShutDown) {
					Log.e(TAG, "stop download. reason: machine shutdown");
					showFinishMessage(R.string.zoo_message_other_error);
				} else {
					Log.d(TAG, "Download Result =" + mIsDownloadResultSuccess);
					// ダウンロードに一つでも失敗した場合はここで失敗とし、インストールを行わない。
					if (mIsDownloadResultSuccess) {
						// The install queue is a copy of the downloaded map's keys, so its order
						// follows HashMap iteration, not the order of the requests.
						mRequestInfoList = new ArrayList<CheetahApplicationInfo>(mDownloadedApkMap.keySet());
						doInstall();
					}else {
						// One failed download skips all installs; the result view then shows the
						// DOWNLOAD_FAILED and seeded entries.
						outputUpdateResult();
					}
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Searches the install list, then the update list, and returns the first entry whose product
	 * id list contains the id, or null. Callers use the result's getters directly, so the id must
	 * come from one of these lists.
	 */
	private InstallRequestedInfo getInstallRequestedInfo(String productId) {
		
		Log.d(TAG, "getInstallRequestedInfo(" + productId + ")");
		
		// Both lists are set by divideInstallOrUpdateProductIdList, which must have run before any
		// caller.
		for (InstallRequestedInfo entry : mInstallRequestedInfo) {
			for (String info : entry.getProductId()) {
				if (info.equals(productId)) {
					return entry;
				}
			}
		}
		for (InstallRequestedInfo entry : mUpdateRequestedInfo) {
			for (String info : entry.getProductId()) {
				if (info.equals(productId)) {
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * For each product id in a successful result, copies metadata from the first returned app info
	 * onto appInfo and pairs app infos with downloaded files. A MONO app yields one pair per
	 * readable APK, and a HYBRID app pairs its files with one info. The pairs are merged into
	 * mDownloadedApkMap only when at least one exists; otherwise the product is marked
	 * DOWNLOAD_FAILED.
	 */
	@Override
	public void onReceiveDownloadResult(DownloadResult result, CheetahApplicationInfo appInfo, boolean needReboot) {
		// ダウンロード結果レスポンスにおけるUIReturnCode受取
		Log.i(TAG, "rcvDldRes: " + result.getUIReturnCode());
		boolean isDownloadSuccess = true;
		Map<CheetahApplicationInfo, File> apkInfoMap = new HashMap<CheetahApplicationInfo, File>();
		// Anything but Success counts as a failed download for this appInfo.
		if (UIReturnCode.Success.equals(result.getUIReturnCode())) { // 成功
			Map<String, List<CheetahApplicationInfo>> appInfoMap = result.getAppInfoMap();
			Map<String, List<File>> apkFiles = result.getInstallObjects();
			for(Entry<String, List<CheetahApplicationInfo>> e:appInfoMap.entrySet()){
				List<CheetahApplicationInfo> appInfoList = e.getValue();
				CheetahApplicationInfo installAppInfo = appInfo;
				// With an empty list appInfo keeps the fields it already had.
				if (appInfoList.size() != 0) {
					installAppInfo.setApplicationName(appInfoList.get(0).getApplicationName());
					installAppInfo.setVersion(appInfoList.get(0).getVersion());
					installAppInfo.setPiecemark(appInfoList.get(0).getPiecemark());
					installAppInfo.setModuleID(appInfoList.get(0).getModuleID());
					installAppInfo.setIsNeedActivate(appInfoList.get(0).isNeedActivate());
					// The group id comes from the saved request, so the returned product id must
					// be one of the requested ids.
					installAppInfo.setGroupID(getInstallRequestedInfo(e.getKey()).getGroupId());
					installAppInfo.setDalpFileSave(appInfoList.get(0).isDalpFileSave());
					installAppInfo.setDalpFilePath(appInfoList.get(0).getDalpFilePath());
				}
				// ApplicationTypeの追加
				if (mApplicationTypeMap.containsKey(installAppInfo.getProductID())) {
					// The type from the saved requests overrides whatever the download returned.
					installAppInfo.setApplicationType(mApplicationTypeMap.get(installAppInfo.getProductID()));
				}
				Log.d(TAG, "DownloadResult installAppInfo = " + installAppInfo.getApplicationType());
				// Files are looked up by the same product id key as the app info list.
				List<File> files = apkFiles.get(e.getKey());
				
				// A MONO app with one file keeps appInfo as its single entry. One with several
				// files gets a new child info per APK.
				if (ApplicationInfoApplicationType.MONO.equals(
						installAppInfo.getApplicationType())) {
					PackageManager pkgManager = getPackageManager();
					// No files for this id: the id is skipped and gets no mInstallAppInfoMap
					// entry.
					if (files == null) {
						continue;
					} else if (files.size() == 1) {
						// The archive is parsed to take the package name and piecemark from the
						// APK itself rather than from the server data.
						PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(
								files.get(0).getPath(),
								PackageManager.GET_META_DATA);					
						// An APK that cannot be parsed or has no versionName is left out; if every
						// file is left out, apkInfoMap stays empty and the download counts as
						// failed.
						if (pkgInfo != null && pkgInfo.versionName != null) {
							String piecemark = ServerInstallUtil.getPiecemarkFromPackageInfo(pkgInfo);
							installAppInfo.setPiecemark(piecemark);
							installAppInfo.setPackageName(pkgInfo.packageName);
							apkInfoMap.put(installAppInfo , files.get(0));
						}

					} else {
						// Each parsable APK becomes a child info, and each child is paired with
						// its own file.
						List<CheetahApplicationInfo> applicationInfoList = new ArrayList<CheetahApplicationInfo>();
						for(File file : files) {
							PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(
									file.getPath(),
									PackageManager.GET_META_DATA);					
							if (pkgInfo != null && pkgInfo.versionName != null) {
								// The source dir is pointed at the archive so loadLabel can read
								// the label from the APK's resources.
								pkgInfo.applicationInfo.publicSourceDir = file.getPath();
								// The child version is the text after the last underscore of
								// versionName: "2.0_1.3" becomes "1.3", and a name without an
								// underscore is kept whole because lastIndexOf returns -1.
								String piecemark = ServerInstallUtil.getPiecemarkFromPackageInfo(pkgInfo);
								// バージョンは最後の'_'以降を使用する
								installAppInfo = new CheetahApplicationInfo(
										pkgInfo.applicationInfo.loadLabel(pkgManager).toString(),
										pkgInfo.versionName.substring(pkgInfo.versionName.lastIndexOf('_')+1),
										piecemark,
										"TYPEJ_APPLICATION",
										installAppInfo.getProductID(),
										STRING_EMPTY,
										installAppInfo.getActivationState(),
										true,
										installAppInfo.getModuleID(),
										installAppInfo.isDalpFileSave(),
										installAppInfo.getDalpFilePath());
								// Set again after construction, where the constructor's seventh
								// argument position was filled with an empty string.
								installAppInfo.setPiecemark(piecemark);
								installAppInfo.setPackageName(pkgInfo.packageName);
								applicationInfoList.add(installAppInfo);
								apkInfoMap.put(installAppInfo , file);
							}
						}
						
						// installAppInfo now refers to the last child built in the loop, or to
						// appInfo if none was parsable. That object receives the child list and is
						// what mInstallAppInfoMap stores for the product id.
						installAppInfo.setApplicationInfoList(applicationInfoList);
					}
				} else if (ApplicationInfoApplicationType.HYBRID.equals(installAppInfo.getApplicationType())) {
					// Every file is put under the same key, so the map keeps one file per hybrid
					// app, the last in the list.
					for(File file : files) {
						apkInfoMap.put(installAppInfo , file);
					}
				} else {
					Log.e(TAG, "ApplicationType is Unknown");
				}
				
				// Stored by product id; later steps read this entry for activation, XML writing
				// and child removal.
				mInstallAppInfoMap.put(installAppInfo.getProductID(), installAppInfo);
				
				//インストールアプリ毎に再起動の必要可否を記録して正常時に再起動を行う
				if(needReboot){
					mIsReboot = true;
					if (ApplicationInfoApplicationType.HYBRID.equals(
							getInstallRequestedInfo(installAppInfo.getProductID()).getAppType())) {
						// Hybridアプリの終了後再起動の場合
						mIsHybridReboot = true;
					}
				}
			}
			
			// Success with no usable file is treated as a failed download.
			if (apkInfoMap.size() == 0) {
				isDownloadSuccess = false;
			}
		} else { // 失敗
			// A non-success code needs no further parsing.
			isDownloadSuccess = false;
		}
		
		if (!isDownloadSuccess) {
			// ダウンロード失敗
			mResultReasonMap.put(appInfo.getProductID(), new InstallResult(
					InstallResultReason.DOWNLOAD_FAILED,
					result.getErrorCode().getValue()));
		} else {
			// Only successful results reach the install queue.
			mDownloadedApkMap.putAll(apkInfoMap);
		}
		// One failure keeps the flag false for the rest of the run.
		mIsDownloadResultSuccess &= isDownloadSuccess; 
	}

	/**
	 * インストール処理を行う。
	 *
	 */
	public void doInstall() {
		// Intentのフィルタを設定
		IntentFilter filter = new IntentFilter();
		// Registered only once so repeated calls do not stack receivers; resultView unregisters
		// it. A null queue ends the run with the generic error.
		filter.addAction(INSTALL_RESULT);
		// BroadcastReceiverを登録する。
		if (installResultReceiver == null){
			// Every native install result arrives here and is handled on the main thread.
			installResultReceiver = new InstallResultReceiver();
			registerReceiver(installResultReceiver,
					filter);
		}
		// The queue is null only when download's onPostExecute did not build it.
		if (mRequestInfoList == null) { // 最初のlistがnull
			showFinishMessage(R.string.zoo_message_other_error);
		} else { // 正常系
			executeNextRequest();
		}
	}

	/**
	 * Declared after its first use; Java allows that for fields.
	 */
	private InstallResultReceiver installResultReceiver = null;

	/**
	 * Takes the head of the queue and starts exactly one install. A MONO app is validated and
	 * handed to the package installer by broadcast, and a HYBRID app goes to the hybrid manager.
	 * Each path continues by calling this method again once that app is finished. An empty queue
	 * goes to the result output.
	 */
	private void executeNextRequest() {
		// The queue shrinks by one per call, which is what ends the chain.
		if (!mRequestInfoList.isEmpty()) { // リク情報リスト が空でない
			// リク情報リスト先頭から取得して削除
			final CheetahApplicationInfo target = mRequestInfoList.remove(0);

			// MONO installs go through the package installer broadcast; anything else is treated
			// as hybrid.
			if (target.getApplicationType().equals(ApplicationInfoApplicationType.MONO)) {
				PackageManager pkgManager = getPackageManager();
				// The file comes from mDownloadedApkMap, which is keyed by the same info objects
				// that fill the queue.
				final Uri uri = Uri.fromFile(mDownloadedApkMap.get(target));
				Log.i(TAG, "install uri:"+uri.toString());
				InstallResultAppInfo installResultAppInfo = new InstallResultAppInfo();
				installResultAppInfo.setAppName(target.getApplicationName());
				installResultAppInfo.setModuleID(target.getModuleID());
				installResultAppInfo.setPackageName(target.getPackageName());
				installResultAppInfo.setVersion(target.getVersion());
				installResultAppInfo.setProductID(target.getProductID());
				// The result info is stored under the package name before broadcasting, because
				// InstallResultReceiver looks it up by the package name extra.
				installResultAppInfo.setFilePath(mDownloadedApkMap.get(target));
				installResultAppInfo.setPiecemark(AppViewInstaller.getPiecemarkFromApkFile(
						PullFirmwareUpdateResultService.this, installResultAppInfo.getFilePath()));
				installResultAppInfo.setModuleID(target.getModuleID());
				// The piecemark is read from the APK file itself, not from the server data.
				mInstallResultAppInfoMap.put(installResultAppInfo.getPackageName(),
						installResultAppInfo);
				PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(mDownloadedApkMap.get(target).getPath(),
						PackageManager.GET_META_DATA);
				// マニフェスト情報取得
				String requiredFunction = null;
				// Required-function meta-data stays null when the APK has no meta-data bundle.
				Bundle metaData = pkgInfo.applicationInfo.metaData;
				if (metaData != null) {
					requiredFunction = metaData.getString(META_DATA_REQUIRED_FUNCTION);
				}
				// 依存関係およびHW依存関係を確認
				boolean isValidationError = false;
				// The same error object is used for both validation checks.
				InstallResult err = new InstallResult(InstallResultReason.EXCLUSION_ERROR,
				                String.valueOf(ErrorCode.DEPENDENCY_CHECK_FAIL.getNumber()));
				SystemConfiguration config = SystemConfiguration.getInstance();
				SystemConfiguration.MachineType machineType = config.getMachineType();
				// On an LP machine, an app must pass isInstallablePrintOnlyMachine; otherwise the
				// general validation decides.
				if (SystemConfiguration.MachineType.LP.equals(machineType) && !LimitFunctionUtil
				                .isInstallablePrintOnlyMachine(requiredFunction)) {
					// プリンター機非対応のアプリのインストール
					isValidationError = true;
				} else if (!InstallValidationCheck.getInstance().isValidApplication(pkgInfo)) {
					isValidationError = true;
				}
				// A rejected app is recorded and logged and never broadcast, so the next request
				// starts at once.
				if (isValidationError) {
					mResultReasonMap.put(target.getProductID(), err);
					mResultApplicationNameMap.put(target.getProductID(), target.getApplicationName());
					Log.e(TAG, target.getApplicationName() + ":" + "DEPENDENCY_CHECK_FAIL");
					String apkName = target.getApplicationName();
					String productId = target.getProductID();
					// A name different from the parent's name means this is one child of a
					// multi-APK product, so only that child is dropped from the parent's list.
					if (!apkName.equals(mInstallAppInfoMap.get(productId).getApplicationName())) {
						for (CheetahApplicationInfo info : mInstallAppInfoMap.get(productId)
						                .getApplicationInfoList()) {
							if (info.getApplicationName().equals(apkName)) {
								// 依存関係エラーとなった子アプリを削除。
								mInstallAppInfoMap.get(productId).getApplicationInfoList().remove(info);
								// Leaving the loop right after remove avoids a
								// ConcurrentModificationException from continuing the iteration.
								break;
							}
						}
					}
					// Logged before recursing so the NG entry belongs to this app.
					writeNgLog(installResultAppInfo, ErrorCode.DEPENDENCY_CHECK_FAIL);
					
					// Recursion goes one level deeper per rejected app in a row.
					executeNextRequest();
				} else {
					// Set before broadcasting because the install result receiver ignores results
					// while the type is HYBRID.
					mAppType = ApplicationInfoApplicationType.MONO;
					Intent intentBroadcast = new Intent(ACTION_INSTALL_FROM_SD);
					intentBroadcast.putExtra(EXTRA_INSTALL_APP_URI, uri);
					// The result comes back as an INSTALL_RESULT broadcast to
					// InstallResultReceiver.
					sendBroadcast(intentBroadcast);
				}
			}else {
				Log.d(TAG, "HybridApplicationInstallProcess Start");
				// Set so the completion and uninstall paths use hybrid handling for this app.
				mAppType = ApplicationInfoApplicationType.HYBRID;
				installHybridApplication(target);
			}
		} else {
			// Queue exhausted: results are output once every app has been handled.
			outputUpdateResult();
		}
	}

	/**
	 * Sends a one-app request with operation 0 and the downloaded file path;
	 * HybridAppInstallResultListener continues with activation.
	 */
	private void installHybridApplication(CheetahApplicationInfo target) {
		Log.i(TAG, "install hybrid app " + target.getApplicationName());
		List<HybridAppMngRequester.HybridAppMngRequest> targetApps = new ArrayList<HybridAppMngRequester.HybridAppMngRequest>();
				HybridAppMngRequester.HybridAppMngRequest targetHybridApp = null;
				// The file comes from mDownloadedApkMap under the same key as the queue entry.
				targetHybridApp = new HybridAppMngRequester.HybridAppMngRequest(target.getProductID(),
						mDownloadedApkMap.get(target).getPath());
				targetApps.add(targetHybridApp);

		// 0: インストール
		HybridAppMngRequester requester = new HybridAppMngRequester(this,
				0,
				targetApps,
				new HybridAppInstallResultListener());
		requester.execute();
	}

	/**
	 * Runs on a plain thread started by HybridAppInstallResultListener, because the server
	 * activation call blocks. An app that is not DEACTIVATED, or needs no activation, goes
	 * straight to completion. Otherwise the license file is fetched and passed to the hybrid
	 * manager with operation 2.
	 */
	private void activateHybridApplication(String productId) {
		Log.i(TAG, "activation hybrid app");
		CheetahActivationController actController = new HybridActivationController(mLogger);
		CheetahRequester ctlRequester = new CheetahRequester(actController, mLogger);
		List<HybridAppMngRequester.HybridAppMngRequest> targetApps = new ArrayList<HybridAppMngRequester.HybridAppMngRequest>();
		Map<String, ResponseActivation> responseActivationMap = new HashMap<String, ResponseActivation>();

		CheetahApplicationInfo info = mInstallAppInfoMap.get(productId);
		// Only a DEACTIVATED app is activated; any other state skips straight to completion.
		if (info.getActivationState() == ApplicationInfoActivateState. DEACTIVATED) {

			CheetahApplicationInfo appInfo = mInstallAppInfoMap.get(productId);
			boolean isNeedActivate = appInfo.isNeedActivate();
			Log.i(TAG, "activate need:" + appInfo.getPackageName());
			ResponseActivation response = null;
			// An app marked as not needing activation gets its shortcut and completes at once.
			if (!isNeedActivate) {
				ServerInstallUtil.setShortcutIcon(info, mContext);
				onInstallAndActivationCompleted(
						productId);
				
			} else {
				try {
					response = ctlRequester.cheetahActivation(
									productId, getInstallRequestedInfo(productId).getProductKey(),
									getString(R.string.inst_srv_download_path), mContext);

					// A non-success return code is recorded as ACTIVATION_FAILED, and completion
					// then uninstalls the app.
					if (!CheetahActivationReturnCode.EDCServerSuccess.equals(response.getResults())) {
						Log.w(TAG, "cheetahActivation fail: " + productId
								+ " ReturnCode:" + response.getResults().getValue());
						/* 処理対象アプリの終了結果の設定 */
						mResultReasonMap.put(productId, new InstallResult(InstallResultReason.ACTIVATION_FAILED,
								response.getResults().getValue()));
						onInstallAndActivationCompleted(productId);
						return;
					}

					// The license zip path from the response becomes the file of the activation
					// request.
					String path = actController.getLicenseZipFile(response.getDownloadFile());
					HybridAppMngRequester.HybridAppMngRequest hybridAppReq = new HybridAppMngRequester.HybridAppMngRequest(productId,
									path);
					targetApps.add(hybridAppReq);
					responseActivationMap.put(productId, response);

					// The info is marked ACTIVATED before the hybrid manager confirms;
					// HybridAppActivateResultListener overwrites the result on failure.
					info.setActivationState(ApplicationInfoActivateState.ACTIVATED);
					info.setLicenseUID(response.getLisenceUid());
					info.setLicenseType(response.getLicenseType());
					info.setExpirationDate(response.getExpirationDate());
					String expirationTerm = getInstallRequestedInfo(productId).getExpirationTerm();
					info.setExpirationTerm(expirationTerm);

				} catch (Exception e) {
					// Any exception is treated as an internal activation error and completed the
					// same way as a failure code.
					mResultReasonMap.put(productId, new InstallResult(InstallResultReason.ACTIVATION_FAILED, 
							CheetahActivationReturnCode.CheetahInternalError.getValue()));
					onInstallAndActivationCompleted(productId);
					return;
				}
		
				// 2: アクティベート
				HybridAppMngRequester requester = new HybridAppMngRequester(this,
						2,
						targetApps,
						new HybridAppActivateResultListener(responseActivationMap));
				// HybridAppActivateResultListener receives the outcome and continues the chain.
				requester.execute();
			}
		} else {
			// 認証状態がDEACTIVATED以外
			Log.e(TAG, "activation state : other");
			// Other states are only logged and completed without activation.
			onInstallAndActivationCompleted(productId);
		}
	}

	/**
	 * Writes the XML, and the uninstall path then starts for an app whose activation failed. Only
	 * when no uninstall starts is the next request posted to the main thread. It can be called
	 * from worker threads.
	 */
	private void onInstallAndActivationCompleted(final String productId) {
		// When an uninstall starts, its result receiver or listener calls executeNextRequest
		// instead.
		boolean isActivateFailed = unintallActivationFailedApplication(productId);
		if (!isActivateFailed) {
			// Posted rather than called directly so executeNextRequest always runs on the main
			// thread.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					executeNextRequest();
				}
			});
		}
	}
	
	/**
	 * Returns true only when an uninstall request was sent, so the caller knows the chain
	 * continues from the uninstall result. A null info, an XML write failure, or a result other
	 * than ACTIVATION_FAILED return false.
	 */
	private boolean unintallActivationFailedApplication(String productId) {
		boolean result = false;
		final String TOOL_MARKET = "market";

		// A missing info means nothing to write or uninstall.
		CheetahApplicationInfo info = mInstallAppInfoMap.get(productId);
		if (info == null) {
			Log.e(TAG, "info is null");
		} else {
			List<CheetahApplicationInfo> childs = null;
			
			// xmlに情報格納
			info.setTool(TOOL_MARKET);

			// The tool value is set on the children too, so it is saved along with the parent.
			childs = info.getApplicationInfoList();
			for (CheetahApplicationInfo info1 : childs) {
				info1.setTool(TOOL_MARKET);
			}
			
			try {
				// Only MONO apps are written to the XML here.
				if (mAppType == ApplicationInfoApplicationType.MONO) {
					writeAppInfoXmlDoc(productId, info);
				}
			} catch (Exception e) {
				Log.e(TAG, "unintallActivteFailedApplication: failed to modify AppInfo.xml", e);
				return false;
			}

			ArrayList<String> targetPackages = new ArrayList<String>();
			ArrayList<CheetahApplicationInfo> targetAppInfos = new ArrayList<CheetahApplicationInfo>();
			// mResultReasonMap must hold an entry for the id; download() seeds every requested id,
			// which keeps this lookup non-null.
			if (mResultReasonMap.get(productId).getReason() == InstallResultReason.ACTIVATION_FAILED) {
				CheetahApplicationInfo appInfo = mInstallAppInfoMap.get(productId);
				if (appInfo != null && appInfo.getPackageName() != null) {
					targetAppInfos.add(appInfo);
					targetPackages.add(appInfo.getPackageName());
					Log.i(TAG, "unintallActivateFailedApp: " + appInfo.getPackageName());
				} else {
					Log.e(TAG, "unintallActivteFailedApplication failed: appInfo not found");
				}
			}
			// No target means no uninstall is pending, so the caller moves on.
			if (targetPackages.isEmpty()) {
				Log.e(TAG, "unintallActivteFailedApplication: target package is empty");
				result = false;
			} else {
				// mAppType, set for the current app, picks the package installer or the hybrid
				// manager for the uninstall.
				if (mAppType == ApplicationInfoApplicationType.MONO){
					uninstallActivationFailedNativeApplication(targetPackages);
				} else {
					uninstallActivationFailedHybridApplication(targetAppInfos);
				}
				result = true;
			}
		}
		
		return result;
	}

	/**
	 * An app already in the XML is modified and any other app is added. The in-memory map is
	 * updated too, so later access logs treat the new info as the previous version.
	 */
	private void writeAppInfoXmlDoc(String productId, CheetahApplicationInfo info) throws Exception {

		// Membership in the loaded XML map decides whether this is a modify or an add.
		if (mInstalledAppInfoMap.containsKey(productId)) {
			mAppInfoXmlDoc.modifyCheetahApplicationInfo(mInstallAppInfoMap.get(productId));
			mInstalledAppInfoMap.remove(productId);
			mInstalledAppInfoMap.put(productId, info);
		}else {
			mAppInfoXmlDoc.addCheetahApplicationInfo(mInstallAppInfoMap.get(productId));
			mInstalledAppInfoMap.put(productId, info);
		}
	}
	
	/**
	 * Registers the uninstall result receiver once, then sends an ordered broadcast. The final
	 * receiver checks the result code: a code below 1 means the request was not accepted and the
	 * chain moves on. Otherwise UninstallResultReceiver continues it.
	 */
	private void uninstallActivationFailedNativeApplication(ArrayList<String> targetPackages) {
		// The receiver is kept in a field so unregisterBroadcastReceivers can remove it at finish.
		if (mUninstallResultReceiver == null) {
			mUninstallResultReceiver = new UninstallResultReceiver();
	
			final IntentFilter filterResult = new IntentFilter(ACTION_UNINSTALL_RESULT);
			registerReceiver(mUninstallResultReceiver,
					filterResult);
		}
	
		Intent intent = new Intent(ACTION_UNINSTALL_REQ);
		intent.putStringArrayListExtra(EXTRA_REMOTE_UNINSTALL_TARGET, targetPackages);
		// The final receiver sees the result code left by the last receiver of the ordered
		// broadcast; the initial code passed here is 0.
		sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
	
			@Override
			public void onReceive(Context context, Intent intent) {
				// A result below 1 means the request was not accepted, so no result broadcast will
				// follow and the chain must continue here.
				if (getResultCode() < 1) {
					// アンインストール要求が受け付けられなかった場合は次の処理へ進む
					Log.e(TAG, "uninstall req failed");
					executeNextRequest();
				}
			}
	
		}, null, 0, null, null);
	}

	/**
	 * Builds one request per target with a null file path and sends it with operation 1;
	 * HybridAppUninstallResultListener continues the chain.
	 */
	private void uninstallActivationFailedHybridApplication(ArrayList<CheetahApplicationInfo> targetAppInfos) {

		List<HybridAppMngRequester.HybridAppMngRequest> requests = new ArrayList<HybridAppMngRequester.HybridAppMngRequest>();
		for (CheetahApplicationInfo info : targetAppInfos) {
			// An uninstall needs only the product id, so the path is null.
			HybridAppMngRequester.HybridAppMngRequest request = new HybridAppMngRequester.HybridAppMngRequest(info.getProductID(), null);
			requests.add(request);
		}
		// 1: アンインストール
		HybridAppMngRequester hybridMngRequester = new HybridAppMngRequester(
				this,
				1,
				requests,
				new HybridAppUninstallResultListener());
		hybridMngRequester.execute();
		// 結果はHybridAppUninstallResultListenerでexecuteNextRequestを実行
	}

	/**
	 * Each activation gets its own thread named after the product id. ActivationExecutor.execute
	 * is synchronized on the shared executor, so activations still run one at a time.
	 */
	private void activation(ActivationExecutor executor, ActivationParam param) {
		new Thread(new ActivationExecutorRunnable(executor, param), param.getProductId()).start();
	}

	/**
	 * Re-reads the XML so the result step sees what was written. Errors are only logged and leave
	 * the previous map in place.
	 */
	private void renewalInstalledVersion() {
		try {
			mLogger.debug("Inst:Z:FwuResSrvget appinfo");
			mInstalledAppInfoMap = mAppInfoXmlDoc.readCheetahApplicationInfo();
		} catch (IOException e) {
			mLogger.error("Inst:Z:FwuResSrv<IOException>", e);
		} catch (Exception e) {
			mLogger.error("Inst:Z:FwuResSrv<IOException>", e);
		}
	}

	/**
	 * ファーム更新結果を通知し、インストール結果を表示する。<br>
	 *
	 */
	private void outputUpdateResult() {
		// The XML is re-read off the main thread. Then, on the main thread, the firmware result is
		// broadcast, the result view is built, and the activity is told which products succeeded
		// and which reboot is needed.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				/* インストール済みアプリ情報をxmlから再読込 */
				renewalInstalledVersion();
				return null;
			}
			@Override
			protected void onPostExecute(Void result) {
				// The firmware update itself succeeded if this code was reached through the
				// install path, but the stored value still decides.
				if (mPullFwUpdateResult == SD_INSTALL_SUCCESS) {
					sendResultIntentFirmUpdate(FIRMWARE_UPDATE_SUCCESS);
				}else {
					sendResultIntentFirmUpdate(FIRMWARE_UPDATE_FAILURE);
				}
				
				resultView();
				// 結果を出力する
				List<String> successIds = new ArrayList<String>();
				// Only SUCCESS entries are reported; seeded UNKNOWN entries count as failures.
				for (Entry<String, InstallResult> e : mResultReasonMap.entrySet()) {
					if (e.getValue().getReason().equals(InstallResultReason.SUCCESS)) {
						successIds.add(e.getKey());
					}
				}
				ServerInstallActivity.notifyInstallComplete(
						successIds,
						mIsReboot,
						mIsHybridReboot,
						PullFirmwareUpdateResultService.this);
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * インストール・更新の結果をUIに表示するためのレイアウト変更を行う。<br>
	 * 全てのアプリのダウンロードが失敗した場合は、ダウンロード失敗メッセージを表示して終了する。<br>
	 * それ以外の場合は、インストール・更新それぞれの成否とアプリ一覧を表示する。<br>
	 *
	 */
	private void resultView() {
		// Counts install and update outcomes from mResultReasonMap and either shows a
		// download-error message or fills the install and update sections. It then releases
		// receivers and the power block, clears the saved requests and returns the state to
		// WAITING. An empty map leaves the download-error flag true, so that message is shown.
		Log.i(TAG, "resultView: " + mResultReasonMap.toString());
		// BroadcastReceiverを破棄する
		if (installResultReceiver != null){
			// The install result receiver is no longer needed once all installs are done.
			unregisterReceiver(installResultReceiver);
			installResultReceiver = null;
		}

		// 表示メッセージ
		int installExecuteCount = 0;
		int updateExecuteCount = 0;
		int installFailedNum = 0;
		int updateFailedNum = 0;
		boolean isAllInstallAppsSucess = true;
		boolean isAllUpdateAppsSuccess = true;
		// Starts true and turns false as soon as one entry has a reason other than
		// DOWNLOAD_FAILED.
		boolean isAllAppsDownloadError = true;
		
		Iterator<Entry<String, InstallResult>> resultItr = mResultReasonMap.entrySet().iterator();
		Iterator<Entry<String, String>> nameItr;
		Entry<String, InstallResult> reason;
		// Example: two installs with SUCCESS and one update with DOWNLOAD_FAILED give
		// installExecuteCount 2, updateExecuteCount 1, updateFailedNum 1, and the download-error
		// flag false.
		while (resultItr.hasNext()) {
			reason = resultItr.next();
			// An id counts as an update only if the update dependency map holds it; anything else
			// counts as an install.
			if (isUpdate(reason.getKey())) {
				updateExecuteCount++;
				if (reason.getValue().getReason() != InstallResultReason.SUCCESS) {
					isAllUpdateAppsSuccess = false;
					updateFailedNum++;
				}
			} else {
				installExecuteCount++;
				if (reason.getValue().getReason() != InstallResultReason.SUCCESS) {
					isAllInstallAppsSucess = false;
					installFailedNum++;
				}
			}
			// A single non-download failure or success is enough to show the detailed view.
			if (reason.getValue().getReason() != InstallResultReason.DOWNLOAD_FAILED) {
				isAllAppsDownloadError = false;
			}
		}
		// This branch delegates to showFinishMessage, which does its own cleanup.
		if (isAllAppsDownloadError) {
			// 全てのアプリのダウンロードが失敗した場合はダウンロード失敗メッセージを表示
			Log.d(TAG, "resultView: download error");
			showFinishMessage(R.string.zoo_message_error_download);
		} else {
			
			// The same button is used by showFinishMessageMain; its label depends on whether a
			// reboot is pending.
			final Button finishButton = (Button) mAlertView.findViewById(R.id.blue_dialog_button3);
			// 再起動が必要な場合は、表示するボタンの文言を変更
			if (mIsReboot) {
				finishButton.setText(R.string.zoo_button_reboot);
			} else {
				finishButton.setText(R.string.zoo_button_alert_close);
			}
			
			// ProgressBarを不可視化
			mProgressBar.setVisibility(View.INVISIBLE);

			// A tap plays the buzzer, hides the button against a second tap, then reboots or
			// closes the overlay and stops the service.
			finishButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Buzzer.play();
					finishButton.setVisibility(View.INVISIBLE);

					if (mIsReboot){
						reboot(mIsHybridReboot);
					}else {
						hide();
						stopSelf();
					}
				}
			});
			
			finishButton.setVisibility(View.VISIBLE);
			
			// 表示文言組み立て
			StringBuilder installResultMessage = new StringBuilder();
			StringBuilder updateResultMessage = new StringBuilder();
			int index;
			
			// Cleared because the same overlay may have shown lists earlier.
			mInstallListLayout.removeAllViews();
			mUpdateListLayout.removeAllViews();

			// The success section lists every install id from the name map; with no installs, the
			// section and its spacer are hidden.
			if (isAllInstallAppsSucess) {
				if (installExecuteCount > 0) {
					Log.i(TAG, "all install app success");
					installResultMessage.append(getString(R.string.zoo_message_install_done));
					mInstallMessage.setText(installResultMessage);
					// アプリリストLayout生成して配置
					nameItr = mResultApplicationNameMap.entrySet().iterator();
					// The name map holds every seeded id, so all requested installs are listed.
					Entry<String, String> appName;
					while (nameItr.hasNext()) {
						appName = nameItr.next();
						if (!isUpdate(appName.getKey())) {
							mInstallListLayout.addView(createAppNameListItem(appName.getValue()));
						}
					}
				} else {
					// No install was requested, so the install section and the blank spacer are
					// hidden.
					mInstallMessage.setVisibility(View.GONE);
					mInstallListLayout.setVisibility(View.GONE);
					mBlankTextView.setVisibility(View.GONE);
				}
			} else {
				// On failure the plain list is replaced by the error list with a failure count.
				mInstallListLayout.setVisibility(View.GONE);
				mInstallListErrorLayout.setVisibility(View.VISIBLE);
				mBlankTextView.setVisibility(View.GONE);

				installResultMessage.append(getString(R.string.zoo_message_install_failed));
				installResultMessage.append(
						String.format(getString(R.string.zoo_display_installFailedNum), installFailedNum));
				mInstallMessage.setText(installResultMessage);

				// Failed items are numbered from 1 to installFailedNum and shown as index of
				// total.
				index = 0;
				resultItr = mResultReasonMap.entrySet().iterator();
				Entry<String, InstallResult> entry;
				while (resultItr.hasNext()) {
					entry = resultItr.next();
					if (entry.getValue().getReason() != InstallResultReason.SUCCESS) {
						if (!isUpdate(entry.getKey())) {
							// The name may be null for an id without a name entry; it is passed on
							// as is.
							String appName = mResultApplicationNameMap.get(entry.getKey());
							String errorCode = entry.getValue().getErrorCode();
							index++;
							mInstallListErrorLayout.addView(createAppNameListItemWithErrorCode(
									appName, errorCode, false, installFailedNum, index));
						}
					}
				}
			}

			// Mirrors the install section for ids in the update map.
			if (isAllUpdateAppsSuccess) {
				if (updateExecuteCount > 0) {
					Log.i(TAG, "all update app success");
					updateResultMessage.append(getString(R.string.zoo_message_update_done));
					mUpdateMessage.setText(updateResultMessage.toString());
					
					// アプリリストLayout生成して配置
					nameItr = mResultApplicationNameMap.entrySet().iterator();
					Entry<String, String> appName;
					while (nameItr.hasNext()) {
						appName = nameItr.next();
						if (isUpdate(appName.getKey())) {
							mUpdateListLayout.addView(createAppNameListItem(appName.getValue()));
						}
					}
				} else {
					// No update requested: only the update message line is hidden.
					mUpdateMessage.setVisibility(View.GONE);
				}
			} else {
				mUpdateListLayout.setVisibility(View.GONE);
				mUpdateListErrorLayout.setVisibility(View.VISIBLE);

				// getString with a format argument gives the same text as String.format with the
				// resource.
				updateResultMessage.append(getString(R.string.zoo_message_update_failed_num));
				updateResultMessage.append(
						getString(R.string.zoo_display_installFailedNum, updateFailedNum));
				mUpdateMessage.setText(updateResultMessage.toString());

				// Numbering restarts for the update error list.
				index = 0;
				resultItr = mResultReasonMap.entrySet().iterator();
				
				Entry<String, InstallResult> entry;
				while (resultItr.hasNext()) {
					entry = resultItr.next();
					if (entry.getValue().getReason() != InstallResultReason.SUCCESS) {
						if (isUpdate(entry.getKey())) {
							String appName = mResultApplicationNameMap.get(entry.getKey());
							String errorCode = entry.getValue().getErrorCode();
							index++;
							mUpdateListErrorLayout.addView(createAppNameListItemWithErrorCode(
									appName, errorCode, true, updateFailedNum, index));
						}
					}
				}
			}
			
			// Starts the info reference service once the results are known.
			Intent cheetahInfoReferenceIntent = new Intent(this, CheetahInfoReferenceService.class);
			startService(cheetahInfoReferenceIntent);
			// The result view is final, so shutdown vetoes and uninstall results are no longer
			// needed.
			unregisterBroadcastReceivers();
			
			// A pending hybrid reboot keeps the power block until the reboot path or onDestroy.
			if (mMachineControlManager != null && !mIsHybridReboot){
				mMachineControlManager.cancelPowerModeTransitionBlock(this.getClass().getName());
				mMachineControlManager.terminate();
			}
			// Clearing the saved requests and returning to WAITING stops the next firmware result
			// from replaying this run.
			clearInstallRequestedInfo();
			setInstallState(InstallState.WAITING);
		}
	}

	/**
	 *	インストール結果表示のリスト項目を作成する
	 * 
	 * @param appName アプリ名
	 * @return 表示用View
	 */
	protected final View createAppNameListItem(String appName) {
		// Inflated without a parent; the caller adds it to a result list layout.
		View view = LayoutInflater.from(this).inflate(R.layout.zoo_dialog_list_listitem, null);
		TextView textView = (TextView) view.findViewById(R.id.listitem_text);
		textView.setText(appName);
		return view;
	}	

	/**
	 * インストール失敗したアプリのリスト項目を作成する
	 *
	 * @param appName アプリ名
	 * @param errorCode エラーコード
	 * @param isUpdate インストールの場合：false,アップデートの場合：true
	 * @param numFailed 失敗件数
	 * @param indexFail 失敗インデックス
	 * @return 表示用View
	 */
	protected final View createAppNameListItemWithErrorCode(final String appName,
			final String errorCode, final boolean isUpdate, final int numFailed, final int indexFail) {
		// 失敗リストよりメッセージを取得してレイアウトに設定
		View viewError = LayoutInflater.from(this).inflate(R.layout.zoo_dialog_list_listitem_with_errorcode, null);
		// Fills a failed-app row with index of total, a message chosen from the error code and
		// whether it is an update, the code itself, and the app name.
		TextView appListText = (TextView)viewError.findViewById(R.id.app_count_text);
		TextView appname = (TextView)viewError.findViewById(R.id.appname_text);
		TextView apptext = (TextView)viewError.findViewById(R.id.listitem_text);
		TextView appNumber = (TextView)viewError.findViewById(R.id.listitem_errorcode);
		// アップデートとインストールの2パターンを表示するためisUpdateでメッセージを変更
		appListText.setText(getString(R.string.zoo_index_of_installFailedNum, indexFail, numFailed));
		// The message depends on the error code and on whether the app was an update.
		apptext.setText(InstallResult.selectMessageFromCheetahActivationReturnCode(
				PullFirmwareUpdateResultService.this,
				errorCode,
				isUpdate));
		appNumber.setText(getString(R.string.zoo_display_error_code, errorCode));
		appname.setText(appName);
		return viewError;
	}

	/**
	 * Guarded by mIsRebooting so repeated taps start one reboot. It shows the reboot progress
	 * text, then takes the controller path for a hybrid reboot and the panel path otherwise.
	 */
	protected final void reboot(boolean isControllerReboot) {
		Log.i(TAG, "reboot: needCtlReboot: " + isControllerReboot);
		// A second call returns at once while the first reboot runs.
		if (mIsRebooting) {
			Log.w(TAG, "already rebooting");
			return;
		}
		mIsRebooting = true;
		final int ZOO_MESSAGE_REBOOT = R.string.zoo_message_reboot;
		showProgressBar(ZOO_MESSAGE_REBOOT);

		// The hybrid flag chooses between the controller path and the panel path.
		if (isControllerReboot) {
		rebootController();
		} else {
		rebootPanel();
		}
	}

	/**
	 * The controller reboot is handed to a background thread whose result is only logged.
	 */
	private void rebootController() {
		AppliOfflineThread aliThread = new AppliOfflineThread();
		aliThread.start();
	}

	/**
	 * Brings apps back online first, then resets the state and broadcasts the reboot request
	 * whatever the online result was.
	 */
	private void rebootPanel() {
		// The listener runs the reboot steps whether or not going online succeeded.
		mMachineControlManager.requestAppliOffline(OfflineMode.ONLINE, new AppliOfflineResultListener() {
			@Override
			public void onCompleteAppliOffline(boolean isSuccess){
				// WAITING is stored before the reboot so the next start does not resume this run.
				setInstallState(InstallState.WAITING);
				Intent requestRebootIntent = new Intent(ACTION_REBOOT_INFO);
				requestRebootIntent.putExtra(KEY_APP_NAME, mContext.getPackageName());
				requestRebootIntent.putExtra(KEY_REBOOT_TYPE, REBOOT_TYPE_REBOOT);
				sendBroadcast(requestRebootIntent);
			}
		});
	}

	/**
	 * Reuses the install message line for the given text, hides the update line and empties both
	 * lists; mInstallMessage must already exist, so show() must have run.
	 */
	private void showProgressBar(int messageId) {
		mInstallMessage.setText(getResources().getString(messageId));
		mInstallMessage.setVisibility(TextView.VISIBLE);
		mUpdateMessage.setVisibility(TextView.INVISIBLE);
		mProgressBar.setVisibility(View.VISIBLE);

		mInstallListLayout.removeAllViews();
		mUpdateListLayout.removeAllViews();
	}

	// ===== BroadcastReceiverここから ====
	private void registerBroadcastReceivers() {
		// シャットダウン関連のブロードキャストを受信するFilterを登録
		final IntentFilter shutdownFilter = new IntentFilter();

		// Both shutdown-related actions go to the same receiver, which may veto the shutdown.
		shutdownFilter.addAction(ACTION_SUPPRESS_ASK);
		shutdownFilter.addAction(ACTION_LEGACY_SUPPRESS_INFO);
		// The null check keeps a second registration from adding a second receiver.
		if (shutDownBroadcastReceiver == null){
			shutDownBroadcastReceiver = new ShutDownBroadcastReceiver();
			registerReceiver(shutDownBroadcastReceiver, shutdownFilter);
		}
	}

	/**
	 * Called from both finish paths and from onDestroy; nulling each field after unregistering
	 * makes repeated calls harmless.
	 */
	private void unregisterBroadcastReceivers() {
		// シャットダウン関連のBroadcastReceiverを破棄する
		if (shutDownBroadcastReceiver != null){
			unregisterReceiver(shutDownBroadcastReceiver);
			shutDownBroadcastReceiver = null;
		}

		// Exists only if an activation-failure uninstall ran.
		if (mUninstallResultReceiver != null) {
			unregisterReceiver(mUninstallResultReceiver);
			mUninstallResultReceiver = null;
		}
	}

	/**
	 * 処理中を通知するView設定
	 */
	private void show(String message) {
		// Inflates the result layout into a system error window that does not take focus and lets
		// touches outside it pass through. The layout is added once; later calls only change the
		// message text.
		Log.d(TAG, "show SYSTEM_ERROR_WINDOW isVisible=" + mIsVisible);
		if (!mIsVisible) {

			LayoutInflater inflater = LayoutInflater.from(this);
			// TYPE_SYSTEM_ERROR lets the service draw over other apps without an activity.
			mParamsDialog = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
			mParamsDialog.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;
			mWinManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

			mAlertView = inflater.inflate(R.layout.zoo_dialog_list_post_fwu, null);
			mInstallMessage = (TextView) mAlertView.findViewById(R.id.zoo_dialog_list_line_install);
			mUpdateMessage = (TextView) mAlertView.findViewById(R.id.zoo_dialog_list_line_update);
			mBlankTextView = (TextView) mAlertView.findViewById(R.id.blank);
			mProgressBar = (ProgressBar) mAlertView.findViewById(R.id.progressBar);

			mInstallListLayout = (LinearLayout) mAlertView.findViewById(R.id.zoo_install_result_dialog);
			mInstallListErrorLayout = (LinearLayout) mAlertView.findViewById(R.id.zoo_install_result_error_dialog);
			mInstallListErrorLayout.setVisibility(View.GONE);

			mUpdateListLayout = (LinearLayout) mAlertView.findViewById(R.id.zoo_update_result_dialog);
			mUpdateListErrorLayout = (LinearLayout) mAlertView.findViewById(R.id.zoo_update_result_error_dialog);
			mUpdateListErrorLayout.setVisibility(View.GONE);

			// The view fields are valid only after this point, which every UI method relies on.
			mWinManager.addView(mAlertView, mParamsDialog);
			mIsVisible = true;
		}
		// Runs on every call, so show() doubles as a text update once visible.
		mInstallMessage.setText(message);
	}

	/**
	 * (UIThread)処理終了通知の設定を行う。
	 *
	 * @param message 表示する文言
	 */
	private void showFinishMessageMain(String message) {

		// Must run on the main thread. It ensures the overlay exists, shows the message with an OK
		// or reboot button, and releases the shutdown receivers and power block. It also clears
		// the saved requests and sets WAITING, so every error path ends the run.
		Log.d(TAG, "finish SYSTEM_ERROR_WINDOW isVisible=" + mIsVisible + " message=" + message);
		if (!mIsVisible) {
			show(message);
		}

		// The progress bar exists because show() ran above if needed.
		mProgressBar.setVisibility(View.INVISIBLE);

		final Button finishButton = (Button) mAlertView.findViewById(R.id.blue_dialog_button3);
		mInstallMessage.setText(message);

		if (mIsReboot){
			finishButton.setText(R.string.zoo_button_reboot);
		} else {
			finishButton.setText(R.string.zoo_button_alert_ok);
		}

		finishButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Buzzer.play();
				finishButton.setVisibility(View.INVISIBLE);

				if (mIsReboot){
					reboot(mIsHybridReboot);
				}else {
					hide();
					stopSelf();
				}
			}
		});

		finishButton.setVisibility(View.VISIBLE);
		// Ending the run means shutdown need no longer be vetoed.
		unregisterBroadcastReceivers();
		
		// The block stays while a hybrid reboot is pending.
		if (mMachineControlManager != null && !mIsHybridReboot){
			mMachineControlManager.cancelPowerModeTransitionBlock(this.getClass().getName());
			mMachineControlManager.terminate();
		}
		// Saved requests are dropped on error too, so a failed run is not retried automatically.
		clearInstallRequestedInfo();
		setInstallState(InstallState.WAITING);
	}

	/**
	 * 処理終了通知の設定を行う。
	 *
	 * @param messageId 表示する文言のID（R.string.xxx）
	 */
	private void showFinishMessage(int messageId) {
		// Resolves the resource here so both overloads share the thread check.
		showFinishMessage(getString(messageId));
	}

	private void showFinishMessage(String message) {
		// Views may only be touched on the main thread, so other threads post a UiThreadTask
		// through mHandler.
		if (isCurrent()) {
			showFinishMessageMain(message);
		}else {
			// The task calls showFinishMessage again, which now runs on the main thread and goes
			// straight to showFinishMessageMain.
			mHandler.post(new UiThreadTask(message));
		}
	}

	/**
	 * 処理中を通知するViewを非表示にする
	 */

	private void hide() {
		// Removing a view that is not attached would throw, hence the flag check.
		Log.d(TAG, "hide SYSTEM_ERROR_WINDOW isVisible=" + mIsVisible);
		if (mIsVisible) {
			mWinManager.removeView(mAlertView);
			mIsVisible = false;
		}
	}

	/**
	 * MainThreadであるか否か
	 *
	 * @return MainThreadで実行されている場合はtrue、そうでない場合false
	 */
	private boolean isCurrent() {
		// Compares the current thread with the main looper's thread.
		return Thread.currentThread().equals(getMainLooper().getThread());
	}
	
	/**
	 * Carries the message across threads for showFinishMessage.
	 */
	private class UiThreadTask implements Runnable {
		String message = "";
		
		public UiThreadTask(String message) {
			this.message = message;
		}
		
		/**
		 * Runs on the main thread through mHandler.
		 */
		public void run() {
			showFinishMessage(message);
		}
	}
	
	/**
	 * Moves each install result to the main thread and continues the chain from there. Language
	 * packs are expanded first, then the result is recorded and activation starts if needed.
	 */
	private class InstallResultReceiver extends BroadcastReceiver {
		/**
		 * True when the next request will be started elsewhere (activation thread or completion
		 * path), so activateAndRecordInstallResult must not start it again.
		 */
		private boolean isActivate = false;

		// メインハンドラでレシーブ処理を行う。
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Posted so all result handling shares the main thread with executeNextRequest.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					processInstallResult(context, intent);
				}
			});
		}

		/**
		 * A package with language meta-data has its language pack expanded before the result is
		 * recorded.
		 */
		private void processInstallResult(Context context, Intent intent) {
			String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
			// Reads the language from the installed package's meta-data.
			String language = MetaDataUtils.getLanguageFromMetaData(context, packageName);
			if (language != null && !language.isEmpty()) {
				LanguagePack languagePack = new LanguagePack(packageName, language, context);
				expandLanguagePack(intent, languagePack);
			} else {
				activateAndRecordInstallResult(intent);
			}
		}

		private void expandLanguagePack(final Intent intent, LanguagePack languagePack) {
			final ExpandLanguageModuleTask extractFileTask = new ExpandLanguageModuleTask() {
				@Override
				public void onCompleteExpandLanguagePack() {
					activateAndRecordInstallResult(intent);
				}
			};
			// Expansion runs on the thread pool, and onCompleteExpandLanguagePack records the
			// result afterward.
			extractFileTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, languagePack);
		}

		/**
		 * Handles a native install result. A failed install records INSTALL_FAILED and moves on.
		 * An update records SUCCESS and goes to completion. A new install finds its target info
		 * and either starts activation on a thread or records SUCCESS and goes to completion.
		 * Exceptions record ACTIVATION_FAILED and move on.
		 */
		private void activateAndRecordInstallResult(Intent intent) {
			// Results are ignored while a hybrid app is current; hybrid results come through the
			// hybrid listeners.
			if (!ApplicationInfoApplicationType.HYBRID.equals(mAppType)) {
				// A missing result code counts as failure.
				int ret = intent.getIntExtra(EXTRA_INSTALL_RESULT_CODE,
						SD_INSTALL_FAILURE);
				isActivate = false;

				String pkgName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
				// "none" matches no stored package name, so the lookup below finds nothing for an
				// intent without a package name.
				if (pkgName == null){
					pkgName = "none";
				}
				// Stored by executeNextRequest under the package name read from the APK.
				InstallResultAppInfo info = mInstallResultAppInfoMap.get(pkgName);
				String apkName = info.getAppName();
				if (apkName == null) {
					apkName = "nonname";
				}
				Log.i(TAG, "InstResRcv name:" + apkName + " ret:" + ret);

				String productId = info.getProductID();
				// SD経由インストールが成功であれば
				if (ret != SD_INSTALL_SUCCESS) { // インストール失敗
					// インストール失敗として結果を出力
					mResultReasonMap.put(productId, new InstallResult(
							InstallResultReason.INSTALL_FAILED,
							String.valueOf(ErrorCode.convPkgInstErrorCode(ret).getNumber())));
					// The error code comes from converting the package installer result code.
					mResultApplicationNameMap.put(productId, apkName);
					writeNgLog(info, ErrorCode.convPkgInstErrorCode(ret));

					// A failed install writes nothing to the XML and moves straight on.
					executeNextRequest();
				} else { // インストール成功
					// The list holds each id once.
					if (!installSuccessAppIds.contains(productId)) {
						installSuccessAppIds.add(productId);
					}
					// Updates are recorded as successful straight away and never go through
					// activation; the completion step writes the new version to AppInfo.xml.
					if (isUpdate(productId)) {
						// Recorded straight away, ahead of the completion step.
						mResultReasonMap.put(
								productId,
								new InstallResult(
										InstallResult.InstallResultReason.SUCCESS,
										CheetahActivationReturnCode.EDCServerSuccess.getValue()));
						mResultApplicationNameMap.put(productId, apkName);
						writeSuccessLog(info);
						onInstallAndActivationCompleted(productId);
					}else {
						// インストール対象のみここに入る。
						try {
							Log.i(TAG, "InstResRcv pid:" + productId);
							// A missing info is thrown as an exception so the catch block records
							// the activation failure.
							if (!mInstallAppInfoMap.containsKey(productId)) {
								throw new Exception("app info is not found.");
							}
							// 認証が必要なアプリは親側のみである。
							CheetahApplicationInfo appInfo = mInstallAppInfoMap.get(productId);
							CheetahApplicationInfo targetPackageAppInfo = null;
							// A product with children is matched by app name to the child that was
							// just installed; without children the parent itself is the target.
							if (appInfo.getApplicationInfoList() != null
									&& appInfo.getApplicationInfoList().size() > 0) {
								for (CheetahApplicationInfo template : appInfo.getApplicationInfoList()) {
									if (template.getApplicationName().equals(apkName)) {
										targetPackageAppInfo = template;
										break;
									}
								}
							} else {
								// A product without children uses the parent as the target.
								targetPackageAppInfo = appInfo;
							}
							if (targetPackageAppInfo == null) {
								throw new Exception("package is not found.");
							}
							// The archive is read again to record the package name and the version
							// after the last underscore on the target.
							File file = info.getFilePath();
							// インストールしたパッケージのパッケージ名とバージョンを設定
							PackageManager pkgManager = getPackageManager();
							PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(
									file.getPath(),
									PackageManager.GET_META_DATA);
							String packageName = pkgInfo.packageName;					
							targetPackageAppInfo.setPackageName(packageName);
							// "1.0_2.5" is stored as "2.5"; a version without an underscore is
							// stored whole.
							targetPackageAppInfo.setVersion(pkgInfo.versionName
									.substring(pkgInfo.versionName.lastIndexOf('_')+1));
							// インストールに成功したアプリが
							// アクティベートの必要が無いと指定されているかどうかを調べる
							CheetahApplicationInfo[] infoList = new CheetahApplicationInfo[mDownloadedApkMap.size()];
							mDownloadedApkMap.keySet().toArray(infoList);
							boolean isNeedActivate = true;
							for(int i = 0; i < infoList.length; i++){
								// Compares against the parent's package name, so a child's own
								// flag is not consulted.
								if(infoList[i].getPackageName().equals(appInfo.getPackageName())) {
								
									isNeedActivate = infoList[i].isNeedActivate();
									Log.i(TAG, "package:" + infoList[i].getPackageName()
			                                        + " isNeedActivate:" + isNeedActivate);
									break;
							}
							}
							if (isNeedActivate) {
								// Only DEACTIVATED apps are activated; any other state throws and
								// is recorded as an activation failure.
								switch (appInfo.getActivationState()) {
								case DEACTIVATED:
									// The product key and expiration term come from the saved
									// request for this id.
									InstallRequestedInfo requestInfo = getInstallRequestedInfo(info.getProductID());
									String productKey = requestInfo.getProductKey();
									Log.i(TAG, "activation name:" +
											apkName + " pid:" + appInfo.getProductID() + " key:"+productKey);
									// Set before starting the thread, because ActivationExecutor
									// posts the completion that drives the next request.
									isActivate = true;
									// One executor is shared across all activations so its
									// synchronized execute runs them one at a time.
									if (mActivationExecutor == null) {
										mActivationExecutor = new ActivationExecutor();
									}
									// 別スレッドでライセンス認証を実行
									activation(mActivationExecutor,
											new ActivationParam(
													apkName,
													appInfo.getProductID(),
													productKey,
													targetPackageAppInfo,
													requestInfo.getExpirationTerm()));
									break;
								default:
									// Caught below as an activation failure.
									throw new Exception("activation state : other");
								}
							}else {
								Log.i(TAG, "no need activate");
								// アクティベート不要のアプリはこっち
								writeSuccessLog(info);
								// Shortcuts are set only for new installs, not updates.
								if (mInstallRequestedAppMap.containsKey(productId)) {
									ServerInstallUtil.setShortcutIcon(targetPackageAppInfo , mContext);
								}
								
								// Recorded as a success with the server success code, as a
								// completed activation would be.
								mResultReasonMap.put(productId,
										new InstallResult(
												InstallResult.InstallResultReason.SUCCESS,
												CheetahActivationReturnCode.EDCServerSuccess. getValue()));
								mResultApplicationNameMap.put(productId, apkName);
								// recorded in AppInfo.xml as after an activation, which also moves on to the next request
								isActivate = true;
								// The completion path writes the XML and posts the next request.
								onInstallAndActivationCompleted(productId);
							}
						} catch (IOException e) {
							mLogger.error("activation + <IOException>", e);
							// ライセンス認証例外
							mResultReasonMap.put(productId, new InstallResult(
									InstallResultReason.ACTIVATION_FAILED,
									CheetahActivationReturnCode.CheetahInternalError.getValue()));
							mResultApplicationNameMap.put(productId, apkName);
						} catch (Throwable e) {
							mLogger.error("activation + <Exception>", e);
							mResultReasonMap.put(productId, new InstallResult(
									InstallResult.InstallResultReason.ACTIVATION_FAILED,
									CheetahActivationReturnCode.CheetahInternalError.getValue()));
							mResultApplicationNameMap.put(productId, apkName);
						}
	
						if (!isActivate) {
							// Activation が実行された場合は、レスポンス処理の箇所で次のインストールを実行するのでこちらでは実行しない。
							executeNextRequest();
						}
					}
				}
			}
		}
	}

	/**
	 * Writes the start log with the entry id from the saved request, then an access log marked
	 * "success"; the product id must be in the request lists.
	 */
	private void writeSuccessLog(InstallResultAppInfo resultInfo) {
		String productId = resultInfo.getProductID();
		Log.i(TAG, "writeSuccessLog " + productId);
		// The entry id ties this log to the saved request.
		long entryId = getInstallRequestedInfo(productId).getEntryId();
		LogWriterUtil.writeFirmUpdateStartLog(mContext, entryId);
		AccessLog firmupdateLog = createAccessLog(resultInfo);
		firmupdateLog.setAccFairResult("success");
		LogWriterUtil.writeFirmUpdateLog(mContext, firmupdateLog);
	}

	/**
	 * Like writeSuccessLog, but marks the result "ng-other" and adds the error code value.
	 */
	private void writeNgLog(InstallResultAppInfo resultInfo, ErrorCode errorCode) {
		String productId = resultInfo.getProductID();
		Log.i(TAG, "writeNgLog "
		                + resultInfo.getProductID()
		                + " errCode:" + errorCode);
		// The product id must be in the request lists, since the result is used directly.
		long entryId = getInstallRequestedInfo(productId).getEntryId();
		LogWriterUtil.writeFirmUpdateStartLog(mContext, entryId);
		AccessLog firmupdateLog = createAccessLog(resultInfo);
		firmupdateLog.setAccFairResult("ng-other");
		firmupdateLog.setAccFairUpdateErrCode(errorCode.getValue());
		LogWriterUtil.writeFirmUpdateLog(mContext, firmupdateLog);
	}

	/**
	 * Builds the firmware update log. The module name falls back to "M_" plus the product id: an
	 * empty module id with product "P1" gives "M_P1". The new part number falls back to the
	 * product id. The previous values come from mInstalledAppInfoMap, or "none" for an app that
	 * was not recorded before.
	 */
	private AccessLog createAccessLog(InstallResultAppInfo resultInfo) {
		AccessLog firmupdateLog = new FirmUpdateLog();
		firmupdateLog.setAccFairUpdateModuleName(
		                TextUtils.isEmpty(resultInfo.getModuleID()) ? "M_"
		                                + resultInfo.getProductID() : resultInfo.getModuleID());
		firmupdateLog.setAccFairNewPartsNumber(TextUtils.isEmpty(resultInfo.getPiecemark())
		                ? resultInfo.getProductID()
		                : resultInfo.getPiecemark());
		firmupdateLog.setAccFairUpdateMode("remote");
		firmupdateLog.setAccFairNewVersion(resultInfo.getVersion());
		// The installed map may already hold the new info if writeAppInfoXmlDoc ran first for this
		// product.
		if (mInstalledAppInfoMap.containsKey(resultInfo.getProductID())) {
			String prePiecemark = mInstalledAppInfoMap.get(resultInfo.getProductID())
			                .getPiecemark();
			if (prePiecemark == null || prePiecemark.equals("")) {
				firmupdateLog.setAccFairPrePartsNumber(resultInfo.getProductID());
			} else {
				firmupdateLog.setAccFairPrePartsNumber(prePiecemark);
			}
			firmupdateLog.setAccFairPreVersion(mInstalledAppInfoMap.get(
			                resultInfo.getProductID()).getVersion());
		} else {
			// An app that was not recorded before logs "none" for both previous fields.
			firmupdateLog.setAccFairPrePartsNumber("none");
			firmupdateLog.setAccFairPreVersion("none");
		}
		return firmupdateLog;
	}

	/**
	 * An empty or missing value gives an empty list; otherwise Gson parses the JSON array into
	 * InstallRequestedInfo objects.
	 */
	private List<InstallRequestedInfo> getSavedInstallRequestedInfo() {
		SharedPreferences pref = getSharedPreferences(PREFERENCE_TAG, Context.MODE_PRIVATE);
		String currentInfo = pref.getString(PREFERENCE_KEY, "");
		Log.d(TAG, "getSavedInstallRequestedInfo(): currentInfo=" + currentInfo);
		
		List<InstallRequestedInfo> reuslt;
		// An empty string is what getString returns when the key is missing, given the default
		// above.
		if ("".equals(currentInfo)) {
			reuslt = new ArrayList<InstallRequestedInfo>();
		} else {
			// The TypeToken keeps the generic element type that a plain class literal would lose.
			Gson gson = new Gson();
			Type listType = new TypeToken<ArrayList<InstallRequestedInfo>>(){}.getType();
			reuslt = gson.fromJson(currentInfo, listType);
		}
		
		return reuslt;
	}
	
	
	/**
	 * Clears every key in the "tmpInstallInfo" file, not only the info key.
	 */
	private void clearInstallRequestedInfo() {
		final String INFO = "tmpInstallInfo";
		Log.d(TAG, "clearInstallRequestedInfo");
		SharedPreferences pref = getSharedPreferences(INFO, Context.MODE_PRIVATE);
		// commit writes synchronously, so the saved requests are gone before the run ends.
		pref.edit().clear().commit();
	}
	
	/**
	 * Install type 1 goes to the update list and any other value to the install list; null entries
	 * are skipped. Types are collected along the way.
	 */
	private void divideInstallOrUpdateProductIdList(List<InstallRequestedInfo> src) {
		mInstallRequestedInfo = new ArrayList<InstallRequestedInfo>();
		mUpdateRequestedInfo = new ArrayList<InstallRequestedInfo>();
		for (InstallRequestedInfo entry : src) {
			// A null entry would break the later loops, so it is dropped here.
			if (entry != null) {
				collectApplicationType(entry);
				// 1: 更新
				if (1 == entry.getInstallType()) {
					// Entries keep their saved order within each list.
					mUpdateRequestedInfo.add(entry);
				}else {
					mInstallRequestedInfo.add(entry);
				}
			}
		}
	}

	/**
	 * For installs the type comes from the request, and for updates from the app already recorded
	 * in the XML. An update id missing from the XML gets no type. An install type other than 0 or
	 * 1 records no type here, while divideInstallOrUpdateProductIdList still files that entry
	 * under installs.
	 */
	private void collectApplicationType(
			InstallRequestedInfo installRequestedInfo) {
		Log.d(TAG, "collectApplicationType");
		for(String productId : installRequestedInfo.getProductId()) {
			if (installRequestedInfo.getInstallType() == 0) {
				Log.d(TAG, "InstallType is Install ApplicationType is "+ installRequestedInfo.getAppType());
				mApplicationTypeMap.put(productId, installRequestedInfo.getAppType());
			} else if (installRequestedInfo.getInstallType() == 1) {
				// mInstalledAppInfoMap must have been loaded, which onStartCommand does before
				// this runs.
				if (!mInstalledAppInfoMap.containsKey(productId)) {
					Log.e(TAG, "UpdateTargetProductId not found");
					continue;
				}
				Log.d(TAG, "InstallType is Update ApplicationType is "+ mInstalledAppInfoMap.get(productId).getApplicationType());
				mApplicationTypeMap.put(productId,
						mInstalledAppInfoMap.get(productId).getApplicationType());
			} else {
				// Only logged; no type is stored for these ids.
				Log.e(TAG, "installType is unknown Cannot reach this section");
			}
		}
	}
	
	/**
	 * Flattens the product id lists of all entries in order, keeping duplicates.
	 */
	private ArrayList<String> getProductIdFromInstallRequestedInfo(List<InstallRequestedInfo> list) {
		ArrayList<String> out = new ArrayList<String>();
		for (InstallRequestedInfo entry : list) {
			Log.d(TAG, "getProductIdFromInstallRequestedInfo=" + entry.getProductId());
			out.addAll(entry.getProductId());
		}
		return out;
	}
	
	// ////////////////////////////////////////////////////
	// inner class ライセンス認証を実行する //
	// ////////////////////////////////////////////////////
	private class ActivationExecutor {
		/**
		 * アクティベート対象アプリのライセンス認証を行う。
		 *
		 * @param param 引数を簡素にするためのActivationParamクラス
		 */
		public synchronized void execute(final ActivationParam param) {
			// Runs the server activation, which blocks. The result maps to a UI code that defaults
			// to UIInternalError when the call throws. On success the target info gets license
			// data, the log is written and the shortcut is set; otherwise an NG log is written.
			// The outcome is recorded, and completion is posted to the main thread.
			CheetahRequester cheetahActivation = new CheetahRequester(
					new CheetahActivationController(mLogger),
					mLogger);
			UIReturnCode retCode = null;
			Log.d(TAG, getClass().getSimpleName() + " start :th[" + Thread.currentThread().getName()
					+ "]");
			String downloadPath = getString(R.string.inst_srv_download_path);
			Log.d(TAG, "activation id: " + param.getProductId() + " key:" + param.getProductKey());
			ResponseActivation response = null;
			// Stays UIInternalError if the call below throws, so an exception takes the failure
			// path.
			retCode = UIReturnCode.UIInternalError;
			// response stays null when the call throws, which the result recording below checks.
			try {
				response = cheetahActivation.cheetahActivation(
				                param.getProductId(),
				                param.getProductKey(),
				                downloadPath,
				                mContext);
				retCode = UIReturnCodeMap
				                .getUIReturnCodeFromCheetahActivationReturnCode(response.getResults());
			} catch (Exception e) {
				Log.e(TAG, "activation + " + "<Exception>", e);
			}

			Log.d(TAG, "activation retCode:" + retCode);
			// 成功
			if (retCode == UIReturnCode.Success) {
				// The target info is the child or parent object held in mInstallAppInfoMap, so the
				// XML write on completion picks these values up.
				param.getTargetAppInfo().setActivationState(ApplicationInfoActivateState.ACTIVATED);
				String licUID = response.getLisenceUid();
				param.getTargetAppInfo().setLicenseUID(licUID);
				param.getTargetAppInfo().setLicenseType(response.getLicenseType());
				param.getTargetAppInfo().setExpirationDate(response.getExpirationDate());
				param.getTargetAppInfo().setExpirationTerm(param.getExpirationTerm());
				// アクセスログに認証成功を記録
				writeSuccessLog(mInstallResultAppInfoMap.get(param.getTargetAppInfo()
						.getPackageName()));
				if (mInstallRequestedAppMap.containsKey(param.getProductId())) {
					ServerInstallUtil.setShortcutIcon(param.getTargetAppInfo() , mContext);
				}
			} else {
				// A failed activation is logged as LICENSE_INVALID whatever the server code was.
				writeNgLog(mInstallResultAppInfoMap.get(param.getTargetAppInfo().getPackageName()),
				                ErrorCode.LICENSE_INVALID);
			}

			// Only Success maps to SUCCESS; every other code becomes ACTIVATION_FAILED, which
			// makes completion uninstall the app.
			switch (retCode) {
			case Success:
				param.setReason(InstallResultReason.SUCCESS);
				break;
			default:
				param.setReason(InstallResultReason.ACTIVATION_FAILED);
				break;
			}
			// 結果を出力
			mResultReasonMap.put(param.getProductId(), new InstallResult(
					param.getReason(),
					response != null
							? response.getResults().getValue()
							: CheetahActivationReturnCode.CheetahInternalError.getValue()));
			// The name recorded is the installed APK's name.
			mResultApplicationNameMap
			                .put(param.getProductId(), param.getApkName());
			Log.d(TAG, getClass().getSimpleName() + " end :th[" + Thread.currentThread().getName()
					+ "]");
			// Completion runs on the main thread, like every other continuation of the chain.
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onInstallAndActivationCompleted(param.getProductId());
				}
			});
		}

	}

	// /////////////////////////////////////////////////////
	// inner class ActivationParam を渡すRunnableクラス //
	// /////////////////////////////////////////////////////
	private static class ActivationExecutorRunnable implements Runnable {
		/**
		 * Carries the shared executor and one set of parameters onto a new thread.
		 */
		private ActivationExecutor mExecutor;
		private ActivationParam mParam;

		ActivationExecutorRunnable(
				ActivationExecutor executor,
				ActivationParam param) {
			mExecutor = executor;
			mParam = param;
		}

		@Override
		public void run() {
			// Blocks on the executor's monitor while another activation is running.
			mExecutor.execute(mParam);
		}

	}

	// /////////////////////////////////////////////////////////////////
	// inner class ライセンス認証のパラメータクラス //
	// /////////////////////////////////////////////////////////////////
	private static class ActivationParam {
		/**
		 * Holds one activation's inputs; only the reason changes, set by the executor after the
		 * server call.
		 */
		private final String mApkName;
		private final String mProductId;
		private final String mProductKey;
		private final CheetahApplicationInfo mTargetAppInfo;
		private final String mLicenseExpirationTerm;
		/**
		 * Null until ActivationExecutor sets it.
		 */
		private InstallResultReason mReason;

		ActivationParam(
				String apkName,
				String productId,
				String productKey,
				CheetahApplicationInfo activationTargetAppInfo,
				String expirationTerm) {
			mApkName = apkName;
			mProductId = productId;
			mProductKey = productKey;
			mTargetAppInfo = activationTargetAppInfo;
			mLicenseExpirationTerm = expirationTerm;
		}

		public InstallResultReason getReason() {
			return mReason;
		}

		public CheetahApplicationInfo getTargetAppInfo() {
			return mTargetAppInfo;
		}

		public String getApkName() {
			return mApkName;
		}

		public String getProductId() {
			return mProductId;
		}

		public String getProductKey() {
			return mProductKey;
		}

		public String getExpirationTerm() {
			// A null term is stored as an empty string on the app info.
			return mLicenseExpirationTerm == null ? "" : mLicenseExpirationTerm;
		}

		public void setReason(InstallResultReason reason) {
			this.mReason = reason;
		}
	}

	/**
	 * Builds a FIRMWARE component info from the reported version and passes it to
	 * onReceiveSsdkVersion; a failed query ends the run with the generic error.
	 */
	private void getSsdkVersion() {
		mCtlRequestService.requestSsdkVersion(new ControllerRequestService.SsdkVersionListener() {
			@Override
			public void onReceiveSsdkVersion(boolean result, String ssdkVersion) {
				Log.i(TAG, "rcvSsdkVersion result:" + result + " version:" + ssdkVersion);
				// A false result ends the run; the version string is used only on success.
				if (result) {
					ComponentInfo ssdkInfo = new ComponentInfo();
					ssdkInfo.setTitle("SmartSDK_API");
					ssdkInfo.setModuleId("SmartSDK_API");
					ssdkInfo.setVersion(ssdkVersion);
					ssdkInfo.setTerm("FIRMWARE");
					PullFirmwareUpdateResultService.this.onReceiveSsdkVersion(ssdkInfo);
				} else {
					// Called from the listener, whose thread is not fixed, so showFinishMessage
					// handles the thread switch.
					showFinishMessage(getString(R.string.zoo_message_other_error));
				}
			}
		});
	}

	/**
	 * Builds a component info only when version, module id and display string are all non-empty.
	 * Otherwise it passes null, and the flow continues without Java VM data.
	 */
	private void getJavaVmRomInfo() {
		mCtlRequestService.requestJavaVmRomInfo(new ControllerRequestService.JavaVmRomInfoListener() {
			@Override
			public void onReceiveJavaVmRomInfo(boolean result, JavaVmRomInfoRes response) {
				Log.i(TAG, "rcvJvmRomInfo: " + response);
				if (result) {
					ComponentInfo javaVmInfo = null;
					// Any empty field leaves javaVmInfo null, yet the result still counts as
					// received.
					if (!TextUtils.isEmpty(response.getVersion())
							&& !TextUtils.isEmpty(response.getModId()) &&
							!TextUtils.isEmpty(response.getDispString())) {
						javaVmInfo = new ComponentInfo();
						javaVmInfo.setTitle(response.getDispString());
						javaVmInfo.setModuleId(response.getModId());
						javaVmInfo.setVersion(response.getVersion());
						javaVmInfo.setTerm("FIRMWARE");
					}
					PullFirmwareUpdateResultService.this.onReceiveJavaVmRomInfo(javaVmInfo);
				} else {
					showFinishMessage(getString(R.string.zoo_message_other_error));
				}
			}
		});
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	// inner class アプリオフライン要求の処理結果を受け取るListener //
	// ////////////////////////////////////////////////////////////////////////////
	private class AppliOfflineResultListenerImpl implements AppliOfflineResultListener {
		/**
		 * Handles the app-offline result on the main thread. Success starts the dependency check
		 * with installs first, or updates when there are no installs. Failure retries up to
		 * APPLI_OFFLINE_RETRY_MAX_COUNT times before showing the offline error.
		 */
		@Override
		public void onCompleteAppliOffline(final boolean isSuccess) {
			Log.i(TAG, "onCompleteAppliOffline isSuccess:" + isSuccess);
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					if (isSuccess) {
						// Installs go first; their dependency handler chains the update check.
						if (mInstallRequestedInfo.size() > 0) {
							dependencyCheck(0);
						} else if (mUpdateRequestedInfo.size() > 0) {
							dependencyCheck(1);
						} else {
							Log.e(TAG, "Requested Info is not exist");
							showFinishMessage(getString(R.string.zoo_message_other_error));
						}
					} else {
						// Each retry creates a fresh listener, while the shared counter keeps the
						// total.
						if (mAppliOfflineRetryCount < APPLI_OFFLINE_RETRY_MAX_COUNT) {
							mAppliOfflineRetryCount++;
							mMachineControlManager.requestAppliOffline(OfflineMode.OFFLINE, new AppliOfflineResultListenerImpl());
						}else {
							// Reset so a later attempt starts from zero.
							mAppliOfflineRetryCount = 0;
							showFinishMessage(getString(R.string.zoo_message_error_offline));
						}
					}
				}
			});
		}
	}

	// ///////////////////////////////////////
	// inner class アンインストール結果を受け取るReceiver //
	// ///////////////////////////////////////
	private class UninstallResultReceiver extends BroadcastReceiver {

		/**
		 * Continues the chain whatever the uninstall result, which is only logged.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "UninstResRcv result: "
					+ intent.getStringExtra(EXTRA_UNINSTALL_RESULT));

			// アクティベーションに失敗したアプリをアンインストールして完了
			executeNextRequest();

		}
	}

	// ///////////////////////////////////////
	// inner class ハイブリッドアプリインストール完了を通知する Listener //
	// ///////////////////////////////////////
	private class HybridAppInstallResultListener implements HybridAppManageResultListener {

		/**
		 * Reads only the first entry, since installHybridApplication sends one app. Success
		 * records SUCCESS, may mark a reboot, and starts activation on a new thread. Failure
		 * records INSTALL_FAILED and moves on. An empty result does nothing, and then the chain
		 * does not continue.
		 */
		@Override
		public void onCompleteHybridAppManagement(Map<String, HybridAppMngResult> result) {
			final String productId;
			
			Iterator<Entry<String, HybridAppMngResult>> itr = result.entrySet().iterator();
			if (itr.hasNext()) {
				Entry<String, HybridAppMngResult> entry;
				entry = itr.next();
				productId = entry.getKey();
				
				// A result value of 0 counts as installed.
				if (entry.getValue() != null && entry.getValue().getResult() == 0) {
					mResultReasonMap.put(productId, new InstallResult(
							InstallResult.InstallResultReason.SUCCESS,
							CheetahActivationReturnCode.EDCServerSuccess.getValue()));

					// This error code value on a successful result is what sets both reboot flags.
					if (entry.getValue().getErrorCode().equals("G01")) {
						mIsReboot = true;
						mIsHybridReboot = true;
					}

					// activateHybridApplication blocks on the server call, so it runs off the
					// listener's thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							activateHybridApplication(productId);
						}
					}).start();
				} else {
					// A failed hybrid install skips activation and completion, so no XML write or
					// uninstall happens for it.
					mResultReasonMap.put(productId, new InstallResult(
							InstallResult.InstallResultReason.INSTALL_FAILED,
							CheetahActivationReturnCode.CheetahInternalError.getValue()));
					executeNextRequest();
				}
			}
		}
	}

	// ///////////////////////////////////////////////////
	// inner class ハイブリッドアプリアクティベーション完了を通知する Listener //
	// ///////////////////////////////////////////////////
	private class HybridAppActivateResultListener implements HybridAppManageResultListener {
		/**
		 * Receives the activation responses gathered in activateHybridApplication.
		 */
		private final Map<String, ResponseActivation> mResponseActivation;
		HybridAppActivateResultListener(Map<String, ResponseActivation> responseActivation) {
			mResponseActivation = responseActivation;
		}

		@Override
		public void onCompleteHybridAppManagement(Map<String, HybridAppMngResult> result) {

			// Stays "" when the result is empty. Completion then finds no info for "", returns
			// false from the uninstall check and posts the next request, so the chain still
			// continues.
			String productId = "";
			Iterator<Entry<String, HybridAppMngResult>> itr = result.entrySet().iterator();
			if (itr.hasNext()) {
				Entry<String, HybridAppMngResult> entry = itr.next();
				productId = entry.getKey();
				// A result of 0 counts as activated; the reboot code is checked as in the install
				// listener.
				if (entry.getValue() != null && entry.getValue().getResult() == 0) {
					mResultReasonMap.put(productId, new InstallResult(
							InstallResultReason.SUCCESS,
							CheetahActivationReturnCode.EDCServerSuccess.getValue()));
					if (entry.getValue().getErrorCode().equals("G01")) {
						mIsReboot = true;
						mIsHybridReboot = true;
					}
					CheetahApplicationInfo info = mInstallAppInfoMap.get(productId);
					// Without an info for the id, the success is turned into an activation
					// failure.
					if (info == null) {
						Log.e(TAG, "invalid response: pid not found");
						mResultReasonMap.put(productId, new InstallResult(
								InstallResultReason.ACTIVATION_FAILED,
								CheetahActivationReturnCode. CheetahInternalError.getValue()));
					}
				} else {
					mResultReasonMap.put(productId, new InstallResult(
							InstallResultReason.ACTIVATION_FAILED,
							CheetahActivationReturnCode.CheetahInternalError.getValue()));
				}
			}
			// 成功不成功の区別なく、次のアプリインストールに移る。
			onInstallAndActivationCompleted(productId);
		}
	}

	/**
	 * Logs each uninstall result, then continues the chain whatever the outcomes were.
	 */
	private class HybridAppUninstallResultListener implements HybridAppManageResultListener {

		@Override
		public void onCompleteHybridAppManagement(Map<String, HybridAppMngResult> result) {
			Log.d(TAG, "onCompleteHybridAppManagement");
			// Null results are skipped in the log.
			for (Entry<String, HybridAppMngResult> entry : result.entrySet()) {
				String productId = entry.getKey();
				HybridAppMngResult uninstallResult = entry.getValue();
				if (uninstallResult != null) {
					Log.i(TAG, "productId:" + productId + " UninstResRcv result:"
							+ uninstallResult.getResult());
				}
			}

			// アクティベーションに失敗したアプリをアンインストールして完了
			executeNextRequest();
		}
	}

	/**
	 * インストール・更新対象アプリの合計サイズ分の空き容量が内部ストレージにあるかを確認する
	 *
	 * @return true 容量が十分
	 *         false 容量が不足
	 */
	@SuppressWarnings("deprecation")
	private boolean isExistStrageSpace() {
		// Sums getFileSize over both dependency result maps into an int and lets
		// ServerInstallActivity.checkMemory compare it with free internal memory.
		MemoryUtil memUtil = new MemoryUtil(mLogger, this);
		long avail = 0;

		avail = memUtil.getInternalMemoryAvailableSize();
		// Both maps are summed because installs and updates download into the same storage.
		int size = 0;
		if (mInstallRequestedAppMap != null) {
			Iterator<Entry<String, CheetahApplicationInfo>> installAppItr = mInstallRequestedAppMap.entrySet().iterator();
			while (installAppItr.hasNext()) {
				Entry<String, CheetahApplicationInfo> entry = installAppItr.next();
				size += entry.getValue().getFileSize();
			}
		}
		
		if (mUpdateRequestedAppMap != null) {
			Iterator<Entry<String, CheetahApplicationInfo>> updateAppItr = mUpdateRequestedAppMap.entrySet().iterator();
			while (updateAppItr.hasNext()) {
				Entry<String, CheetahApplicationInfo> entry = updateAppItr.next();
				size += entry.getValue().getFileSize();
			}
		}
		
		// The decision rule lives in checkMemory.
		return ServerInstallActivity.checkMemory(avail, size);
	}
	
	/**
	 * True only for ids in the update dependency map, so the answer is false before the update
	 * check has run.
	 */
	private boolean isUpdate(String productId) {
		
		if (mUpdateRequestedAppMap != null && mUpdateRequestedAppMap.containsKey(productId)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Each call, retries included, starts a new thread, because the task blocks on the CatsClient
	 * call and on the retry sleep.
	 */
	private void checkHybridAppAvailability() {
		Thread thread = new Thread(new JavaVMSettingCheckTask());
		thread.start();
	}
	
	private class JavaVMSettingCheckTask implements Runnable{
		@Override
		public void run() {
			// The CatsClient call blocks up to the read timeout. A setting equal to
			// VALUE_JAVA_VM_ENABLED goes on to the ROM info; any other value, or an IOException,
			// ends with the Java VM disabled message.
			CatsClient catsClient = new CatsClient(CATS_READ_TIME);
			try {
				if (VALUE_JAVA_VM_ENABLED == catsClient.getJavaVmInfo().getSettingInfo()) {
					requestJavaVmRomInfo();
				} else {
					Log.i(TAG, "java vm disable");
					showFinishMessage(R.string.zoo_message_error_java_vm_disabled);
				}
				
			} catch (IOException e) {
				// A failed read is treated the same as a disabled setting.
				Log.e(TAG, "<Exception>", e);
				showFinishMessage(R.string.zoo_message_error_java_vm_disabled);
			}
		}

		/**
		 * Asks the controller service for the Java VM ROM info and retries through a new thread
		 * while the version is empty. A non-empty version moves on to the SDK version on the main
		 * thread.
		 */
		private void requestJavaVmRomInfo() {
			// Only retries wait, so the first request goes out at once; each retry waits 5 s,
			// giving up to 24 × 5 s = 120 s of waiting.
			if (mJavaVMVersionRetryCount > 0) {
				try {
					Thread.sleep(JAVA_VM_VERSION_RETRY_INTERVAL);
				} catch (InterruptedException e) {
				}
			}

			// mCtlRequestService must still be bound, which holds until the dependency check
			// unbinds it.
			mCtlRequestService.requestJavaVmRomInfo(new ControllerRequestService.JavaVmRomInfoListener() {
				@Override
				public void onReceiveJavaVmRomInfo(boolean result, JavaVmRomInfoRes response) {
					Log.i(TAG, "rcvJvmRomInfo result:" + result + " version:" + response.getVersion());
					// An empty version means the VM is not ready yet, so it is asked again.
					if (TextUtils.isEmpty(response.getVersion())) {
						if (mJavaVMVersionRetryCount < JAVA_VM_VERSION_RETRY_MAX_COUNT) {
							++mJavaVMVersionRetryCount;
							checkHybridAppAvailability();
						} else {
							// Reset so a later run starts counting from zero.
							mJavaVMVersionRetryCount = 0;
							showFinishMessage(R.string.zoo_message_error_java_vm_disabled);
						}
					} else {
						// Posted so getSsdkVersion starts from the main thread, like the
						// non-hybrid path.
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								getSsdkVersion();
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Compared with the setting from CatsClient in JavaVMSettingCheckTask.
	 */
	private static final int VALUE_JAVA_VM_ENABLED = 1;
	/**
	 * Firmware failure reasons that onStartCommand maps to the offline and server-disconnect
	 * messages.
	 */
	private static final int ERROR_REASON_OFFLINE = 5;
	private static final int ERROR_REASON_SERVER_DISCONNECT = 7;
	
	/**
	 * Writes "zoo_state" only when it changes, and uses commit so the shutdown receiver reading
	 * right after sees the new value.
	 */
	private void setInstallState(InstallState next){
		// Falls back to INITIAL_STATE here, while getInstallState falls back to
		// FIRMUPDATE_WAITING.
		int currentState = mSharedPreferences.getInt("zoo_state", InstallState.INITIAL_STATE.getId());
		if(currentState != next.getId()){
			Log.i(TAG , InstallState.getString(currentState) + "->" +  next.name());
			mEditor.putInt("zoo_state", next.getId());
			mEditor.commit();
		}
	}
	
	/**
	 * Used by onStartCommand and by the shutdown receiver; a missing key reads as
	 * FIRMUPDATE_WAITING.
	 */
	public int getInstallState(){
		return mSharedPreferences.getInt("zoo_state", InstallState.FIRMUPDATE_WAITING.getId());
	}

	/**
	 * シャットダウン要求のブロードキャストを受信
	 * ステータスを判断してシャットダウンを阻止するかの判断を行う
	 *
	 */
	private class ShutDownBroadcastReceiver extends BroadcastReceiver {
		/**
		 * Records the shutdown for the download loop. While the stored state is
		 * INSTALLING_AFTER_FIRMUPDATE, it also puts false under this package name in the ordered
		 * broadcast's result extras.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// Set on every shutdown notice, whatever the state, so the download loop stops.
			mMachineShutDown = true;
			Log.i(TAG, "Received machineShutDown. state="
					+ InstallState.getString(getInstallState()));
			if (InstallState.INSTALLING_AFTER_FIRMUPDATE.getId() == getInstallState()) {
				// getResultExtras(false) returns null when the broadcast carries no result extras,
				// and then nothing is written.
				Bundle result = getResultExtras(false);
				if (result != null) {
					result.putBoolean(getPackageName(), false);
				}
			}
		}
	}

	/**
	 * Sends the result as a boolean "isSuccess" extra; called once per run from the start, error
	 * or output path.
	 */
	private void sendResultIntentFirmUpdate(boolean isSuccess) {
		final String isSuccessKey = "isSuccess";
		Log.i(TAG, "sendResultIntentFirmUpdate updateResult: " + isSuccess);
		Intent intent = new Intent(INTENT_NOTIFY_FIRMWARE_UPDATE);
		intent.putExtra(isSuccessKey, isSuccess);
		sendBroadcast(intent);
	}

	/**
	 * Static so it holds no reference to the service; the controller result is only logged.
	 */
	private static class AppliOfflineThread extends Thread {
		@Override
		public void run() {
			final String COMPLETE = "2";
			// The result is only logged, so the panel side does not wait on it.
			int result = AppliOfflineUtil.doApliOfflineParamComplete(COMPLETE);
			Log.i(TAG, "reboot controller: result: " + result);
		}
	}
}
