/*
 * Wraps two CatsClient requests, one asking for a mode change and one reporting that offline
 * parameter setup is complete, and returns each reply's result as an int code. Each call builds
 * its own CatsClient with a read timeout of 30000, and the two methods share no state. A
 * ConnectException becomes RET_OFFLINE_CONNECT_EXCEPTION. Any other IOException, or a null reply,
 * leaves the method's default code.
 */
package jp.co.velralio.advop.installer.zoo;

import android.util.Log;

import java.io.IOException;
import java.net.ConnectException;

import jp.co.velralio.advop.cats.CatsClient;
import jp.co.velralio.advop.cats.resources.AppliOffline2Execute;
import jp.co.velralio.advop.cats.resources.AppliOfflineParamCompleteExecute;

public class AppliOfflineUtil {
	
	private static final String TAG = "Inst:Z:Offline";
	
	public static final String MODE_EX_OFFLINE = "ex_offline";
	public static final String MODE_GO_ON = "go_on";
	public static final String MODE_ONLINE = "online";
	
	private static final String SC_CONTROL_FALSE = "false";
	
	public static final String GW_SYS_OFFLINE_PARAM_COMPLETE_NORMAL = "0";
	public static final String GW_SYS_OFFLINE_PARAM_COMPLETE_REBOOT = "1";
	public static final String GW_SYS_OFFLINE_PARAM_COMPLETE_REBOOT_CTRL_CHEETAH = "2";
	
	private static final String SUBMODE_NORMAL = "0";	
	private static final String SUBMODE_REBOOT = "1";
	
	private static final int CATS_CLIENT_READ_TIMEOUT = 30000;
	
	// Results of doAplioffline2
	public static final int RET_OFFLINE_REQUEST_ACCEPTED = 0;
	public static final int RET_OFFLINE_REQUEST_REJECTED = -1;
	public static final int RET_OFFLINE_TRANSITION_REFUSED = -2;
	public static final int RET_OFFLINE_ILLEGAL_PARAMETER = -3;
	public static final int RET_OFFLINE_CATS_TRANSITION_REFUSED = -4;
	public static final int RET_OFFLINE_REQUEST_REJECTED_SC_CONTROL = -5;

	// Results of doApliofflineParamComplete
 	public static final int RET_OFFLINE_PARAM_COMPLETE_REJECTED = 0;
	public static final int RET_OFFLINE_PARAM_COMPLETE_ACCEPTED = 1;
	
	// -100 Dont doOffline2
	public static final int RET_ILLEGAL_MODE = -100;
	// Cats Call Error
	public static final int RET_OFFLINE_CONNECT_EXCEPTION = -10;
	
	
	/**
	 * Maps the mode to a submode: "ex_offline" and "go_on" send "1" and "online" sends "0". Any
	 * other mode returns RET_ILLEGAL_MODE without contacting CatsClient, and a null mode throws
	 * NullPointerException at the first equals. sc_control is always "false".
	 */
	public static int doApliOffline2(String mode){
		int ret = RET_OFFLINE_REQUEST_REJECTED;
		CatsClient catsClient = new CatsClient(CATS_CLIENT_READ_TIMEOUT);
		String submode;
		String sc_control = SC_CONTROL_FALSE;
		
		if (mode.equals(MODE_EX_OFFLINE) || mode.equals(MODE_GO_ON)) {
			submode = SUBMODE_REBOOT;
		} else if (mode.equals(MODE_ONLINE)) {
			submode = SUBMODE_NORMAL;
		} else {
			Log.i(TAG, "doOffline illegal_mode: " + mode);
			return RET_ILLEGAL_MODE;
		}
		
		Log.i(TAG, "doOffline mode:" + mode + " sc_control:" + sc_control + " submode:" + submode);
		
		try {
			AppliOffline2Execute offlineRet = catsClient.doAplioffline2(mode, sc_control, submode);
			if (offlineRet != null){
				ret = offlineRet.getResult();
				Log.i(TAG, "doOffline ret:" + ret);
			}
		
		} catch (ConnectException e) {
			ret = RET_OFFLINE_CONNECT_EXCEPTION;
		} catch (IOException e) {
			Log.e(TAG, "<IOException>", e);
			
		}
			
		return ret;
	}
	
	/**
	 * The result string is passed through unchanged. This method returns
	 * RET_OFFLINE_PARAM_COMPLETE_REJECTED (0) when the reply is null or an IOException other than
	 * ConnectException occurs, and -10 when the connection fails.
	 */
	public static int doApliOfflineParamComplete(String result){
		int ret = RET_OFFLINE_PARAM_COMPLETE_REJECTED;
		CatsClient catsClient = new CatsClient(CATS_CLIENT_READ_TIMEOUT);
		Log.i(TAG, "doOfflineParamComp result:" + result);
		try {
			AppliOfflineParamCompleteExecute offlineRet = catsClient.doApliofflineParamComplete(result);
			if (offlineRet != null) {
				ret = offlineRet.getResult();
				Log.i(TAG, "doOfflineParamComp ret:" + ret);
			}
		} catch (ConnectException e) {
			ret = RET_OFFLINE_CONNECT_EXCEPTION;
		} catch (IOException e) {
			Log.e(TAG, "<IOException>", e);
		}
		
		return ret;
	}
}
