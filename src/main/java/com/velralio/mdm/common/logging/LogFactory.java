/*
 * Adapts java.util.logging to Ilog: each getLog call looks up the logger named after the given
 * class and returns an anonymous Ilog that forwards info to it unchanged and error at SEVERE level
 * with the throwable.
 */
package com.velralio.mdm.common.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Ilogを生成するクラス。出力先はjava.util.loggingのクラス名ロガー。
 */
public class LogFactory {

	private LogFactory() {
	}

	/**
	 * 指定クラス用のロガーを取得する。
	 *
	 * @param clazz ログを出力するクラス
	 * @return ロガー
	 */
	public static Ilog getLog(Class<?> clazz) {
		final Logger logger = Logger.getLogger(clazz.getName());
		return new Ilog() {
			@Override
			public void info(String message) {
				logger.info(message);
			}

			@Override
			public void error(String message, Throwable throwable) {
				logger.log(Level.SEVERE, message, throwable);
			}
		};
	}
}
