/*
 * Sends activation requests over HTTP through HttpConnectWrapper and turns the replies into
 * strings or files. Each public method logs the request, then calls executeGet or executePost.
 * Those methods build a request, apply timeouts, credentials and proxy settings from
 * RestCommunicationInfo, run it, and map connection errors and status codes to
 * SdkActivationException causes, returning the open body only for a 200 reply. The caller reads
 * that stream into a string or copies it to a file, and closes every stream in a finally block.
 * The inner HttpConnectLogger passes the wrapper's log calls on to this instance's logger.
 */
package com.velralio.mdm.common.sdk.activation.inner;

import com.velralio.mdm.common.http.connector.HttpConnectWrapper;
import com.velralio.mdm.common.http.connector.IHttpConnectLogger;
import com.velralio.mdm.common.http.connector.bean.HttpConnectRequest;
import com.velralio.mdm.common.http.connector.bean.HttpConnectResponse;
import com.velralio.mdm.common.http.connector.bean.impl.KeyValueRequestBody;
import com.velralio.mdm.common.http.connector.exception.HttpConnectException;
import com.velralio.mdm.common.sdk.activation.ISdkActivationLogger;
import com.velralio.mdm.common.sdk.activation.bean.RestCommunicationInfo;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationErrorCause;
import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 *		HTTPリクエストに関するクラス
 */
public class SdkActivationHttpManager {

	// 200 OK
	private static final int SC_OK = (200);
	// 404 Not Found
	private static final int SC_NOT_FOUND = (404);
	// 407
	private static final int SC_PROXY_AUTHENTICATION_REQUIRED = (407);
	// 504
	private static final int SC_GATEWAY_TIMEOUT = (504);

	//HTTPヘッダ保守フラグ
	private static final String HEADER_MAINTENANCE = "eDC-Server-Maintenance";

	// 改行コード
	private static final String LINE_SEPARATOR = "\r\n";

	// ログ
	private ISdkActivationLogger logger = null;

	/** HttpConnectWrapper の生成に使うクラス */
	private static Class<HttpConnectWrapper> defaultHttpConnectWrapper = HttpConnectWrapper.class;

	/**
	 *	コンストラクタ
	 */
	SdkActivationHttpManager(ISdkActivationLogger logger) {
		// The logger must not be null, since it is used at once here and by every method and by
		// the inner logger.
		this.logger = logger;
		if (this.logger.isDebugEnabled()) this.logger.debug("## SdkActivationHttpManager constractor");
	}

	/**
	 *	ステータスコードをチェックする.
	 *	@param statusCode ステータスコード
	 *	@return true:HTTP接続可能
	 */
	private boolean checkStatusCode(int statusCode) {
		// Returns true only for 200, so any other code, including other 2xx codes such as 204,
		// counts as failure to the callers.
		boolean errorFlag = false;

		switch (statusCode) {

		case SC_OK:
			errorFlag = true;
			break;

		default:
			break;
		}

		return errorFlag;
	}

	/**
	 *	指定されたClosableを確実にクローズする。<br>
	 *	nullが指定された場合や例外が発生した場合は何もしない。<br>
	 *	@param closeable Closeable
	 */
	private void close(Closeable closeable) {
		if (closeable == null) {
			return;
		}
		try {
			// Failures are logged and swallowed so that a finally block can go on to close the
			// remaining streams.
			closeable.close();
		} catch (Exception e) {
			logger.error("Failed to close the Closeable. ", e);
		}
	}

	/**
	 *		HttpConnectWrapper を生成設定する.
	 *
	 *	@param httpConnectRequest HttpConnectRequest
	 *	@param restCommunicatonInfo RestCommunicationInfo
	 *	@return HttpConnect
	 *	@throws SdkActivationException HttpConnectWrapperの生成失敗(その他の通信異常)
	 */
	private HttpConnectWrapper createAndSettingsHttpConnectWrapper(HttpConnectRequest httpConnectRequest,
			RestCommunicationInfo restCommunicatonInfo) throws SdkActivationException {
		HttpConnectWrapper httpConnect = null;

		try {
			// Builds the wrapper by reflection through its one-argument IHttpConnectLogger
			// constructor, giving it a new inner logger bound to this instance. Any reflection
			// failure becomes NETWORK_ERROR_OTHER.
			httpConnect = (HttpConnectWrapper) defaultHttpConnectWrapper.getConstructor(IHttpConnectLogger.class).newInstance(new HttpConnectLogger());

		} catch (Exception e) {
			logger.error("fail create HttpConnectWrapper instance.", e);
			throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_OTHER, "fail create HttpConnectWrapper instance.", e);
		}

		// These settings go onto the request object, not the wrapper, so the same request must be
		// the one passed to get or post. Hostname verification is switched on for every request.
		setTimeout(httpConnectRequest, restCommunicatonInfo);
		setCredentials(httpConnectRequest, restCommunicatonInfo);
		setProxy(httpConnectRequest, restCommunicatonInfo);
		httpConnectRequest.setHostnameVerify(true);

		return httpConnect;
	}

	/**
	 *		リクエストマップのパラメータを文字列に変換する. (ログ出力用)
	 *
	 *	@param req リクエストマップ
	 *	@return パラメータ文字列
	 */
	private String dispParameter(Map<String, Object> req) {
		StringBuffer stringBuffer = new StringBuffer();

		boolean firstFlag = true;
		// Joins entries as key=value with "&" in the map's iteration order, without URL encoding;
		// for example a=1 and b=x give "a=1&b=x". The result is used only in debug logs.
		for (Map.Entry<String, Object> param : req.entrySet()) {
			if (!firstFlag) {
				stringBuffer.append("&");
			}
			stringBuffer.append(param.getKey());
			stringBuffer.append("=");
			stringBuffer.append(param.getValue());
			firstFlag = false;
		}

		return stringBuffer.toString();
	}

	/**
	 *		GETリクエストを実行する（HTTP）
	 *
	 *	@param urlStr URL
	 *	@param restCommunicationInfo RestCommunicationInfo
	 *	@return レスポンスボディ
	 *	@throws SdkActivationException 通信異常
	 */
	private InputStream executeGet(String urlStr, RestCommunicationInfo restCommunicationInfo) throws SdkActivationException {

		HttpConnectRequest httpConnectRequest = new HttpConnectRequest(urlStr);
		HttpConnectWrapper httpConnect = createAndSettingsHttpConnectWrapper(httpConnectRequest, restCommunicationInfo);
		HttpConnectResponse httpConnectResponse = null;

		try {
			httpConnectResponse = httpConnect.get(httpConnectRequest);
		} catch (HttpConnectException e) {
			// No route to host and unknown host are reported under the same TIME_OUT cause as a
			// connection timeout, SSL errors get their own cause, and every other wrapper error
			// becomes OTHER.
			switch (e.getErrorCause()) {
			case ERROR_CONNECTION_TIME_OUT:
			case ERROR_NO_ROUTE_TO_HOST:
			case ERROR_UNKNOWN_HOST:
				throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_TIME_OUT, "failed to communicate.", e);
			case ERROR_SSL:
				throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_SSL, "failed to communicate.", e);
			default:
				throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_OTHER, "failed to communicate.", e);
			}
		} catch (Exception e) {
			logger.error("fail communicate of executeGet.", e);
			throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_OTHER, "failed to communicate.", e);
		}

		// Reached only when get returned without throwing.
		int statusCode = httpConnectResponse.getStatusCode();
		logger.debug("status code : " + statusCode);

		// A null header map is replaced by an empty one so that the maintenance check below cannot
		// fail on it.
		Map header = httpConnectResponse.getHeader();
		if (header == null) {
			header = new HashMap();
		}

		InputStream body = null;
		body = httpConnectResponse.getBody();
		// For any non-200 code the body is closed before the checks below throw, so no failing
		// path leaves it open. On 200 the stream is returned and the caller must close it.
		if (checkStatusCode(statusCode) == false) {
			close(body);
		}

		// Checks run in this order: 407, 504, 404 with the maintenance header, then any other
		// non-200. For example, 404 without the header and 500 both end as SERVER_BAD_RESPONSE.
		if (statusCode == SC_PROXY_AUTHENTICATION_REQUIRED) {
			throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_PROXY_AUTHENTICATION_REQUIRED, "proxy authentication required.");
		}
		if (statusCode == SC_GATEWAY_TIMEOUT) {
			throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_PROXY_GATEWAY_TIME_OUT, "proxy timeout.");
		}
		if (statusCode == SC_NOT_FOUND) {
			// Looks up the exact key string, so the match depends on how the wrapper's header map
			// stores key case.
			if (header.containsKey(HEADER_MAINTENANCE)) {
				logger.debug("header : " + header);
				throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_MAINTENANCE, "eDC server meintenance.");
			}
		}
		if (checkStatusCode(statusCode) == false) {
			throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_SERVER_BAD_RESPONSE, "invalid status code: " + statusCode);
		}

		// A 200 reply with no body is rejected too, so callers always receive a non-null stream.
		if (body == null) {
			throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_SERVER_BAD_RESPONSE, "body is null.");
		}

		return body;
	}

	/**
	 * 		POSTリクエストを実行する.
	 *
	 *	@param urlStr URL
	 *	@param restCommunicationInfo RestCommunicationInfo
	 *	@param params リクエストマップ
	 *	@return レスポンスボディ
	 *	@throws SdkActivationException 通信異常
	 */
	private InputStream executePost(String urlStr, RestCommunicationInfo restCommunicationInfo, Map<String, Object> params) throws SdkActivationException {
		HttpConnectRequest httpConnectRequest = new HttpConnectRequest(urlStr);
		HttpConnectWrapper httpConnect = createAndSettingsHttpConnectWrapper(httpConnectRequest, restCommunicationInfo);
		HttpConnectResponse httpConnectResponse = null;

		// Adds the form content type and body to the request that the wrapper settings were
		// applied to.
		setPostMethod(httpConnectRequest, params);

		try {
			// Error handling from here on mirrors executeGet: the same cause mapping, body closing
			// and status checks.
			httpConnectResponse = httpConnect.post(httpConnectRequest);
		} catch (HttpConnectException e) {
			switch (e.getErrorCause()) {
			case ERROR_CONNECTION_TIME_OUT:
			case ERROR_NO_ROUTE_TO_HOST:
			case ERROR_UNKNOWN_HOST:
				throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_TIME_OUT, "failed to communicate.", e);
			case ERROR_SSL:
				throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_SSL, "failed to communicate.", e);
			default:
				throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_OTHER, "failed to communicate.", e);
			}
		} catch (Exception e) {
			logger.error("fail communicate of executePost.", e);
			throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_OTHER, "failed to communicate.", e);
		}

		int statusCode = httpConnectResponse.getStatusCode();
		logger.debug("status code : " + statusCode);

		Map header = httpConnectResponse.getHeader();
		if (header == null) {
			header = new HashMap();
		}

		InputStream body = null;
		body = httpConnectResponse.getBody();
		// As in executeGet, a non-200 body is closed before any exception is thrown.
		if (checkStatusCode(statusCode) == false) {
			close(body);
		}

		if (statusCode == SC_PROXY_AUTHENTICATION_REQUIRED) {
			throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_PROXY_AUTHENTICATION_REQUIRED, "proxy authentication required.");
		}
		if (statusCode == SC_GATEWAY_TIMEOUT) {
			throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_PROXY_GATEWAY_TIME_OUT, "proxy timeout.");
		}
		// A 404 without the maintenance header falls through to the general non-200 check below.
		if (statusCode == SC_NOT_FOUND) {
			if (header.containsKey(HEADER_MAINTENANCE)) {
				logger.debug("header : " + header);
				throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_MAINTENANCE, "eDC server meintenance.");
			}
		}
		if (checkStatusCode(statusCode) == false) {
			throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_SERVER_BAD_RESPONSE, "invalid status code: " + statusCode);
		}

		if (body == null) {
			throw new SdkActivationException(SdkActivationErrorCause.NETWORK_ERROR_SERVER_BAD_RESPONSE, "body is null.");
		}

		return body;
	}

	/**
	 *		クレデンシャルを設定する.
	 *
	 *	@param httpConnectRequest HttpConnectRequest
	 *	@param restCommunicatonInfo RestCommunicationInfo
	 */
	private void setCredentials(HttpConnectRequest httpConnectRequest, RestCommunicationInfo restCommunicatonInfo) {
		// userName設定有りか？
		if (restCommunicatonInfo.getUsername() != null && !"".equals(restCommunicatonInfo.getUsername())) {
			// password設定有りか？
			if (restCommunicatonInfo.getPassword() != null && !"".equals(restCommunicatonInfo.getPassword())) {
				// A username is needed for any credentials. The password is paired with it only if
				// it is non-empty, and a password without a username is ignored.
				httpConnectRequest.setUserPass(restCommunicatonInfo.getUsername(), restCommunicatonInfo.getPassword());
			} else {
				httpConnectRequest.setUser(restCommunicatonInfo.getUsername());
			}
		}
	}

	/**
	 *		POSTメソッドを設定する.
	 *
	 *	@param httpConnectRequest HttpConnectRequest
	 *	@param params リクエストマップ
	 */
	private void setPostMethod(HttpConnectRequest httpConnectRequest, Map<String, Object> params) {

		// The request headers are set to a new map holding only the form content type.
		Map<String, String> header = new HashMap<String, String>();

		header.put("Content-Type", "application/x-www-form-urlencoded");
		httpConnectRequest.setHeader(header);

		Map<String, String> reqMap = new HashMap<String, String>();

		for (String key : params.keySet()) {
			// Each value is cast to String, so values must be Strings or null; any other type
			// throws ClassCastException before the request is sent.
			reqMap.put(key, (String) params.get(key));
		}

		httpConnectRequest.setBody(new KeyValueRequestBody(reqMap));
	}

	/**
	 *		プロキシを設定する.
	 *
	 *	@param httpConnectRequest HttpConnectRequest
	 *	@param restCommunicatonInfo RestCommunicationInfo
	 */
	private void setProxy(HttpConnectRequest httpConnectRequest, RestCommunicationInfo restCommunicatonInfo) {
		// host設定有りか？
		if (restCommunicatonInfo.getProxyHost() == null || "".equals(restCommunicatonInfo.getProxyHost())) {
			// With no proxy host, port, proxy credentials, NTLM and Kerberos settings are all
			// skipped.
			return; // 無いときはプロキシなし
		}

		// port設定有り、かつ、数値化できるか？
		int port = -1;
		try {
			// For example, "8080" sets host:8080. "-1" returns with no proxy and no log entry.
			// "abc" or null throws NumberFormatException, which is logged, and no proxy is set.
			port = Integer.parseInt(restCommunicatonInfo.getProxyPort());
			if (port < 0) {
				return; // 無いときはプロキシなし
			}
			// httpConnectRequestに設定
			httpConnectRequest.setProxyHostPort(restCommunicatonInfo.getProxyHost(), port);
		} catch (Exception e) {
			logger.error("fail parse proxy port.", e);
			return; // 無いときはプロキシなし
		}

		// proxyUser設定有りか？
		if (restCommunicatonInfo.getProxyUser() != null && !"".equals(restCommunicatonInfo.getProxyUser())) {
			// proxyPassword設定有りか？
			if (restCommunicatonInfo.getProxyPassword() != null && !"".equals(restCommunicatonInfo.getProxyPassword())) {
				// Proxy credentials are applied only after a valid host and port, and follow the
				// same rule as setCredentials: a non-empty password is paired with the user,
				// otherwise only the user is set.
				httpConnectRequest.setProxyUserPass(restCommunicatonInfo.getProxyUser(), restCommunicatonInfo.getProxyPassword());
			} else {
				httpConnectRequest.setProxyUser(restCommunicatonInfo.getProxyUser());
			}
		}

		// それ以外はNTLM、Kerberos用の設定
		// proxyNtlmDomainの設定
		if (restCommunicatonInfo.getProxyNtlmDomain() != null && !"".equals(restCommunicatonInfo.getProxyNtlmDomain())) {
			// The NTLM domain and the Kerberos config are each set on their own when non-empty.
			httpConnectRequest.setProxyNtlmDomain(restCommunicatonInfo.getProxyNtlmDomain());
		}
		// proxyKerberos系の設定
		if (restCommunicatonInfo.getProxyKrb5Conf() != null && !"".equals(restCommunicatonInfo.getProxyKrb5Conf())) {
			httpConnectRequest.setProxyKrb5Conf(restCommunicatonInfo.getProxyKrb5Conf());
		}
		if (restCommunicatonInfo.getProxyKrb5Kdc() != null && !"".equals(restCommunicatonInfo.getProxyKrb5Kdc())) {
			if (restCommunicatonInfo.getProxyKrb5Realm() != null && !"".equals(restCommunicatonInfo.getProxyKrb5Realm())) {
				// The realm and KDC are set only as a pair, so a KDC without a realm, or a realm
				// without a KDC, is ignored.
				httpConnectRequest.setProxyKrb5RealmAndKdc(restCommunicatonInfo.getProxyKrb5Realm(), restCommunicatonInfo.getProxyKrb5Kdc());
			}

		}
	}

	/**
	 * 		タイムアウトを設定する.
	 *
	 *	@param httpConnectRequest HttpConnectRequest
	 *	@param restCommunicatonInfo RestCommunicationInfo
	 */
	private void setTimeout(HttpConnectRequest httpConnectRequest, RestCommunicationInfo restCommunicatonInfo) {
		// Holds the connection timeout first and is then reused for the socket timeout.
		int timeout = -1;

		// connectionTimeout設定有りか？
		if (restCommunicatonInfo.getConnectionTimeout() != null && !"".equals(restCommunicatonInfo.getConnectionTimeout())) {
			try {
				// A value that does not parse is logged and skipped, a negative value is skipped,
				// and 0 is passed on as given. Each timeout is handled on its own.
				timeout = Integer.parseInt(restCommunicatonInfo.getConnectionTimeout());
				if (timeout >= 0) {
					httpConnectRequest.setConnectionTimeout(timeout );
				}
			} catch (Exception e) {
				// 何もしない
				logger.error("fail parse connection timeout.", e);
			}
		}

		// socketTimeout設定有りか？
		if (restCommunicatonInfo.getSocketTimeout() != null && !"".equals(restCommunicatonInfo.getSocketTimeout())) {
			try {
				// A failure here leaves any connection timeout already set in place.
				timeout = Integer.parseInt(restCommunicatonInfo.getSocketTimeout());
				if (timeout >= 0) {
					httpConnectRequest.setSocketTimeout(timeout);
				}
			} catch (Exception e) {
				// 何もしない
				logger.error("fail parse socket timeout.", e);
			}
		}
	}

	/**
	 * 		Check Connection Method
	 *
	 *	@param urlStr API URL
	 *	@param restCommunicationInfo RestCommunicationInfo格納
	 *	@return String
	 *	@throws SdkActivationException Communication Exception
	 */
	public String connectcheck(String urlStr, RestCommunicationInfo restCommunicationInfo) throws SdkActivationException {
		// Does a GET and returns the whole reply body as text.
		logger.info("## SdkActivationHttpManager.connectcheck() start");
		if (logger.isDebugEnabled()) {
			logger.debug("<<<REQUEST START>>>");
			logger.debug("URL:" + urlStr);
			logger.debug("RestCommunicationInfo:" + restCommunicationInfo.toString());
			logger.debug("<<<REQUEST END>>>");
		}

		InputStream httpEntity = null;
		StringBuffer bodyStrBuffer = new StringBuffer();
		BufferedReader in = null;

		try {

			// Create & Execute HttpClient
			httpEntity = executeGet(urlStr, restCommunicationInfo);

			if (logger.isDebugEnabled()) {
				logger.debug("<<<RESPONSE START>>>");
			}

			try {
				// Get HTTP GET method response body
				in = new BufferedReader(new InputStreamReader(httpEntity));
				String temp;
				// Every line read gets CRLF appended whatever its original ending, so "a\nb"
				// becomes "a\r\nb\r\n". The reader uses the platform default charset.
				while((temp = in.readLine()) != null) {
					bodyStrBuffer.append(temp);
					bodyStrBuffer.append(LINE_SEPARATOR);
				}
			} catch (Exception e) {
				logger.error("fail load body of connectcheck.", e);
				// Only read failures are wrapped as ERROR_READ_RESPONSE; exceptions from
				// executeGet propagate as thrown, after the finally block runs.
				throw new SdkActivationException(SdkActivationErrorCause.ERROR_READ_RESPONSE, "failed to load the body.", e);
			}

			if (logger.isDebugEnabled()) {
				logger.debug(bodyStrBuffer.toString());
				logger.debug("<<<RESPONSE END>>>");
			}
		} finally {
			// If executeGet threw, both references are still null and close ignores them.
			close(httpEntity);
			close(in);
			logger.info("## SdkActivationHttpManager.connectcheck() end");
		}

		//結果をメソッドの呼び出し元に返します。
		return bodyStrBuffer.toString();
	}

	/**
	 * エントリのファイルダウンロードを行う.
	 *
	 *	@param urlStr URL
	 *	@param inputPath 出力ファイル
	 *	@param restCommunicationInfo RestCommunicationInfo格納
	 *	@return 0   : 成功の場合
	 *	@throws SdkActivationException Communication Exception
	 */
	public int download(String urlStr, String inputPath, RestCommunicationInfo restCommunicationInfo) throws SdkActivationException {
		// Does a GET and copies the reply body to the file at inputPath.
		logger.info("## SdkActivationHttpManager.download() start");
		if (logger.isDebugEnabled()) {
			logger.debug("<<<REQUEST START>>>");
			logger.debug("URL:" + urlStr);
			logger.debug("FileName:" + inputPath);
			logger.debug("RestCommunicationInfo:" + restCommunicationInfo.toString());
			logger.debug("<<<REQUEST END>>>");
		}

		// Stores the URL into the caller's RestCommunicationInfo before the request, a change the
		// caller can see afterwards.
		restCommunicationInfo.setUrl(urlStr);
		InputStream httpEntity = null;
		File writefile = null;
		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedOutputStream = null;

		try {

			// Create & Execute HttpClient
			httpEntity = executeGet(urlStr, restCommunicationInfo);

			if (logger.isDebugEnabled()) {
				logger.debug("<<<RESPONSE START>>>");
			}

			try {
				// 書き込みファイル
				writefile = new File(inputPath);

				//ソースストリーム
				bufferedInputStream = new BufferedInputStream(httpEntity);

				//書き込みストリーム
				bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(writefile));

				//書き込み処理
				int count = 0;
				byte[] bt = new byte[1024];
				// Copies in chunks of at most 1024 bytes, writing only the count that read
				// returned, so a short final read adds no stale bytes.
				while((count = bufferedInputStream.read(bt)) != -1){
		            bufferedOutputStream.write(bt, 0, count);
		        }
				// Flushing inside the try makes a failed final write show up as
				// ERROR_CREATE_RESPONSE_FILE and not only as a logged close error.
				bufferedOutputStream.flush();

			} catch (Exception e) {
				logger.error("fail create file from http body of download.", e);
				throw new SdkActivationException(SdkActivationErrorCause.ERROR_CREATE_RESPONSE_FILE, "failed to create file from http body.", e);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("FileName:" + inputPath);
				logger.debug("<<<RESPONSE END>>>");
			}
		} finally {
			// Success always returns 0, and every failure arrives as an exception after these
			// closes.
			close(httpEntity);
			close(bufferedInputStream);
			close(bufferedOutputStream);
			logger.info("## SdkActivationHttpManager.download() end");
		}

	    //結果をメソッドの呼び出し元に返します。
		return 0;
	}


	/**
	 * ファイル取得リクエストを発行する.
	 *
	 *	@param urlStr URL
	 *	@param req リクエストマップ
	 *	@param outputFile 出力ファイル
	 *	@param restCommunicationInfo RestCommunicationInfo格納
	 *	@return outputFileName  : 成功の場合
	 *	@throws SdkActivationException Communication Exception
	 */
	public String getfile(String urlStr, Map<String, Object> req, String outputFile, RestCommunicationInfo restCommunicationInfo) throws SdkActivationException {
		// Same as download, but sends req as a form POST and returns the given path unchanged.
		logger.info("## SdkActivationHttpManager.getfile() start");
		if (logger.isDebugEnabled()) {
			logger.debug("<<<REQUEST START>>>");
			logger.debug("URL:" + urlStr);
			// dispParameter runs only when debug is on; req is later passed to setPostMethod,
			// which casts each value to String.
			logger.debug("PARAM:" + dispParameter(req));
			logger.debug("FileName:" + outputFile);
			logger.debug("RestCommunicationInfo:" + restCommunicationInfo.toString());
			logger.debug("<<<REQUEST END>>>");
		}

		InputStream httpEntity = null;
		File writefile = null;
		BufferedInputStream bufferedInputStream = null;
		BufferedOutputStream bufferedOutputStream = null;

		try {

			// Create & Execute HttpClient
			httpEntity = executePost(urlStr, restCommunicationInfo, req);

			if (logger.isDebugEnabled()) {
				logger.debug("<<<RESPONSE START>>>");
			}

			try {
				// 書き込みファイル
				writefile = new File(outputFile);

				//ソースストリーム
				bufferedInputStream = new BufferedInputStream(httpEntity);

				//書き込みストリーム
				bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(writefile));

				//書き込み処理
				int count = 0;
				byte[] bt = new byte[1024];
				while((count = bufferedInputStream.read(bt)) != -1){
		            bufferedOutputStream.write(bt, 0, count);
		        }
				// Flushing inside the try makes a failed final write show up as
				// ERROR_CREATE_RESPONSE_FILE.
				bufferedOutputStream.flush();

			} catch (Exception e) {
				logger.error("fail create file from http body of getfile.", e);
				throw new SdkActivationException(SdkActivationErrorCause.ERROR_CREATE_RESPONSE_FILE, "failed to create file from http body.", e);
			}

			if (logger.isDebugEnabled()) {
				logger.debug("FileName:" + outputFile);
				logger.debug("<<<RESPONSE END>>>");
			}
		} finally {
			// The response stream, the buffered input and the output file are each closed even if
			// the copy failed part way.
			close(httpEntity);
			close(bufferedInputStream);
			close(bufferedOutputStream);
			logger.info("## SdkActivationHttpManager.getfile() end");
		}

	    //結果をメソッドの呼び出し元に返します。
		return outputFile;
	}


	/**
	 *	設定情報取得
	 *
	 *	@param urlStr API URL
	 *	@param req リクエストマップ値格納
	 *	@param restCommunicationInfo RestCommunicationInfo格納
	 *	@return String
	 *	@throws SdkActivationException Communication Exception
	 */
	public String getinfo(String urlStr, Map<String, Object> req, RestCommunicationInfo restCommunicationInfo) throws SdkActivationException {
		// Same as connectcheck, but sends req as a form POST; the body gets the same CRLF line
		// joining and default charset.
		logger.info("## SdkActivationHttpManager.getinfo() start");
		if (logger.isDebugEnabled()) {
			logger.debug("<<<REQUEST START>>>");
			logger.debug("URL:" + urlStr);
			logger.debug("PARAM:" + dispParameter(req));
			logger.debug("RestCommunicationInfo:" + restCommunicationInfo.toString());
			logger.debug("<<<REQUEST END>>>");
		}

		InputStream httpEntity = null;
		StringBuffer bodyStrBuffer = new StringBuffer();
		BufferedReader in = null;

		try {

			// Create & Execute HttpClient
			httpEntity = executePost(urlStr, restCommunicationInfo, req);

			if (logger.isDebugEnabled()) {
				logger.debug("<<<RESPONSE START>>>");
			}

			try {
				// Get HTTP POST method response body
				in = new BufferedReader(new InputStreamReader(httpEntity));
				String temp;
				while((temp = in.readLine()) != null) {
					bodyStrBuffer.append(temp);
					bodyStrBuffer.append(LINE_SEPARATOR);
				}
			} catch (Exception e) {
				logger.error("fail load body of getinfo.", e);
				// Read failures become ERROR_READ_RESPONSE; network and status errors come from
				// executePost unchanged.
				throw new SdkActivationException(SdkActivationErrorCause.ERROR_READ_RESPONSE, "failed to load the body.", e);
			}

			if (logger.isDebugEnabled()) {
				logger.debug(bodyStrBuffer.toString());
				logger.debug("<<<RESPONSE END>>>");
			}
		} finally {
			// Both the stream and the reader are closed whether the call succeeded or failed.
			close(httpEntity);
			close(in);
			logger.info("## SdkActivationHttpManager.getinfo() end");
		}

		//結果をメソッドの呼び出し元に返します。
		return bodyStrBuffer.toString();
	}

	/**
	 * HttpConnectLogger
	 *
	 */
	class HttpConnectLogger implements IHttpConnectLogger {

		/**
		 * An inner, non-static class, so each instance belongs to the manager that created it and
		 * forwards every call unchanged to that manager's logger.
		 */
		@Override
		public void setLevel(Object logLevel) {
			logger.setLevel(logLevel);
		}

		@Override
		public void info(String message) {
			logger.info(message);
		}

		@Override
		public boolean isDebugEnabled() {
			return logger.isDebugEnabled();
		}

		@Override
		public void error(String message, Throwable throwable) {
			logger.error(message, throwable);
		}

		@Override
		public void error(String message) {
			logger.error(message);
		}

		@Override
		public void warn(String message) {
			logger.warn(message);
		}

		@Override
		public void debug(String message) {
			logger.debug(message);
		}
	}

}
