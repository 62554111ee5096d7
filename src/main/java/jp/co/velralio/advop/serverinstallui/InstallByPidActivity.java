/*
 * Installs server-distributed apps chosen by product ID. It reads the IDs and a product key from
 * an installserver view URI, or asks for the key in a dialog, and checks the key against the
 * server. It then checks platform versions and dependencies, checks free memory and downloads each
 * product. Native packages are installed one at a time by broadcast to the package installer;
 * hybrid ones go through HybridAppMngRequester. Any app whose licence activation fails is then
 * uninstalled. Per-product outcomes gather in mInstallResultReasonMap, keyed by product ID, which
 * drives the result screen.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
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
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.velralio.advop.cats.resources.HybridAppMngResult;
import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.installer.CheetahInfoReferenceService;
import jp.co.velralio.advop.installer.InstallValidationCheck;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.SystemConfiguration;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;
import jp.co.velralio.advop.installer.zoo.Buzzer;
import jp.co.velralio.advop.installer.zoo.DependencyCheckRequest;
import jp.co.velralio.advop.installer.zoo.DependencyCheckResult;
import jp.co.velralio.advop.installer.zoo.DownloadRequest;
import jp.co.velralio.advop.installer.zoo.DownloadResult;
import jp.co.velralio.advop.installer.zoo.EdcServerRequest;
import jp.co.velralio.advop.installer.zoo.FirmUpdateBaseActivity;
import jp.co.velralio.advop.installer.zoo.FirmUpdateBaseFragment;
import jp.co.velralio.advop.installer.zoo.HybridAppMngRequester;
import jp.co.velralio.advop.installer.zoo.InstallRequestedInfo;
import jp.co.velralio.advop.installer.zoo.InstallResult;
import jp.co.velralio.advop.installer.zoo.InstallState;
import jp.co.velralio.advop.installer.zoo.ServerInstallActivity;
import jp.co.velralio.advop.installer.zoo.ServerInstallUtil;
import jp.co.velralio.advop.langinstaller.ExpandLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.HybridActivationController;
import jp.co.velralio.advop.serverinstall.ResponseActivation;
import jp.co.velralio.advop.serverinstall.ResponseGetProductKeyInfo;
import jp.co.velralio.advop.serverinstall.bean.ComponentInfo;
import jp.co.velralio.advop.serverinstall.bean.ProductIdInfo;
import jp.co.velralio.advop.serverinstall.bean.ProductKeyEntryInfo;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCodeMap;
import jp.co.velralio.advop.serverinstallui.requester.CheetahRequester;
import jp.co.velralio.advop.serverinstallui.util.LimitFunctionUtil;
import jp.co.velralio.advop.serverinstallui.util.MemoryUtil;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

/**
 * Acts as the key-input dialog's listener, so the entered key or a cancel comes back to
 * onProductkeyInputComplete or onProductkeyInputCancel.
 */
public class InstallByPidActivity extends FirmUpdateBaseActivity implements ProductkeyinputDialogFromZoo.ProductKeyInputListener{
	private static final String TAG = "Inst:Srv:InstAct";
	/**
	 * Result of checkUriValidity: VALID goes on to the server key check, ERROR ends in an error
	 * screen, and NONE and INVALID both reopen the key dialog.
	 */
	private enum ProductKeyValidity {
		VALID, ERROR, NONE, INVALID
	}
	private static final String URI_PATH_INSTALL = "/install";
	/**
	 * Install requests and their results travel as broadcasts to and from the package installer,
	 * so these action and extra strings must match what that receiver sends and expects.
	 */
	private static final String INTENT_ACTION_INSTALL_FROM_SD = "com.android.packageinstaller.INSTALL_FROM_SD";
	private static final String EXTRA_INSTALL_APP_URI = "INSTALL_APP_URI";
	private static final String INTENT_ACTION_INSTALL_RESULT = "com.android.packageinstaller.INSTALL_RESULT";
	private static final String EXTRA_INSTALL_RESULT_CODE = "INSTALL_RESULT_CODE";
	private static final String EXTRA_PACKAGE_NAME = "PKG_NAME";
	/**
	 * Remote uninstall uses the same broadcast scheme: the request carries a list of package
	 * names, and the result comes back on its own action.
	 */
	private static final String INTENT_ACTION_UNINSTALL_REQ ="com.android.packageinstaller.REQ_REMOTE_UNINSTALL";
	private static final String INTENT_ACTION_UNINSTALL_RESULT = "com.android.packageinstaller.REMOTE_UNINSTALL_RESULT";
	private static final String EXTRA_UNINSTALL_RESULT = "UNINSTALL_RESULT";
	private static final String EXTRA_REMOTE_UNINSTALL_TARGET = "TARGET_PACKAGE_NAME_LIST";
	/**
	 * Number of products returned by the dependency check; it sets the size of mInfoArray and
	 * bounds the download loop.
	 */
	private int mDownloadedAppNum = 0;
	private TextView mInstallStatusText;
	private ProgressBar mProgressBar;
	private LinearLayout mAppListLayout;
	private LinearLayout mAppListErrorLayout;
	/**
	 * Downloaded file for each installable app info. In a multi-APK product each child info is a
	 * key, not the parent; it is rebuilt on every download() call.
	 */
	private Map<CheetahApplicationInfo, File> mInstallObjectMap;
	/**
	 * Both versions are passed to the dependency and download requests; mJavaVmVersion is not
	 * fetched when the SSDK version carries the _noZoo suffix.
	 */
	private ComponentInfo mSsdkVersion;
	private ComponentInfo mJavaVmVersion;
	/**
	 * Raw comma-separated productId query value; mQueryProductIds holds the checked and shortened
	 * IDs actually sent to the server.
	 */
	private String mQueryProductId = null;
	private List<String> mQueryProductIds = new ArrayList<>();
	/**
	 * Key with hyphens removed; the URI path also upper-cases it and requires 25 alphanumerics,
	 * while the dialog path only strips hyphens.
	 */
	private String mQueryProductKey = null;
	/**
	 * Stays MONO unless the URI's appType equals HYBRID, ignoring case.
	 */
	private ApplicationInfoApplicationType mAppType = ApplicationInfoApplicationType.MONO;
	/**
	 * Both come from the server's key info and are later copied into app infos and into the
	 * firmware-update request.
	 */
	private String mGroupID = "";
	private String mExpirationTerm = "";
	/**
	 * Snapshot of the products from the dependency check. Unlike mInstallAppInfoMap it is not
	 * cleared before download, so it serves as the list against which download completeness is
	 * judged.
	 */
	private CheetahApplicationInfo[] mInfoArray = null;
	/**
	 * Product ID to app info. It is replaced by the dependency result, cleared when download
	 * starts, and refilled by each download result.
	 */
	private Map<String, CheetahApplicationInfo> mInstallAppInfoMap = null;
	private InstallResultReceiver mInstallResultReceiver = null;
	private BroadcastReceiver mUninstallResultReceiver = null;
	/**
	 * Package name to install record, filled in executeNextRequest and read back by the
	 * install-result receiver and the activation thread for logging.
	 */
	private HashMap<String, InstallResultAppInfo> mInstallResultAppInfoMap = new HashMap<>();
	/** product id - install result info of a target app  */
	private Map<String, InstallResult> mInstallResultReasonMap = new HashMap<>();
	/** product id - application name  */
	private Map<String, String> mApplicationNameMap = new HashMap<>();
	/**
	 * mIsReboot changes the result screen to offer a reboot; mIsHybridReboot is passed to reboot()
	 * as well.
	 */
	private boolean mIsReboot = false;
	private boolean mIsHybridReboot = false;
	/**
	 * Queue of native installs still to send; executeNextRequest removes its head each step.
	 */
	private List<CheetahApplicationInfo> mRequestInfoList = null;
	/**
	 * Makes only the first failed download trigger completion; later failures just record their
	 * reason.
	 */
	private boolean mIsDownloadFailureHandled = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG,"onCreate");
		setContentView(R.layout.zoo_dialog_list);
		// Cleared so that a non-VIEW intent, which checkUriValidity accepts without reading any
		// query, reaches the server check with no leftover key.
		mQueryProductId = null;
		mQueryProductKey = null;
		mContext = this;
		mInstallStatusText = (TextView) findViewById(R.id.zoo_dialog_list_line1);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mAppListLayout = (LinearLayout) findViewById(R.id.zoo_dialog);
		mAppListErrorLayout = (LinearLayout) findViewById(R.id.zoo_dialog_error);
		// Shows the overview message with the spinner until onReady decides which path to take.
		showProgressBar(R.string.zoo_app_install_overview_message);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that onReady's getIntent() parses the newest URI, not the
		// one that first created the activity.
		setIntent(intent);
	}
	@Override
	protected void onReady() {
		Log.i(TAG,"onReady");
		// Parses and checks the URI, filling mQueryProductIds, mAppType and mQueryProductKey as
		// side effects.
		ProductKeyValidity status = checkUriValidity(getIntent());
		if (ProductKeyValidity.ERROR == status) {
			showErrorDialog(R.string.zoo_message_pid_input_error);
		} else if (ProductKeyValidity.NONE == status) {
			Log.i(TAG,"ProductKey none");
			displayInputProductKeyDlg();
		} else if (ProductKeyValidity.INVALID == status) {
			Log.i(TAG,"ProductKey invalid");
			displayInputProductKeyDlg();
		} else {
			checkProductIdValidity();
		}
	}
	private void displayInputProductKeyDlg() {
		// Posted to the handler because this is also called from the worker thread in
		// ProductIdValidityCheckTask, and fragment transactions and views need the UI thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// With no key yet the dialog asks for one; otherwise it reports the key as invalid
				// and is prefilled with the current value.
				DialogFragment dialog;
				dialog = ProductkeyinputDialogFromZoo.getInstance(TextUtils.isEmpty(mQueryProductKey)
						? R.string.zoo_message_input_product_key : R.string.zoo_message_invalid_product_key , mQueryProductKey);
				FragmentManager fm = getFragmentManager();
				FragmentTransaction trans = fm.beginTransaction();
				trans.replace(R.id.zoo_fragment, dialog);
				trans.commit();
				// The progress text set here stays behind the dialog and is what shows once the
				// dialog is removed.
				showProgressBar(R.string.zoo_message_processing_productkey_confirm);
			}
		});
	}
	@Override
	public void onProductkeyInputComplete(String productKey) {
		// Removes hyphens only; case and length are left for the server check to judge.
		mQueryProductKey = productKey.replaceAll("-", "");
		FragmentManager fm = getFragmentManager();
		// Takes the dialog down before the server check starts on a background thread.
		fm.popBackStack();
		checkProductIdValidity();
	}
	@Override
	public void onProductkeyInputCancel() {
		finish();
	}

	private ProductKeyValidity checkUriValidity(Intent intent) {
		// Any action other than ACTION_VIEW skips every check and returns VALID with whatever the
		// fields already hold.
		String action = intent.getAction();
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			// The URI must have host installserver and path /install exactly; anything else is an
			// input error.
			if (uri == null
					|| !"installserver".equals(uri.getHost())
					|| !URI_PATH_INSTALL.equals(uri.getPath())) {
				Log.w(TAG,"invalid uri");
				return ProductKeyValidity.ERROR;
			}

			mQueryProductId = uri.getQueryParameter("productId");
			if (TextUtils.isEmpty(mQueryProductId)) {
				Log.w(TAG,"no productId");
				return ProductKeyValidity.ERROR;
			}
			// Each ID must be at least 8 digits and is cut to its first 10. For example,
			// 123456789012 becomes 1234567890 and 12345678 is kept as is. An empty piece such as
			// in 12345678,,87654321 fails the pattern, while a trailing comma is dropped by split.
			String[] productIds = mQueryProductId.split(",");
			// Cleared so that a second pass through onReady does not add to IDs from an earlier
			// intent.
			mQueryProductIds.clear();
			for (String productId : productIds) {
				if (productId == null
						|| !productId.matches("\\d{8,}")) {
					Log.w(TAG,"invalid productId: " + productId);
					return ProductKeyValidity.ERROR;
				}
				if (productId.length()>= 10) {
					productId = productId.substring(0, 10);
				}
				mQueryProductIds.add(productId);
			}
			String appType = uri.getQueryParameter("appType");
			if (ApplicationInfoApplicationType.HYBRID.toString().equalsIgnoreCase(appType)) {
				mAppType = ApplicationInfoApplicationType.HYBRID;
			}

			// A missing productKey parameter asks for the key (NONE); one that is present but
			// malformed reopens the dialog as invalid (INVALID).
			mQueryProductKey = uri.getQueryParameter("productKey");
			if (mQueryProductKey == null) {
				Log.w(TAG,"productkey is null");
				return ProductKeyValidity.NONE;
			}
			// For example, abcde-fghij-klmno-pqrst-uvwxy becomes ABCDEFGHIJKLMNOPQRSTUVWXY, 25
			// characters, which passes the pattern.
			mQueryProductKey = mQueryProductKey.replaceAll("-", "");
			mQueryProductKey = mQueryProductKey.toUpperCase(Locale.ENGLISH);
			if (!mQueryProductKey.matches("^[0-9a-zA-Z]{25}$")) {
				Log.w(TAG,"invalid productkey");
				return ProductKeyValidity.INVALID;
			}
		}
		Log.i(TAG,"pid:" + mQueryProductId + " type:" + mAppType);
		return ProductKeyValidity.VALID;
	}

	private void checkProductIdValidity() {
		// The server query is a blocking network call, so it runs on a plain thread. Its outcomes
		// reach the screen through methods that post to mHandler.
		new Thread(new ProductIdValidityCheckTask()).start();
	}

	private class ProductIdValidityCheckTask implements Runnable {

		@Override
		public void run() {
			CheetahRequester requester = new CheetahRequester(new CheetahActivationController(mLogger), mLogger);
			ResponseGetProductKeyInfo response;
			// Asks the server which product IDs the key covers; the return code picks one of three
			// paths below.
			response = requester.cheetahGetProductKeyInfo(mQueryProductKey, mContext);
			CheetahActivationReturnCode retCode = response.getResults();
			Log.i(TAG,"getProductKeyInfo ret: " + retCode);

			switch (retCode) {
			case EDCServerSuccess:
				// Every requested ID starts unmatched and is marked true once the key's product ID
				// list contains it.
				Map<String, Boolean> productIdCheckList = new HashMap<>();
				for (String productId : mQueryProductIds) {
					productIdCheckList.put(productId, false);
				}
				// Exactly one key entry is expected. With any other count nothing gets marked and
				// the error dialog is shown.
				if (response.getProductKeyEntryInfoList().size() == 1) {
					ProductKeyEntryInfo productKeyInfo = response.getProductKeyEntryInfoList().get(0);
					mGroupID = productKeyInfo.getGroupID();
					mExpirationTerm = productKeyInfo.getExpirationTerm();
					for (ProductIdInfo productIdInfo: productKeyInfo.getProductIdInfoList()) {
						for (Map.Entry<String, Boolean> productIdCheck : productIdCheckList.entrySet()) {
							// The returned entry's key must also equal the queried key for a match
							// to count.
							if (mQueryProductKey.equals(productKeyInfo.getProductKey())
									&& productIdCheck.getKey().equals(productIdInfo.getProductId())) {
								productIdCheckList.put(productIdCheck.getKey(), true);
								break;
							}
						}
					}
				} else {
					Log.e(TAG,"multi productKeyInfo Detected");
					showErrorDialog(R.string.zoo_message_pid_input_error);
				}
				// All IDs matched goes on to install, none matched asks for the key again, and a
				// partial match is an input error. For example, with IDs A and B and a key
				// covering only A, the result is the error dialog.
				if (!productIdCheckList.containsValue(false)) {
					onCompleteProductIdValidityCheck();
				} else if (!productIdCheckList.containsValue(true)) {
					displayInputProductKeyDlg();
				} else {
					Log.w(TAG,"checkProductIdValidity: invalid productID " + productIdCheckList);
					showErrorDialog(R.string.zoo_message_pid_input_error);
				}
				break;
			// The server does not know the key or the application, so the user may enter a
			// different key.
			case EDCServerNotRegisteredProductKey:
			case EDCServerNotRegisteredApplicationId:
				displayInputProductKeyDlg();
				break;
			default:
				// Every other return code is reported as a server connection error.
				showErrorDialog(R.string.zoo_message_error_server_disconnect);
				break;
			}
		}
	}
	private void onCompleteProductIdValidityCheck () {
		showProgressBar(R.string.zoo_app_install_overview_message);
		// The hybrid path first checks hybrid app availability and rejoins at getSsdkVersion
		// through onCompleteHybridAppAvailabilityCheck.
		if (ApplicationInfoApplicationType.HYBRID == mAppType) {
			checkHybridAppAvailability();
		} else {
			getSsdkVersion();
		}
	}
	@Override
	protected void onCompleteHybridAppAvailabilityCheck() {
		getSsdkVersion();
	}
	/**
	 * An SSDK version string containing this suffix means the Java VM lookup is skipped and the
	 * dependency check starts at once.
	 */
	private static final String SUFFIX_F1_SSDK_VERSION ="_noZoo";
	@Override
	protected void onReceiveSsdkVersion(ComponentInfo ssdkVersion) {
		mSsdkVersion = ssdkVersion;
		if (mSsdkVersion != null && mSsdkVersion.getVersion() != null
				&& mSsdkVersion.getVersion().contains(SUFFIX_F1_SSDK_VERSION)) {
			dependencyCheck();
		} else {
			getJavaVmRomInfo();
		}
	}
	@Override
	protected void onReceiveJavaVmRomInfo(ComponentInfo javaVmVersion) {
		mJavaVmVersion = javaVmVersion;
		dependencyCheck();
	}
	private void dependencyCheck () {
		Log.i(TAG,"dependencyCheck");
		new AsyncTask<Void, Void, Void>() {
			@Override
			public Void doInBackground(Void... param) {
				// Copies the IDs into a fresh list for the request, so the request gets its own
				// list rather than the activity's field.
				ArrayList<String> productIdList = new ArrayList<>(mQueryProductIds);
				EdcServerRequest request;
				request = new DependencyCheckRequest(InstallByPidActivity.this,
						productIdList,
						0, mSsdkVersion, mJavaVmVersion, mContext);
				// post() does network work, which is why it runs on the thread pool rather than on
				// the caller's thread.
				request.post();
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	@Override
	public void onReceiveDependencyCheckResult(DependencyCheckResult result) {
		// A null result leaves retCode null, which falls into the last branch with the
		// server-disconnect message.
		UIReturnCode retCode = null;
		if (result != null) {
			retCode = result.getmUIReturnCode();
		}
		Log.i(TAG,"dependencyCheckRes: " + retCode);

		if (UIReturnCode.Success.equals(retCode)) {
			mInstallAppInfoMap = result.getmApplicationInfo();
			// A successful check that returns no apps is still treated as an error, using the
			// message carried by the result.
			if (mInstallAppInfoMap != null && mInstallAppInfoMap.size() != 0) {
				mDownloadedAppNum = mInstallAppInfoMap.size();
				// The map's values are copied into an array so the download loop and the
				// completeness check can walk a fixed list.
				mInfoArray = new CheetahApplicationInfo[mDownloadedAppNum];
				mInstallAppInfoMap.values().toArray(mInfoArray);
				mInstallResultReasonMap.clear();
				mApplicationNameMap.clear();
				for (CheetahApplicationInfo appInfo : mInstallAppInfoMap.values()) {
					String productId = appInfo.getProductID();
					if (productId != null) {
						// Every product is seeded as UNKNOWN with the check's error code, so one
						// that later gets no result still counts as failed on the result screen.
						mInstallResultReasonMap.put(productId, new InstallResult(InstallResult.InstallResultReason.UNKNOWN, result.getErrorCode().getValue()));
						// Product names are kept apart from the app infos because
						// mInstallAppInfoMap is cleared and rebuilt during download.
						mApplicationNameMap.put(productId, appInfo.getApplicationName());
					}
				}
				MemoryUtil util = new MemoryUtil(mLogger, mContext);
				long memoryInternalSize = util.getInternalMemoryAvailableSize();
				// The total download size is the sum of every product's file size, compared by
				// checkMemory against the free internal memory.
				int fileSize = 0;

				for (int i = 0; i < mDownloadedAppNum; i++) {
					fileSize += mInfoArray[i].getFileSize();
				}
				if (!checkMemory(memoryInternalSize, fileSize)) {
					showErrorDialog(R.string.zoo_message_error_capacity_lack);
				} else {
					// download() is posted to the handler so that it starts from the main thread.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							download();
						}
					});
				}
			} else {
				showErrorDialog(result.getErrorMessage(this));
			}
		} else if (UIReturnCode.ServerNeedFirmUpdateError.equals(retCode)) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.i(TAG,"need firmware update");
					// The request state is packed into InstallRequestedInfo so the firmware-update
					// flow can carry it: IDs, key, type, term, entry ID and group.
					InstallRequestedInfo info = InstallRequestedInfo.createInstallRequestedInfo(
							mQueryProductIds, mQueryProductKey, mAppType, mExpirationTerm,
							mAuthManager.getEntryId(), mGroupID);
					startFirmUpdateProcess(FirmUpdateBaseFragment.FirmUpdateType.INSTALL, info);
				}
			});
		} else {
			showErrorDialog(result != null ? result.getErrorMessage(this)
					: getString(R.string.zoo_message_error_server_disconnect));
		}
	}

	private void download () {
		Log.i(TAG,"download");
		// Marks the install as running, then gives this run a new file map and resets the
		// download-failure guard.
		setInstallState(InstallState.INSTALLING);
		mInstallObjectMap = new HashMap<>();
		mIsDownloadFailureHandled = false;
		new AsyncTask<Void, Void, Void>() {

			@Override
			public Void doInBackground(Void... param) {
				mIsReboot = false;
				mIsHybridReboot = false;
				if (mInstallAppInfoMap != null) {
					Log.d(TAG,"installAppInfoMap clear");
					// Cleared so that the map holds only products that actually came back from
					// download; mInfoArray still lists what was asked for.
					mInstallAppInfoMap.clear();
				}
				// One request per product, posted in sequence on the pool thread; a machine
				// shutdown stops the remaining requests. Each result arrives in
				// onReceiveDownloadResult.
				for (int i = 0; i < mDownloadedAppNum; i++) {
					if (isMachineShutdown()) {
						Log.d(TAG,"download break");
						break;
					}
					EdcServerRequest request;
					request = new DownloadRequest(InstallByPidActivity.this,
							mInfoArray[i],
							0, mSsdkVersion, mJavaVmVersion, mAppType, mContext);
					Log.d(TAG,"download request.post");
					request.post();
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void onReceiveDownloadResult(DownloadResult result, CheetahApplicationInfo appInfo, boolean needReboot) {
		Log.i(TAG,"downloadRes: " + result.getUIReturnCode());

		boolean isDownloadSuccess = true;
		if (UIReturnCode.Success.equals(result.getUIReturnCode())) {
			// One product needing a reboot is enough to set the reboot flags for the whole run.
			if (needReboot) {
				mIsReboot = true;
				if(ApplicationInfoApplicationType.HYBRID.equals(mAppType)){
					mIsHybridReboot = true;
				}
			}

			// Both maps share the same keys, so each app-info entry's key also finds its
			// downloaded files.
			Map<String, List<CheetahApplicationInfo>> appInfoMap = result.getAppInfoMap();
			Map<String, List<File>> installObjects = result.getInstallObjects();
			Map<CheetahApplicationInfo, File> installObjectTemp = new HashMap<>();
			for (Map.Entry<String, List<CheetahApplicationInfo>> e : appInfoMap.entrySet()) {

				List<CheetahApplicationInfo> appInfoList = e.getValue();
				// This is the same object passed in, not a copy, so the fields from the first
				// listed entry update the caller's app info.
				CheetahApplicationInfo installAppInfo = appInfo;
				if (appInfoList.size() != 0) {
					installAppInfo.setApplicationName(appInfoList.get(0).getApplicationName());
					installAppInfo.setVersion(appInfoList.get(0).getVersion());
					installAppInfo.setPiecemark(appInfoList.get(0).getPiecemark());
					installAppInfo.setModuleID(appInfoList.get(0).getModuleID());
					installAppInfo.setGroupID(mGroupID);
					installAppInfo.setDalpFileSave(appInfoList.get(0).isDalpFileSave());
					installAppInfo.setDalpFilePath(appInfoList.get(0).getDalpFilePath());
				}
				List<File> files = installObjects.get(e.getKey());
				if (mAppType == ApplicationInfoApplicationType.MONO) {
					PackageManager pkgManager = getPackageManager();
					// A single archive is installed under the parent info itself. An archive whose
					// package info cannot be read, or which has no versionName, is left out.
					if (files.size() == 1) {
						PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(files.get(0).getPath(),
								PackageManager.GET_META_DATA);
						if (pkgInfo != null && pkgInfo.versionName != null) {
							String piecemark = ServerInstallUtil.getPiecemarkFromPackageInfo(pkgInfo);
							installAppInfo.setPiecemark(piecemark);
							installAppInfo.setPackageName(pkgInfo.packageName);
							installObjectTemp.put(installAppInfo, files.get(0));
						}
					} else {
						// With several archives, each becomes a child info listed under the
						// parent. The children, not the parent, become keys of the install map.
						List<CheetahApplicationInfo> applicationInfoList = new ArrayList<>();
						for (File file : files) {
							PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(file.getPath(),
									PackageManager.GET_META_DATA);
							if (pkgInfo != null && pkgInfo.versionName != null) {
								String piecemark = ServerInstallUtil.getPiecemarkFromPackageInfo(pkgInfo);
								// Setting publicSourceDir lets loadLabel read the label from the
								// archive file, which is not installed yet.
								pkgInfo.applicationInfo.publicSourceDir = file.getPath();
								CheetahApplicationInfo childAppInfo = new CheetahApplicationInfo(
										pkgInfo.applicationInfo.loadLabel(pkgManager).toString(),
										pkgInfo.versionName.substring(pkgInfo.versionName.lastIndexOf('_') + 1),
										piecemark,
										"TYPEJ_APPLICATION", installAppInfo.getProductID(), "",
										installAppInfo.getActivationState(), true, installAppInfo.getModuleID(),installAppInfo.isDalpFileSave(),installAppInfo.getDalpFilePath());
								childAppInfo.setPiecemark(piecemark);
								childAppInfo.setPackageName(pkgInfo.packageName);
								childAppInfo.setGroupID(mGroupID);
								applicationInfoList.add(childAppInfo);
								installObjectTemp.put(childAppInfo, file);
							}
						}
						installAppInfo.setApplicationInfoList(applicationInfoList);
					}
				} else if (mAppType == ApplicationInfoApplicationType.HYBRID) {
					// Hybrid files are keyed by the parent info itself; nothing is read from the
					// archives here.
					for (File file : files) {
						installObjectTemp.put(installAppInfo, file);
					}
				}
				// Puts the updated info back under its product ID, rebuilding the map that
				// download() cleared.
				mInstallAppInfoMap.put(installAppInfo.getProductID(), installAppInfo);
			}
			// A successful response that yields no usable file counts as a download failure for
			// this product.
			if (installObjectTemp.size() == 0) {
				isDownloadSuccess = false;
			} else {
				mInstallObjectMap.putAll(installObjectTemp);
			}

		} else {
			Log.w(TAG,"Download Error productId=" + appInfo.getProductID());
			isDownloadSuccess = false;
		}

		if (isDownloadSuccess) {
			Log.d(TAG,"download success mInfoArray:" + mInfoArray.length + " mInstallObjectMap:" + mInstallObjectMap.size());
			// Install starts only once every product in mInfoArray has at least one key in the
			// install map with the same product ID, ignoring case. For example, with 3 products
			// and 2 results in, the loop stops at the missing one and waits for the next result.
			boolean isAllDownloaded = true;
			for (CheetahApplicationInfo downloadInfo : mInfoArray) {
				Log.d(TAG,"mInfoArray ProductID: " + downloadInfo.getProductID());
				boolean isDownloaded = false;
				for (CheetahApplicationInfo apkInfo : mInstallObjectMap.keySet()) {
					Log.d(TAG,"sApkInfoMap pid: " + apkInfo.getProductID());
					if (downloadInfo.getProductID().equalsIgnoreCase(apkInfo.getProductID())) {
						isDownloaded = true;
						break;
					}
				}
				isAllDownloaded &= isDownloaded;
				if (!isAllDownloaded) {
					Log.d(TAG,"Download not complete");
					break;
				}
			}
			if (isAllDownloaded) {
				Log.i(TAG,"Download All complete");
				if (ApplicationInfoApplicationType.HYBRID == mAppType) {
					installHybridApplication();
				} else {
					installNativeApplication();
				}
			}
		} else {
			// Records the failure with the result's error code. Only the first failure of a run
			// posts completion; later ones just add their reason.
			mInstallResultReasonMap.put(appInfo.getProductID(), new InstallResult(InstallResult.InstallResultReason.DOWNLOAD_FAILED, result.getErrorCode().getValue()));
			if (mIsDownloadFailureHandled) {
				return;
			}
			mIsDownloadFailureHandled = true;
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					onInstallAndActivationCompleted();
				}
			});
		}
	}

	private void installNativeApplication() {
		Log.i(TAG,"install native app");

		// The result receiver is registered before the first install broadcast, so that result can
		// be caught.
		mInstallResultReceiver = new InstallResultReceiver();
		IntentFilter installResultfilter = new IntentFilter();
		installResultfilter.addAction(INTENT_ACTION_INSTALL_RESULT);
		registerReceiver(mInstallResultReceiver, installResultfilter);

		// The queue order follows the HashMap's key order, so installs are not done in request
		// order.
		mRequestInfoList = new ArrayList<>(mInstallObjectMap.keySet());
		mInstallResultAppInfoMap.clear();

		executeNextRequest();
	}

	private void unregisterBroadcastReceivers() {
		// The null checks and resetting to null let this run more than once without unregistering
		// a receiver twice.
		if (mInstallResultReceiver != null) {
			unregisterReceiver(mInstallResultReceiver);
			mInstallResultReceiver = null;
		}
		if (mUninstallResultReceiver != null) {
			unregisterReceiver(mUninstallResultReceiver);
			mUninstallResultReceiver = null;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG,"onPause");
		// No receiver stays registered once the activity leaves the foreground.
		unregisterBroadcastReceivers();
	}

	private void renewalInstalledVersion() {
		try {

			CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(mLogger);
			// Reads the stored app records once, to decide below whether each product is updated
			// or added.
			Map<String, CheetahApplicationInfo> installedApps = doc.readCheetahApplicationInfo();
			for (Map.Entry<String, InstallResult> entry : mInstallResultReasonMap.entrySet()) {
				// Activation failures are stored too, so their records exist for the uninstall
				// that follows.
				if (entry.getValue().getReason() == InstallResult.InstallResultReason.SUCCESS
						|| entry.getValue().getReason() == InstallResult.InstallResultReason.ACTIVATION_FAILED) {
					CheetahApplicationInfo info = mInstallAppInfoMap.get(entry.getKey());
					if (info == null) {
						Log.e(TAG,"renewalInstalledVersion skip: app infp is null");
						continue;
					}
					info.setApplicationType(mAppType);
					// Type and tool are set on the parent and on every child so the stored records
					// match.
					info.setTool("market");
					List<CheetahApplicationInfo> childs = info.getApplicationInfoList();
					for (CheetahApplicationInfo child : childs) {
						child.setApplicationType(mAppType);
						child.setTool("market");
					}
					if (installedApps.containsKey(entry.getKey())) {
						Log.i(TAG,"modify app info: " + entry.getKey());
						doc.modifyCheetahApplicationInfo(info);
					} else {
						Log.i(TAG,"add app info: " + entry.getKey());
						doc.addCheetahApplicationInfo(info);
					}
				}
			}
		} catch (IOException e) {
			Log.e(TAG,"<IOException>", e);
		} catch (Exception e) {
			Log.e(TAG,"<Exception>", e);
		}
	};

	private class InstallResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Processing is moved to the main looper so results are handled one at a time on the
			// UI thread.
			Handler mainHandler = new Handler(Looper.getMainLooper());
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					processInstallResult(context, intent);
				}
			});
		}

		private void processInstallResult(Context context, Intent intent) {
			String packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
			// A package that declares a language in its metadata has its language module expanded
			// before the result is recorded.
			String langName = MetaDataUtils.getLanguageFromMetaData(context, packageName);
			if (langName == null || langName.isEmpty()) {
				recordAndActivate(intent);
			} else {
				LanguagePack langPack = new LanguagePack(packageName, langName, context);
				expandLanguagePack(intent, langPack);
			}
		}

		private void expandLanguagePack(final Intent intent, LanguagePack langPack) {
			ExpandLanguageModuleTask expandTask = new ExpandLanguageModuleTask() {
				@Override
				public void onCompleteExpandLanguagePack() {
					// The result is recorded only after expansion completes, so activation and the
					// next install wait for it.
					recordAndActivate(intent);
				}
			};
			expandTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, langPack);
		}


		private void recordAndActivate(Intent intent) {
			// Results are used only for native installs; the shutdown check below still runs for
			// hybrid runs.
			if(mAppType != ApplicationInfoApplicationType.HYBRID) {
				// Shares a lock with AppUpdateActivity, so this recording and activation step
				// never runs at the same time as work guarded by that lock there.
				synchronized (AppUpdateActivity.mutex) {
					// If the result-code extra is missing, the default of 1 is read as success.
					int ret = intent.getIntExtra(EXTRA_INSTALL_RESULT_CODE, 1);
					String pkgName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
					if (pkgName == null) {
						pkgName = "none";
					}
					InstallResultAppInfo info = mInstallResultAppInfoMap.get(pkgName);
					if (info == null) {
						// A package that no request of this run sent is ignored. No next request
						// is sent for it either.
						Log.w(TAG,"InstResRcv: package not requested: " + pkgName);
						return;
					}

					String apkName = info.getAppName();
					if (apkName == null) {
						apkName = "nonname";
					}
					Log.i(TAG,apkName + ":InstResRcv ret = " + ret);

					String productId = info.getProductID();

					// result code 1 means the install succeeded
					if (ret == 1) {
						// The product is marked SUCCESS before activation; a failed activation
						// later replaces this with ACTIVATION_FAILED.
						mInstallResultReasonMap.put(productId, new InstallResult(InstallResult.InstallResultReason.SUCCESS, CheetahActivationReturnCode.EDCServerSuccess.getValue()));
						try {
							if(!mInstallAppInfoMap.containsKey(productId))
							{
								throw new Exception("app info is not found.");
							}
							CheetahApplicationInfo activationTargetAppInfo = mInstallAppInfoMap.get(productId);
							CheetahApplicationInfo targetPackageAppInfo = null;
							// For a multi-APK product, the child whose name equals the installed
							// APK's name is the one updated; a single-APK product updates the
							// parent itself.
							if (activationTargetAppInfo.getApplicationInfoList() != null && activationTargetAppInfo.getApplicationInfoList().size() > 0) {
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

							File file = info.getFilePath();
							PackageManager pkgManager = getPackageManager();
							PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(file.getPath(),
									PackageManager.GET_META_DATA);
							// Package name and version are taken again from the archive file,
							// using the same rule: text after the last underscore.
							String packageName = pkgInfo.packageName;
							targetPackageAppInfo.setPackageName(packageName);
							targetPackageAppInfo.setVersion(pkgInfo.versionName.substring(pkgInfo.versionName.lastIndexOf('_') + 1));
							CheetahApplicationInfo[] infoList = new CheetahApplicationInfo[mInstallObjectMap.size()];
							boolean isNeedActivate = true;

							mInstallObjectMap.keySet().toArray(infoList);
							// Finds the install-map key whose package name equals the parent's; if
							// none matches, activation is still needed by default.
							for (int i = 0; i < infoList.length; i++) {
								if (infoList[i].getPackageName().equals(activationTargetAppInfo.getPackageName())) {
									isNeedActivate = infoList[i].isNeedActivate();
									Log.i(TAG,"package:" + infoList[i].getPackageName()
											+ " isNeedActivate:" + isNeedActivate);
									break;
								}
							}
							if (isNeedActivate) {
								// Only a DEACTIVATED product is activated. ActivationThread calls
								// executeNextRequest itself, so this return stops the queue being
								// advanced twice.
								switch (activationTargetAppInfo.getActivationState()) {
									case DEACTIVATED:
										Log.d(TAG,"activation(" + apkName + ", "
												+ activationTargetAppInfo.getProductID()
												+ ")");
										activateNativeApplication(apkName,
												activationTargetAppInfo.getProductID(), mQueryProductKey, targetPackageAppInfo);
										return;
									default:
										// In any other activation state, nothing is activated or
										// logged as success, and the queue simply advances.
										Log.d(TAG,"activation state : other");
										break;
								}
							} else {
								Log.d(TAG,"no need activate");
								writeSuccessLog(info);
								ServerInstallUtil.setShortcutIcon(targetPackageAppInfo, mContext);
							}

						} catch (IOException e) {
							Log.e(TAG,"activation + <IOException>", e);
						} catch (Throwable e) {
							Log.e(TAG,"activation + <Exception>", e);
						}

					} else {
						// The package installer's code is converted through ErrorCode. For a
						// multi-APK product the failed child is removed from the parent's list, so
						// it is left out of the stored records.
						mInstallResultReasonMap.put(productId, new InstallResult(InstallResult.InstallResultReason.INSTALL_FAILED, String.valueOf(ErrorCode.convPkgInstErrorCode(ret).getNumber())));
						if (!apkName.equals(mInstallAppInfoMap.get(productId).getApplicationName())) {
							for (CheetahApplicationInfo appInfo : mInstallAppInfoMap.get(productId).getApplicationInfoList()) {
								if (appInfo.getApplicationName().equals(apkName)) {
									mInstallAppInfoMap.get(productId).getApplicationInfoList().remove(appInfo);
									break;
								}
							}
						}
						writeNgLog(info,ErrorCode.convPkgInstErrorCode(ret));
					}
					// 次ループを実行する
					executeNextRequest();
				}
				// Runs outside the lock, so a machine shutdown ends the run after this result even
				// if more installs are queued.
				if (isMachineShutdown()) {
					onInstallAndActivationCompleted();
				}
			}
		}
	}

	private void executeNextRequest() {
		// An empty queue means every native install has been sent and answered, so the run moves
		// on to completion.
		if (mRequestInfoList.isEmpty()) {
			onInstallAndActivationCompleted();
		} else {
			CheetahApplicationInfo target = mRequestInfoList.remove(0);
			PackageManager pkgManager = getPackageManager();
			Uri uri = Uri.fromFile(mInstallObjectMap.get(target));
			Log.d(TAG,"InstallTask uri: " + uri.toString());
			// The record is keyed by package name because the result broadcast identifies the app
			// only by its PKG_NAME extra.
			InstallResultAppInfo installResultAppInfo = new InstallResultAppInfo();
			installResultAppInfo.setAppName(target.getApplicationName());
			installResultAppInfo.setModuleID(target.getModuleID());
			installResultAppInfo.setPackageName(target.getPackageName());
			installResultAppInfo.setVersion(target.getVersion());
			installResultAppInfo.setProductID(target.getProductID());
			installResultAppInfo.setFilePath(mInstallObjectMap.get(target));
			installResultAppInfo.setPiecemark(AppViewInstaller.getPiecemarkFromApkFile(mContext, installResultAppInfo.getFilePath()));
			installResultAppInfo.setModuleID(target.getModuleID());
			mInstallResultAppInfoMap.put(installResultAppInfo.getPackageName(), installResultAppInfo);

			PackageInfo pkgInfo = pkgManager.getPackageArchiveInfo(mInstallObjectMap.get(target).getPath(), PackageManager.GET_META_DATA);
			Bundle bundle = pkgInfo.applicationInfo.metaData;

			String requiredFunction = null;
			if(bundle != null) {
				// The required-function metadata decides below whether the app may go on an
				// LP-type machine.
				requiredFunction = bundle.getString("jp.co.velralio.advop.metadata.RequiredFunction");
			}

			boolean isValidationError = false;
			// Created in advance as the reason recorded if either validation below fails.
			InstallResult installResult = new InstallResult(InstallResult.InstallResultReason.EXCLUSION_ERROR, String.valueOf(ErrorCode.DEPENDENCY_CHECK_FAIL.getNumber()));
			SystemConfiguration.MachineType type = SystemConfiguration.getInstance().getMachineType();
			// On an LP-type machine the required functions must be installable on a print-only
			// machine; on any other type only the general validation applies.
			if(SystemConfiguration.MachineType.LP.equals(type)
					&& !LimitFunctionUtil.isInstallablePrintOnlyMachine(requiredFunction)) {
				isValidationError = true;
			} else if (!InstallValidationCheck.getInstance().isValidApplication(pkgInfo)) {
				isValidationError = true;
			}

			if (isValidationError) {
				Log.e(TAG,"dependencyCheckFail: " + target.getApplicationName());
				String apkName = target.getApplicationName();
				String productId = target.getProductID();

				// The rejected app is handled like a failed install: reason recorded, child
				// removed from its parent, NG log written. The queue then advances at once, one
				// call deep per rejected app.
				mInstallResultReasonMap.put(productId, installResult);
				if (!apkName.equals(mInstallAppInfoMap.get(productId).getApplicationName())) {
					for (CheetahApplicationInfo appInfo : mInstallAppInfoMap.get(productId).getApplicationInfoList()) {
						if (appInfo.getApplicationName().equals(apkName)) {
							mInstallAppInfoMap.get(productId).getApplicationInfoList().remove(appInfo);
							break;
						}
					}
				}
				writeNgLog(installResultAppInfo,ErrorCode.DEPENDENCY_CHECK_FAIL);
				executeNextRequest();
			} else {

				// Sends the file URI to the package installer; the answer comes back through
				// InstallResultReceiver, which advances the queue.
				Intent installIntent = new Intent(INTENT_ACTION_INSTALL_FROM_SD);
				installIntent.putExtra(EXTRA_INSTALL_APP_URI, uri);
				sendBroadcast(installIntent);
			}
		}
	}

	private void activateNativeApplication(String apkName, String productId, String productKey, CheetahApplicationInfo activationTargetAppInfo) {
		// Activation is a network call, so it runs on its own thread instead of inside the result
		// receiver.
		new ActivationThread(apkName, productId, productKey, activationTargetAppInfo).start();
	}

	private class ActivationThread extends Thread {

		private final String mProductId;
		private final String mProductKey;
		private final CheetahApplicationInfo mTargetAppInfo;

		ActivationThread(String apkName, String productId, String productKey, CheetahApplicationInfo activationTargetAppInfo) {
			mProductId = productId;
			mProductKey = productKey;
			mTargetAppInfo = activationTargetAppInfo;
		}

		@Override
		public void run() {
			super.run();
			CheetahRequester requester = new CheetahRequester(new CheetahActivationController(mLogger), mLogger);
			String downloadPath = getString(R.string.inst_srv_download_path);
			Log.d(TAG,"start activation id: " + mProductId + " path:" + downloadPath);
			// These defaults stand if the request throws, so an exception counts as an
			// internal-error activation failure.
			UIReturnCode retCode = UIReturnCode.UIInternalError;
			CheetahActivationReturnCode errorCode = CheetahActivationReturnCode.CheetahInternalError;
			ResponseActivation response = null;
			try {
				response = requester.cheetahActivation(mProductId, mProductKey,
						downloadPath, mContext);
				errorCode = response.getResults();
				retCode = UIReturnCodeMap.getUIReturnCodeFromCheetahActivationReturnCode(response.getResults());
			} catch (Exception e) {
				Log.e(TAG,"activation + <Exception>", e);
			}
			Log.d(TAG,"activation retCode:" + retCode);
			if (retCode == UIReturnCode.Success) {
				// The licence fields from the server go on the child or single-APK info that was
				// installed.
				mTargetAppInfo.setActivationState(ApplicationInfoActivateState.ACTIVATED);
				String licUID = response.getLisenceUid();
				mTargetAppInfo.setLicenseUID(licUID);
				mTargetAppInfo.setLicenseType(response.getLicenseType());
				mTargetAppInfo.setExpirationDate(response.getExpirationDate());
				mTargetAppInfo.setExpirationTerm(mExpirationTerm);
				// The log record is looked up by the installed package's name, which
				// executeNextRequest used as the key.
				writeSuccessLog(mInstallResultAppInfoMap.get(mTargetAppInfo.getPackageName()));
				ServerInstallUtil.setShortcutIcon(mTargetAppInfo, mContext);
			} else {
				writeNgLog(mInstallResultAppInfoMap.get(mTargetAppInfo.getPackageName()), ErrorCode.LICENSE_INVALID);
				// ACTIVATION_FAILED replaces the SUCCESS set at install time, so
				// unintallActivteFailedApplication later removes this package.
				mInstallResultReasonMap.put(mProductId, new InstallResult(InstallResult.InstallResultReason.ACTIVATION_FAILED, errorCode.getValue()));
			}
			// The queue advances from this worker thread, so the next install broadcast is sent
			// from here rather than from the main thread.
			executeNextRequest();
		}
	}

	private void installHybridApplication() {
		Log.i(TAG,"install hybrid app");
		// One request per install-map entry, made of its product ID and the downloaded file's
		// path.
		List<HybridAppMngRequester.HybridAppMngRequest> targetApps = new ArrayList<>();
		for (Map.Entry<CheetahApplicationInfo, File> entry: mInstallObjectMap.entrySet()) {
			String productId = entry.getKey().getProductID();
			String path = entry.getValue().getPath();
			HybridAppMngRequester.HybridAppMngRequest appInfo = new HybridAppMngRequester.HybridAppMngRequest(productId, path);
			targetApps.add(appInfo);
		}
		// request type 0: install
		HybridAppMngRequester requester = new HybridAppMngRequester(this,
				0, targetApps, new HybridAppInstallResultListener());
		requester.execute();
	}
	private class HybridAppInstallResultListener implements HybridAppMngRequester.HybridAppManageResultListener {

		@Override
		public void onCompleteHybridAppManagement(Map<String, HybridAppMngResult> result) {

			boolean existSuccessApplication = false;

			for (Map.Entry<String, HybridAppMngResult> entry: result.entrySet()) {
				// A result of 0 counts as success; a null or nonzero result marks that product
				// INSTALL_FAILED.
				if ((entry.getValue() != null) && (entry.getValue().getResult() == 0)) {
					existSuccessApplication = true;
					mInstallResultReasonMap.put(entry.getKey(), new InstallResult(InstallResult.InstallResultReason.SUCCESS, CheetahActivationReturnCode.EDCServerSuccess.getValue()));
					Log.d(TAG,"entry.getValue().getErrorCode()" + entry.getValue().getErrorCode() + "codeG01");
					// An error code of G01 on a successful result means a reboot is needed.
					if(entry.getValue().getErrorCode().equals("G01")) {
						mIsReboot = true;
						mIsHybridReboot = true;
					}
				} else {
					Log.w(TAG,"hybrid app install failed: " + entry.toString());
					mInstallResultReasonMap.put(entry.getKey(), new InstallResult(InstallResult.InstallResultReason.INSTALL_FAILED, CheetahActivationReturnCode.CheetahInternalError.getValue()));
				}
			}
			// With nothing installed there is nothing to activate, so the run goes straight to
			// completion.
			if (!existSuccessApplication) {
				onHybridAppMngComplete();
				return;
			}

			// Activation makes blocking server calls, so it runs on a new thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					activateHybridApplication();
				}
			}).start();
		}
	}
	private void activateHybridApplication() {
		Log.i(TAG,"activation hybrid app");
		CheetahActivationController controller = new HybridActivationController(mLogger);
		CheetahRequester requester = new CheetahRequester(controller, mLogger);
		List<String> installSuccessApps = new ArrayList<>();

		List<HybridAppMngRequester.HybridAppMngRequest> targetApps = new ArrayList<>();
		Map<String, ResponseActivation> responseActivationMap = new HashMap<>();
		// Only products whose install succeeded are considered for activation.
		for (Map.Entry<String, InstallResult> entry: mInstallResultReasonMap.entrySet()) {
			if (entry.getValue().getReason() == InstallResult.InstallResultReason.SUCCESS) {
				installSuccessApps.add(entry.getKey());
			}
		}
		for (String productId: installSuccessApps) {
			try {
				CheetahApplicationInfo info = mInstallAppInfoMap.get(productId);
				// Only DEACTIVATED products are activated; others are just logged.
				if (info.getActivationState() == ApplicationInfoActivateState.DEACTIVATED) {
					boolean isNeedActivate = true;
					CheetahApplicationInfo[] infoList = new CheetahApplicationInfo[mInstallObjectMap.size()];
					mInstallObjectMap.keySet().toArray(infoList);
					// Same need-activate lookup as for native apps: the install-map key with the
					// same package name decides, and the default is to activate.
					for (int i = 0; i < infoList.length; i++) {
						if (infoList[i].getPackageName().equals(info.getPackageName())) {
							isNeedActivate = infoList[i].isNeedActivate();
							Log.i(TAG,"activate need:" + infoList[i].getPackageName());
							break;
						}
					}
					if (!isNeedActivate) {
						ServerInstallUtil.setShortcutIcon(info, mContext);
						continue;
					}

					ResponseActivation response = requester.cheetahActivation(productId, mQueryProductKey,
							getString(R.string.inst_srv_download_path), mContext);
					if (CheetahActivationReturnCode.EDCServerSuccess == response.getResults()) {
						// On success the licence zip path is resolved from the downloaded file,
						// and that path is sent to the hybrid manager with the product ID.
						String path = controller.getLicenseZipFile(response.getDownloadFile());
						Log.i(TAG,"license path: " + path);
						HybridAppMngRequester.HybridAppMngRequest appInfo = new HybridAppMngRequester.HybridAppMngRequest(productId, path);
						targetApps.add(appInfo);
						responseActivationMap.put(productId, response);
						info.setActivationState(ApplicationInfoActivateState.ACTIVATED);
						info.setLicenseUID(response.getLisenceUid());
						info.setLicenseType(response.getLicenseType());
						info.setExpirationDate(response.getExpirationDate());
						info.setExpirationTerm(mExpirationTerm);
						info.setGroupID(mGroupID);
					} else {
						Log.w(TAG,"cheetahActivation fail: " + productId + " ReturnCode:" + response.getResults().getValue());
						mInstallResultReasonMap.put(productId, new InstallResult(InstallResult.InstallResultReason.ACTIVATION_FAILED, response.getResults().getValue()));
					}
				} else {
					Log.e(TAG,"activation state : other");
				}
			} catch (Exception e) {
				Log.e(TAG,"<Exception>", e);
				mInstallResultReasonMap.put(productId, new InstallResult(InstallResult.InstallResultReason.ACTIVATION_FAILED, CheetahActivationReturnCode.CheetahInternalError.getValue()));
			}
		}
		// request type 2: activate
		HybridAppMngRequester hybridMngRequester;
		// Type 2 means activate; the request is made even when no product was activated above.
		hybridMngRequester = new HybridAppMngRequester(this, 2, targetApps,
				new HybridAppActivateResultListener(responseActivationMap));
		hybridMngRequester.execute();
	}
	private class HybridAppActivateResultListener implements HybridAppMngRequester.HybridAppManageResultListener {
		private final Map<String, ResponseActivation> mResponseActivation;
		HybridAppActivateResultListener(Map<String, ResponseActivation> responseActivation) {
			mResponseActivation = responseActivation;
		}
		@Override
		public void onCompleteHybridAppManagement(Map<String, HybridAppMngResult> result) {

			for (Map.Entry<String, HybridAppMngResult> entry: result.entrySet()) {
				String productId = entry.getKey();
				// Here a failed result means activation failed, not install, so the app ends up in
				// the uninstall step.
				if ((entry.getValue() != null) && (entry.getValue().getResult() == 0)) {
					mInstallResultReasonMap.put(productId, new InstallResult(InstallResult.InstallResultReason.SUCCESS, CheetahActivationReturnCode.EDCServerSuccess.getValue()));
					if(entry.getValue().getErrorCode().equals("G01")) {
						mIsReboot = true;
						mIsHybridReboot = true;
					}
					CheetahApplicationInfo info = mInstallAppInfoMap.get(productId);
					// A success for a product ID with no app info is turned into an activation
					// failure.
					if (info == null) {
						Log.e(TAG,"invalid response: pid not found");
						mInstallResultReasonMap.put(productId, new InstallResult(InstallResult.InstallResultReason.ACTIVATION_FAILED, CheetahActivationReturnCode.CheetahInternalError.getValue()));
					}
				} else {
					Log.w(TAG,"hybrid app install failed: " + entry.toString());
					mInstallResultReasonMap.put(productId, new InstallResult(InstallResult.InstallResultReason.ACTIVATION_FAILED, CheetahActivationReturnCode.CheetahInternalError.getValue()));
				}
			}
			onHybridAppMngComplete();
		}
	}
	private void onHybridAppMngComplete() {
		onInstallAndActivationCompleted();
	}
	private void onInstallAndActivationCompleted() {
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// Runs on the pool because it writes the stored records. True means an uninstall
				// was started, and its result path shows the result screen.
				return (unintallActivteFailedApplication())? true: false;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				// With nothing to uninstall, the result screen is shown straight away.
				if (!result) {
					outputInstallResult();
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	private boolean unintallActivteFailedApplication() {
		// Records are stored before uninstalling, including those that failed activation.
		renewalInstalledVersion();
		ArrayList<String> targetPackages = new ArrayList<>();
		ArrayList<CheetahApplicationInfo> targetAppInfos = new ArrayList<>();
		for (Map.Entry<String, InstallResult> entry: mInstallResultReasonMap.entrySet()) {
			if (entry.getValue().getReason() == InstallResult.InstallResultReason.ACTIVATION_FAILED) {
				CheetahApplicationInfo appInfo = mInstallAppInfoMap.get(entry.getKey());
				// Only products with a known package name can be uninstalled; any others are just
				// logged.
				if (appInfo != null && appInfo.getPackageName() != null) {
					targetAppInfos.add(appInfo);
					targetPackages.add(appInfo.getPackageName());
					Log.i(TAG,"unintallActivteFailedApp: " + appInfo.getPackageName());
				} else {
					Log.e(TAG,"unintallActivteFailedApplication failed: appInfo not found");
				}
			}
		}
		if (targetPackages.isEmpty()) {
			Log.d(TAG,"unintallActivteFailedApplication: target package is empty");
			return false;
		}
		if (mAppType == ApplicationInfoApplicationType.MONO) {
			uninstallActivateFailedNativeApplication(targetPackages);
		} else {
			uninstallActivateFailedHybridApplication(targetAppInfos);
		}
		// Native runs uninstall by package name; hybrid runs uninstall by product ID.
		return true;
	}

	private void uninstallActivateFailedNativeApplication (ArrayList<String> targetPackages) {
		// Registered once, so a second call reuses the existing receiver.
		if (mUninstallResultReceiver == null) {
			mUninstallResultReceiver = new UninstallResultReceiver();
			IntentFilter uninstallResultFilter = new IntentFilter(INTENT_ACTION_UNINSTALL_RESULT);
			registerReceiver(mUninstallResultReceiver, uninstallResultFilter);
		}
		Intent uninstallIntent = new Intent(INTENT_ACTION_UNINSTALL_REQ);
		uninstallIntent.putStringArrayListExtra(EXTRA_REMOTE_UNINSTALL_TARGET, targetPackages);

		sendOrderedBroadcast(uninstallIntent, null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The final receiver of the ordered broadcast sees the result code left by the
				// receivers. Starting from 0, a code still below 1 means no receiver accepted the
				// request, so the result is shown here. Otherwise the separate uninstall-result
				// broadcast shows it.
				if (getResultCode() < 1) {
					Log.e(TAG,"uninstall req failed");
					outputInstallResult();
				}
			}
		}, null, 0, null, null);
	}
	private void uninstallActivateFailedHybridApplication (ArrayList<CheetahApplicationInfo> targetAppInfos) {
		List<HybridAppMngRequester.HybridAppMngRequest> requests = new ArrayList<>();
		for (CheetahApplicationInfo info : targetAppInfos) {
			// A null path is given because uninstalling needs only the product ID.
			HybridAppMngRequester.HybridAppMngRequest request = new HybridAppMngRequester.HybridAppMngRequest(info.getProductID(), null);
			requests.add(request);
		}
		// request type 1: uninstall
		HybridAppMngRequester hybridMngRequester = new HybridAppMngRequester(this,
				1, requests, new HybridAppUninstallResultListener());
		hybridMngRequester.execute();
	}
	private class HybridAppUninstallResultListener implements HybridAppMngRequester.HybridAppManageResultListener {

		@Override
		public void onCompleteHybridAppManagement(Map<String, HybridAppMngResult> result) {
			Log.d(TAG,"onCompleteHybridAppManagement");
			for (Map.Entry<String, HybridAppMngResult> entry: result.entrySet()) {
				String productId = entry.getKey();
				HybridAppMngResult uninstallResult = entry.getValue();
				// Results are only logged; the result screen does not show uninstall outcomes.
				if (uninstallResult != null) {
					Log.i(TAG,"productId:"+productId+" UninstResRcv result:" + uninstallResult.getResult());
				}
			}
			outputInstallResult();
		}
	}
	private class UninstallResultReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			Log.i(TAG,"UninstResRcv result: " + intent.getStringExtra(EXTRA_UNINSTALL_RESULT));
			// Each uninstall-result broadcast shows the result screen, whatever it contains.
			outputInstallResult();
		}
	}
	private void outputInstallResult() {
		// Posted because callers run on worker threads, broadcast callbacks or the main thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				resultView();
				// Starts the info service before the install state goes back to WAITING.
				startService(new Intent(getApplicationContext(), CheetahInfoReferenceService.class));
				setInstallState(InstallState.WAITING);
				List<String> successIds = new ArrayList<>();
				for (Map.Entry<String, InstallResult> e: mInstallResultReasonMap.entrySet()) {
					if (e.getValue().getReason().equals(InstallResult.InstallResultReason.SUCCESS)) {
						successIds.add(e.getKey());
					}
				}
				// Only SUCCESS products are reported as installed, together with both reboot
				// flags.
				ServerInstallActivity.notifyInstallComplete(successIds, mIsReboot, mIsHybridReboot, InstallByPidActivity.this);
			}
		});
	}
	private void resultView () {
		Log.i(TAG,"resultView: " + mInstallResultReasonMap.values().toString());
		hideProgressBar();
		if (!mIsReboot) {
			// Without a pending reboot, the 30-second post-processing timer starts; with a reboot,
			// it is left to the reboot button.
			startPostProcessingTimer(30000L);
		}
		boolean isAllAppsSucess = true;
		int installFailedNum = 0;
		boolean isExistDownloadError = false;
		InstallResult.InstallResultReason reason = InstallResult.InstallResultReason.UNKNOWN;
		for (InstallResult result : mInstallResultReasonMap.values()) {
			if (result != null) {
				reason = result.getReason();
			}
			// Any reason other than SUCCESS counts as a failure, including UNKNOWN for products
			// that never reported.
			if (reason != InstallResult.InstallResultReason.SUCCESS) {
				isAllAppsSucess = false;
				installFailedNum++;
			}
			if (reason == InstallResult.InstallResultReason.DOWNLOAD_FAILED) {
				isExistDownloadError = true;
			}
		}
		// If any product failed to download, only the download error screen is shown, without the
		// per-app list.
		if (isExistDownloadError) {
			Log.d(TAG,"resultView: download error");
			showErrorDialog(R.string.zoo_message_error_download);
		} else {
			StringBuilder message = new StringBuilder();
			mAppListLayout.removeAllViews();
			if (isAllAppsSucess) {
				Log.i(TAG,"all app success");
				message.append(getString(R.string.zoo_message_install_done));
				for (String appName: mApplicationNameMap.values()) {
					mAppListLayout.addView(createAppNameListItem(appName));
				}
			} else {
				mAppListLayout.setVisibility(View.GONE);
				mAppListErrorLayout.setVisibility(View.VISIBLE);
				// Failed entries are numbered from 1, together with the total failure count, in
				// the error list.
				int index = 0;
				message.append(getString(R.string.zoo_message_install_failed));
				message.append(getString(R.string.zoo_display_installFailedNum, installFailedNum));
				for (Map.Entry<String, InstallResult> entry : mInstallResultReasonMap.entrySet()) {
					if (entry.getValue().getReason() != InstallResult.InstallResultReason.SUCCESS) {
						String appName = mApplicationNameMap.get(entry.getKey());
						String errorCode = entry.getValue().getErrorCode();
						mAppListErrorLayout.addView(createAppNameListItemWithErrorCode(appName, errorCode, false, installFailedNum, ++index));
					}
				}

			}
			final Button finishButton = (Button) findViewById(R.id.blue_dialog_button3);
			// A reboot adds its message and turns the button into a reboot button, even when some
			// apps failed.
			if (mIsReboot) {
				message.append(getString(R.string.zoo_message_reboot));
				finishButton.setText(R.string.zoo_button_reboot);
			} else {
				finishButton.setText(R.string.zoo_button_alert_close);
			}
			mInstallStatusText.setText(message.toString());
			finishButton.setVisibility(View.VISIBLE);
			finishButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Buzzer.play();
					// Hiding the button keeps it from being pressed a second time while the reboot
					// or finish is under way.
					finishButton.setVisibility(View.INVISIBLE);
					if(mIsReboot) {
						reboot(mIsHybridReboot);
					} else {
						finish();
					}
				}
			});
		}
	}

	private void writeSuccessLog(InstallResultAppInfo resultInfo) {
		Log.i(TAG,"writeSuccessLog " + resultInfo.getProductID());
		// A firmware-update start entry is written first, followed by the result entry built by
		// createAccessLog.
		LogWriterUtil.writeFirmUpdateStartLog(mContext, mAuthManager.getEntryId());
		AccessLog firmupdateLog = createAccessLog(resultInfo);
		firmupdateLog.setAccFairResult("success");
		LogWriterUtil.writeFirmUpdateLog(mContext, firmupdateLog);
	}
	private void writeNgLog(InstallResultAppInfo resultInfo, ErrorCode errorCode) {
		Log.i(TAG,"writeNgLog " + resultInfo.getProductID() + " errCode:" + errorCode);
		LogWriterUtil.writeFirmUpdateStartLog(mContext, mAuthManager.getEntryId());
		AccessLog firmupdateLog = createAccessLog(resultInfo);
		firmupdateLog.setAccFairResult("ng-other");
		// A failed entry also carries the ErrorCode's value as its error code.
		firmupdateLog.setAccFairUpdateErrCode(errorCode.getValue());
		LogWriterUtil.writeFirmUpdateLog(mContext, firmupdateLog);
	}
	private AccessLog createAccessLog(InstallResultAppInfo resultInfo) {
		AccessLog firmupdateLog = new FirmUpdateLog();
		// Falls back to M_ plus the product ID when there is no module ID; for example, ID
		// 1234567890 gives M_1234567890. The parts number falls back to the bare product ID.
		firmupdateLog.setAccFairUpdateModuleName(TextUtils.isEmpty(resultInfo.getModuleID()) ? "M_" + resultInfo.getProductID() : resultInfo.getModuleID());
		firmupdateLog.setAccFairNewPartsNumber(TextUtils.isEmpty(resultInfo.getPiecemark()) ? resultInfo.getProductID() : resultInfo.getPiecemark());
		firmupdateLog.setAccFairUpdateMode("remote");//remote
		firmupdateLog.setAccFairNewVersion(resultInfo.getVersion());
		// No earlier version is recorded, so both previous fields are none.
		firmupdateLog.setAccFairPrePartsNumber("none");
		firmupdateLog.setAccFairPreVersion("none");
		return firmupdateLog;
	}

	@Override
	protected void showProgressBar(int messageId) {
		showProgressBar(getResources().getString(messageId));
	}
	@Override
	protected void showProgressBar(final String message) {
		// Posted so that worker threads can call it; the app list is cleared whenever progress is
		// shown.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mInstallStatusText.setText(message);
				mInstallStatusText.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);
				mAppListLayout.removeAllViews();
			}
		});
	}
	@Override
	protected void hideProgressBar() {
		// Runs at once on the UI thread and posts itself otherwise, so the progress bar is hidden
		// before the result views that follow.
		if (isRunnningUIThread()) {
			mInstallStatusText.setText("");
			mProgressBar.setVisibility(View.GONE);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mInstallStatusText.setText("");
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	protected void showErrorDialog(int messageId){
		showErrorDialog(getString(messageId));
	}

	@Override
	protected void showErrorDialog(final String message){
		Log.d(TAG,"showErrorDialog: " + message);
		// Posted so worker threads can report errors; the 30-second timer starts and the close
		// button finishes the activity.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				startPostProcessingTimer(30000L);
				mInstallStatusText.setText(message);
				mProgressBar.setVisibility(View.GONE);
				mAppListLayout.removeAllViews();
				Button finishButton = (Button) findViewById(R.id.blue_dialog_button3);
				finishButton.setText(R.string.zoo_button_alert_close);
				finishButton.setVisibility(View.VISIBLE);
				finishButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Buzzer.play();
						finish();
					}
				});
			}
		});
	}
}
