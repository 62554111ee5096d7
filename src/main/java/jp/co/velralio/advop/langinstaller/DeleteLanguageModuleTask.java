/*
 * AsyncTask that deletes every LanguagePack it is given on a worker thread, then calls the
 * subclass's onCompleteDeleteLanguagePack on the UI thread. When it is built with a Context, a
 * spinner dialog is shown before the work starts and dismissed after it ends.
 */
package jp.co.velralio.advop.langinstaller;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

public abstract class DeleteLanguageModuleTask extends AsyncTask<LanguagePack, Void, Void> {

	private static final String TAG = "Inst:DeleteModTask";
	private Context mContext = null;
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * With this constructor mContext stays null, so no dialog is shown.
	 */
	public DeleteLanguageModuleTask() {};
	
	public DeleteLanguageModuleTask(Context context) {
		mContext = context;
	}
	
	@Override
	protected void onPreExecute() {
		
		if (mContext != null) {
	    	mProgressDialog = new ProgressDialog(mContext);
	    	mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    	mProgressDialog.show();
		}
		return;
	}
	
	@Override
	protected Void doInBackground(LanguagePack... langpacks) {
		Log.i(TAG, "Delete Language Module on Worker Thread");
		// Packs are deleted in argument order; with no arguments nothing happens, and the
		// completion callback still runs.
		for(LanguagePack target : langpacks) {
			target.delete();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void param) {
		
		// Null when no Context was given, so only the callback runs.
		if (mProgressDialog  != null) {
	    	mProgressDialog.dismiss();
		}
		onCompleteDeleteLanguagePack();
		return;
	}
	
	public 	abstract void onCompleteDeleteLanguagePack();

}
