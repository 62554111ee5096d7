package com.velralio.mdm.common.sdk.activation.bean.inner;

import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;

/**
 * Logger that discards every call, used wherever no ISdkActivationLogger was given.
 */
public class SdkActivationLoggerNull implements ISdkActivationLogger {

	/**
	 * @param level log level; ignored, since nothing is logged (every caller passes null)
	 */
	public SdkActivationLoggerNull(Object level) {
		// do nothing
	}

	@Override
	public boolean isDebugEnabled() {
		// Reporting false lets callers skip building debug messages.
		return false;
	}

	@Override
	public void info(String msg) {
		// do nothing
	}

	@Override
	public void warn(String msg) {
		// do nothing
	}

	@Override
	public void error(String msg) {
		// do nothing
	}

	@Override
	public void error(String msg, Throwable throwable) {
		// do nothing
	}

	@Override
	public void debug(String msg) {
		// do nothing
	}

	@Override
	public void setLevel(Object level) {
		// do nothing
	}
}
