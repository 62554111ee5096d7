/*
 * Sends access-log entries as JSON in an HTTPS POST to a fixed resource path on a configured host
 * and port. Host, port and timeouts are fixed at construction, given directly or taken from system
 * properties whose fallbacks depend on a lazily cached debug flag. writeAccessLog(Log) asks the
 * log for its LogFormat and passes it on to writeAccessLog(LogFormat). That method serializes it
 * with Gson, streams the UTF-8 body, and wraps status, message, headers and Retry-After into a
 * Response. The debug flag is one static value shared by all instances.
 */
package jp.co.velralio.advop.cheetahlog;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class CheetahLogClient {

    /**
     * Fixed path placed after host and port; every POST from this class goes to it.
     */
    static final String RESOURCE_PATH = "/rws/log/panellog/devicelog/accesslog.json";


    private final String mHost;
    private final int mPort;
    private final int connectTimeout;
    private final int readTimeout;
    /**
     * Null until isDebugMode first runs, then holds the cached result for the JVM's lifetime.
     */
    private static Boolean sIsDebugMode;

    static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    /**
     * Debug mode is on unless the java.runtime.name property equals "Android Runtime", so any
     * other runtime name, or a missing one, gives true.
     */
    private static final boolean isDebugMode() {
        if(sIsDebugMode == null) {
            Properties prop = System.getProperties();
            boolean value;
            if( "Android Runtime".equals(prop.get("java.runtime.name")) ) {
                value = false;
            }
            else {
                value = true;
            }
            sIsDebugMode = new Boolean(value);
        }
        return sIsDebugMode.booleanValue();
    }

    /**
     * The cheetahlog.host system property wins when set; only its fallback depends on debug mode.
     */
    static final String getDefaultHost() {
        if (isDebugMode()) {
            return System.getProperty("cheetahlog.host", "10.60.98.25");
        }
        else {
            return System.getProperty("cheetahlog.host", "gw.machine.address");
        }
    }

    /**
     * Integer.getInteger falls back to the default when cheetahlog.port is missing or not a valid
     * integer.
     */
    static final int getDefaultPort() {
        return Integer.getInteger("cheetahlog.port", 54443);
    }

    public CheetahLogClient() {
        // Timeouts are in milliseconds: one second to connect, three to read.
        this(getDefaultHost(), getDefaultPort(), 1000, 3000);
    }


    public CheetahLogClient(String host, int port, int connectTimeout, int readTimeout) {
        // Only host is checked; a negative timeout passes here and makes setConnectTimeout or
        // setReadTimeout throw IllegalArgumentException once writeAccessLog runs.
        if (host == null) {
            throw new NullPointerException("host is null.");
        }

        this.mHost = host;
        this.mPort = port;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;

    }

    public Response writeAccessLog(LogFormat logFormat)
        throws IOException, KeyManagementException, NoSuchAlgorithmException {


        PrintWriter w = null;
        HttpsURLConnection con = null;

        try {
            Gson gson = new Gson();
            System.out.println(gson.toJson(logFormat));
            String json = gson.toJson(logFormat);

            URL url = new URL("https", mHost, mPort, RESOURCE_PATH);
            con = (HttpsURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setConnectTimeout(connectTimeout);
            con.setReadTimeout(readTimeout);
            con.setDoOutput(true);
            // The length must count UTF-8 bytes, not chars: a body holding one "é" is one char but
            // two bytes, and a wrong length would make the write fail.
            con.setFixedLengthStreamingMode(json.getBytes("UTF-8").length);

            con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            con.setRequestProperty("X-SS-Authorization", "YOUR_AUTHORIZATION_TOKEN");

            ignoreValidateCertification(con);

            w = new PrintWriter(new OutputStreamWriter(con.getOutputStream(), "UTF-8"));
            w.print(json);
            w.close();

            con.connect();

            // Returns the status of the reply, which goes with the message and headers into the
            // Response unchanged.
            int code = con.getResponseCode();
            String message = con.getResponseMessage();
            Map<String, List<String>> headers = con.getHeaderFields();
            String bodyText = "";
            if (isDebugMode()) {
                System.out.println("response code=" + code);
                System.out.println("response message=" + message);
                System.out.println("response headers=" + headers);
                System.out.println("response body=" + bodyText);
            }

            Response response = new Response(code, message, headers, bodyText);
            // -1 stands for an absent or non-numeric Retry-After header.
            response.setRetryAfter(con.getHeaderFieldInt("Retry-After", -1));
            return response;

        }
        finally {
            // Covers an exception that skipped the close above; closing an already closed
            // PrintWriter again has no effect.
            if (w != null) {
                w.close();
            }
            if (con != null) {
                con.disconnect();
            }
        }

    }

    public Response writeAccessLog(Log log)
        throws IOException, KeyManagementException, NoSuchAlgorithmException {

        // Delegates; the Log subclass decides which LogFormat gets sent.
        LogFormat logFormat = log.getAccessLogFormat();
        return writeAccessLog(logFormat);
        
    }

    private void ignoreValidateCertification(HttpsURLConnection con)
        throws NoSuchAlgorithmException, KeyManagementException {
        KeyManager[] keyManagers = null;
        TrustManager[] trustManagers = new TrustManager[] { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType)
                throws CertificateException {
            }
        } };

        SSLContext sc = SSLContext.getInstance("SSL");
        sc.init(keyManagers, trustManagers, new SecureRandom());
        con.setSSLSocketFactory(sc.getSocketFactory());
        con.setHostnameVerifier(DO_NOT_VERIFY);
    }


}
