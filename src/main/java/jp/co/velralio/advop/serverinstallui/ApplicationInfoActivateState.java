/*
 * States that an application entry passes through during activation and deactivation requests.
 */
package jp.co.velralio.advop.serverinstallui;

public enum ApplicationInfoActivateState {

	/**
	 * アクティベーション中。
	 */
	ACTIVATING,

	/**
	 * アクティベーションされたものを表す。
	 */
	ACTIVATED,

	/**
	 * アクティベーション解除中。
	 */
	DEACTIVATING,

	/**
	 *  アクティベーション解除されたものを表す。
	 */
	DEACTIVATED,

}
