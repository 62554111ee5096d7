/*
 * AsyncTask that clears and then re-expands one LanguagePack on a worker thread, and calls the
 * subclass's onCompleteExpandLanguagePack on the UI thread when done.
 */
package jp.co.velralio.advop.langinstaller;

import android.os.AsyncTask;
import android.util.Log;

public abstract class ExpandLanguageModuleTask extends AsyncTask<LanguagePack, Void, Void> {

	private static final String TAG = "Inst:ExpandModTask";
	
	@Override
	protected Void doInBackground(LanguagePack... langpacks) {
		Log.i(TAG, "Expand Language Module on Worker Thread");
		// Only the first argument is used; calling execute with none throws
		// ArrayIndexOutOfBoundsException.
		LanguagePack target = langpacks[0];
		// Deleting first removes the old marker file, whose presence would make createExpandedFile
		// fail inside expand.
		target.delete();
		target.expand();
		return null;
	}
	
	@Override
	protected void onPostExecute(Void param) {
		onCompleteExpandLanguagePack();
		return;
	}
	
	abstract public void onCompleteExpandLanguagePack();

}
