/*
 * Two-method logging contract: plain info messages, and errors that carry a throwable.
 */
package com.velralio.mdm.common.logging;

/**
 * ログ出力のインターフェース
 */
public interface Ilog {

	public void info(String message);

	public void error(String message, Throwable throwable);
}
