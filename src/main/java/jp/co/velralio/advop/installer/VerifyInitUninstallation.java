/*
 * Checks, on a background thread, that the initial uninstallation left the expected set of
 * packages for this machine, then reports pass or fail as an SP command response. verify starts
 * the thread. The task reads feature flags from the SP data record and fetches machine type,
 * destination and PnP model through CatsClient, with retries. It then works out which listed
 * applications must be absent and compares that with the installed packages. Each path ends in
 * sendResult, which sends 1 for pass or 0 for fail, with up to two attempts.
 */
package jp.co.velralio.advop.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.SpCommandReq;

public class VerifyInitUninstallation {

	private static final String TAG = "Inst:VrfyInitUninst";
	/**
	 * Milliseconds slept after each failed configuration fetch.
	 */
	private static final int INTERVAL = 5000;

    public static final int TYPE_MFP = 0;
    public static final int TYPE_LP = 1;

    public static final int DEST_DOM = 0;
    public static final int DEST_NA = 1;
    public static final int DEST_EU = 2;
    public static final int DEST_CH = 3;
    public static final int DEST_TW = 4;
    public static final int DEST_ASIA = 5;

	/**
	 * Retry counter for the configuration fetch; it is an instance field, and run reads it after
	 * the loop to tell success from exhaustion.
	 */
	private int count = 0;
	private Context mContext = null;
	private static final int MAX_RETRY_COUNT = 3;
	private SpCommandReq spreq = null;
	/**
	 * Timeout in milliseconds given to the CatsClient used for the configuration fetch.
	 */
	private static final int READ_TIME = 60000;
	private static final String KEY_DATA = "data";

	public VerifyInitUninstallation(Context context, SpCommandReq spreq){
		mContext = context;
		this.spreq = spreq;
	}

    /**
     * Returns immediately; the outcome is only visible through the response that sendResult sends.
     */
    public void verify(){
    	Thread thread = new Thread(new VerifyInitUninstallRunnableTask());
    	thread.start();
    }

    private void sendResult(boolean isVerify){
    	int result;
		if(isVerify){
			result = 1;
		}else{
			result = 0;
		}
		// This client gets a 3000 ms timeout, separate from the one used for the configuration
		// fetch.
		CatsClient catsClient = new CatsClient(3000);
		// At most two attempts; the loop breaks after a successful send or a null request, so only
		// an IOException, including a timeout, leads to the second try, and a second failure is
		// only logged.
		for (int i = 1; i <= 2; i++) {
        	Log.i(TAG, "send to cats(" +i+")");
	        try {
			   	Log.i(TAG, "sendSpCommandRes");
			   	// The response is sent only when the SP command request is present
			   	if (spreq != null) {
			   		ApkUpdateUtils.putInfoLog("Inst:VrfyInitUninst"+"sendSpCommandRes");
			   		// Every field except the result is echoed from the original request.
			   		catsClient.sendSpCommandRes(
			   			spreq.getKind(),
			   			spreq.getReqId(),
			   			spreq.getSpNo(),
			   			spreq.getSpSubNo(),
			   			result,
			   			spreq.getSpData());
			   		break;
			   	} else  {
			   		ApkUpdateUtils.putErrorLog("Inst:VrfyInitUninst"+"SpCommandReq is null");
			   		break;
			   	}
			} catch (SocketTimeoutException e) {
				ApkUpdateUtils.putErrorLog("Inst:VrfyInitUninst"+"Can't send to cats(time out)");
				e.printStackTrace();
			} catch (IOException e) {
				ApkUpdateUtils.putErrorLog("Inst:VrfyInitUninst"+"Can't send to cats");
				e.printStackTrace();
			}
        }
    }

    private class VerifyInitUninstallRunnableTask implements Runnable {

		@Override
		public void run() {
			// Read the machine configuration
	    	UtilInitUninstall.MachineConfigInfo machineConfigInfo = new UtilInitUninstall.MachineConfigInfo();
	    	String spRec = UtilInitUninstall.readSpDataRecord();
	    	machineConfigInfo.setHasSmartApp(UtilInitUninstall.getHasSmartApp(spRec));
	    	machineConfigInfo.setIsWide(UtilInitUninstall.getIsWide(spRec));
			machineConfigInfo.setIsOem(UtilInitUninstall.getIsOem(spRec));
			machineConfigInfo.setIsCamelPreInstall(UtilInitUninstall.getIsCamelPreInstall(spRec));

			CatsClient client = new CatsClient(READ_TIME);
			// count starts at 0 and the loop runs while count <= 3. That allows up to 4 attempts,
			// with a 5 s sleep after each failure. If all attempts fail, the check reports a fail.
			while(count <= MAX_RETRY_COUNT){
	    		try {
					// An exception from any of the three fetches counts as one failure, and the
					// next attempt repeats all three.
					machineConfigInfo.setType(client.getSysconfig().getMachineType());
					machineConfigInfo.setDestination(client.getSysconfig().getMachine_destination());
					machineConfigInfo.setPnpName(client.getSysparam().getPnpModel());

			    	ApkUpdateUtils.putInfoLog("[MachineConfigInfo]Type="+(machineConfigInfo.getType() == TYPE_MFP ? "MFP" : "LP"));
			    	ApkUpdateUtils.putInfoLog("[MachineConfigInfo]Destination="+machineConfigInfo.getDestination());
			    	ApkUpdateUtils.putInfoLog("[MachineConfigInfo]PnP Name="+machineConfigInfo.getPnpName());
	    			break;
				} catch (Exception e) {
		    		ApkUpdateUtils.putErrorLog(Log.getStackTraceString(e));
					count++;
					try {
						Thread.sleep(INTERVAL);
					} catch (InterruptedException ie) {
			    		ApkUpdateUtils.putErrorLog(Log.getStackTraceString(ie));
					}
				}
	    	}
			// count passes 3 only after four failed attempts, and the check then reports a fail.
			if (count > MAX_RETRY_COUNT) {
				sendResult(false);
				return;
			}

	    	// Get the installed packages
			PackageManager packageManager = mContext.getPackageManager();
			// Flag 0 requests basic package information only, which is enough to read package
			// names.
			List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);

			// Get the list of applications targeted by the initial uninstallation
			List<UtilInitUninstall.UninstallApplicationInfo> uninstallApplicationInfos = UtilInitUninstall.getUninstallApplicationInfoList();

			List<String> installedPackageList = new ArrayList<String>();			// package names currently installed
			List<String> unexpectedInstallPackageList = new ArrayList<String>();	// package names of all listed applications
			List<String> unstallPackageList = new ArrayList<String>();			    // package names that must have been uninstalled

			// If the listed-application list is null, every check is skipped and the result is a
			// pass.
			if (null != uninstallApplicationInfos) {
			// Packages to be uninstalled for this machine configuration
			unstallPackageList = UtilInitUninstall.getUninstallPackageNameList(mContext, uninstallApplicationInfos, machineConfigInfo);

			for (UtilInitUninstall.UninstallApplicationInfo uninstallApplicationInfo : uninstallApplicationInfos) {
				unexpectedInstallPackageList.add(uninstallApplicationInfo.getPackageName());
			}

			for (PackageInfo packageInfo : packageInfoList) {
				installedPackageList.add(packageInfo.packageName);
			}

			// Fail if a package that should have been uninstalled is still installed
			for (String packageName : installedPackageList) {
				if(unstallPackageList.contains(packageName)){
					ApkUpdateUtils.putInfoLog("Inst:VrfyInitUninst"+"Found Unstalled Package: "+packageName);
					sendResult(false);
					return;
				}
			}

			// Fail if a package that should remain is not installed
			for (String pkg : unexpectedInstallPackageList) {
				// Together with the inner test, this fails only for a listed package that is
				// absent from the uninstall set and not installed; for example, with listed {A,
				// B}, uninstall set {B} and installed {A}, A and B both pass.
				if (!(installedPackageList.contains(pkg))||(unstallPackageList.contains(pkg))) {
					if(!unstallPackageList.contains(pkg)){
						ApkUpdateUtils.putInfoLog("Inst:VrfyInitUninst"+"Not Found Installed Package: "+pkg);
						sendResult(false);
						return;
					}
				}
			}
		}

		// Reached when no mismatch was found, or when the listed-application list was null.
		sendResult(true);
		}
	}

}
