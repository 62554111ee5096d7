/*
 * Checked exception that carries an ErrorCause next to the usual message and cause, so callers can
 * branch on the failure category. Each constructor mirrors an Exception constructor and stores the
 * category in a final field.
 */
package com.velralio.mdm.common.http.connector.exception;

public class HttpConnectException extends Exception {
	private final ErrorCause errorCause;

	public enum ErrorCause {
		ERROR_UNKNOWN_HOST,
		ERROR_NO_ROUTE_TO_HOST,
		ERROR_CONNECTION_TIME_OUT,
		ERROR_SSL,
		ERROR_NETWORK_STATE,
		ERROR_RESPONSE,
		ERROR_OTHER;
	}

	/**
	 * With no message or cause, getMessage and getCause both return null and only the category
	 * describes the failure.
	 */
	public HttpConnectException(ErrorCause errorCause) {
		this.errorCause = errorCause;
	}

	public HttpConnectException(ErrorCause errorCause, String string) {
		super(string);
		this.errorCause = errorCause;
	}

	public HttpConnectException(ErrorCause errorCause, String string, Throwable cause) {
		super(string, cause);
		this.errorCause = errorCause;
	}

	public HttpConnectException(ErrorCause errorCause, Throwable cause) {
		super(cause);
		this.errorCause = errorCause;
	}

	/**
	 * Returns the category exactly as passed to the constructor, which may be null.
	 */
	public ErrorCause getErrorCause() {
		return errorCause;
	}
}
