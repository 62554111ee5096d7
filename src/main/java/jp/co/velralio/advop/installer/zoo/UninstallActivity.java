/*
 * Removes a batch of installed applications named in a request URI whose host is installserver and
 * whose path is /delete, showing their names and then a result screen with a close button. onReady
 * reads the installed-application map, validates and trims the queried product ids, and routes the
 * whole batch one of two ways. If any product is hybrid, the batch is deactivated and then
 * uninstalled through hybrid-app management requests. Otherwise each package gets its own Adjuster
 * arbitration, and one ordered remote-uninstall broadcast is sent when enough packages have been
 * cleared. Both paths collect succeeded product ids and end in outputUninstallResult, and the
 * broadcast receivers exist only between onResume and onPause.
 */
package jp.co.velralio.advop.installer.zoo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.cats.resources.HybridAppMngResult;
import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.installer.Adjuster;
import jp.co.velralio.advop.installer.CheetahInfoReferenceService;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;
import jp.co.velralio.advop.langinstaller.DeleteLanguageModuleTask;
import jp.co.velralio.advop.langinstaller.LanguagePack;
import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.ResponseActivation;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoActivateState;
import jp.co.velralio.advop.serverinstallui.ApplicationInfoApplicationType;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.requester.CheetahRequester;
import jp.co.velralio.advop.serverinstallui.util.InstalledAppInfoUtil;
import jp.co.velralio.advop.serverinstallui.util.MetaDataUtils;

public class UninstallActivity extends ServerInstallActivity {
	private static final String TAG = "Inst:Z:UninstAct";

	/**
	 * Together with the host installserver, an exact match on this path is the only URI shape
	 * checkUriValidity accepts.
	 */
	private static final String URI_PATH_DELETE = "/delete";
	public static final Object LOCK = new Object();
	/**
	 * The request broadcast carries the package name list under KEY_REMOTE_UNINSTALL_TARGET, and
	 * its ordered result carries the accepted count under KEY_REMOTE_UNINSTALL_ACCEPTED_NUM;
	 * per-package codes come separately under the result action.
	 */
	public static final String INTENT_ACTION_REMOTE_UNINSTALL = "com.android.packageinstaller.REQ_REMOTE_UNINSTALL";
	public static final String INTENT_ACTION_REMOTE_UNINSTALL_RESULT = "com.android.packageinstaller.REMOTE_UNINSTALL_RESULT";
	public static final String KEY_REMOTE_UNINSTALL_TARGET = "TARGET_PACKAGE_NAME_LIST";
	public static final String KEY_REMOTE_UNINSTALL_ACCEPTED_NUM = "REQ_ACCEPTED_PKG_NUM";
	/**
	 * startAdjuster puts the package name and MODE into the arbitration intent, and
	 * ArbitrationResultReceiver reads PKG_NAME and RESULT back from the finish broadcast.
	 */
	public static final String INTENT_KEY_ARBITRATION_PACKAGENAME = "PKG_NAME";
	private static final String INTENT_KEY_ARBITRATION_MODE = "MODE";
	private static final String KEY_ARBITRATION_RESULT = "RESULT";

	private TextView mUninstallStatusText;
	private ProgressBar mProgressBar;
	private LinearLayout mAppListLayout;

	private InstalledAppInfoUtil mInstalledAppInfoUtil;

	/**
	 * Stays MONO unless onReady finds a hybrid product in the query; both native-uninstall
	 * receivers check it and ignore their broadcasts while it is HYBRID.
	 */
	private ApplicationInfoApplicationType mAppType = ApplicationInfoApplicationType.MONO;

	/**
	 * Holds the URI ids that passed validation, were trimmed to at most ten characters and are
	 * keys of mInstalledAppInfoMap; its size is the target count that doUninstall and resultView
	 * compare against.
	 */
	private List<String> mZooQueryProductIdList = new ArrayList<String>();

	/**
	 * Distinct package names whose arbitration succeeded; it is sent as the ArrayList extra of the
	 * remote-uninstall broadcast, and writeLog walks it to read each package's result code.
	 */
	private ArrayList<String> mUninstallAppPackageNameList = new ArrayList<String>();
	private CheetahApplicationInfoDocument mAppInfoDoc = null;
	private Map<String, CheetahApplicationInfo> mInstalledAppInfoMap = null;
	private ArbitrationResultReceiver mArbtrationResultReceiver = null;
	private UninstallResultReceiver mUninstallResultReceiver = null;
	/**
	 * Only the most recently started Adjuster is kept, because doAdjuster starts one per product
	 * and replaces this reference each time.
	 */
	private Adjuster mAdjuster  = null;
	/**
	 * Filled by writeLog on the native path or by HybridAppUninstallResultListener on the hybrid
	 * path; resultView reports success only when its size equals the query count.
	 */
	private List<String> mUninstallSuccessApplicationIds = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		setContentView(R.layout.zoo_dialog_list);

		mContext = this;
		mAppInfoDoc = new CheetahApplicationInfoDocument(mLogger);
		mUninstallStatusText = (TextView) findViewById(R.id.zoo_dialog_list_line1);
		mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		mAppListLayout = (LinearLayout) findViewById(R.id.zoo_dialog);

		// Shows the spinner with an empty message while the installed data and the request URI are
		// still unchecked.
		showProgressBar("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registration happens on each resume and release in onPause, so uninstall and arbitration
		// results that arrive while the activity is paused never reach it.
		registAllBroadcastReceiver();
	}

	@Override
	protected void onReady() {
		Log.i(TAG, "onReady");
		// Every early exit in onReady ends the same way: the delete-failure message, a 30-second
		// post-processing timer and a close button.
		if (!readInstalledApplication()) {
			showErrorDialog(R.string.zoo_message_error_delete_fail);
			return;
		}
		Intent intent = getIntent();
		Uri uri = intent.getData();

		if (!checkUriValidity(uri)) {
			showErrorDialog(R.string.zoo_message_error_delete_fail);
			return;
		}

		// query
		String[] productIdsArray = convertQueryParameter(uri, mInstalledAppInfoMap);
		// A missing query, or more than 128 ids, rejects the request before any single id is
		// inspected.
		if (productIdsArray == null || productIdsArray.length > 128) {
			Log.w(TAG, "invalid Uri: " + uri.toString());
			showErrorDialog(R.string.zoo_message_error_delete_fail);
			return;
		}


		mZooQueryProductIdList.clear();
		// One malformed id rejects the whole request. Valid ids are trimmed and then silently
		// dropped if not installed, so "123456789012" becomes "1234567890" and is kept only if
		// that key exists.
		for (int i = 0; i < productIdsArray.length; i++) {
			if (!checkProductIdValidity(productIdsArray[i])) {
				showErrorDialog(R.string.zoo_message_error_delete_fail);
				return;
			}
			productIdsArray[i] = roundProductId(productIdsArray[i]);

			try {
				if (mInstalledAppInfoMap.containsKey(productIdsArray[i])) {
					mZooQueryProductIdList.add(productIdsArray[i]);
				}
			} catch (Exception e) {
				Log.e(TAG, "<Exception>", e);

				showErrorDialog(R.string.zoo_message_error_delete_fail);
				return;
			}
		}

		// Reached when every id was well formed but none is installed.
		if (mZooQueryProductIdList.isEmpty()){
			showErrorDialog(R.string.zoo_message_error_delete_fail);
			return;
		}

		// One hybrid product is enough to send the whole batch, mono products included, down the
		// hybrid path.
		for (int i = 0; i < mZooQueryProductIdList.size(); i++) {
			try {
				CheetahApplicationInfo info = mInstalledAppInfoMap.get(mZooQueryProductIdList.get(i));

				if (ApplicationInfoApplicationType.HYBRID.equals(info.getApplicationType())){
					mAppType = ApplicationInfoApplicationType.HYBRID;
					Log.i(TAG, "type:Hybrid");
					break;
				}
			} catch (Exception e) {
				Log.e(TAG, "<Exception>", e);

				showErrorDialog(R.string.zoo_message_error_delete_fail);
				return;
			}
		}

		// Cleared so that doUninstall counts only arbitrations that belong to this request.
		mUninstallAppPackageNameList.clear();
		displayApplicationName();

		if (ApplicationInfoApplicationType.HYBRID.equals(mAppType)){
			doHybridAppUninstall();
		} else {
			doAdjuster();
		}
		Log.i(TAG, "pid: " + mZooQueryProductIdList);

	}

	/**
	 * Loads the installed-application map keyed by product id and builds the lookup helper over
	 * it. An IOException returns false so onReady shows the error dialog; any other exception
	 * becomes an AssertionError that propagates out of onReady.
	 */
	private boolean readInstalledApplication() {
		Log.d(TAG, "setup");
		try {
			mInstalledAppInfoMap = mAppInfoDoc.readCheetahApplicationInfo();
		} catch (Exception e) {
			Log.e(TAG, "<Exception>", e);
			if (e instanceof IOException) {
				return false;
			} else {
				throw new AssertionError("initial setup error");
			}
		}
		mInstalledAppInfoUtil = new InstalledAppInfoUtil(mInstalledAppInfoMap);
		return true;
	}

	/**
	 * The uninstall result arrives as a system-wide broadcast. The arbitration finish goes through
	 * LocalBroadcastManager, so only senders in this process can deliver it.
	 */
	private void registAllBroadcastReceiver() {
		Log.d(TAG, "registAllBroadcastReceiver");

		mUninstallResultReceiver = new UninstallResultReceiver();
		IntentFilter intFilter1 = new IntentFilter();
		intFilter1.addAction(INTENT_ACTION_REMOTE_UNINSTALL_RESULT);
		registerReceiver(mUninstallResultReceiver, intFilter1);

		mArbtrationResultReceiver = new ArbitrationResultReceiver();
		IntentFilter intFilter2 = new IntentFilter();
		intFilter2.addAction("jp.co.velralio.advop.installer.local.ARBITATION_FINISH");
		LocalBroadcastManager.getInstance(mContext).registerReceiver(mArbtrationResultReceiver, intFilter2);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");
		unregistBroadcastReceiver();
	}

	/**
	 * The fields are nulled after unregistering, so a repeated call finds nothing to release and
	 * does nothing.
	 */
	private void unregistBroadcastReceiver() {
		Log.d(TAG, "unregistBroadcastReceiver");
		if (mUninstallResultReceiver != null) {
			unregisterReceiver(mUninstallResultReceiver);
			mUninstallResultReceiver = null;
		}
		if (mArbtrationResultReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mArbtrationResultReceiver);
			mArbtrationResultReceiver = null;
		}
	}

	/**
	 * Accepts only a non-null URI whose host is exactly installserver and whose path is exactly
	 * /delete; the query is checked later, in onReady.
	 */
	private boolean checkUriValidity(Uri uri) {
		Log.d(TAG, "checkUriValidity");
		boolean ret = false;
		if (uri == null) {
			Log.w(TAG, "uri is null");
		} else if ("installserver".equals(uri.getHost()) && URI_PATH_DELETE.equals(uri.getPath())) {
			ret = true;
		} else {
			Log.w(TAG, "invalid uri" + uri);
		}
		return ret;
	}

	/**
	 * Keeps the first ten characters of ids that are ten or longer. Shorter ids, which
	 * checkProductIdValidity limits to eight or nine digits, come back unchanged.
	 */
	private String roundProductId(String productId) {
		Log.d(TAG, "roundProductId");
		if (productId.length() >= 10) {
			productId = productId.substring(0, 10);
		}
		Log.d(TAG, "roundProductId = " + productId);
		return productId;
	}


	/**
	 * Requires digits only, at least eight of them; null, "1234567" and "12a45678" all fail.
	 */
	private boolean checkProductIdValidity(String productId) {
		Log.d(TAG, "checkProductIdValidity");
		boolean ret = false;
		if ((productId != null) && productId.matches("\\d{8,}")) {
			ret = true;
		} else {
			Log.w(TAG, "invalid productId" + productId);
		}
		return ret;
	}

	/**
	 * Replaces the spinner with the processing message and one row per queried product; a product
	 * whose name lookup returns null gets no row.
	 */
	private void displayApplicationName() {
		Log.d(TAG, "displayApplicationName");

		hideProgressBar();

		mUninstallStatusText.setText(R.string.zoo_message_delete_processing);

		mAppListLayout.removeAllViews();

		for (String productId : mZooQueryProductIdList){
			String appName = mInstalledAppInfoUtil.getApplicationNameFromProductId(productId);
			if (appName != null) {
				mAppListLayout.addView(createAppNameListItem(appName));
			}
		}
	}

	/**
	 * Sets the state to INSTALLING, which ArbitrationResultReceiver checks before reporting a
	 * refusal, then starts one arbitration per queried product; their results arrive
	 * asynchronously.
	 */
	private void doAdjuster() {
		Log.d(TAG, "doAdjuster");

		setInstallState(InstallState.INSTALLING);

		for (Iterator<String> itr = mZooQueryProductIdList.iterator(); itr.hasNext();) {
			String targetPackageName = mInstalledAppInfoUtil.getPackageNameFromProductId(itr.next());
			startAdjuster(targetPackageName);
		}
	}

	/**
	 * Sends the package name with MODE set to 1. ArbitrationResultReceiver later reads a package
	 * name and RESULT from the local finish broadcast.
	 */
	private void startAdjuster(String packageName) {
		Log.d(TAG, "startAdjuster");

		Intent arbitrationIntent = new Intent();
		arbitrationIntent.putExtra(INTENT_KEY_ARBITRATION_PACKAGENAME, packageName);
		arbitrationIntent.putExtra(INTENT_KEY_ARBITRATION_MODE, 1);
		mAdjuster = new Adjuster(getApplicationContext(), arbitrationIntent);
		mAdjuster.start();
	}

	/**
	 * Records each package once and sends the batch when the distinct-package count equals the
	 * query count. With three queried products, the first two distinct packages are only recorded
	 * and the third triggers the send.
	 */
	private void doUninstall(String targetPackageName) {
		if (!mUninstallAppPackageNameList.contains(targetPackageName)) {
			mUninstallAppPackageNameList.add(targetPackageName);
		}
		if (mZooQueryProductIdList.size() == mUninstallAppPackageNameList.size()) {
			uninstallNativeApplication();
		}
	}

	/**
	 * Uses an ordered broadcast with UninstallReceiver as the final receiver, which only logs the
	 * accepted count; per-package outcomes arrive later through UninstallResultReceiver.
	 */
	private void uninstallNativeApplication() {
		Log.i(TAG, "uninstall native app");

		Intent sendIntent = new Intent();
		sendIntent.setAction(INTENT_ACTION_REMOTE_UNINSTALL);
		sendIntent.putStringArrayListExtra(KEY_REMOTE_UNINSTALL_TARGET, mUninstallAppPackageNameList);

		UninstallReceiver uninstallreceiver = new UninstallReceiver();
		sendOrderedBroadcast(sendIntent,
				null,			// required
				uninstallreceiver,			// receiver
				null,			// schedule
				0,				// initialCode
				null,			// initialData
				null);			// initialExtras
	}

	/**
	 * Common end point of both paths. It builds the result screen, starts
	 * CheetahInfoReferenceService and sets the state to WAITING, and leaving INSTALLING is what
	 * stops ArbitrationResultReceiver from reporting again.
	 */
	private void outputUninstallResult(){
		resultView();
		startService(new Intent(getApplicationContext(), CheetahInfoReferenceService.class));
		setInstallState(InstallState.WAITING);
	}


	/**
	 * Arms a 30-second timer, then compares counts. If every queried product succeeded, it shows
	 * the done message and lists them all; otherwise it shows the failed message and lists only
	 * the products missing from the success list, so three queried with two succeeded shows one
	 * name.
	 */
	private void resultView() {
		Log.i(TAG, "resultView: " + mUninstallSuccessApplicationIds);
		startPostProcessingTimer(30000L);

		mAppListLayout.removeAllViews();

		if (mZooQueryProductIdList.size() == mUninstallSuccessApplicationIds.size()){
			mUninstallStatusText.setText(R.string.zoo_message_delete_done);
			for (String productId: mZooQueryProductIdList) {
				if(mUninstallSuccessApplicationIds.contains(productId)){
					String appName = mInstalledAppInfoUtil.getApplicationNameFromProductId(productId);
					if (appName != null) {
						mAppListLayout.addView(createAppNameListItem(appName));
					}
				}
			}
		} else {
			mUninstallStatusText.setText((getString(R.string.zoo_message_delete_failed)));

			for (String productId: mZooQueryProductIdList) {
				if(!mUninstallSuccessApplicationIds.contains(productId)){
					String appName = mInstalledAppInfoUtil.getApplicationNameFromProductId(productId);
					if (appName != null) {
						mAppListLayout.addView(createAppNameListItem(appName));
					}
				}
			}
		}

		Button finishButton = (Button) findViewById(R.id.blue_dialog_button3);
		finishButton.setText(R.string.zoo_button_alert_close);
		finishButton.setVisibility(View.VISIBLE);
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Buzzer.play();
				finish();
			}
		});
	}

	/**
	 * Reads each sent package's code from the bundle, keyed by package name, and maps the package
	 * back to its product id. A code of 0 counts as success, and a package absent from the bundle
	 * also reads as 0; any other code is converted to an ErrorCode for the failure log.
	 */
	private void writeLog(Bundle result) {
		Log.d(TAG, "writeLog");

		int applicationCount = mUninstallAppPackageNameList.size();
		for (int i = 0; i < applicationCount; i++) {
			String targetProductId = mInstalledAppInfoUtil.getProductIdFromPackageName(mUninstallAppPackageNameList.get(i));
			int returnCode = result.getInt(mUninstallAppPackageNameList.get(i), 0);

			if (returnCode == 0) {
				mUninstallSuccessApplicationIds.add(targetProductId);
				writeSuccessLog(targetProductId);
			} else {
				ErrorCode errorCode = ErrorCode.convPkgUninstErrorCode(returnCode);
				writeNgLog(targetProductId, errorCode);
			}
		}
	}

	/**
	 * Each succeeded application gets its own start log followed by a firm-update log marked
	 * success.
	 */
	private void writeSuccessLog(String targetProductId) {
		Log.i(TAG, "writeSuccessLog " + targetProductId);
		LogWriterUtil.writeFirmUpdateStartLog(mContext, mAuthManager.getEntryId());

		AccessLog firmupdateLog = createAccessLog(mInstalledAppInfoMap.get(targetProductId));
		firmupdateLog.setAccFairResult("success");

		LogWriterUtil.writeFirmUpdateLog(mContext, firmupdateLog);
	}

	/**
	 * Writes the same pair of logs as a success, but marked ng-other and carrying the converted
	 * error code's value.
	 */
	private void writeNgLog(String targetProductId, ErrorCode errorCode) {
		Log.i(TAG, "writeNgLog " + targetProductId + " errCode:" + errorCode);
		LogWriterUtil.writeFirmUpdateStartLog(mContext, mAuthManager.getEntryId());

		AccessLog firmupdateLog = createAccessLog(mInstalledAppInfoMap.get(targetProductId));
		firmupdateLog.setAccFairResult("ng-other");
		firmupdateLog.setAccFairUpdateErrCode(errorCode.getValue());

		LogWriterUtil.writeFirmUpdateLog(mContext, firmupdateLog);
	}

	/**
	 * Module name falls back to M_ plus the product id when the module id is empty, so product
	 * 12345678 gives M_12345678. The prior parts number falls back to the product id when the
	 * piecemark is empty. Mode is remote, and the new parts number and version are none.
	 */
	private AccessLog createAccessLog(CheetahApplicationInfo appInfo) {
		AccessLog firmupdateLog = new FirmUpdateLog();
		firmupdateLog.setAccFairUpdateModuleName(TextUtils.isEmpty(appInfo.getModuleID()) ?
				("M_" + appInfo.getProductID()) :
				(appInfo.getModuleID()));
		firmupdateLog.setAccFairPrePartsNumber(TextUtils.isEmpty(appInfo.getPiecemark()) ?
				(appInfo.getProductID()) :
				(appInfo.getPiecemark()));
		firmupdateLog.setAccFairPreVersion(appInfo.getVersion());
		firmupdateLog.setAccFairUpdateMode("remote");
		firmupdateLog.setAccFairNewPartsNumber("none");
		firmupdateLog.setAccFairNewVersion("none");
		return firmupdateLog;
	}

	/**
	 * Neither this nor the download callback below takes part in the uninstall flow; both only
	 * log.
	 */
	@Override
	public void onReceiveDependencyCheckResult(
			DependencyCheckResult dependencyCheckResult) {
		Log.d(TAG, "onReceiveDependencyCheckResult");

		// DO NOTHING
	}

	@Override
	public void onReceiveDownloadResult(DownloadResult downloadResult,
			CheetahApplicationInfo applicationInfo, boolean isCheckDependency) {
		Log.d(TAG, "onReceiveDownloadResult");

		// DO NOTHING
	}

	/**
	 * Starts the hybrid path. If isMachineShutdown reports true, the activity finishes; otherwise
	 * the hybrid availability check is started.
	 */
	private void doHybridAppUninstall() {
		if (isMachineShutdown()) {
			finish();
		} else {
			checkHybridAppAvailability();
		}
	}

	/** ライセンス認証確認完了 */
	@Override
	protected void onCompleteHybridAppAvailabilityCheck() {
		// isMachineShutdown is checked again after the availability check; when it is true, the
		// activity finishes without deactivating anything.
		if (!isMachineShutdown()) {
			deactivateHybridApplication();
		} else {
			finish();
		}
	}
	/**
	 * Hybrid Appを停止する。
	 */
	private void deactivateHybridApplication() {
		// Runs on a new thread, so the per-product deactivation requests in
		// HybridAppDeactivateTask stay off the thread that delivered this callback.
		new Thread(new HybridAppDeactivateTask()).start();
	}

	/**
	 * Hybrid Appをアンインストールする。
	 */
	private void uninstallHybridApplication() {
		Log.i(TAG, "uninstall hybrid app");
		// Builds one request for every queried product, including any that HybridAppDeactivateTask
		// skipped, and runs the requester with 1. Results arrive in
		// HybridAppUninstallResultListener.
		List<HybridAppMngRequester.HybridAppMngRequest> targetApps = new ArrayList<HybridAppMngRequester.HybridAppMngRequest>();

		for (int i = 0; i < mZooQueryProductIdList.size(); i++) {
			String productId = mZooQueryProductIdList.get(i);

			HybridAppMngRequester.HybridAppMngRequest appInfo = new HybridAppMngRequester.HybridAppMngRequest(productId, null);
			targetApps.add(appInfo);
		}

		HybridAppMngRequester hybridMngRequester = new HybridAppMngRequester(this, 1, targetApps, new HybridAppUninstallResultListener());
		hybridMngRequester.execute();
	}

	@Override
	protected void showProgressBar(int message_id) {
		showProgressBar(getResources().getString(message_id));
	}

	@Override
	protected void showProgressBar(final String message) {
		// Posted through mHandler so the views are changed on the handler's thread even when the
		// caller is a worker.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mUninstallStatusText.setText(message);
				mUninstallStatusText.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.VISIBLE);

				mAppListLayout.removeAllViews();
			}
		});
	}

	@Override
	protected void hideProgressBar() {
		// Applies the change at once when already on the UI thread, so displayApplicationName can
		// add rows right after it; otherwise the same change is posted.
		if (isRunnningUIThread()) {
			mUninstallStatusText.setText("");
			mProgressBar.setVisibility(View.GONE);
		} else {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mUninstallStatusText.setText("");
					mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	@Override
	protected void showErrorDialog(final String message) {
		Log.d(TAG, "showErrorDialog: " + message);

		// Posted so HybridAppDeactivateTask can call this from its worker thread. The runnable
		// arms a 30-second timer, hides the spinner, clears the list and shows the close button.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				startPostProcessingTimer(30000L);

				mUninstallStatusText.setText(message);
				mProgressBar.setVisibility(View.GONE);

				mAppListLayout.removeAllViews();

				Button finishButton = (Button) findViewById(R.id.blue_dialog_button3);
				finishButton.setText(R.string.zoo_button_alert_close);
				finishButton.setVisibility(View.VISIBLE);
				finishButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Buzzer.play();
						finish();
					}
				});
			}
		});
	}

	@Override
	protected void showErrorDialog(int resId) {
		showErrorDialog(getResources().getString(resId));
	}




	/**
	 * Ignored on the hybrid path and dropped with a warning when the intent has no extras;
	 * otherwise every package's code is logged and the result screen is built.
	 */
	private class UninstallResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAppType == ApplicationInfoApplicationType.HYBRID) {
				Log.d(TAG, "UninstResRcv: app type is hybrid");
			} else {
				Log.i(TAG, "UninstResRcv: onReceive");
				Bundle result = intent.getExtras();
				if (result == null) {
					Log.w(TAG, "result is null");
				} else {
					writeLog(result);
					outputUninstallResult();
				}
			}
		}
	}
	/**
	 * Final receiver of the ordered request broadcast; it only reads the accepted package count
	 * and changes no state.
	 */
	private class UninstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAppType == ApplicationInfoApplicationType.HYBRID) {
				Log.e(TAG, "UninstRcv: app type is hybrid");
			} else {
				Bundle result = intent.getExtras();

				if (result != null){
					int num = result.getInt(KEY_REMOTE_UNINSTALL_ACCEPTED_NUM,0);
					Log.i(TAG, "UninstRcv num:" + String.valueOf(num));
				} else {
					Log.w(TAG, "UninstRcv: result is null");
				}
			}
		}
	}


	/**
	 * Its work runs on mHandler. On a positive result, a package that declares a language in its
	 * metadata has its language pack deleted first and joins the batch when deletion completes;
	 * any other package joins at once.
	 */
	private class ArbitrationResultReceiver extends BroadcastReceiver {
		String mTargetPackageName;
		@Override
		public void onReceive(final Context context, final Intent intent) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Log.d(TAG, "ArbitrationResultReceiver:onReceive");
					boolean ret = intent.getBooleanExtra(KEY_ARBITRATION_RESULT, false);
					mTargetPackageName = intent.getStringExtra(INTENT_KEY_ARBITRATION_PACKAGENAME);
					// Copied to a local because the next broadcast overwrites the field, while the
					// deletion callback runs later and must add the package named by this
					// broadcast.
					final String targetPackageName = mTargetPackageName;
					Log.i(TAG, "ArbitationRes ret:" + ret);
					if (ret) {
						String langName = MetaDataUtils.getLanguageFromMetaData(context, mTargetPackageName);
						if (langName != null && !langName.isEmpty()) {
							LanguagePack langPack = new LanguagePack(mTargetPackageName, langName, context);
							// 言語パッケージ削除
							DeleteLanguageModuleTask task = new DeleteLanguageModuleTask() {
								@Override
								public void onCompleteDeleteLanguagePack() {
									doUninstall(targetPackageName);
								}
							};
							// The thread-pool executor lets several language-pack deletions run at
							// once instead of queuing behind other AsyncTasks on the default
							// serial executor.
							task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new LanguagePack[]{langPack});
						} else {
							doUninstall(mTargetPackageName);
						}
					} else if (getInstallState() == InstallState.INSTALLING) {
						// A refused package keeps the batch from being sent: the result lists
						// every queried product as failed, once.
						outputUninstallResult();
					}
				}
			});
		}
	}

	/**
	 * Runs on its own thread. It deactivates only products that need activation and are currently
	 * ACTIVATED; missing, non-activating and other-state products are skipped without failing. A
	 * non-success reply posts the result screen and stops before later products, and an exception
	 * shows the error dialog.
	 */
	private class HybridAppDeactivateTask implements Runnable {
		@Override
		public void run() {
			Log.i(TAG, "deactivate hybrid app");
			CheetahRequester requester = new CheetahRequester(new CheetahActivationController(mLogger), mLogger);
			List<HybridAppMngRequester.HybridAppMngRequest> targetApps = new ArrayList<HybridAppMngRequester.HybridAppMngRequest>();

			for (String productId : mZooQueryProductIdList) {
				CheetahApplicationInfo info = mInstalledAppInfoMap.get(productId);

				if (info == null) {
					Log.e(TAG, "app info not found: " + productId);
					continue;
				}
				if (!info.isNeedActivate()) {
					Log.i(TAG, "need not activate: " + productId);
					continue;
				}
				if (info.getActivationState() != ApplicationInfoActivateState.ACTIVATED) {
					Log.w(TAG, "invalid state id:" + productId + " " + info.getActivationState());
					continue;
				}

				String downloadPath = getString(R.string.inst_srv_download_path);
				try {
					ResponseActivation result = requester.cheetahDeActivation(productId, downloadPath, mContext);

					// Only EDCServerSuccess adds the product to the list that the requester call
					// below receives.
					if (result.getResults() == CheetahActivationReturnCode.EDCServerSuccess) {
						HybridAppMngRequester.HybridAppMngRequest appInfo = new HybridAppMngRequester.HybridAppMngRequest(productId, null);
						targetApps.add(appInfo);
					} else {
						Log.e(TAG, "deactivation failed: productId=" + productId);

						// this runs on a worker thread; the result view must be built on the UI thread
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								outputUninstallResult();
							}
						});
						return;
					}
				} catch (Exception e) {
					Log.e(TAG, "<Exception>", e);

					showErrorDialog(R.string.zoo_message_error_delete_fail);
					return;
				}
			}

			// Runs even if every product was skipped, in which case targetApps is empty; the
			// requester is given 3 and reports to HybridAppActivateResultListener.
			HybridAppMngRequester hybridMngRequester = new HybridAppMngRequester(getApplicationContext(), 3, targetApps, new HybridAppActivateResultListener());
			hybridMngRequester.execute();
		}
	};

	/**
	 * Any null result, or a result equal to 1, ends the flow with the result screen before
	 * uninstall; the success list is still empty then, so every queried product is reported as
	 * failed. Uninstall starts only when all results pass and isMachineShutdown is false.
	 */
	private class HybridAppActivateResultListener implements HybridAppMngRequester.HybridAppManageResultListener {
		@Override
		public void onCompleteHybridAppManagement(Map<String, HybridAppMngResult> resultMap) {
			Log.d(TAG, "onCompleteHybridAppManagement");
			for (Map.Entry<String, HybridAppMngResult> entry : resultMap.entrySet()) {
				HybridAppMngResult res = entry.getValue();

				if (res == null || res.getResult() == 1) {
					Log.e(TAG, "deactivation failed: productId=" + entry.getKey());

					outputUninstallResult();
					return;
				}
			}

			if (!isMachineShutdown()) {
				uninstallHybridApplication();
			} else {
				finish();
			}
		}
	}

	/**
	 * Only a result equal to 0 counts as success; products absent from the map or with any other
	 * value are shown as failed by resultView.
	 */
	private class HybridAppUninstallResultListener implements HybridAppMngRequester.HybridAppManageResultListener {
		@Override
		public void onCompleteHybridAppManagement(Map<String, HybridAppMngResult> resultMap) {
			Log.d(TAG, "onCompleteHybridAppManagement");
			for (Map.Entry<String, HybridAppMngResult> entry : resultMap.entrySet()) {
				String productId = entry.getKey();
				HybridAppMngResult res = entry.getValue();

				if (res != null && res.getResult() == 0) {
					mUninstallSuccessApplicationIds.add(productId);
				}
			}

			outputUninstallResult();
		}
	}
}
