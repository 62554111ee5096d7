/*
 * Bundles one HTTP response: status code, message, header map and an optional body kept as a
 * string, a byte array or a file. The body type tells which body field a reader should use. It is
 * set by the four-argument constructor or by either binary setter, and the last of these calls
 * decides it. Retry-After stays -1 until it is set.
 */
package jp.co.velralio.advop.cheetahlog;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * HTTPのレスポンスをまとめるクラス
 */
public class Response {

    /**
     * Tells which of the three body fields holds the body, so readers should check it before
     * calling a body getter.
     */
    public enum BodyType
    {
        NOT_SET,                 //設定されていない(noneと同じ意味)
        TYPE_STRING_MEMORY,      //文字列データ(メモリ)
        TYPE_BINARY_MEMORY,      //バイナリデータ(メモリ)
        TYPE_BINARY_FILE         //バイナリデータ(ファイル)
    }

    private int responseCode;
    private String responseMessage;
    private Map<String /*Header Key*/, List<String> /*Header Value*/> responseHeaders;

    /**
     * Stays NOT_SET when the three-argument constructor is used and no binary setter is called
     * afterwards.
     */
    private BodyType bodyType = BodyType.NOT_SET;
    //BodyTypeが::TYPE_STRING_MEMORY
    private String bodyStr;
    //BodyTypeが::TYPE_BINARY_MEMORY
    private byte[] bodyBinaryMemory;
    //BodyTypeが::TYPE_BINARY_FILE
    private File bodyBinaryFile;

    //RetryAfter (未設定時は-1)
    private int retryAfter = -1;

    /**
     * No body is stored here, so getResponseBody returns null and the body type remains NOT_SET.
     */
    public Response(int responseCode, String responseMessage,
                    Map<String, List<String>> responseHeaders) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseHeaders = responseHeaders;
    }

    public Response(int responseCode, String responseMessage,
                    Map<String, List<String>> responseHeaders,
                    String body) {
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.responseHeaders = responseHeaders;
        this.bodyStr = body;

        this.bodyType = BodyType.TYPE_STRING_MEMORY;
    }

    /**
     * レスポンスコード取得
     *
     * @return int レスポンスコード
     */
    public int getResponseCode() {
        return responseCode;
    }

    /**
     * レスポンスメッセージ取得
     *
     * @return String レスポンスメッセージ
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * ヘッダーセット取得
     *
     * @return Map<String, List<String>> ヘッダーセット
     */
    public Map<String, List<String>> getResponseHeaders() {
        return responseHeaders;
    }

    public BodyType getBodyType() { return bodyType; }
    /**
     * ボディ取得(String)
     *
     * @return String ボディ
     */
    public String getResponseBody() {
        return bodyStr;
    }

    /**
     * バイナリデータ取得
     * @return byte[]    バイナリデータ
     */
    public byte[] getBinaryMemoryBody() {
        return this.bodyBinaryMemory;
    }

    /**
     * ボディファイル取得
     * @return File ファイル ※設定されていなければnull
     */
    public File getBinaryFileBody() {
        return bodyBinaryFile;
    }

    /**
     * バイナリファイルセット
     * @param  data    バイナリファイル
     */
    public void setBinaryFileBody(File data) {
        this.bodyBinaryFile = data;

        // The type switches to file, but a string or byte body set earlier is kept, so only the
        // type shows which body is current.
        this.bodyType = BodyType.TYPE_BINARY_FILE;
    }

    /**
     * バイナリデータセット
     * @param  data    バイナリデータ
     */
    public void setBinaryMemoryBody(byte[] data) {
        this.bodyBinaryMemory = data;

        this.bodyType = BodyType.TYPE_BINARY_MEMORY;
    }

    /**
     * RetryAfterヘッダー時間セット
     * @param value RetryAfterヘッダー時間
     */
    public void setRetryAfter(int value) {
        this.retryAfter = value;
    }

    /**
     * RetryAfterヘッダー時間取得
     * @return int RetryAfterヘッダー時間 ※未設定時は-1
     */
    public int getRetryAfter() {
        return this.retryAfter;
    }

    /**
     * Content-Typeヘッダー取得
     * @return List<String> Content-Typeヘッダー ※存在しなければnull
     */
    public List<String> getContentType() {
        // Returns null both when there are no headers and when the map has no Content-Type entry.
        if(responseHeaders == null) return null;
        // Looks up the exact key Content-Type; whether other spellings of the header match depends
        // on the map that was passed in.
        return responseHeaders.get("Content-Type");
    }
}
