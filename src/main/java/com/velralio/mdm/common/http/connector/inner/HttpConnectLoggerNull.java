/*
 * No-op IHttpConnectLogger: every logging call is discarded and setLevel is ignored, so it can
 * fill any place that needs a logger when no output is wanted.
 */
package com.velralio.mdm.common.http.connector.inner;

import com.velralio.mdm.common.http.connector.IHttpConnectLogger;

public class HttpConnectLoggerNull implements IHttpConnectLogger {

	@Override
	public void debug(String message) {
		// do nothing
	}

	@Override
	public void error(String message) {
		// do nothing
	}

	@Override
	public void error(String message, Throwable throwable) {
		// do nothing
	}

	@Override
	public void info(String message) {
		// do nothing
	}

	@Override
	public boolean isDebugEnabled() {
		// Returning false lets callers that check it skip building debug text that would be
		// dropped anyway.
		return false;
	}

	@Override
	public void setLevel(Object o) {
		// do nothing
	}

	@Override
	public void warn(String message) {
		// do nothing
	}

}
