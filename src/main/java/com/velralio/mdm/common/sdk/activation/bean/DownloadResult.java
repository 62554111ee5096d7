package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;

/**
 * ライセンスに基づくパッケージのダウンロード処理を行った場合に、　結果を格納するクラス.
 */
public class DownloadResult implements Serializable {

	/**
	 * ダウンロードの状態。成功時true。
	 */
	private boolean status;
	/**
	 * ダウンロードの結果。　成功時true。
	 */
	private boolean result;
	/**
	 * 対象のダウンロードURL
	 */
	private String url;
	/**
	 * 対象のファイルパス（フルパス）
	 */
	private String filePath;
	/**
	 * 例外情報を格納する。正常時は、０となる。
	 */
	private SdkActivationException exception;

	
	/**
	 * Null until setException is called.
	 */
	public SdkActivationException getException() {
		return exception;
	}

	public String getFilePath() {
		return filePath;
	}

	/**
	 * ダウンロードの結果を取得します。
	 * @return ダウンロードの結果。
	 */
	public Boolean getResult() {
		// Boxes the primitive field, so this never returns null; it is false until set.
		return result;
	}

	/**
	 * ダウンロードの状態を取得します。
	 * @return ダウンロードの状態。
	 */
	public Boolean getStatus() {
		return status;
	}

	/**
	 * 対象のダウンロードURLを取得します。
	 * @return 対象のダウンロードURL。
	 */
	public String getUrl() {
		return url;
	}

	public void setException(SdkActivationException exception) {
		this.exception = exception;
	}

	/**
	 * 対象のファイルパスを表すフルパスを設定します。
	 * @param filePath 対象のファイルパスを表すフルパス。
	 */
	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	/**
	 * ダウンロードの結果を設定します。
	 * @param result ダウンロードの結果。
	 */
	public void setResult(Boolean result) {
		// Unboxes into a primitive, so passing null throws NullPointerException.
		this.result = result;
	}

	/**
	 * ダウンロードの状態を設定します。
	 * @param status ダウンロードの状態。
	 */
	public void setStatus(Boolean status) {
		// Same as setResult: passing null throws NullPointerException on unboxing.
		this.status = status;
	}

	/**
	 * 対象のダウンロードURLを設定します。
	 * @param url 対象のダウンロードURL。
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	private static final long serialVersionUID = 1012459077116145586L;

}
