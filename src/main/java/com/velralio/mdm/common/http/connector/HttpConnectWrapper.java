/*
 * Sends a single GET or POST through Apache HttpClient 4 and returns the status, the merged
 * headers and the still-unread body stream. Each call to get or post builds a fresh
 * DefaultHttpClient in createHttpClient from the request's URL, target credentials, proxy,
 * timeouts and retry settings. It then executes the request and converts the result in
 * setResponse. Any failure is logged and rethrown as an HttpConnectException whose ErrorCause
 * names the kind of failure, and only then is the client's connection manager shut down. After a
 * success the client is left running, so the returned stream stays readable. The logger is the
 * only instance state and is fixed at construction.
 */
package com.velralio.mdm.common.http.connector;

import com.velralio.mdm.common.http.connector.bean.HttpConnectRequest;
import com.velralio.mdm.common.http.connector.bean.HttpConnectResponse;
import com.velralio.mdm.common.http.connector.exception.HttpConnectException;
import com.velralio.mdm.common.http.connector.exception.HttpConnectException.ErrorCause;
import com.velralio.mdm.common.http.connector.inner.HttpConnectLoggerNull;

import java.io.IOException;
import java.io.InputStream;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.AuthPolicy;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public class HttpConnectWrapper {

    /**
     * These defaults are used by createHttpClient only when the URL carries no explicit port;
     * which one applies depends on the scheme being exactly "https".
     */
    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;

    private static final String HTTPS_SCHEME = "https";

    private static final String CART_FILE = "install.bks";
    
    /**
     * Never null after construction, so every method calls it without a check; it is shared by all
     * requests made through this instance.
     */
    private IHttpConnectLogger logger;

    public HttpConnectWrapper() {
        // Delegates with null so that the HttpConnectLoggerNull fallback below applies.
        this(null);
    }

    public HttpConnectWrapper(IHttpConnectLogger log) {
        if (log == null) {
            this.logger = new HttpConnectLoggerNull();
        } else {
            this.logger = log;
        }
    }


    public HttpConnectResponse get(HttpConnectRequest inHttpConnectRequest) throws HttpConnectException {

        HttpConnectResponse out = null;
        HttpResponse resp = null;

        if (logger.isDebugEnabled()) {
            logger.debug("start get method.");
        }

        // This check sits outside the try, so the IllegalArgumentException reaches the caller
        // unchanged instead of being logged and wrapped as ERROR_OTHER.
        if (inHttpConnectRequest == null) {
            throw new IllegalArgumentException("HttpConnectRequest is invalid.");
        }

        // Only post applies a body, so a GET request carrying one is refused instead of being sent
        // without it.
        if (inHttpConnectRequest.getBody() != null) {
            throw new IllegalArgumentException("GET method does not process body.");
        }

        DefaultHttpClient client = null;
        try {
            client = createHttpClient(inHttpConnectRequest);

            HttpGet get = new HttpGet(inHttpConnectRequest.getUrl());

            if (inHttpConnectRequest.getHeader() != null) {
                // addHeader appends rather than replaces; because the map holds one value per key,
                // each key produces exactly one header line.
                for (Map.Entry<String, String> e : inHttpConnectRequest.getHeader().entrySet()) {
                    get.addHeader(e.getKey(), e.getValue());
                    if (logger.isDebugEnabled()) {
                        logger.debug("  add header.");
                        logger.debug("    key : " + e.getKey());
                        logger.debug("    value : " + e.getValue());
                    }
                }
            }

            // Blocks until the response head arrives. The timeouts and retries configured in
            // createHttpClient apply here, and network errors surface as the IOException subtypes
            // caught below.
            resp = client.execute(get);

            // setResponse always returns a new object, so from here on out is non-null and the
            // finally block leaves the client open for the body stream.
            out = setResponse(resp);

        } catch (HttpConnectException e) {
            // Rethrown unchanged so that a cause already chosen deeper down, such as
            // ERROR_RESPONSE from setResponse, is not replaced by the generic Exception branch.
            logger.error(e.getMessage(), e);
            throw e;
            
        } catch (UnknownHostException e) {
            // The IOException subclasses caught from here on must stay ahead of the IOException
            // catch; Java rejects a subclass catch placed after its superclass.
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_UNKNOWN_HOST,
                    "Exception generating at HttpConnectWrapper#get.", e);
            
        } catch (NoRouteToHostException e) {
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_NO_ROUTE_TO_HOST,
                    "Exception generating at HttpConnectWrapper#get.", e);
            
        } catch (ConnectTimeoutException e) {
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_CONNECTION_TIME_OUT,
                    "Exception generating at HttpConnectWrapper#get.", e);
            
        } catch (SocketTimeoutException e) {
            // A read timeout after connecting is reported with the same ERROR_CONNECTION_TIME_OUT
            // as a connect timeout; only the wrapped exception tells them apart.
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_CONNECTION_TIME_OUT,
                    "Exception generating at HttpConnectWrapper#get.", e);
            
        } catch (SSLException e) {
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_SSL,
                    "Exception generating at HttpConnectWrapper#get.", e);
            
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            // Any other I/O failure, such as a refused or reset connection, lands here as
            // ERROR_NETWORK_STATE.
            throw new HttpConnectException(ErrorCause.ERROR_NETWORK_STATE,
                    "Exception generating at HttpConnectWrapper#get.", e);
            
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_OTHER,
                    "Exception generating at HttpConnectWrapper#get.", e);
        } finally {
            // out is still null only when a branch above threw, so the connection manager is shut
            // down only on failure; on success its connection still feeds the returned stream.
            if (out == null && client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("end get method.");
        }

        return out;

    }

    /**
     * Follows the same flow as get, but allows an optional body, which is applied to the HttpPost
     * after the headers and before execution.
     */
    public HttpConnectResponse post(HttpConnectRequest inHttpConnectRequest) throws HttpConnectException {

        HttpConnectResponse out = null;
        HttpResponse resp = null;

        if (logger.isDebugEnabled()) {
            logger.debug("start post method.");
        }

        if (inHttpConnectRequest == null) {
            throw new IllegalArgumentException("HttpConnectRequest is invalid.");
        }

        DefaultHttpClient client = null;
        try {
            client = createHttpClient(inHttpConnectRequest);

            HttpPost post = new HttpPost(inHttpConnectRequest.getUrl());

            if (inHttpConnectRequest.getHeader() != null) {
                for (Map.Entry<String, String> e : inHttpConnectRequest.getHeader().entrySet()) {
                    post.addHeader(e.getKey(), e.getValue());
                    if (logger.isDebugEnabled()) {
                        logger.debug("  add header.");
                        logger.debug("    key : " + e.getKey());
                        logger.debug("    value : " + e.getValue());
                    }

                }
            }

            // The body configures the request itself through settingProcess, which also receives
            // the client and logger and runs after the headers are set. Whatever it throws goes
            // through the catch chain below; a plain Exception, for example, becomes ERROR_OTHER.
            if (inHttpConnectRequest.getBody() != null) {
                inHttpConnectRequest.getBody().settingProcess(client, post, logger);
            }

            resp = client.execute(post);

            out = setResponse(resp);

        } catch (HttpConnectException e) {
            // As in get, this catch is kept first so that causes set deeper down survive.
            logger.error(e.getMessage(), e);
            throw e;
        } catch (UnknownHostException e) {
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_UNKNOWN_HOST,
                    "Exception generating at HttpConnectWrapper#post.", e);
        } catch (NoRouteToHostException e) {
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_NO_ROUTE_TO_HOST,
                    "Exception generating at HttpConnectWrapper#post.", e);
        } catch (ConnectTimeoutException e) {
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_CONNECTION_TIME_OUT,
                    "Exception generating at HttpConnectWrapper#post.", e);
        } catch (SocketTimeoutException e) {
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_CONNECTION_TIME_OUT,
                    "Exception generating at HttpConnectWrapper#post.", e);
        } catch (SSLException e) {
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_SSL,
                    "Exception generating at HttpConnectWrapper#post.", e);
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_NETWORK_STATE,
                    "Exception generating at HttpConnectWrapper#post.", e);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new HttpConnectException(ErrorCause.ERROR_OTHER,
                    "Exception generating at HttpConnectWrapper#post.", e);
        } finally {
            // The connection manager is shut down only when no response object was built.
            if (out == null && client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("end post method.");
        }

        return out;

    }

    /**
     * Builds one unshared client per call. Each setting is applied only when the request supplies
     * it: null in a text field, or -1 in a timeout or retry count, leaves HttpClient's default.
     */
    private DefaultHttpClient createHttpClient(HttpConnectRequest inHttpConnectRequest)
            throws URISyntaxException, KeyManagementException, UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {

        if (logger.isDebugEnabled()) {
            logger.debug("  start createHttpClient method.");
            logger.debug("    get HttpConnectRequest.");
            logger.debug("      Url               : " + inHttpConnectRequest.getUrl());
            // Only whether a user and password are present is logged, never their values.
            logger.debug("      User(mask)        : " + (inHttpConnectRequest.getUser() == null ? "null" : "****"));
            logger.debug("      Pass(mask)        : " + (inHttpConnectRequest.getPass() == null ? "null" : "****"));
            logger.debug("      Header            : " + inHttpConnectRequest.getHeader());
            logger.debug("      Body              : " + inHttpConnectRequest.getBody());
            logger.debug("      ProxyHost         : " + inHttpConnectRequest.getProxyHost());
            logger.debug("      ProxyPort         : " + inHttpConnectRequest.getProxyPort());
            logger.debug("      ProxyUser         : " + inHttpConnectRequest.getProxyUser());
            logger.debug("      ProxyPass(mask)   : " + (inHttpConnectRequest.getProxyPass() == null ? "null" : "****"));
            logger.debug("      ProxyNtlmDomain   : " + inHttpConnectRequest.getProxyNtlmDomain());
            logger.debug("      ProxyKrb5Conf     : " + inHttpConnectRequest.getProxyKrb5Conf());
            logger.debug("      ProxyKrb5Realm    : " + inHttpConnectRequest.getProxyKrb5Realm());
            logger.debug("      ProxyKrb5Kdc      : " + inHttpConnectRequest.getProxyKrb5Kdc());
            logger.debug("      ConnectionTimeout : " + inHttpConnectRequest.getConnectionTimeout());
            logger.debug("      SocketTimeout     : " + inHttpConnectRequest.getSocketTimeout());
            logger.debug("      RetryCount        : " + inHttpConnectRequest.getRetryCount());
            logger.debug("      RetryInterval     : " + inHttpConnectRequest.getRetryInterval());
            logger.debug("      HostnameVerify    : " + inHttpConnectRequest.isHostnameVerify());
        }

        /*
        * DefaultHttpClientの作成
        */
        DefaultHttpClient client = new DefaultHttpClient();

        /*
        * 必要な設定を取得
        */
        CredentialsProvider cp = client.getCredentialsProvider();
        // The credentials provider and the params belong to this client, so everything set on them
        // below takes effect on the client directly.
        HttpParams httpparams = client.getParams();

        /*
        * 接続先URIの解析
        */
        URI uri = new URI(inHttpConnectRequest.getUrl());
        int port;
        if (uri.getPort() >= 0) {
            port = uri.getPort();
        } else {
            if (HTTPS_SCHEME.equals(uri.getScheme())) {
                port = DEFAULT_HTTPS_PORT;
            } else {
                port = DEFAULT_HTTP_PORT;
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("    url scheme : " + uri.getScheme());
            logger.debug("    url port : " + port);
        }

        /*
        * HTTP認証の設定
        */
        if (inHttpConnectRequest.getUser() != null) {
            Credentials credentials = new UsernamePasswordCredentials(
                    inHttpConnectRequest.getUser(), inHttpConnectRequest.getPass());
            // The target credentials are bound to this host and the derived port for any realm and
            // scheme, so they answer only challenges from that endpoint.
            cp.setCredentials(new AuthScope(uri.getHost(), port), credentials);
            if (logger.isDebugEnabled()) {
                logger.debug("    set credentials.");
                logger.debug("      host       : " + uri.getHost());
                logger.debug("      port       : " + port);
                logger.debug("      user(mask) : " + (inHttpConnectRequest.getUser() == null ? "null" : "****"));
                logger.debug("      pass(mask) : " + (inHttpConnectRequest.getPass() == null ? "null" : "****"));
            }
        }

        /*
        * プロキシに関する情報の設定
        */
        if (inHttpConnectRequest.getProxyHost() != null) {
            // プロキシ設定を適用
            HttpHost proxy = new HttpHost(inHttpConnectRequest.getProxyHost(),
                                          inHttpConnectRequest.getProxyPort());
            // This key is HttpClient's default-proxy route parameter; once it is set, every
            // request from this client is routed through the proxy.
            httpparams.setParameter("http.route.default-proxy", proxy);

            if (logger.isDebugEnabled()) {
                logger.debug("    set proxy server information.");
                logger.debug("      proxy host : " + inHttpConnectRequest.getProxyHost());
                logger.debug("      proxy port : " + inHttpConnectRequest.getProxyPort());
            }

            /*
            * 平文認証(BASIC/DIGEST)
            */
            if (inHttpConnectRequest.getProxyUser() != null) {
                // The same proxy credentials are registered under two scopes, one per scheme, so
                // the proxy may challenge with either BASIC or DIGEST; a challenge in any other
                // scheme matches neither scope.
                AuthScope scopeBasic = new AuthScope(
                        inHttpConnectRequest.getProxyHost(), inHttpConnectRequest.getProxyPort(),
                        AuthScope.ANY_REALM, AuthPolicy.BASIC);
                AuthScope scopeDigest = new AuthScope(
                        inHttpConnectRequest.getProxyHost(), inHttpConnectRequest.getProxyPort(),
                        AuthScope.ANY_REALM, AuthPolicy.DIGEST);
                Credentials cre = new UsernamePasswordCredentials(
                        inHttpConnectRequest.getProxyUser(), inHttpConnectRequest.getProxyPass());
                cp.setCredentials(scopeBasic, cre);
                cp.setCredentials(scopeDigest, cre);
                if (logger.isDebugEnabled()) {
                    logger.debug("      set proxy server authenticate information for BASIC and DIGEST.");
                    logger.debug("        user       : " + inHttpConnectRequest.getProxyUser());
                    logger.debug("        pass(mask) : " + (inHttpConnectRequest.getProxyPass() == null ? "null" : "****"));
                }

                /*
                * NTLMドメイン(ログ出力のみ)
                */
                if (inHttpConnectRequest.getProxyNtlmDomain() != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("        set proxy server authenticate information for NTLM.");
                        logger.debug("          domain : " + inHttpConnectRequest.getProxyNtlmDomain());
                    }
                }
            }
        }

        /*
        * タイムアウト、リトライの設定
        */
        if (inHttpConnectRequest.getConnectionTimeout() != -1) {
            // The value is in milliseconds, as HttpClient expects; 0 is passed through, and
            // HttpClient treats it as no limit.
            httpparams.setParameter("http.connection.timeout",
                    inHttpConnectRequest.getConnectionTimeout());
            if (logger.isDebugEnabled()) {
                logger.debug("    connection timeout : " + inHttpConnectRequest.getConnectionTimeout());
            }
        }

        if (inHttpConnectRequest.getSocketTimeout() != -1) {
            // The socket timeout bounds each wait for incoming data, not the whole exchange.
            httpparams.setParameter("http.socket.timeout",
                    inHttpConnectRequest.getSocketTimeout());
            if (logger.isDebugEnabled()) {
                logger.debug("    socket timeout : " + inHttpConnectRequest.getSocketTimeout());
            }
        }

        if (inHttpConnectRequest.getRetryCount() != -1) {
            // false stops the retry of a request that was already fully sent. With a count of 3,
            // at most three retries follow the first attempt, four tries in all.
            DefaultHttpRequestRetryHandler retryHandler = new DefaultHttpRequestRetryHandler(
                    inHttpConnectRequest.getRetryCount(), false) {

                @Override
                public boolean retryRequest(IOException exception, int executionCount, HttpContext context) {
                    // The base handler decides first, including its count limit, so the pause
                    // happens only before an attempt that will really be made.
                    boolean isRetry = super.retryRequest(exception, executionCount, context);
                    if (isRetry) {
                        try {
                            // Blocks the calling thread for the interval in milliseconds, which is
                            // read from the request at each retry rather than when the handler was
                            // built. An interval of 1000 with a count of 3 can add up to three
                            // seconds.
                            Thread.sleep(inHttpConnectRequest.getRetryInterval());
                        } catch (InterruptedException e) {
                            // 割り込み状態を復元し、リトライを中止する
                            Thread.currentThread().interrupt();
                            // Returning false lets the original IOException propagate to get or
                            // post, where it is mapped to an ErrorCause.
                            return false;
                        }
                    }
                    return isRetry;
                }
            };
            client.setHttpRequestRetryHandler(retryHandler);
            if (logger.isDebugEnabled()) {
                logger.debug("    set retry setting.");
                logger.debug("      count : " + inHttpConnectRequest.getRetryCount());
                logger.debug("      interval : " + inHttpConnectRequest.getRetryInterval());
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("  end createHttpClient method.");
        }

        return client;

    }

    /**
     * Copies the status and headers out of the HttpResponse but hands over the body as an unread
     * stream, so the returned object stays tied to the live connection.
     */
    private HttpConnectResponse setResponse(HttpResponse inHttpResponse) throws HttpConnectException {

        if (logger.isDebugEnabled()) {
            logger.debug("  start setResponse method.");
        }

        /*
        * ステータスラインを取得
        */
        String statusLine = inHttpResponse.getStatusLine().toString();
        // statusLine holds the whole line, for example "HTTP/1.1 404 Not Found", while statusCode
        // below holds just 404.
        if (logger.isDebugEnabled()) {
            logger.debug("    status line : " + statusLine);
        }

        /*
        * レスポンスコード取得
        */
        int statusCode = inHttpResponse.getStatusLine().getStatusCode();
        if (logger.isDebugEnabled()) {
            logger.debug("    status code : " + statusCode);
        }

        /*
        * ヘッダー取得
        */
        Map<String, String> header = null;
        // header stays null only when no header array is returned; an empty array yields an empty
        // map.
        if (inHttpResponse.getAllHeaders() != null) {
            header = new HashMap<String, String>();
            if (logger.isDebugEnabled()) {
                logger.debug("    get header.");
            }
            for (Header h : inHttpResponse.getAllHeaders()) {
                // Repeated names merge into one comma-separated value in arrival order, so
                // "Set-Cookie: a=1" then "Set-Cookie: b=2" gives "a=1, b=2". The map is
                // case-sensitive, so "Content-Type" and "content-type" stay separate keys.
                String prev = header.get(h.getName());
                header.put(h.getName(), prev == null ? h.getValue() : prev + ", " + h.getValue());
                if (logger.isDebugEnabled()) {
                    logger.debug("      " + h.getName() + ": " + h.getValue());
                }
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("    no headers.");
            }
        }

        /*
        * ボディ設定
        */
        InputStream inputStream = null;
        // The entity is null for responses without a body, such as 204; the stream in the result
        // is then null.
        HttpEntity etc = inHttpResponse.getEntity();
        if (etc != null) {
            try {
                inputStream = etc.getContent();
            } catch (IOException e) {
                // A failure to open the stream becomes ERROR_RESPONSE; get and post rethrow it
                // unchanged and then shut the client down.
                throw new HttpConnectException(ErrorCause.ERROR_RESPONSE,
                        "Exception generating at HttpConnectWrapper#setResponse.", e);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("    body : input stream is effective.");
            }
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug("    body : input stream is null.");
            }
        }

        if (logger.isDebugEnabled()) {
            logger.debug("  end setResponse method.");
        }

        /*
        * HttpConnectResponseオブジェクトの作成
        */
        return new HttpConnectResponse(statusLine, statusCode, header, inputStream);

    }
}
