/*
 * Receives a broadcast carrying a SyncSetting and, when its firmware-update value is present,
 * rewrites a one-line flag file at a fixed absolute path. onReceive matches the action, takes the
 * serialized SyncSetting extra and passes it to receiveSyncSetting. That method logs up to 20
 * characters of any existing file, deletes it, creates it again and writes "1" or "0". A null
 * firmware-update value leaves the file as it was.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import jp.co.velralio.advop.cats.resources.SyncSetting;

public class SyncSettingReceiver extends BroadcastReceiver {
	private static final String TAG = "Inst:SyncSetRcv";
	/**
	 * Only this action is handled; any other action reaching onReceive is ignored.
	 */
	private static final String ACTION_CHANGE_RESOURCE_SYNC_SETTING = "jp.co.velralio.advop.monitorservice.DID_CHANGE_RESOURCE.SyncSetting";

    public static final String INTENT_EXTRA_KEY_RESOURCE_OBJECT = "RESOURCE_OBJECT";
    public static final String INTENT_EXTRA_KEY_RESOURCE_NAME = "RESOURCE_NAME";

    public static final String SERVICE_LOGIN_ENABLE_FILE_PATH = "/ricoh/service_mode_info.txt";
	Context con = null;
	@Override
	public void onReceive(Context context, Intent intent) {
		con = context;
		if(intent.getAction().equals(ACTION_CHANGE_RESOURCE_SYNC_SETTING)){
			SyncSetting syncSetting = (SyncSetting)intent.getSerializableExtra(INTENT_EXTRA_KEY_RESOURCE_OBJECT);
			receiveSyncSetting(syncSetting);
		}
	}

	private void receiveSyncSetting(SyncSetting syncSetting){
		Log.i(TAG, "receiveSyncSetting");
		Integer	firmUpdateData = syncSetting.getFirmUpdate();
		syncSetting.getSoundVolume();

		// A null value means the setting carried no firmware-update entry, so nothing on disk is
		// touched.
		if(firmUpdateData != null){
			Log.i(TAG, "firmUpdate = " + firmUpdateData);
			File fileService = new File(SERVICE_LOGIN_ENABLE_FILE_PATH);
			if(fileService.exists()){
				Log.i(TAG, "fileExist");
				FileReader fr = null;
				try {
					fr = new FileReader(fileService);
					// At most 20 characters are read, and only for the log line; read returns -1
					// for an empty file.
					char[] ca = new char[20];
					int i =fr.read(ca);
					Log.i(TAG, "fileRead =" + i + " ad=" +String.valueOf(ca));
				} catch (FileNotFoundException e) {
					Log.e(TAG, "<FileNotFoundException>",e);
				} catch (IOException e) {
					Log.e(TAG, "<IOException>",e);
				} finally {
					if (fr != null)	try { fr.close();} catch (IOException e) { Log.e(TAG,"<IOException>", e);}
				}
				// The delete runs after the finally block has closed the reader; its result is
				// only logged, and the rewrite below goes ahead either way.
				Boolean flg = fileService.delete();
				Log.i(TAG, "fileDelete is" + flg);
			}else{
				Log.i(TAG, "fileNotExist");
			}

			// createNewFile returns false when the file already exists; the FileWriter below
			// creates or truncates the file regardless.
			try {
				fileService.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "<IOException>",e);
			}
			FileWriter fileWriter = null;
			try {
				fileWriter = new FileWriter(fileService);
				// Any positive value maps to "1", so 5 writes "1\n", while 0 or a negative value
				// writes "0\n".
				if(firmUpdateData > 0){
					fileWriter.write("1" + "\n");
					Log.i(TAG, "fileWrite 1");
				}else{
					fileWriter.write("0" + "\n");
					Log.i(TAG, "fileWrite 0");
				}
			} catch (IOException e) {
				Log.e(TAG, "<IOException>",e);
			}

			// Closing flushes the FileWriter's buffer, so the flag reaches the file only once this
			// runs.
			if (fileWriter != null) try { fileWriter.close(); } catch (IOException e) { Log.e(TAG,"<IOException>", e); }

		}
	}
}
