package com.velralio.mdm.common.sdk.activation;

/**
 * Logging contract for the activation SDK. Callers can check isDebugEnabled before building costly
 * debug text. setLevel takes an Object, so the accepted level type depends on the implementation.
 */
public interface ISdkActivationLogger {

	/**
	 * Return whether the Log implementation is performing debug level logging enabled.
	 *
	 * @return whether debug level logging is enabled.
	 */
	public boolean isDebugEnabled();

	/**
	 * Log a message, with info level severity.
	 *
	 * @param msg The message.
	 */
	public void info(String msg);

	/**
	 * Log a message, with warn level severity.
	 *
	 * @param msg The message.
	 */
	public void warn(String msg);

	/**
	 * Log a message, with error level severity.
	 *
	 * @param msg The message.
	 */
	public void error(String msg);

	/**
	 * Log a message, with error level severity.
	 *
	 * @param msg       The message.
	 * @param throwable The stack stackTrace.
	 */
	public void error(String msg, Throwable throwable);

	/**
	 * Log a message, with debug level severity.
	 *
	 * @param msg The message.
	 */
	public void debug(String msg);

	/**
	 * Set the logging level.
	 *
	 * @param level The level.
	 */
	public void setLevel(Object level);
}
