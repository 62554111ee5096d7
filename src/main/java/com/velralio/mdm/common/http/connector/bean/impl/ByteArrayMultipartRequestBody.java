/*
 * Carries one binary payload with its file name and turns it into a multipart POST body. The
 * optional HTTP version, boundary, MIME type and part name are stored by setters and resolved only
 * inside settingProcess. There, each unset value falls back to a default: HTTP/1.1,
 * DEFAULT_MULTIPART_BOUNDARY, DEFAULT_MIME_TYPR or DEFAULT_PART_NAME. settingProcess then sets the
 * protocol version on the client parameters, builds a strict-mode MultipartEntity holding a single
 * ByteArrayBody part, and attaches it to the given HttpPost.
 */
package com.velralio.mdm.common.http.connector.bean.impl;

import com.velralio.mdm.common.http.connector.AbstractBodyEntity;
import com.velralio.mdm.common.http.connector.IHttpConnectLogger;
import com.velralio.mdm.common.http.connector.exception.HttpConnectException;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

/**
 * Byte配列MULTIPART形式ボディ情報をまとめたクラス。
 */
public class ByteArrayMultipartRequestBody extends AbstractBodyEntity {
    
    private static final String DEFAULT_MULTIPART_BOUNDARY = "Part-Boundary";
    private static final String DEFAULT_MIME_TYPR = "application/octet-stream";
    private static final String DEFAULT_PART_NAME = "file";
    
    /**
     * Marks an HTTP version component that was not set; setHttpVersion rejects it and anything
     * lower, so 0 is a valid component.
     */
    private static final int NO_SET_INT = -1;
    
    private final String fileName;
    private final byte[] data;
    private int httpMajorVersion;
    private int httpMinorVersion;
    private String multipartBoundary;
    private String mimeType;
    private String partName;
    
    /**
     * コンストラクタ。
     *
     * @param fileName 変換対象のファイル名
     * @param data 変換対象のデータ
     */
    public ByteArrayMultipartRequestBody(String fileName, 
                                         byte[] data) {
        super();
        
        if((fileName == null) || fileName.trim().isEmpty()){
            throw new IllegalArgumentException("fileName is invalid.");
        }
        // An empty array is refused, so the part always carries at least one byte.
        if(data.length == 0){
            throw new IllegalArgumentException("data is invalid.");
        }
        this.fileName = fileName;
        this.data = data;
        
        // 未設定情報のデフォルト設定
        this.httpMajorVersion = NO_SET_INT;
        this.httpMinorVersion = NO_SET_INT;
    }
    
    public String getFileName() {
        return this.fileName;
    }

    public byte[] getData() {
        return this.data;
    }

    public int getHttpMajorVersion() {
        return this.httpMajorVersion;
    }

    public int getHttpMinorVersion() {
        return this.httpMinorVersion;
    }

    public String getMultipartBoundary() {
        return this.multipartBoundary;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public String getPartName() {
        return this.partName;
    }
    
    /**
     * Both components are checked before either is stored, so they are always set together;
     * setHttpVersion(1, 0) later yields HTTP/1.0 in settingProcess, while (1, -1) throws and
     * changes nothing.
     */
    public void setHttpVersion(int httpMajorVersion, int httpMinorVersion) {
        if(httpMajorVersion <= NO_SET_INT){
            throw new IllegalArgumentException("httpMajorVersion is invalid.");
        }
        if(httpMinorVersion <= NO_SET_INT){
            throw new IllegalArgumentException("httpMinorVersion is invalid.");
        }
        this.httpMajorVersion = httpMajorVersion;
        this.httpMinorVersion = httpMinorVersion;
    }
    
    public void setMultipartBoundary(String multipartBoundary) {
        if((multipartBoundary == null) || multipartBoundary.trim().isEmpty()){
            throw new IllegalArgumentException("multipartBoundary is invalid.");
        }
        this.multipartBoundary = multipartBoundary;
    }
    
    public void setMimeType(String mimeType) {
        if((mimeType == null) || mimeType.trim().isEmpty()){
            throw new IllegalArgumentException("mimeType is invalid.");
        }
        this.mimeType = mimeType;
    }
    
    public void setPartName(String partName) {
        if((partName == null) || partName.trim().isEmpty()){
            throw new IllegalArgumentException("partName is invalid.");
        }
        this.partName = partName;
    }
    
    @Override
    public String toString(){
        // Shows the byte count rather than the bytes themselves, keeping the string short for
        // large payloads.
        StringBuffer sb = new StringBuffer();
        
        sb.append("{" + "fileName=" + this.fileName);
        sb.append(", " + "data(size)=" + this.data.length);
        sb.append(", " + "httpMajorVersion=" + this.httpMajorVersion);
        sb.append(", " + "httpMinorVersion=" + this.httpMinorVersion);
        sb.append(", " + "multipartBoundary=" + this.multipartBoundary);
        sb.append(", " + "mimeType=" + this.mimeType);
        sb.append(", " + "partName=" + this.partName);
        sb.append("}");
        
        return sb.toString();
    }
    
    /**
     * BodyPartsの設定処理を行う。
     * 
     * @param httpClient HttpClientオブジェクト
     * @param http HttpPostオブジェクト
     * @param logger ロガー
     * @throws Exception 予期せぬエラー発生時
     */
    @Override
    protected void settingProcess(DefaultHttpClient httpClient, HttpPost http, IHttpConnectLogger logger) throws Exception {
        
        // パラメータチェック
        if((httpClient == null) ||
           (http == null) ||
           (logger == null)){
            // Null arguments are reported as HttpConnectException with ERROR_OTHER rather than as
            // IllegalArgumentException.
            throw new HttpConnectException(HttpConnectException.ErrorCause.ERROR_OTHER, "parameter is null.");
        }
        
        // BEGIN
        if(logger.isDebugEnabled()){
            logger.debug("  start setBodyByteArrayMultipartEntity method.");
        }
        
        // [パラメータ取得]
        if(logger.isDebugEnabled()){
            logger.debug("    get ByteArrayMultipartEntity.");
            logger.debug("      FileName          : " + 
                            this.fileName);
            logger.debug("      Data(size)        : " + 
                            this.data.length);
            logger.debug("      HttpMajorVersion  : " + 
                            this.httpMajorVersion);
            logger.debug("      HttpMinorVersion  : " + 
                            this.httpMinorVersion);
            logger.debug("      MultipartBoundary : " + 
                            this.multipartBoundary);
            logger.debug("      MimeType          : " + 
                            this.mimeType);
            logger.debug("      PartName          : " + 
                            this.partName);
        }
        
        // [httpバージョン]
        HttpVersion protocolVersion;
        // Both components must differ from NO_SET_INT; since setHttpVersion assigns them together,
        // in practice they are either both set or both still at their defaults.
        if((this.httpMajorVersion != NO_SET_INT) &&
           (this.httpMinorVersion != NO_SET_INT)){
            // 設定値を反映
            protocolVersion = new HttpVersion(this.httpMajorVersion, 
                                              this.httpMinorVersion);
        }else{
            // HTTP1.1設定
            protocolVersion = HttpVersion.HTTP_1_1;
        }
        // The version is applied to the client's parameters rather than to the HttpPost itself.
        httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, protocolVersion);
        if(logger.isDebugEnabled()){
            logger.debug("    protocol vertion : " + protocolVersion);
        }
        
        // [multipartBoundary]
        String multipartBoundary;
        // Only null triggers the default; the setter rejects blank strings, so a non-null value
        // here is always one the caller supplied.
        if(this.multipartBoundary != null){
            // 設定値を反映
            multipartBoundary = this.multipartBoundary;
        }else{
            // デフォルト設定
            multipartBoundary = DEFAULT_MULTIPART_BOUNDARY;
        }
        if(logger.isDebugEnabled()){
            logger.debug("    multipart boundary : " + multipartBoundary);
        }
        
        // ボディ作成
        MultipartEntity entity = 
            new MultipartEntity(HttpMultipartMode.STRICT, 
                                multipartBoundary, 
                                null);
        
        // [partName]
        String PartName;
        if(this.partName != null){
            // 設定値を反映
            PartName = this.partName;
        }else{
            // デフォルト設定
            PartName = DEFAULT_PART_NAME;
        }
        if(logger.isDebugEnabled()){
            logger.debug("    part name : " + PartName);
        }
        
        // [mimeType]
        String mimeType;
        if(this.mimeType != null){
            // 設定値を反映
            mimeType = this.mimeType;
        }else{
            // デフォルト設定
            mimeType = DEFAULT_MIME_TYPR;
        }
        
        // ボディにバイナリデータ追加
        ByteArrayBody body = 
            new ByteArrayBody(this.data, 
                              mimeType, 
                              this.fileName);
        if(logger.isDebugEnabled()){
            logger.debug("    mime type : " + mimeType);
        }
        // The single part is added under the resolved name, which is DEFAULT_PART_NAME unless
        // setPartName was called.
        entity.addPart(PartName, body);
        
        // http設定
        http.setEntity(entity);
        
        // END
        if(logger.isDebugEnabled()){
            logger.debug("  end setBodyByteArrayMultipartEntity method.");
        }
    }
}
