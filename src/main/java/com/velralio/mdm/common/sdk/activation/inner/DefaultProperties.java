/*
 * Fixed string constants the activation SDK falls back on: the scheme, host, base directory and
 * command for each server endpoint, the expected connection-check replies, proxy and timeout
 * settings, client identification, and feed and entry ids and titles.
 */
package com.velralio.mdm.common.sdk.activation.inner;

/**
 * 通信設定の初期値。
 * <p>
 * RestCommunicationInfo（アプリ側ではサーバ選択ツールの設定 "ServerInfo" から読まれるホスト名・ベース
 * ディレクトリ）にもRestCommunicationPropertiesにも値が無い項目だけに使われる。ホストの初期値はこの機器
 * 自身(localhost)を指す。URLは {HTTPTYPE}{HOSTNAME}/{BASEDIR}/{COMMAND} の形に組み立てられる。
 */
public class DefaultProperties {

	// ---- スキーム ----
	public static final String HTTPTYPE_ACTIVATION_CONNECT_CHECK_SERVER = "http://";
	/**
	 * Each scheme already ends with "://" because the host name is appended right after it with no
	 * separator.
	 */
	public static final String HTTPTYPE_ACTIVATION_SERVER = "http://";
	public static final String HTTPTYPE_COMPONENT_CONNECT_CHECK_SERVER = "http://";
	public static final String HTTPTYPE_COMPONENT_SERVER = "http://";
	public static final String HTTPTYPE_GLOBAL_CONNECT_CHECK_SERVER = "http://";

	// ---- ホスト名（host[:port]） ----
	public static final String HOSTNAME_ACTIVATION_CONNECT_CHECK_SERVER = "localhost";
	/**
	 * Hosts may carry a port as host[:port]; plain localhost means the scheme's standard port.
	 */
	public static final String HOSTNAME_ACTIVATION_SERVER = "localhost";
	public static final String HOSTNAME_COMPONENT_CONNECT_CHECK_SERVER = "localhost";
	public static final String HOSTNAME_COMPONENT_SERVER = "localhost";
	public static final String HOSTNAME_GLOBAL_CONNECT_CHECK_SERVER = "localhost";

	// ---- ベースディレクトリ ----
	public static final String BASEDIR_ACTIVATION_CONNECT_CHECK_SERVER = "activation";
	public static final String BASEDIR_ACTIVATION_SERVER = "activation";
	public static final String BASEDIR_COMPONENT_CONNECT_CHECK_SERVER = "component";
	/** 国コードがJAPAN_CHTの場合 */
	public static final String BASEDIR_COMPONENT_SERVER = "component";
	/** 国コードがJAPAN_CHT以外の場合 */
	public static final String BASEDIR_COMPONENT_SERVER_EXP = "component_exp";
	/**
	 * The global server has only a connection-check host and directory here, with no matching
	 * main-server pair.
	 */
	public static final String BASEDIR_GLOBAL_CONNECT_CHECK_SERVER = "global";

	// ---- コマンド（URLの最後の要素） ----
	public static final String COMMAND_ACTIVATION = "activation";
	/**
	 * Following the URL format, the activation defaults give host localhost followed by the path
	 * activation/deactivation for this command.
	 */
	public static final String COMMAND_DEACTIVATION = "deactivation";
	public static final String COMMAND_RENEWAL = "renewal";
	public static final String COMMAND_GET_PRODUCT_KEY_INFO = "getProductKeyInfo";
	public static final String COMMAND_JUDGE_DEVICE = "judgeDevice";
	public static final String COMMAND_VALIDITY_VERIFICATION_TO_INSTALL = "validityVerificationToInstall";
	public static final String COMMAND_VALIDITY_VERIFICATION_TO_UPDATE = "validityVerificationToUpdate";
	public static final String COMMAND_CHECK_CONNECTION_TO_ACTIVATION_SERVER = "checkConnectionToActivationServer";
	public static final String COMMAND_CHECK_CONNECTION_TO_COMPONENT_SERVER = "checkConnectionToComponentServer";
	public static final String COMMAND_CHECK_CONNECTION_TO_GLOBAL_SERVER = "checkConnectionToGlobalServer";
	public static final String COMMAND_DOWNLOAD = "download";

	// ---- 接続確認の期待レスポンス ----
	// SdkActivationHttpManager.connectcheck re-terminates every line of the body with CRLF, so the
	// expected value ends with "\r\n".
	public static final String EXPECT_RESPONSE_CONNECTION_TO_ACTIVATION_SERVER = "ACT_OK\r\n";
	/**
	 * A one-line body reading CMP_OK equals this value once its line ending is rewritten as CRLF;
	 * no expected reply is defined here for the global check.
	 */
	public static final String EXPECT_RESPONSE_CONNECTION_TO_COMPONENT_SERVER = "CMP_OK\r\n";

	// ---- プロキシ（空文字はプロキシなし） ----
	public static final String PROXY_HOST = "";
	public static final String PROXY_PORT = "";
	/**
	 * Username, domain and Kerberos values are all empty, matching the no-proxy default.
	 */
	public static final String PROXY_USERNAME = "";
	/** doDecryptで復号されるため、暗号文(16進)または空文字 */
	public static final String PROXY_PASSWORD = "";
	public static final String PROXY_NTLMDOMAIN = "";
	public static final String PROXY_KRB5REALM = "";
	public static final String PROXY_KRB5KDC = "";
	public static final String PROXY_KRB5CONF = "";

	// ---- タイムアウト（ミリ秒） ----
	public static final String CONNECT_TIMEOUT = "30000";
	/**
	 * Both are milliseconds held as strings: 30000 gives 30 seconds to connect, 60000 gives 60
	 * seconds for the socket.
	 */
	public static final String SOCKET_TIMEOUT = "60000";

	// ---- クライアント情報（RequestParameterのClientTypeが未設定の場合） ----
	public static final String CLIENT_TYPE = "CHT";
	public static final String CLIENT_VERSION = "1.0";

	// ---- ID・タイトル（[SERIALNO]は機器のシリアル番号に置換される） ----
	public static final String ACTIVATION_ENTRY_ID = "urn:activation:entry:[SERIALNO]";
	/**
	 * After replacement, a device with serial number ABC123 gets the id
	 * urn:activation:entry:ABC123.
	 */
	public static final String ACTIVATION_ENTRY_TITLE = "ActivationEntry";
	/**
	 * Device-type judgement has separate ids for the feed and for its entry, each keyed by serial
	 * number.
	 */
	public static final String DEVICE_FEED_ID_DEVICE_TYPE_JUDGE = "urn:devicetype:feed:[SERIALNO]";
	public static final String DEVICE_FEED_TITLE_DEVICE_TYPE_JUDGE = "DeviceTypeJudgeFeed";
	public static final String DEVICE_TYPE_JUDGE_ENTRY_ID = "urn:devicetype:entry:[SERIALNO]";
	public static final String DEVICE_TYPE_JUDGE_ENTRY_TITLE = "DeviceTypeJudgeEntry";
	/**
	 * This id has no [SERIALNO] placeholder, so every product key info request uses the same id.
	 */
	public static final String REQUEST_PRODUCT_KEY_INFO_ID = "urn:activation:productkeyinfo";
	public static final String REQUEST_PRODUCT_KEY_INFO_TITLE = "ProductKeyInfo";
}
