/*
 * Immutable result of one HTTP exchange: status line, status code, header map and body stream, all
 * fixed in the constructor and handed out by the getters.
 */
package com.velralio.mdm.common.http.connector.bean;

import java.io.InputStream;
import java.util.Map;

/**
 * httpsサーバーからの応答情報をまとめたクラス。
 */
public class HttpConnectResponse {
    
    private final String statusLine;
    private final int statusCode;
    private final Map<String, String> header;
    /**
     * An InputStream can be read through only once, so a caller that needs the body twice must
     * buffer it.
     */
    private final InputStream body;
    
    /**
     * コンストラクタ。
     *
     * @param statusLine ステータスライン
     * @param statusCode ステータスコード
     * @param header レスポンスヘッダー
     * @param body レスポンスボディ
     */
    public HttpConnectResponse(String statusLine, int statusCode, Map<String, String> header, InputStream body) {
        super();
        
        this.statusLine = statusLine;
        this.statusCode = statusCode;
        this.header = header;
        this.body = body;
    }

    public String getStatusLine() {
        return this.statusLine;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public Map<String, String> getHeader() {
        return this.header;
    }

    public InputStream getBody() {
        return this.body;
    }
}
