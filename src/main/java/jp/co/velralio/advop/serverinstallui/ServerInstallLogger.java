/*
 * Routes activation-SDK log calls to Android Log under one tag, with a prefix for each level. The
 * two-argument error goes to standard output instead, with message, cause message and full stack
 * trace. Debug logging always reports itself as enabled, and setLevel is ignored.
 */
package jp.co.velralio.advop.serverinstallui;

import android.util.Log;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ServerInstallLogger implements ISdkActivationLogger {

	private static final String TAG = "Inst:Srv:Logger";
	
	/**
	 * デバッグレベルのログか否かを返す。<br>
	 */
	@Override
	public boolean isDebugEnabled() {
		// Always true, so callers that check it always build and send debug messages.
		return true;
	}

	/**
	 * デバッグレベルのログを記録する。<br>
	 * @param message ログメッセージ。
	 */
	@Override
	public void debug(String message) {
		Log.d(TAG, "DEBUG. " + message);
	}

	/**
	 * 情報レベルのログを記録する。<br>
	 * @param message ログメッセージ。
	 */
	@Override
	public void info(String message) {
		Log.i(TAG, "INFO: " + message);
	}

	/**
	 * 警告レベルのログを記録する。<br>
	 * @param message ログメッセージ。
	 */
	@Override
	public void warn(String message) {
		Log.w(TAG, "WARN> " + message);
	}

	/**
	 * エラーレベルのログを記録する。<br>
	 * @param message ログメッセージ。
	 */
	@Override
	public void error(String message) {
		Log.e(TAG, "ERROR> " + message);
	}

	/**
	 * エラーレベルのログを記録する。<br>
	 * @param message ログメッセージ。
	 * @param e 例外。
	 */
	@Override
	public void error(String message, Throwable e) {
		// This overload writes to System.out, not to Log, so these lines carry no log tag.
		System.out.println("ERROR> " + message);
		System.out.println("ERROR CAUSE> " + e.getMessage());
		// The stack trace is collected into a string so it can go out as one prefixed line.
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);
		System.out.println(
			"ERROR STACK> " + sw.toString());
	}

    /**
     * The level is ignored, so all levels are always emitted.
     */
    @Override
    public void setLevel(Object level) {
    }

}
