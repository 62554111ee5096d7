/*
 * Wraps a String-to-String map and, in settingProcess, writes it into the given HttpPost as a
 * URL-encoded form body. Each map entry becomes one name-value pair in the map's iteration order,
 * and the list is encoded as UTF-8, so {"a":"1","b":"x y"} becomes a=1&b=x+y.
 */
package com.velralio.mdm.common.http.connector.bean.impl;

import com.velralio.mdm.common.http.connector.AbstractBodyEntity;
import com.velralio.mdm.common.http.connector.IHttpConnectLogger;
import com.velralio.mdm.common.http.connector.exception.HttpConnectException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * KEY-VALUE形式ボディ情報をまとめたクラス。
 */
public class KeyValueRequestBody extends AbstractBodyEntity{
    
    private final Map<String, String> keyValuePairMap;
    
    /**
     * コンストラクタ。
     *
     * @param keyValuePairMap 変換対象のKEY-VALUEマップ
     */
    public KeyValueRequestBody(Map<String, String> keyValuePairMap) {
        super();
        
        // The map is stored as given, without validation or copying, so later changes by the
        // caller appear in the encoded body.
        this.keyValuePairMap = keyValuePairMap;
    }
    
    public Map<String, String> getKeyValuePairMap(){
        return this.keyValuePairMap;
    }
    
    @Override
    public String toString(){
        return this.keyValuePairMap.toString();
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
            throw new HttpConnectException(HttpConnectException.ErrorCause.ERROR_OTHER, "parameter is null.");
        }
        
        // BEGIN
        if(logger.isDebugEnabled()){
            logger.debug("  start setBodyKeyValueEntity method.");
        }

        // [パラメータ取得]
        if(logger.isDebugEnabled()){
            logger.debug("    get KeyValueEntity.");
            // Logs the whole map, values included, when debug is on.
            logger.debug("      map : " + this.keyValuePairMap);
        }
        
        // KEY-VALUEリスト作成
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        
        // KEY-VALUE設定
        for(Map.Entry<String, String> e: this.keyValuePairMap.entrySet()){
            params.add(new BasicNameValuePair(e.getKey(), e.getValue()));
            if(logger.isDebugEnabled()){
                logger.debug("    add body.");
                logger.debug("      key : " + e.getKey());
                logger.debug("      value : " + e.getValue());
            }
        }
        
        // ボディにKEY-VALUE設定
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
        
        // http設定
        http.setEntity(entity);
        
        // END
        if(logger.isDebugEnabled()){
            logger.debug("  end setBodyKeyValueEntity method.");
        }
    }
}
