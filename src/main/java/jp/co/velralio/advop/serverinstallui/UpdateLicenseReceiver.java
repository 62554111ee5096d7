/*
 * Forwards the PACKAGE_NAME and PRODUCT_KEY extras of a received broadcast into a start of
 * UpdateLicenseService.
 */
package jp.co.velralio.advop.serverinstallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UpdateLicenseReceiver extends BroadcastReceiver{

	private static final String TAG = "Inst:Srv:LicRcv";
	
	@Override
	public void onReceive(Context context, Intent intent) {
				
		Log.i(TAG, "onReceive");
		
		Intent service = new Intent(context, UpdateLicenseService.class);
		
		// A missing extra is passed on as null, so the service must handle null values.
		service.putExtra("PACKAGE_NAME", intent.getStringExtra("PACKAGE_NAME"));
		service.putExtra("PRODUCT_KEY", intent.getStringExtra("PRODUCT_KEY"));
		context.startService(service);
	}
}
