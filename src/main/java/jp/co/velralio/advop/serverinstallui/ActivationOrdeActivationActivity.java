/*
 * Lists the applications recorded in a local application-info document with their activation
 * status, and lets the user activate one with a 25-character product key or deactivate one that is
 * already activated. createTable builds the header and the list. A click on a row opens either the
 * product key dialog (showDialog(0), then onCreateDialog, onPrepareDialog and
 * mOnClickListener_OkButton) or the deactivation alert. Each path writes an in-progress state to
 * the document, runs the server request on an AsyncTask and updates the shared appInfo when it
 * finishes. showResultDialog's OK button then saves appInfo, starts CheetahInfoReferenceService
 * and rebuilds the table, while isProcessing keeps the back key from leaving during a request.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.installer.CheetahInfoReferenceService;
import jp.co.velralio.advop.installer.R;
import jp.co.velralio.advop.serverinstall.CheetahActivationController;
import jp.co.velralio.advop.serverinstall.ResponseActivation;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfo;
import jp.co.velralio.advop.serverinstallui.bean.CheetahApplicationInfoDocument;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCode;
import jp.co.velralio.advop.serverinstallui.exception.UIReturnCodeMap;
import jp.co.velralio.advop.serverinstallui.requester.CheetahRequester;

public class ActivationOrdeActivationActivity extends Activity {

	private static final String TAG = "Inst:Srv:ActivationAct";
	String[] apk_items;
	String[] apk_items_status;
	boolean[] is_items_install;
	/**
	 * Number of entries read from the document; it sizes infoArray and the per-row arrays, and
	 * stays 0 when the read returns null.
	 */
	int downloadedAppNum = 0;
	ProgressDialog pd;
	Context con;
	/**
	 * True from the moment a request is started until onPostExecute or showResultDialog clears it;
	 * onKeyDown reads it to swallow the back key.
	 */
	boolean isProcessing = false;

	ListView listView = null;
	AbsoluteLayout al = null;
	/**
	 * Store that both reads the entries for the list and persists each edited entry.
	 */
	CheetahApplicationInfoDocument appInfoDoc = null;
	HashMap<String, CheetahApplicationInfo> installedAppInfoMap = null;
	/**
	 * Row i of the list shows infoArray[i], because the adapter rows are built from this array in
	 * the same order.
	 */
	CheetahApplicationInfo[] infoArray = null;
	CheetahRequester requester = null;
	/**
	 * The selected entry, shared by the click handler, both dialog listeners, the background tasks
	 * and showResultDialog; it is set to null after it is saved or after a file access error, so
	 * that it is not saved twice.
	 */
	CheetahApplicationInfo appInfo = null;
	TextView[] activationStatus;
	TextView[] apkNames;

	ISdkActivationLogger logger = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activation_or_deactivation);

		con = this;

		// One logger instance is handed to every CheetahRequester and CheetahActivationController
		// created for a request.
		logger = new ServerInstallLogger();

		createTable();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG, "onKeyDown");
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 処理中のときはonKeyDownでBackキーを消す
			if (isProcessing) {
				// Returning false without calling super means the back key is not passed on, so
				// the activity stays open while a request is pending.
				return false;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	// Table作成
	public void createTable() {

		try {
			Log.d(TAG, "createTable");
			DisplayMetrics dm = new DisplayMetrics();

			// 端末の解像度を求める
			getWindowManager().getDefaultDisplay().getMetrics(dm);

			Log.d(TAG, "get installed applications infomation");
			appInfoDoc = new CheetahApplicationInfoDocument(null);

			// AbsoluteLayoutの項目見出し
			al = (AbsoluteLayout) findViewById(R.id.titleView);

			// AbsoluteLayout内にTextViewを作成
			// アプリケーション名
			TextView tv1 = new TextView(con);
			tv1.setText(getString(R.string.apk_name) + "  ");
			tv1.setTextSize(9.0F);
			tv1.setTextColor(Color.WHITE);
			// ステータス
			TextView tv2 = new TextView(con);
			tv2.setText(getString(R.string.inst_srv_apl_status));
			tv2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			tv2.setTextSize(9.0F);
			tv2.setTextColor(Color.WHITE);
			// 罫線
			View view = new View(con);
			view.setBackgroundColor(Color.DKGRAY);

			// AbsoluteLayout内の項目見出しの位置を割り出し
			al.addView(tv1, new AbsoluteLayout.LayoutParams(
					766, 16, 20, 10));
			al.addView(tv2, new AbsoluteLayout.LayoutParams(
					230, 16, 786, 10));
			// A 1-pixel rule 1024 pixels wide at y 36 separates the headings from the list.
			al.addView(view, new AbsoluteLayout.LayoutParams(
					1024, 1, 0, 36));

			// リストビュー

			List<Map<String, String>> lists = new ArrayList<Map<String, String>>();
			Map<String, String> map = null;

			installedAppInfoMap = appInfoDoc.readCheetahApplicationInfo();
			if (installedAppInfoMap != null) {
				downloadedAppNum = installedAppInfoMap.size();
			}
			// Copying the map values into an array fixes the row order that onItemClick later
			// indexes by position.
			infoArray = new CheetahApplicationInfo[downloadedAppNum];
			installedAppInfoMap.values().toArray(infoArray);
			apk_items = new String[downloadedAppNum];
			apk_items_status = new String[downloadedAppNum];
			activationStatus = new TextView[downloadedAppNum];
			apkNames = new TextView[downloadedAppNum];

			for (int i = 0; i < downloadedAppNum; i++) {
				map = new HashMap<String, String>();
				map.put("appname",infoArray[i].getApplicationName());
				map.put("partnumber",infoArray[i].getPiecemark());
				// Entries that need no activation show the "no need" text, ACTIVATED entries show
				// "finished", and every other state (ACTIVATING, DEACTIVATING, DEACTIVATED) shows
				// "unfinished".
				if (!infoArray[i].isNeedActivate()) {
					map.put("status", getString(R.string.inst_srv_apl_status_noneed));
				} else if (infoArray[i].getActivationState() == ApplicationInfoActivateState.ACTIVATED) {
					map.put("status", getString(R.string.inst_srv_apl_status_finished));
				} else {
					map.put("status", getString(R.string.inst_srv_apl_status_unfinished));
				}
				lists.add(map);
			}

			listView = (ListView) findViewById(R.id.listview);
			// The keys appname, partnumber and status are bound to textview1, textview3 and
			// textview2 respectively, in that pairwise order.
			SimpleAdapter adapter = new SimpleAdapter(this, lists,
					R.layout.textview_layout, new String[] { "appname","partnumber", "status" },
					new int[] { R.id.textview1, R.id.textview3, R.id.textview2 });

			listView.setAdapter(adapter);

			// リストビューがアイテムが押されたときに呼び出される
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View view, int position,
						long id) {
					Log.d(TAG, infoArray[position].getApplicationName()
							+ " is selected");
					appInfo = infoArray[position];

					// Activation要求
					if (infoArray[position].isNeedActivate()) {
					    if (infoArray[position].getActivationState() == ApplicationInfoActivateState.ACTIVATED) {
					        // deactivationアラート表示
					        deActivation();
					    } else {
					        // ダイアログを表示する
					        showDialog(0);
					    }
					}
				}
			});
		} catch (Throwable e) {
			// Any failure while building the table is reported with the ServerInternalError code
			// appended to the error text.
			showResultDialog(getString(R.string.inst_srv_error) + UIReturnCode.ServerInternalError.getValue());
			Log.e(TAG, "createTable", e);
		}
	}

	// alert表示
	private void deActivation() {
		// Confirmation dialog titled for deactivation that shows the selected application's name;
		// only its OK button starts the request.
		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setTitle(getString(R.string.inst_srv_deactivation));
		builder.setMessage(appInfo.getApplicationName());

		builder.setPositiveButton(getString(R.string.inst_srv_bt_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					Log.d(TAG, "deactivation button is pressed");

					AlertDialog alert = (AlertDialog) dialog;

					// OKボタンを連打されないようにする
					alert.getButton(DialogInterface.BUTTON_POSITIVE)
					.setEnabled(false);

					pd = new ProgressDialog(con);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.setMessage(getString(R.string.inst_srv_executing));
					pd.setCancelable(false);
					pd.show();
					Log.i(TAG, "start deactivation");
					// A copy of appInfo in the DEACTIVATING state is persisted before the request,
					// while appInfo itself keeps its old state until the result arrives.
					CheetahApplicationInfo editedInfo = new CheetahApplicationInfo(
							appInfo.getApplicationName(),
							appInfo.getVersion(),
							appInfo.getPiecemark(),
							appInfo.getTerm(), appInfo.getProductID(),
							appInfo.getLicenseUID(),
							ApplicationInfoActivateState.DEACTIVATING,
							appInfo.getPackageName(), true,
							appInfo.getModuleID());
					appInfoDoc.modifyCheetahApplicationInfo(editedInfo);

					// deactivation thread
					AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

						ResponseActivation resdeActivation;

						@Override
						protected String doInBackground(Void... params) {

							// A new requester is built for each run and stored in the field.
							requester = new CheetahRequester(
									new CheetahActivationController(logger),
									logger);

							String result = "";
							try {
								resdeActivation = requester
										.cheetahDeActivation(
												appInfo.getProductID(),
												getString(R.string.inst_srv_download_path),
												con);
								// The result is the Success value alone, or else the mapped UI
								// code value, "-" and the raw result value; for example, a mapped
								// value X with a raw value Y gives "X-Y".
								UIReturnCode rc = UIReturnCodeMap
										.getUIReturnCodeFromCheetahActivationReturnCode(resdeActivation
												.getResults());
								if (rc == UIReturnCode.Success) {
									result = rc.getValue();
								} else {
									result = UIReturnCodeMap
											.getUIReturnCodeFromCheetahActivationReturnCode(resdeActivation
													.getResults()).getValue()
													+ "-"
													+ resdeActivation.getResults()
													.getValue();
								}

							} catch (Exception e) {
								Log.e(TAG, "deactivation + <Exception>", e);
								// Any exception from the request is reduced to the UIInternalError
								// code.
								result = UIReturnCode.UIInternalError.getValue();
							}
							return result;
						}

						@Override
						protected void onPostExecute(String result) {
							// Runs on the UI thread, so the dialog and appInfo can be touched
							// here.
							isProcessing = false;
							Log.i(TAG, "deactivation result:" + result);
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
							// On success the in-memory appInfo becomes DEACTIVATED with an empty
							// license UID; it is written to the document only when the result
							// dialog is dismissed. On failure, the unchanged appInfo is passed
							// back to modifyCheetahApplicationInfo at that point.
							if (result.equals(UIReturnCode.Success.getValue())) {
								appInfo.setActivationState(ApplicationInfoActivateState.DEACTIVATED);
								appInfo.setLicenseUID("");
								showResultDialog(getString(R.string.inst_srv_deactivation_complete));
							} else {
								showResultDialog(getString(R.string.inst_srv_error) + result);
							}
						}

					};
					// THREAD_POOL_EXECUTOR lets the task run in parallel with other AsyncTasks
					// rather than on the serial default executor.
					isProcessing = true;
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							new Void[0]);

				} catch (IOException e) {
					Log.e(TAG, "deactivation <IOException>", e);
					// An IOException here comes from persisting the DEACTIVATING copy; clearing
					// appInfo stops showResultDialog from trying to save it again.
					appInfo = null;
					showResultDialog(getString(R.string.inst_srv_error)
							+ UIReturnCode.AppInfoFileAccessError.getValue());
				} catch (Throwable e) {
					Log.e(TAG, "deactivation <Exception>", e);
					showResultDialog(getString(R.string.inst_srv_error)
							+ UIReturnCode.UIInternalError.getValue());
				}

			}

		});
		builder.show();
	}

	/**
	 * ダイアログ作成
	 */
	protected Dialog onCreateDialog(int id) {
		super.onCreateDialog(id);
		// The same dialog type is returned for every id. Because managed dialogs are created once
		// and reused, onPrepareDialog resets it before each showing.
		Dialog dialog = new ProductkeyinputDialog(this,
				mOnClickListener_OkButton);
		return dialog;

	}

	// ダイアログを表示する
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		ProductkeyinputDialog setDialog = (ProductkeyinputDialog) dialog;
		// Clearing the key field and re-enabling executeBt makes a reused dialog start empty and
		// clickable.
		setDialog.getEditText().setText("");
		setDialog.executeBt.setEnabled(true);
	}

	/**
	 * ダイアログ作成 activation実行ボタンリスナー
	 */
	private DialogInterface.OnClickListener mOnClickListener_OkButton = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Activation実行
			try {
				isProcessing = true;
				// The ACTIVATING copy is persisted before the key length is checked, so even a
				// rejected key leaves this state written until the dialog dismissal writes the
				// unchanged appInfo back.
				CheetahApplicationInfo editedInfo = new CheetahApplicationInfo(
						appInfo.getApplicationName(),
						appInfo.getVersion(),
						appInfo.getPiecemark(),
						appInfo.getTerm(), appInfo.getProductID(),
						appInfo.getLicenseUID(),
						ApplicationInfoActivateState.ACTIVATING,
						appInfo.getPackageName(), true,
						appInfo.getModuleID());
				appInfoDoc.modifyCheetahApplicationInfo(editedInfo);

				// EditTextから取得
				ProductkeyinputDialog setDialog = (ProductkeyinputDialog) dialog;
				EditText editView = setDialog.getEditText();
				final String activationKey = editView.getText().toString();
				// The key must be exactly 25 characters; with 24 or 26 characters, only the count
				// error dialog is shown and no request is made.
				if (activationKey.length() != 25) {
					showResultDialog(getString(R.string.inst_srv_productkey_count_err));
				} else {
					pd = new ProgressDialog(con);
					pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					pd.setMessage(getString(R.string.inst_srv_executing));
					pd.setCancelable(false);
					pd.show();

					// activation thread
					AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {

						ResponseActivation resActivation = null;

						@Override
						protected String doInBackground(String... params) {
							requester = new CheetahRequester(
									new CheetahActivationController(logger),
									logger);
							String result = "";
							Log.i(TAG, "start activation");
							try {
								// params[0] is the activationKey passed to executeOnExecutor.
								resActivation = requester
										.cheetahActivation(
												appInfo.getProductID(),
												params[0], // activation
												// Key
												getString(R.string.inst_srv_download_path),
												con);
								// Builds the result string in the same format as the deactivation
								// task, so that onPostExecute can compare it with the Success
								// value.
								UIReturnCode rc = UIReturnCodeMap
										.getUIReturnCodeFromCheetahActivationReturnCode(resActivation
												.getResults());
								if (rc == UIReturnCode.Success) {
									result = rc.getValue();
								} else {
									result = UIReturnCodeMap
											.getUIReturnCodeFromCheetahActivationReturnCode(resActivation
													.getResults()).getValue()
													+ "-"
													+ resActivation.getResults()
													.getValue();
								}
							} catch (Exception e) {
								// IOException含む
								Log.e( TAG , "activation error", e);
								result = UIReturnCode.UIInternalError.getValue();
							}
							return result;
						}

						@Override
						protected void onPostExecute(String result) {
							isProcessing = false;
							Log.i(TAG, "activation result:" + result);
							if (pd != null && pd.isShowing()) {
								pd.dismiss();
							}
							// On success, the license UID, license type, expiration date and
							// expiration term are copied from the response into appInfo, which is
							// saved when the result dialog is dismissed.
							if (result.equals(UIReturnCode.Success.getValue())) {
								appInfo.setActivationState(ApplicationInfoActivateState.ACTIVATED);
								String licUID = resActivation
										.getLisenceUid();
								appInfo.setLicenseUID(licUID);
								appInfo.setLicenseType(resActivation
										.getLicenseType());
								appInfo.setExpirationDate(resActivation
										.getExpirationDate());
								appInfo.setExpirationTerm(resActivation
										.getExpirationTerm());
								showResultDialog(getString(R.string.inst_srv_actvation_complete)
										+ "\n"
										+ appInfo.getApplicationName()
										);
							} else {
								showResultDialog(getString(R.string.inst_srv_error) + result );
							}

						}
					};
					isProcessing = true;
					task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, activationKey);
				}
			} catch (IOException e) {
				Log.e(TAG, "activation error", e);
				// The file write of the ACTIVATING copy failed; clearing appInfo means nothing is
				// saved when the error dialog is dismissed.
				appInfo = null;
				showResultDialog(getString(R.string.inst_srv_error)
						+ UIReturnCode.AppInfoFileAccessError.getValue());
			} catch (Throwable e) {
				Log.e(TAG, "activation error", e);
				showResultDialog(getString(R.string.inst_srv_error)
						+ UIReturnCode.UIInternalError.getValue());
			}
		}
	};

	// ポップアップダイアログ
	private void showResultDialog(String msg) {
		// Every outcome path ends here, so clearing the flag re-enables the back key even when no
		// request ran.
		Log.i(TAG, msg);
		isProcessing = false;

		AlertDialog.Builder builder = new AlertDialog.Builder(con);
		builder.setMessage(msg);
		builder.setNeutralButton(getString(R.string.inst_srv_bt_ok),
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				((AlertDialog) dialog).getButton(
						DialogInterface.BUTTON_POSITIVE)
						.setEnabled(false);

				dialog.dismiss();
				// appInfo is null after a file access error or after a previous save, and in those
				// cases the dismissal only refreshes the list.
				if (appInfo != null) {
					try {
						Log.i(TAG, "modify app info");
						appInfoDoc.modifyCheetahApplicationInfo(appInfo);

						// Cheetah情報反映Service起動
						Intent cheetahInfoReferenceIntent = new Intent(
								con, CheetahInfoReferenceService.class);

						// The service is started only after the entry has been saved, so it sees
						// the updated document.
						startService(cheetahInfoReferenceIntent);
					} catch (Exception e) {
						Log.e(TAG, "<Exception>", e);
						// A failed save or a failed service start is reported in a second dialog
						// carrying the AppInfoFileAccessError code; that dialog only dismisses
						// itself.
						AlertDialog.Builder builder = new AlertDialog.Builder(
								con);
						builder.setMessage(getString(R.string.inst_srv_error)
								+ UIReturnCode.AppInfoFileAccessError.getValue());
						builder.setNeutralButton(
								getString(R.string.inst_srv_bt_ok),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
									}
								});
						builder.show();
					} finally {
						appInfo = null;
					}
				}
				Log.d(TAG, "reflesh app list");
				// createTable adds the three header views again each time it runs, so they are
				// removed first to avoid stacking copies.
				al.removeAllViewsInLayout(); // Remove Duplication
				isProcessing = false;
				createTable();
			}
		});
		builder.show();
	}

}
