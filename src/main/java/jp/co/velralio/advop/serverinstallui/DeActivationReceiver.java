/*
 * Handles a deactivation or uninstall-record request on a worker thread and answers with a
 * DEACTIVATION_RESULT broadcast carrying a mode and a result code. onReceive keeps the context and
 * passes the intent extras to DeActivationThread. The thread finds the matching entry in the
 * application info document by product ID or package name. In deactivate mode it acts on the
 * entry's activation state, calling the server only for the last application of an activated,
 * non-local entry. In any other mode it builds an access log and removes the entry after a
 * successful uninstall. When a forced uninstall meets the E12 server code, the answer waits for
 * two chained ordered broadcasts that fill mCerSetting and mCerState.
 */
package jp.co.velralio.advop.serverinstallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.accesslog.LogWriterIntentService;
import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.ResponseActivation;
import jp.co.velralio.advop.serverinstall.exception.CheetahActivationReturnCode;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.requester.CheetahRequester;
import jp.co.velralio.advop.serverinstallui.util.ApplicationStatusChangeNotifierUtil;

public class DeActivationReceiver extends BroadcastReceiver {
	private final static String TAG = "Inst:Srv:DeActivateRcv";

	private final String INTENT_DEACTIVATION_RESULT = "jp.co.velralio.advop.serverinstallui.DEACTIVATION_RESULT";
	private static final int DEACTIVATE_MODE = 0;

	private static final String KEY_PRODUCT_ID = "PRODUCT_ID";
	private static final String KEY_PACKAGE_NAME = "PACKAGE_NAME";
	private final String KEY_RESULT = "RESULT";
	private static final String KEY_MODE = "MODE";
	private static final String KEY_IS_NEED_ACCESSLOG = "IS_NEED_ACCESSLOG";
	private static final String KEY_IS_FORCED_UNINSTALL_EXECUTE = "IS_FORCED_UNINSTALL_EXECUTE";
	private static final String KEY_IS_LOCAL = "IS_LOCAL";

	/**
	 * Result codes sent under RESULT in the answer broadcast; any exception in the worker thread
	 * ends as RESULT_FAILURE.
	 */
	private static final int RESULT_SUCCESS = 0;
	private static final int RESULT_SUCCESS_ALREADY_DEACTIVATION = 1;
	private static final int RESULT_ACTIVATING = 2;
	private static final int RESULT_DEACTIVATION = 3;
	private static final int RESULT_FAILURE = -1;
	private static final int RESULT_FORCED_UNINSTALL = 4;
	/**
	 * Server result code that, together with IS_FORCED_UNINSTALL_EXECUTE, sends the answer through
	 * the certificate setting and state queries instead of the plain result broadcast.
	 */
	private static final String DEACTIVATION_MISSED_CODE_LICENSE_ERROR = "E12";
	private final static String CER_STATE_ASK = "jp.co.velralio.advop.auth.CER_STATE_ASK";
	private final static String CER_SETTING_ASK = "jp.co.velralio.advop.auth.CER_SETTING_ASK";
	private final static String CER_STATE_ASK_KIND = "kind";
	private final static String CER_STATE_ASK_LIMIT_FUNC = "limit_func_sys";
	private final static String CER_STATE_ASK_SYS = "sys";

	private static final int USER_CHEETAH_SERVICE = 128;

	/**
	 * Module names built from a package name keep only the last 15 characters, so
	 * "com.example.app.service" (23 characters) becomes "ple.app.service".
	 */
	private static final int MAX_MODULE_ID_LENGTH = 15;

	private ISdkActivationLogger logger = null;

	private Context context = null;

	/**
	 * Starts as an internal error, so a server call that is skipped or throws falls into the
	 * failure branch of the result switch.
	 */
	private CheetahActivationReturnCode deActivationResult = CheetahActivationReturnCode.EDCServerInternalError;
	/**
	 * Set only from the server's deactivation response and reset to "" after each answer, so the
	 * forced-uninstall path needs a fresh E12 from the server.
	 */
	private String mDeactivationResultCode = "";
	/**
	 * Bit fields read from ordered broadcast replies; the worker thread and both inner receivers
	 * share them through this instance.
	 */
	private int mCerState = 0;
	private int mCerSetting = 0;

	public DeActivationReceiver() {
		logger = new ServerInstallLogger();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i(TAG, "Received Request start");
		// Kept in a field because the worker thread and the inner receivers send their broadcasts
		// through this context.
		this.context = context;
		// intentからProductIDを取得
		Bundle extras = intent.getExtras();
		// The lookup, server call and logging run off the broadcast thread, so onReceive returns
		// at once.
		DeActivationThread thread = new DeActivationThread(extras);
		thread.start();
	}

	private boolean isServiceLogin(){
		logger.debug("isServiceLogin Setting : " + mCerSetting + " state: " + mCerState);

	    // Only bit 0x80 of the setting decides the result, so a setting of 0x81 gives true and
	    // 0x01 gives false; mCerState is logged but not tested.
	    return ((mCerSetting & 0x80) == 0x80);
	}

	public class CerStateReceiver extends BroadcastReceiver {
        public void onReceive(Context cont, Intent intent) {
            // getResultExtras(true) gives an empty bundle when no receiver filled one, so the
            // state then reads as 0.
            Bundle result = getResultExtras(true);
            mCerState = result.getInt(CER_STATE_ASK_LIMIT_FUNC);

            logger.info( "cerState:" + mCerState + " CerStateReceiver:" + Integer.toBinaryString(mCerState));

			// The mode is fixed to DEACTIVATE_MODE because this path is reached only after a
			// server deactivation returned E12.
			Intent retIntent = new Intent(INTENT_DEACTIVATION_RESULT);
			retIntent.putExtra(KEY_MODE, DEACTIVATE_MODE);
			// Forced uninstall is reported only when the setting read by CerSettingReceiver has
			// the service-login bit set; otherwise the request is reported as failed.
			if(isServiceLogin()){
				retIntent.putExtra(KEY_RESULT, RESULT_FORCED_UNINSTALL);
			}else{
				retIntent.putExtra(KEY_RESULT, RESULT_FAILURE);
			}
			// Sent through the context stored by onReceive rather than the one passed to this
			// receiver.
			context.sendBroadcast(retIntent);
			logger.info("DeActivationReceiver : Received Request end : result : "
					+ retIntent.getExtras().getInt(KEY_RESULT));
			mDeactivationResultCode = "";
        }
    }

	public class CerSettingReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            Bundle result = getResultExtras(true);
            // Stored before the state query is sent, so isServiceLogin sees it when
            // CerStateReceiver runs.
            mCerSetting = result.getInt(CER_STATE_ASK_LIMIT_FUNC);

            logger.debug( "cerSetting:" + mCerSetting + " byte.cerSetting:" + Integer.toBinaryString(mCerSetting));

			CerStateReceiver cerState = new CerStateReceiver();

			// cerState receiverを呼ぶ
			Intent cerStateRetIntent = new Intent(CER_STATE_ASK);
			cerStateRetIntent.putExtra(CER_STATE_ASK_KIND, CER_STATE_ASK_SYS);
			logger.info("send CER_STATE_ASK");
			// Second step of the chain: CerStateReceiver gets the reply and sends the final
			// answer.
			context.sendOrderedBroadcast(cerStateRetIntent, null, cerState, null, 0, null, null);
        }
    }

	/**
	 * Uninstallを実行するスレッド
	 */
	class DeActivationThread extends Thread {
		private static final int UNINSTALL_SUCCESS = 1;

		private Bundle extras = null;

		public DeActivationThread(Bundle bundle) {
			this.extras = bundle;
		}

		@Override
		public void run() {
			// Same value as RESULT_FAILURE, which is what the request reports unless a branch
			// below sets another code.
			int result = -1;
			// Productidを取得
			String pid = null;
			String pkgName = null;
			int mode = extras.getInt(KEY_MODE);
			// Access logging defaults to on and forced uninstall to off when the caller omits
			// these keys.
			boolean writeAccesslog = extras.getBoolean(KEY_IS_NEED_ACCESSLOG, true);
			boolean ForcedUninstall = extras.getBoolean(KEY_IS_FORCED_UNINSTALL_EXECUTE, false);
			Log.i(TAG, "mode:" + mode + " writeAccessLog:" + writeAccesslog + " ForcedUninstall:" + ForcedUninstall);

			try {
				// A local request is identified by product ID, any other request by package name;
				// a missing key throws and reports failure.
				Boolean isLocal = extras.getBoolean(KEY_IS_LOCAL);
				if (isLocal) {
					pid = extras.getString(KEY_PRODUCT_ID);
					if (pid == null) {
						throw new Exception("PRODUCTID is not found.");
					}
					Log.i(TAG, "pid:" + pid);
				} else {
					pkgName = extras.getString(KEY_PACKAGE_NAME);
					if (pkgName == null) {
						throw new Exception("PACKAGE_NAME key is not found.");
					}
					Log.i(TAG, "pkgName:" + pkgName);
				}

				// アプリケーションーサービス情報DBリードライト
				CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(logger);
				HashMap<String, CheetahApplicationInfo> cheetahApplicationInfoHashMap = doc.readCheetahApplicationInfo();

				CheetahApplicationInfo info = null;
				// Stays true for entries without a child list, so those are always treated as the
				// last application.
				boolean isLastApp = true;
				Iterator<CheetahApplicationInfo> itr = cheetahApplicationInfoHashMap.values().iterator();
				while (itr.hasNext()) {
					CheetahApplicationInfo tmpInfo = itr.next();
					List<CheetahApplicationInfo> appInfoChildList = tmpInfo.getApplicationInfoList();

					// For a parent with children, a match on any child selects the parent, and pid
					// is replaced by the parent's product ID.
					if (appInfoChildList != null && appInfoChildList.size() > 0) {
						for (CheetahApplicationInfo tmpChild : appInfoChildList) {
							if (!isLocal) {
								if (pkgName.equals(tmpChild.getPackageName())) {
									info = tmpInfo;
									// This break leaves only the child loop; the info check below
									// ends the outer loop.
									break;
								}
							} else {
								if (pid.equals(tmpChild.getProductID())) {
									info = tmpInfo;
									break;
								}
							}
						}
						if (info != null) {
							pid = info.getProductID();
							// A parent with one child makes this the last application; with two or
							// more, only this package's child entry is affected.
							if (appInfoChildList.size() < 2) {
								isLastApp = true;
							} else {
								isLastApp = false;
							}
							break;
						}
					} else {
						if (isLocal ? pid.equals(tmpInfo.getProductID()) : pkgName.equals(tmpInfo.getPackageName())) {
							info = tmpInfo;
							pid = info.getProductID();
							break;
						}
					}
				}

				// Outside deactivate mode a missing entry is allowed, and the log is then built
				// from the installed package instead.
				if (info == null && mode == DEACTIVATE_MODE) {
					throw new Exception("package is not found.");
				}

				PackageManager pkgmanager;
				if (mode == DEACTIVATE_MODE) {
					switch (info.getActivationState()) {
					case ACTIVATED:
						Log.i(TAG, "ACTIVATED");
						// deactivationを行う

						if (isLastApp) {
							CheetahActivationController cheetahActivationController = new CheetahActivationController(
									logger);
							CheetahRequester requester = new CheetahRequester(cheetahActivationController, logger);
							if (!isLocal) {
								// If any of these is null, deActivationResult keeps its default
								// and the request is treated as a failure.
								if(pid != null && requester != null && context != null){
									try {
										ResponseActivation responseActivation = requester.cheetahDeActivation(pid,
												context.getString(R.string.inst_srv_download_path), context);
										deActivationResult = responseActivation.getResults();
										mDeactivationResultCode = responseActivation.getActivationResults();

									} catch (Exception e) {

										e.printStackTrace();
										Log.e(TAG, "<<Exception>>", e);
									}
								}
								Log.i(TAG, "deActivationresult:" + String.valueOf(deActivationResult));
								switch (deActivationResult) {
								case EDCServerSuccess:
									result = RESULT_SUCCESS;
									break;
								default:
									if (writeAccesslog) {
										AccessLog firmupdateLog = new FirmUpdateLog();
										firmupdateLog.setAccFairUpdateMode("sd-delete");

										String moduleName = null;

										if (info.getModuleID() != null && info.getModuleID().length() != 0) {
											moduleName = info.getModuleID();
										} else {
											// With no module ID, the name is derived from the
											// product ID, so pid "123" gives "M_123".
											moduleName = "M_" + pid;
										}
										firmupdateLog.setAccFairUpdateModuleName(moduleName);
										firmupdateLog.setAccFairResult("ng-other");
										firmupdateLog.setAccFairUpdateErrCode(ErrorCode.DEACTIVATION_FAIL
												.getValue());
										firmupdateLog.setAccFairNewVersion("none");

										// バージョン
										firmupdateLog.setAccFairPreVersion(info.getVersion());

										firmupdateLog.setAccFairNewPartsNumber("none");
										String prePiecemark = info.getPiecemark();
										if (prePiecemark != null && prePiecemark.length() > 0) {

											// 品番
											firmupdateLog.setAccFairPrePartsNumber(info.getPiecemark());
										} else {

											// productid
											firmupdateLog.setAccFairPrePartsNumber(info.getProductID());
										}
										Intent intent = new Intent(context, LogWriterIntentService.class);
										intent.putExtra("log", firmupdateLog);
										context.startService(intent);
									}
									// Caught below and reported as RESULT_FAILURE, while
									// mDeactivationResultCode keeps the server code for the
									// forced-uninstall check.
									throw new Exception("deactivation failure");
								}
							} else {
								result = RESULT_SUCCESS;
							}
						} else {
							result = RESULT_SUCCESS;
						}
						break;
					case ACTIVATING:
						result = RESULT_ACTIVATING;
						break;
					case DEACTIVATING:
						result = RESULT_DEACTIVATION;
						break;
					case DEACTIVATED:
						Log.i(TAG, "DEACTIVATED");
						// 既に非アクティベート化されている場合は成功扱い
						result = RESULT_SUCCESS_ALREADY_DEACTIVATION;
						break;
					default:
						throw new Exception("unknown state");
					}
				} else {
					// Any mode other than DEACTIVATE_MODE records the outcome of an uninstall
					// already done by the caller.
					AccessLog firmupdateLog = new FirmUpdateLog();
					firmupdateLog.setAccFairUpdateMode("sd-delete");
					String moduleName = null;
					String version = null;
					String piecemark = null;
					if (info != null) {
						if (info.getModuleID() != null && info.getModuleID().length() != 0) {
							moduleName = info.getModuleID();
						} else {
							moduleName = "M_" + pid;
						}
						version = info.getVersion();
					} else {
						//アクセスログのモジュール名は15文字迄
						if (pkgName.length() > MAX_MODULE_ID_LENGTH) {
							moduleName = pkgName.substring(pkgName.length() - MAX_MODULE_ID_LENGTH);
						} else {
							moduleName = pkgName;
						}

						pkgmanager = context.getPackageManager();
						try {
							PackageInfo pkginfo = pkgmanager.getPackageInfo(pkgName, USER_CHEETAH_SERVICE);
							if (pkginfo == null) {
								throw new Exception("PackageInfo can't found");
							}
							version = pkginfo.versionName;
							// A version name such as "AB12_3.0" splits at the last underscore into
							// piecemark "AB12" and version "3.0"; with no underscore, or only a
							// leading one, it stays whole.
							int max = version.lastIndexOf("_");
							if (max > 0) {
								piecemark = version.substring(0, max);
								version = version.substring(max + 1);
							}
						} catch (PackageManager.NameNotFoundException e) {
							// パッケージが見つからないことは異常
							Log.i(TAG, "packageInfo can't found");
							// A missing package is not fatal; the empty version means no previous
							// version is set in the log.
							version = "";
						}
					}
					Log.i(TAG, "moduleName=" + moduleName + " version=" + version);
					firmupdateLog.setAccFairUpdateModuleName(moduleName);

					// 更新後バージョン
					firmupdateLog.setAccFairNewVersion("none");

					// 更新前バージョン
					if (version != null && version.length() > 0) {
						firmupdateLog.setAccFairPreVersion(version);
					}
					firmupdateLog.setAccFairNewPartsNumber("none");
					if (info != null) {
						String prePiecemark = info.getPiecemark();
						if (prePiecemark != null && prePiecemark.length() > 0) {

							// 品番
							firmupdateLog.setAccFairPrePartsNumber(info.getPiecemark());
						} else {

							// productid
							firmupdateLog.setAccFairPrePartsNumber(info.getProductID());
						}
					} else if (piecemark != null) {
						firmupdateLog.setAccFairPrePartsNumber(piecemark);
					}

					// A missing UNINSTALL_RESULT reads as 0, which counts as a failed uninstall.
					int uninstallReturn = extras.getInt("UNINSTALL_RESULT", 0);

					// アンインストール失敗時もサービスが未リリースの場合は
					// サービス情報の更新は行わない
					if (uninstallReturn != UNINSTALL_SUCCESS) {
						result = RESULT_FAILURE;
						firmupdateLog.setAccFairResult("ng-other");
						firmupdateLog.setAccFairUpdateErrCode(ErrorCode.UNINSTALL_FAIL.getValue());
					} else {
						if (info != null) {
							// アプリケーション情報、サービス情報をDBから削除
							if (isLastApp) {
								// The last application removes the whole entry and asks the home
								// screen to refresh; otherwise only this package's child record is
								// removed.
								doc.removeCheetahApplicationInfo(pid, pkgName);
								// ホーム画面更新要求
								ApplicationStatusChangeNotifierUtil.sendNotifyStateChangedBroadcast(
									ApplicationStatusChangeNotifierUtil.ActionType.UNINSTALL,
									ApplicationStatusChangeNotifierUtil.RebootType.NONE,
									pid,
									context);
							} else {
								doc.removeCheetahApplicationInfoFromPackageName(pkgName);
							}
						}
						result = RESULT_SUCCESS;
						firmupdateLog.setAccFairResult("success");
					}
					if (writeAccesslog) {
						// accesslog
						Intent intent = new Intent(context, LogWriterIntentService.class);
						intent.putExtra("log", firmupdateLog);
						context.startService(intent);
					}
				}
			} catch (Exception e) {
				result = RESULT_FAILURE;
				Log.e(TAG, "<<Exception>>", e);
			}

			// A forced uninstall that failed with the E12 code defers the answer until the
			// certificate setting and state replies arrive.
			if(ForcedUninstall && DEACTIVATION_MISSED_CODE_LICENSE_ERROR.equals(mDeactivationResultCode)){

				CerSettingReceiver cerSetting = new CerSettingReceiver();

				// CerSetting receiverを呼ぶ
				Intent cerSettingRetIntent = new Intent(CER_SETTING_ASK);
				cerSettingRetIntent.putExtra(CER_STATE_ASK_KIND, CER_STATE_ASK_SYS);
				logger.info("send CER_SETTING_ASK");
				context.sendOrderedBroadcast(cerSettingRetIntent, null, cerSetting, null, 0, null, null);
			}else{
				Intent retIntent = new Intent(INTENT_DEACTIVATION_RESULT);
				// The request's own mode is echoed so the receiver of the answer can tell
				// deactivation from an uninstall record.
				retIntent.putExtra(KEY_MODE, mode);
				retIntent.putExtra(KEY_RESULT, result);

				context.sendBroadcast(retIntent);
				logger.info("DeActivationReceiver : Received Request end");
				mDeactivationResultCode = "";
			}
		}
	}
}
