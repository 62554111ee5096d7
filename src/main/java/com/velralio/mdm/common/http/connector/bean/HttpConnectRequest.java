/*
 * Holds the settings for one HTTP request: target URL, optional basic credentials, headers, a body
 * entity, proxy host and credentials with NTLM or Kerberos details, timeouts, retry policy and a
 * hostname-verification flag. Callers build it with the URL and then call only the setters they
 * need. Each validating setter checks every argument and throws IllegalArgumentException before
 * changing any field, so a rejected call leaves the object as it was. Numeric settings start at
 * NO_SET_INT, and their setters reject negatives, so -1 read from a getter can only mean "not
 * set".
 */
package com.velralio.mdm.common.http.connector.bean;

import com.velralio.mdm.common.http.connector.AbstractBodyEntity;

import java.util.Map;

/**
 * httpsサーバーに送信するリクエスト情報をまとめたクラス。
 */
public class HttpConnectRequest {
    
    /**
     * Sentinel for unset numeric settings; only the constructor can store it, since every numeric
     * setter rejects values below zero.
     */
    public static final int NO_SET_INT = -1;
    /**
     * Stored as the password by setUser and setProxyUser to mark a user given without a password.
     */
    public static final String NO_SET_PASSWORD = "";
    
    private String url;
    private String user;
    private String pass;
    private Map<String, String> header;
    private AbstractBodyEntity body;
    private String proxyHost;
    private int proxyPort;
    private String proxyUser;
    private String proxyPass;
    private String proxyNtlmDomain;
    private String proxyKrb5Conf;
    private String proxyKrb5Realm;
    private String proxyKrb5Kdc;
    private int connectionTimeout;
    private int socketTimeout;
    private int retryCount;
    private int retryInterval;
    /**
     * Not set in the constructor, so it stays false until setHostnameVerify(true) is called.
     */
    private boolean hostnameVerify;
    
    /**
     * コンストラクタ。
     *
     * @param url 接続先URL
     */
    public HttpConnectRequest(String url) {
        super();
        
        if((url == null) || url.trim().isEmpty()){
            throw new IllegalArgumentException("url is invalid.");
        }
        this.url = url;
        
        // 未設定情報のデフォルト設定
        this.proxyPort = NO_SET_INT;
        this.connectionTimeout = NO_SET_INT;
        this.socketTimeout = NO_SET_INT;
        this.retryCount = NO_SET_INT;
        this.retryInterval = NO_SET_INT;
    }
    
    public String getUrl() {
        return this.url;
    }
    
    public String getUser() {
        return this.user;
    }
    
    public String getPass() {
        return this.pass;
    }
    
    public Map<String, String> getHeader() {
        return this.header;
    }
    
    public AbstractBodyEntity getBody() {
        return this.body;
    }
    
    public String getProxyHost() {
        return this.proxyHost;
    }
    
    public int getProxyPort() {
        return this.proxyPort;
    }
    
    public String getProxyUser() {
        return this.proxyUser;
    }
    
    public String getProxyPass() {
        return this.proxyPass;
    }
    
    public String getProxyNtlmDomain() {
        return this.proxyNtlmDomain;
    }
    
    public String getProxyKrb5Conf() {
        return this.proxyKrb5Conf;
    }
    
    public String getProxyKrb5Realm() {
        return this.proxyKrb5Realm;
    }
    
    public String getProxyKrb5Kdc() {
        return this.proxyKrb5Kdc;
    }
    
    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }
    
    public int getSocketTimeout() {
        return this.socketTimeout;
    }
    
    public int getRetryCount() {
        return this.retryCount;
    }
    
    public int getRetryInterval() {
        return this.retryInterval;
    }
    
    public boolean isHostnameVerify() {
        return this.hostnameVerify;
    }
    
    public void setUrl(String url) {
        if((url == null) || url.trim().isEmpty()){
            throw new IllegalArgumentException("url is invalid.");
        }
        this.url = url;
    }
    
    /**
     * 接続先のユーザを設定する。<p>
     * 本メソッド呼び出し時は、パスワードを「BASIC認証なし」に上書きする。
     *
     * @param user 接続先のユーザ
     */
    public void setUser(String user) {
        if((user == null) || user.trim().isEmpty()){
            throw new IllegalArgumentException("user is invalid.");
        }
        this.user = user;
        // Overwrites any password from an earlier setUserPass call, so setUser after setUserPass
        // drops the password, while the reverse order keeps both.
        this.pass = NO_SET_PASSWORD;
    }
    
    /**
     * 接続先のユーザとパスワードを設定する。
     *
     * @param user 接続先のユーザ
     * @param pass 接続先のパスワード
     */
    public void setUserPass(String user, String pass) {
        if((user == null) || user.trim().isEmpty()){
            throw new IllegalArgumentException("user is invalid.");
        }
        // Both arguments are checked before either field is written, so a blank password leaves
        // the previous user and password in place.
        if((pass == null) || pass.trim().isEmpty()){
            throw new IllegalArgumentException("pass is invalid.");
        }
        this.user = user;
        this.pass = pass;
    }
    
    public void setHeader(Map<String, String> header) {
        if(header == null){
            throw new IllegalArgumentException("header is invalid.");
        }
        // The map is stored as given, not copied, so entries the caller adds or removes afterwards
        // show through getHeader.
        this.header = header;
    }
    
    public void setBody(AbstractBodyEntity body) {
        if(body == null){
            throw new IllegalArgumentException("body is invalid.");
        }
        this.body = body;
    }
    
    public void setProxyHostPort(String proxyHost, int proxyPort) {
        if((proxyHost == null) || proxyHost.trim().isEmpty()){
            throw new IllegalArgumentException("proxyHost is invalid.");
        }
        // Port 0 passes this check; only negative values are refused, which also keeps NO_SET_INT
        // from being stored here.
        if(proxyPort < 0){
            throw new IllegalArgumentException("proxyPort is invalid.");
        }
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }
    
    /**
     * プロキシ接続時の認証ユーザを設定する。
     * 本メソッド呼び出し時は、パスワードを「BASIC認証なし」に上書きする。
     * ※ユーザを設定することが、プロキシ接続時の認証有効化となる。
     *
     * @param proxyUser プロキシ接続時の認証ユーザ
     */
    public void setProxyUser(String proxyUser) {
        if((proxyUser == null) || proxyUser.trim().isEmpty()){
            throw new IllegalArgumentException("proxyUser is invalid.");
        }
        this.proxyUser = proxyUser;
        // Like setUser, this replaces any password set earlier by setProxyUserPass.
        this.proxyPass = NO_SET_PASSWORD;
    }
    
    /**
     * プロキシ接続時の認証ユーザ・パスワードを設定する。
     * ※ユーザを設定することが、プロキシ接続時の認証有効化となる。
     *
     * @param proxyUser プロキシ接続時の認証ユーザ
     * @param proxyPass プロキシ接続時の認証パスワード
     */
    public void setProxyUserPass(String proxyUser, String proxyPass) {
        if((proxyUser == null) || proxyUser.trim().isEmpty()){
            throw new IllegalArgumentException("proxyUser is invalid.");
        }
        if((proxyPass == null) || proxyPass.trim().isEmpty()){
            throw new IllegalArgumentException("proxyPass is invalid.");
        }
        this.proxyUser = proxyUser;
        this.proxyPass = proxyPass;
    }
    
    /**
     * プロキシ先のNTLM認証時のドメインを設定する。
     *
     * @param proxyNtlmDomain プロキシ先のNTLM認証時のドメイン
     */
    public void setProxyNtlmDomain(String proxyNtlmDomain) {
        if((proxyNtlmDomain == null) || proxyNtlmDomain.trim().isEmpty()){
            throw new IllegalArgumentException("proxyNtlmDomain is invalid.");
        }
        this.proxyNtlmDomain = proxyNtlmDomain;
    }
    
    /**
     * プロキシ先のKrb5設定ファイル名を設定する。<p>
     * krb5.confのパスを指定する。
     *
     * @param proxyKrb5Conf プロキシ先のKrb5設定ファイル名
     */
    public void setProxyKrb5Conf(String proxyKrb5Conf) {
        // Unlike most setters, this one stores the value unchecked, so null or a blank path is
        // kept as given.
        this.proxyKrb5Conf = proxyKrb5Conf;
    }
    
    /**
     * プロキシ先のKrb5設定ファイル名が未設定時にレルム・KDCを設定する。
     *
     * @param proxyKrb5Realm レルム
     * @param proxyKrb5Kdc KDC
     */
    public void setProxyKrb5RealmAndKdc(String proxyKrb5Realm, String proxyKrb5Kdc) {
        // Both values are stored unchecked and together, so passing null for either clears that
        // field.
        this.proxyKrb5Realm = proxyKrb5Realm;
        this.proxyKrb5Kdc = proxyKrb5Kdc;
    }
    
    /**
     * コネクションタイムアウト[単位：ミリ秒]を設定する。<p>
     * 「0」は無制限となる。
     *
     * @param connectionTimeout コネクションタイムアウト[単位：ミリ秒]を設定する。
     */
    public void setConnectionTimeout(int connectionTimeout) {
        if(connectionTimeout < 0){
            throw new IllegalArgumentException("connectionTimeout is invalid.");
        }
        // Zero is allowed and, per the Javadoc, means no limit; -1 can only come from the
        // constructor and means the value was never set.
        this.connectionTimeout = connectionTimeout;
    }
    
    /**
     * データ取得タイムアウト[単位：ミリ秒]を設定する。<p>
     * 「0」は無制限となる。
     *
     * @param socketTimeout データ取得タイムアウト[単位：ミリ秒]を設定する。
     */
    public void setSocketTimeout(int socketTimeout) {
        if(socketTimeout < 0){
            throw new IllegalArgumentException("socketTimeout is invalid.");
        }
        this.socketTimeout = socketTimeout;
    }
         
    /**
     * 失敗時再送時のリトライ情報。
     *
     * @param retryCount リトライ回数
     * @param retryInterval リトライ間隔(単位:秒)
     */
    public void setRetrySetting(int retryCount, int retryInterval) {  
        // Both values are validated before either is assigned; for example setRetrySetting(3, -1)
        // throws and leaves the earlier count and interval unchanged.
        if(retryCount < 0){
            throw new IllegalArgumentException("retryCount is invalid.");
        }
        if(retryInterval < 0){
            throw new IllegalArgumentException("retryInterval is invalid.");
        }
        
        this.retryCount = retryCount;
        this.retryInterval = retryInterval;
    }
    
    /**
     * ホスト名の検証を行うかを設定する。<p>
     * SSL接続時にチェックする。<p>
     *
     * @param hostnameVerify trueの場合、ホスト名の検証を行う。
     */
    public void setHostnameVerify(boolean hostnameVerify) {
        this.hostnameVerify = hostnameVerify;
    }
}
