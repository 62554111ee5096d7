package com.velralio.mdm.common.sdk.activation.exception;

/**
 * SDKの処理で発生したエラーの要因。
 */
public enum SdkActivationErrorCause {
	/** 引数不正 */
	INVALID_PARAMETER,
	/** リクエストXMLの作成失敗 */
	ERROR_CREATE_XML,
	/** レスポンスXMLの解析失敗 */
	ERROR_PARSE_XML,
	/** レスポンスボディの読み込み失敗 */
	ERROR_READ_RESPONSE,
	/** レスポンスファイル（フォルダ）の作成失敗 */
	ERROR_CREATE_RESPONSE_FILE,
	/** レスポンスZIPの読み込み失敗 */
	ERROR_READ_ZIP,
	/** 接続確認のレスポンスが期待値と不一致 */
	MISMATCH_RESPONSE,
	/** 通信異常：タイムアウト（接続不可を含む） */
	NETWORK_ERROR_TIME_OUT,
	/** 通信異常：SSL */
	NETWORK_ERROR_SSL,
	/** 通信異常：プロキシ認証要求(407) */
	NETWORK_ERROR_PROXY_AUTHENTICATION_REQUIRED,
	/** 通信異常：プロキシタイムアウト(504) */
	NETWORK_ERROR_PROXY_GATEWAY_TIME_OUT,
	/** 通信異常：サーバ保守中 */
	NETWORK_ERROR_MAINTENANCE,
	/** 通信異常：不正なステータスコードまたはボディ */
	NETWORK_ERROR_SERVER_BAD_RESPONSE,
	/** 通信異常：その他 */
	NETWORK_ERROR_OTHER;
}
