/*
 * Loads a list of records that FileOperation builds from the application context on a background
 * thread and shows it, and lets the user send that list to an SD-save service or open a
 * version-history screen. Two integer extras from the launching intent decide whether the save and
 * history buttons are visible, while media-state broadcasts decide whether the save button is
 * enabled. onStart registers two receivers and sends an ordered query for the current SD state,
 * and onStop unregisters both, so those two methods must stay paired. The apps field stays null
 * until the background load finishes, and the save click checks for that.
 */
package jp.co.velralio.advop.serverinstallui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.velralio.advop.installer.R;

public class FirmwareVersionList extends Activity {

	private static final String TAG = "Inst:Srv:FirmVerList" ;

	/**
	 * Assigned by the MediaMountReceiver constructor, not here; onStop unregisters whatever
	 * instance the latest onStart registered.
	 */
	private BroadcastReceiver mReceiver;
	SdSaveReceiver receiver;

	/**
	 * Null until showList's background task completes; the save click treats null the same as an
	 * empty list.
	 */
	private List<Map<String, String>> apps;
	private AppsAdapter adapter;
	private FileOperation fileOperation;
	private Button btn_sd_save;
	private Button btn_history;
	private ListView listview;
	/**
	 * Read from the launch intent in onCreate, and 0 when the extra is absent.
	 */
	private int mCerState;
	private int mCerSetting;

	/**
	 * Formats a date, a tab, the time and a trailing tab, used as the first line of the saved
	 * content.
	 */
	private SimpleDateFormat DATEFORMAT2 = new SimpleDateFormat("yyyy-MM-dd\tHH:mm:ss\t");

	static final String INTENT_GET_MEDIA_STATE = "jp.co.velralio.advop.monitorservice.GET_MEDIA_STATE";
	/**
	 * MOUNT_TARGET values: only the panel value can enable the save button, and this value is the
	 * default when the extra is missing.
	 */
	static final int INTENT_EXTRA_MEDIA_TYPE_SD = 0;
	static final int INTENT_EXTRA_MEDIA_TARGET_CTL = 1;
	static final int INTENT_EXTRA_MEDIA_TARGET_PANEL = 0;

	static final int INTENT_EXTRA_MEDIA_TYPE_USB = 1;
	static final String INTENT_MEDIA_MOUNTED = "jp.co.velralio.advop.monitorservice.MEDIA_MOUNTED";

	static final String INTENT_MEDIA_UNMOUNTED = "jp.co.velralio.advop.monitorservice.MEDIA_UNMOUNTED";
	static final String INTENT_EXTRA_MEDIA_TYPE_KEY = "MEDIA_TYPE";

	static final String INTENT_EXTRA_MEDIA_MOUNT_STATE_KEY = "MOUNT_STATE";
	static final int INTENT_EXTRA_MEDIA_UNMOUNTED = 0;
	static final int INTENT_EXTRA_MEDIA_MOUNTED = 1;
	static final String INTENT_EXTRA_MEDIA_MOUNT_TARGET_KEY = "MOUNT_TARGET";
	static final String INTENT_EXTRA_CERSTATE = "cerState";
	static final String INTENT_EXTRA_CERSETTING = "cerSetting";

	static final String SD_SAVE_SERVICE = "jp.co.velralio.advop.settings2.SD_SAVE_SERVICE";
	static final String VERSION_HISTORY_ACTIVITY = "jp.co.velralio.advop.seting2.VERSION_HISTORY_LIST";

	private ProgressBar mProgressBar = null;
	private LinearLayout mVersionList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Log.i(TAG, "onCreate");

		fileOperation = new FileOperation();

		btn_sd_save = (Button) findViewById(R.id.btn_sd_save);
		btn_sd_save.setOnClickListener(new onclick());
		btn_history = (Button) findViewById(R.id.btn_history);
		btn_history.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				startActivity(new Intent(VERSION_HISTORY_ACTIVITY));
			}
		});
		listview = (ListView) findViewById(R.id.listViewFirmware);
		listview.setClickable(false);

		// Missing extras read as 0, and then the masked state computed in checkSdCardStateByUser
		// is also 0.
		mCerState = getIntent().getIntExtra(INTENT_EXTRA_CERSTATE, 0);
		mCerSetting = getIntent().getIntExtra(INTENT_EXTRA_CERSETTING, 0);

		mProgressBar = (ProgressBar)findViewById(R.id.progressBar1);
		mVersionList = (LinearLayout)findViewById(R.id.version_list);
	}

	/**
	 * Display List
	 */
	public void showList() {
		Log.i(TAG, "showList") ;
		new AsyncTask<Void, Void, List<Map<String, String>>>(){

			@Override
			protected List<Map<String, String>> doInBackground(Void... params) {
				List<Map<String, String>> applist = fileOperation.getInstalledApps(getApplicationContext());
				return applist;
			}

			// Runs on the UI thread, so it may touch views; each onStart builds a fresh adapter
			// that replaces the previous one.
			protected void onPostExecute(List<Map<String, String>> applist){
				apps = applist;
				adapter = new AppsAdapter(FirmwareVersionList.this, apps);
				listview.setAdapter(adapter);

				// Swaps the spinner for the list once data is in place.
				if(mProgressBar != null){
					mProgressBar.setVisibility(View.GONE);
				}
				if(mVersionList != null){
					mVersionList.setVisibility(View.VISIBLE);
				}
			}

		}.execute();
	}

	@Override
	public void onStart() {
		Log.i(TAG, "onStart");
		getSharedPreferences("auth",Context.MODE_PRIVATE);
		// The constructor registers the mount receiver into mReceiver as a side effect; the
		// created object itself is not kept.
		new MediaMountReceiver(this);

		super.onStart();

		showList();
		// Stays disabled until a media-state reply or a mount broadcast enables it, so a save
		// cannot start before the SD state is known.
		btn_sd_save.setEnabled(false);
		Intent intentStat = new Intent(INTENT_GET_MEDIA_STATE);
		intentStat.putExtra(INTENT_EXTRA_MEDIA_TYPE_KEY,INTENT_EXTRA_MEDIA_TYPE_SD);
		// SdStateResultReceiver is the final receiver of the ordered broadcast, so it runs after
		// all other receivers and reads the result extras they set.
		sendOrderedBroadcast(intentStat, null,new SdStateResultReceiver(), null, 0, null, null);
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("intent.action.SD_SAVE");
		receiver = new SdSaveReceiver();
		registerReceiver(receiver, intentFilter);

		// Visibility and enabled state are independent; this sets only visibility from the intent
		// extras.
		checkSdCardStateByUser();
	}

	/**
	 * Checking the SD status
	 */
	private void checkSdCardStateByUser() {


		int setting = mCerSetting;

		// state keeps only bits set in both values; for example setting 0b10011 and cerState
		// 0b00110 give state 0b00010, so setting == state means every bit of setting is also set
		// in cerState.
		int state   = mCerSetting & mCerState;


		Log.i(TAG, "cerState:" + Integer.toBinaryString(mCerState) + " cerSetting:" + Integer.toBinaryString(mCerSetting));

		// When this check holds and setting equals state, both buttons are hidden and the later
		// check is skipped.
		if(Util.compareBit(0x0010, setting, state, 1, 2)){
			if(setting == state){
				btn_history.setVisibility(View.INVISIBLE);
				btn_sd_save.setVisibility(View.INVISIBLE);
				return;
			}
		}

		// Otherwise the buttons show if either masked check holds, and are hidden when neither
		// does.
		if((Util.compareBit(0x0080, setting, state, 2, 0x0000)) || (Util.compareBit(0x0001, setting, state, 2, 0x0000))){
			btn_history.setVisibility(View.VISIBLE);
			btn_sd_save.setVisibility(View.VISIBLE);
		}else{
			btn_history.setVisibility(View.INVISIBLE);
			btn_sd_save.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * The message comes from a string resource id; OK only dismisses the dialog.
	 */
	public void dialog(int StingId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(StingId));
		builder.setPositiveButton("OK",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
		});
		builder.create().show();
	}

	@Override
	protected void onStop() {
		super.onStop();

		Log.i(TAG, "onStop");

		unregisterReceiver(mReceiver);
		unregisterReceiver(receiver);
	}

	class onclick implements View.OnClickListener {
		public void onClick(View arg0) {
			// The null test also covers a click made before the background load has finished.
			if (apps != null && !apps.isEmpty()) {
				Log.i(TAG, "onClick: apps exist") ;
				// The saved text is the timestamp prefix, two CRLF line breaks, then the list as
				// rendered by FileOperation.
				String content = DATEFORMAT2.format(new Date()) + "\r\n" + "\r\n" + fileOperation.getStringFromList(apps);
				Intent savesd = new Intent(SD_SAVE_SERVICE);
				savesd.putExtra("content", content);
				savesd.putExtra("fileName", "installList_");
				startService(savesd);
			} else {
				Log.i(TAG, "onClick: no apps exist") ;
				dialog(R.string.setting2_list_sd_failed);
			}
		}
	}

	class SdSaveReceiver extends BroadcastReceiver {
		public void onReceive(Context arg0, Intent intent) {
			// A missing "save" extra counts as failure.
			Boolean isSave = intent.getBooleanExtra("save", false);

			Log.i(TAG, "SdSaveRcv:" + isSave) ;

			if (isSave) {
				dialog(R.string.setting2_list_sd_success);
			} else {
				dialog(R.string.setting2_list_sd_failed);
			}
		}
	}

	class SdStateResultReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			// With false no empty bundle is created, so res is null when no earlier receiver set
			// result extras, and the button keeps the disabled state set in onStart.
			Bundle res = getResultExtras(false);
			if (res != null) {

				int mount;
				int target;

				// Defaults are unmounted and the ctl target, so missing values disable the button.
				mount = res.getInt(INTENT_EXTRA_MEDIA_MOUNT_STATE_KEY,
								INTENT_EXTRA_MEDIA_UNMOUNTED);
				target = res.getInt(INTENT_EXTRA_MEDIA_MOUNT_TARGET_KEY,
						INTENT_EXTRA_MEDIA_TARGET_CTL);

				Log.i(TAG, "SdStateResRcv mount:" + mount + " target:" + target) ;

				if (mount == INTENT_EXTRA_MEDIA_MOUNTED && target == INTENT_EXTRA_MEDIA_TARGET_PANEL) {
					btn_sd_save.setEnabled(true);
				} else {
					btn_sd_save.setEnabled(false);
				}
			}
		}
	}

	class MediaMountReceiver {

		MediaMountReceiver(Context context) {

			mReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {

					// A missing type extra defaults to USB, which the SD check below ignores.
					int type = INTENT_EXTRA_MEDIA_TYPE_USB;
					int target = INTENT_EXTRA_MEDIA_TARGET_CTL;

					type = intent.getIntExtra(INTENT_EXTRA_MEDIA_TYPE_KEY,
							INTENT_EXTRA_MEDIA_TYPE_USB);
					target = intent.getIntExtra(
							INTENT_EXTRA_MEDIA_MOUNT_TARGET_KEY,
							INTENT_EXTRA_MEDIA_TARGET_CTL);

					Log.i(TAG, "MountRcv type" + type + " target:" + target) ;

					// A mount on the panel target enables saving, an unmount disables it for any
					// target, and a mount on another target leaves the button unchanged.
					if (type == INTENT_EXTRA_MEDIA_TYPE_SD) {
						if ((intent.getAction().equals(INTENT_MEDIA_MOUNTED))
								&& (target == INTENT_EXTRA_MEDIA_TARGET_PANEL)) {
							btn_sd_save.setEnabled(true);
						} else if (intent.getAction().equals(
								INTENT_MEDIA_UNMOUNTED)) {
							btn_sd_save.setEnabled(false);
						}
					}
				}
			};

			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(INTENT_MEDIA_MOUNTED);
			intentFilter.addAction(INTENT_MEDIA_UNMOUNTED);
			// Registered on the context passed in, which onStart passes as this activity, so
			// onStop's unregisterReceiver on the activity matches it.
			context.registerReceiver(mReceiver, intentFilter);
		}

	}
}
