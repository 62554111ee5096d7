/*
 * Checked exception for SDK failures that carries a SdkActivationErrorCause next to its message,
 * so callers can branch on the cause rather than on text.
 */
package com.velralio.mdm.common.sdk.activation.exception;

/**
 * SDKの処理で発生した例外。エラーの要因をSdkActivationErrorCauseで保持する。
 */
public class SdkActivationException extends Exception {

	private static final long serialVersionUID = -2694133826357818470L;

	/** エラーの要因 */
	private final SdkActivationErrorCause errorCause;

	public SdkActivationException(SdkActivationErrorCause errorCause, String message) {
		super(message);
		this.errorCause = errorCause;
	}

	/**
	 * Keeps the underlying exception as the cause; the error cause is final and fixed at
	 * construction.
	 */
	public SdkActivationException(SdkActivationErrorCause errorCause, String message, Throwable cause) {
		super(message, cause);
		this.errorCause = errorCause;
	}

	/**
	 * エラーの要因を取得する。
	 *
	 * @return エラーの要因
	 */
	public SdkActivationErrorCause getErrorCause() {
		return errorCause;
	}
}
