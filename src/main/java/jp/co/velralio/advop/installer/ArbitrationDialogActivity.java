/*
 * Shows a confirmation dialog for a package whose arbitration failed, and then reports the user's
 * answer. Its launch extras are copied into a SUPPRESS_RESULT broadcast. Answering yes sends
 * RESULT = SUCCESS. Answering no sends FAILURE and also writes a firmware-update log entry for a
 * failed delete. That log entry is built from the installed package's version name and a module ID
 * looked up in the stored application-info document.
 */
package jp.co.velralio.advop.installer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import jp.co.velralio.advop.cheetahlog.AccessLog;
import jp.co.velralio.advop.cheetahlog.accesslog.FirmUpdateLog;
import jp.co.velralio.advop.installer.accesslog.ErrorCode;
import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;
import jp.co.velralio.advop.serverinstallui.ServerInstallLogger;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;

public class ArbitrationDialogActivity extends Activity {
	private static final String TAG = "Inst:ArbtDlgAct";
	/**
	 * When no application-info entry is found, the module ID is the last 15 characters of the
	 * package name: "com.example.someapp" (19 characters) becomes "example.someapp".
	 */
	protected static final int MAX_MODULE_ID_LENGTH = 15;
	private Context con;
	private Bundle bundle = null;
	/**
	 * Returns the launch intent's extras, which hold at least PKG_NAME.
	 */
	public Bundle getBundle() {
		return bundle;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intentGet = getIntent();
		// These extras are copied into each result broadcast, so the receiver gets back the same
		// PKG_NAME and other keys it originally sent.
		bundle = intentGet.getExtras();
		con = this;
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder
			.setMessage(R.string.uninstall_confirm_dialog_message)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss(); // ダイアログを閉じる

					Intent resultIntent = new Intent("jp.co.velralio.advop.installer.SUPPRESS_RESULT");
					resultIntent.putExtras(bundle);
					// RESULT here is an int (SUCCESS = 1 or FAILURE = 0), the same encoding that
					// ArbitrationService uses.
					resultIntent.putExtra("RESULT", ArbitrationService.SUCCESS);
					sendBroadcast(resultIntent);
					finish();
				}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();

					Intent resultIntent = new Intent("jp.co.velralio.advop.installer.SUPPRESS_RESULT");
					resultIntent.putExtras(bundle);
					resultIntent.putExtra("RESULT", ArbitrationService.FAILURE);
					sendBroadcast(resultIntent);

                    // アンインストール失敗ログを送信する
                    AccessLog firmupdateLog = new FirmUpdateLog();
                    // The log marks this as an SD delete that ended "ng-other", with the
                    // arbitration-failure error code.
                    firmupdateLog.setAccFairUpdateMode("sd-delete");
                    firmupdateLog.setAccFairResult("ng-other");
                    firmupdateLog.setAccFairUpdateErrCode(ErrorCode.ARBITRATION_FAILURE.getValue());

					PackageManager pm = con.getPackageManager();
					PackageInfo pInfo;
					try {
						// Throws NameNotFoundException if the package is no longer installed; the
						// module name is then logged as "unknown application".
						pInfo = pm.getPackageInfo(bundle.getString("PKG_NAME"), PackageManager.GET_ACTIVITIES);
						String moduleID = "";
						String pieceMack = "";
						String version  = "";
						String tmp_version = pInfo.versionName;
						// The lookup throws when the document has no match, which sends control to
						// the generic catch, so the module name is logged as "unknown package".
						CheetahApplicationInfo cheetahApplicationInfo = getCheetahApplicationInfoFromPackageName(bundle.getString("PKG_NAME"));
						if( cheetahApplicationInfo != null) {
							moduleID = cheetahApplicationInfo.getModuleID();
						} else {
							moduleID = pInfo.packageName;
							if(moduleID.length() > MAX_MODULE_ID_LENGTH) {
								moduleID = moduleID.substring(moduleID.length() - MAX_MODULE_ID_LENGTH);
							}
						}

						firmupdateLog.setAccFairUpdateModuleName(moduleID);
			            // Same split as the installer list: the text before the last underscore is
			            // the part number, and the text after it is the version.
			            int lastIndex = tmp_version.lastIndexOf("_");
				        if(lastIndex >  0){
				        	pieceMack = tmp_version.substring(0,lastIndex);
				        	version = tmp_version.substring(lastIndex+1);
				        }else{
				        	pieceMack = cheetahApplicationInfo.getProductID();
				        	version = tmp_version;
				        }
						firmupdateLog.setAccFairPrePartsNumber(pieceMack);
						firmupdateLog.setAccFairPreVersion(version);
						// A delete has no new part or version, so both are recorded as "none".
						firmupdateLog.setAccFairNewPartsNumber("none");
						firmupdateLog.setAccFairNewVersion("none");
					} catch (PackageManager.NameNotFoundException e) {
						Log.e(TAG, "unknown application", e);
						firmupdateLog.setAccFairUpdateModuleName("unknown application");
					}  catch (Exception e) {
						Log.e(TAG, "unknown package", e);
						firmupdateLog.setAccFairUpdateModuleName("unknown package");
					}
			        // The log is written whether or not the package details could be read.
			        LogWriterUtil.writeFirmUpdateLog(con,firmupdateLog);
					finish();
				}
			});
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
		alertDialog.setCanceledOnTouchOutside(false);
		// With cancelling disabled, the dialog can be closed only through the yes or no button.
		alertDialog.setCancelable(false);
	}

	/**
	 * Reads the application-info map and returns the first entry whose own package name matches.
	 * For an entry with children, it returns the parent when one of its children matches. HashMap
	 * iteration order decides which match comes first. The method throws if nothing matches.
	 */
	private CheetahApplicationInfo getCheetahApplicationInfoFromPackageName(String packageName) throws Exception {
		ISdkActivationLogger logger = new ServerInstallLogger();
		CheetahApplicationInfoDocument doc = new CheetahApplicationInfoDocument(logger);
		HashMap<String, CheetahApplicationInfo> cheetahApplicationInfoHashMap;

		cheetahApplicationInfoHashMap = doc.readCheetahApplicationInfo();
		CheetahApplicationInfo info = null;
		List<CheetahApplicationInfo> appInfoChildList;
		CheetahApplicationInfo tmpInfo;
		for( Iterator<CheetahApplicationInfo> appInfoIt = cheetahApplicationInfoHashMap.values().iterator(); appInfoIt.hasNext(); ){
			tmpInfo = appInfoIt.next();
			appInfoChildList = tmpInfo.getApplicationInfoList();
			if( appInfoChildList != null && appInfoChildList.size() > 0 ){
				for( Iterator<CheetahApplicationInfo> appInfoChildIt = appInfoChildList.iterator(); appInfoChildIt.hasNext(); ){
					CheetahApplicationInfo  tmpChildInfo = appInfoChildIt.next();
					// A match on a child returns the enclosing group entry, not the child itself.
					if( packageName.equals(tmpChildInfo.getPackageName()) ){
						info = tmpInfo;
						break;
					}
				}
				if( info != null ){
					if( appInfoChildList.size() >= 2){
					}
					break;
				}
			}else{
				// Entries without children are matched on their own package name.
				if( packageName.equals(tmpInfo.getPackageName()) ){
					info = tmpInfo;
					break;
				}
			}
		}

		if( info == null ){
			throw new Exception("package is not found.");
		}

		return info;
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.arbitration_dialog, menu);
		return true;
	}
}
