/*
 * Writes a firmware-update start log, then forwards the received intent and its extras unchanged
 * to ArbitrationService.
 */
package jp.co.velralio.advop.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jp.co.velralio.advop.installer.accesslog.LogWriterUtil;

public class ArbitrationReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		LogWriterUtil.writeFirmUpdateStartLog(context);
		intent.setClass(context, ArbitrationService.class);
		context.startService(intent);
	}
}
