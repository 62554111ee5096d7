/*
 * The service runs the validation task on AsyncTask's thread pool and passes itself as the
 * Context. The task's callback decides whether to stop the service at once or show an overlay
 * window that lists the failed packs. mErrorView and mWinManager are shared between that window
 * and its close handler, which removes the window and stops the service.
 */
package jp.co.velralio.advop.langinstaller;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.installer.R;

/**
 * Foreground service that runs ValidateLanguagePackTask once per start. It stops at once when no
 * pack failed to expand, or otherwise stays alive until the error dialog is closed.
 */
public class ValidateLanguageService extends Service {

	private static final String TAG = "Inst:ValidLangSrv";

	/**
	 * The error overlay currently attached to the window manager, or null if none is shown.
	 */
	private View mErrorView;
	
	private WindowManager mWinManager;

	@Override
	public void onCreate() {
		Log.i(TAG, "onCreate");
		super.onCreate();
		Notification notification = new Notification();
		// The service is promoted to the foreground with notification id 1 and an empty
		// Notification.
		startForeground(1, notification);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; clients can only start the service.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "onStartCommand");
		ValidateLanguagePackTask task = new ValidateLanguagePackTask() {

			@Override
			public void onCompleteValidateLanguagePack(
					List<LanguagePack> langPackList) {
				// The task returns packs after expansion was attempted, so the ones still not
				// expanded are the failures.
				List<LanguagePack> errorLangPackList = collectErrorLangPack(langPackList);
				if (errorLangPackList.isEmpty()) {
					stopSelf();
				} else {
					showLangExpandErrorDialog(errorLangPackList);
				}
			}
		};
		// The thread pool executor lets runs from repeated starts overlap instead of queuing
		// behind other AsyncTasks.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, this);
		// START_NOT_STICKY means the system does not restart the service if it is killed before it
		// finishes.
		return START_NOT_STICKY;
	}

	/**
	 * Returns the packs that failed to expand; null gives an empty list.
	 */
	private List<LanguagePack> collectErrorLangPack(List<LanguagePack> langPackList) {
		List<LanguagePack> errorLangPackList = new ArrayList<LanguagePack>();
		if (langPackList == null) {
			return errorLangPackList;
		}
		for (LanguagePack langPack : langPackList) {
			if (!langPack.isExpandedLanguagePack()) {
				errorLangPackList.add(langPack);
			}
		}
		return errorLangPackList;
	}

	private void showLangExpandErrorDialog(List<LanguagePack> errorLangPackList) {
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		mWinManager = (WindowManager)getSystemService(WINDOW_SERVICE);
		// A second error report first removes the earlier overlay, so only one dialog is attached
		// at a time.
		if (mErrorView != null) {
			mWinManager.removeView(mErrorView);
		}
		mErrorView = layoutInflater.inflate(R.layout.lang_install_error_dialog,
				null);
		
		// TYPE_SYSTEM_ERROR draws over other apps. NOT_FOCUSABLE together with NOT_TOUCH_MODAL
		// lets touches outside the dialog reach the windows behind it.
		WindowManager.LayoutParams mParamsDialog = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.TYPE_SYSTEM_ERROR);
		mParamsDialog.flags =  WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
						WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
						WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

		LinearLayout langListLayout = (LinearLayout) mErrorView
				.findViewById(R.id.lang_error_dialog);

		// Rows are added after the view is attached, so they go into the live dialog.
		mWinManager.addView(mErrorView, mParamsDialog);
		for (LanguagePack errorLang : errorLangPackList) {
			langListLayout.addView(createLangListItem(errorLang
					.getPackageName()));
		}

		Button okButton = (Button) mErrorView.findViewById(R.id.close_button);
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The handler clears mErrorView after removing it, so a later dialog does not try
				// to remove a view that is already detached.
				mWinManager.removeView(mErrorView);
				mErrorView = null;
				stopSelf();
			}
		});
	}

	/**
	 * Each row is inflated without a parent and shows the text it is given. The caller passes the
	 * pack's package name.
	 */
	private View createLangListItem(String langName) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.lang_dialog_list_listitem, null);
		TextView textView = (TextView) view.findViewById(R.id.lang_listitem_text);
		textView.setText(langName);
		return view;
	}
}
