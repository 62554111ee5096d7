/*
 * Serializable activation result for one device. It names the device by 2D code, model code,
 * LockCode and serial number, and holds one ActivationResultOfProductId per product ID plus an
 * optional SdkActivationException. The result list starts empty and grows through
 * addActivationResultOfProductId. The exception field starts null.
 */
package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 稼働ライセンスキー物理保存ファイル中のデバイス単位の活性化結果保持する 結果内容のクラス
 */
public class ActivationResultOfDevice implements Serializable {

	private static final long serialVersionUID = -881889066398941209L;
	/**2次元コード*/
	private String id2Code;
	/**デバイスの製品ID*/
	private String modelCode;
	/**デバイスのLockCode*/
	private String lockCode;
	/**デバイスのシリアル番号*/
	private String serialNo;
	/**機種製品IDの活性化結果*/
	private List<ActivationResultOfProductId> activationResultOfProductIdList = new ArrayList<ActivationResultOfProductId>();
	/**例外情報を保持する変数。但し、このクラスのインスタンスの作成時には０となる。*/
	private SdkActivationException exception;
	/**
	 * 機種製品IDの活性化結果を追加します。
	 * @param activationResultOfProductId 機種製品IDの活性化結果
	 */
	public void addActivationResultOfProductId(ActivationResultOfProductId activationResultOfProductId) {
		// Appends to the current list reference with no null or duplicate check. After
		// setActivationResultOfProductIdList(null), this throws NullPointerException.
		activationResultOfProductIdList.add(activationResultOfProductId);
	}

	/**
	 * 機種製品IDの活性化結果を取得します。
	 * @return 機種製品IDの活性化結果
	 */
	public List<ActivationResultOfProductId> getActivationResultOfProductIdList() {
		// Returns the live list, so caller edits change this result.
		return activationResultOfProductIdList;
	}
	/**
	 * 例外情報を取得します。
	 * @return 例外情報
	 */
	public SdkActivationException getException() {
		// Returns null until setException has stored an exception; nothing here sets it
		// automatically.
		return exception;
	}

	public String getId2Code() {
		return id2Code;
	}

	/**
	 * デバイスのLockCodeを取得します。
	 * @return デバイスのLockCodeの。
	 */
	public String getLockCode() {
		return lockCode;
	}

	public String getModelCode() {
		return modelCode;
	}

	public String getSerialNo() {
		return serialNo;
	}

	/**
	 * 機種製品IDの活性化結果を設定します。
	 * @param activationResultOfProductIdList 機種製品IDの活性化結果
	 */
	public void setActivationResultOfProductIdList(
			List<ActivationResultOfProductId> activationResultOfProductIdList) {
		// Keeps the given reference without copying it, so the caller and this object share one
		// list.
		this.activationResultOfProductIdList = activationResultOfProductIdList;
	}
	/**
	 * 例外情報を設定します。
	 * @param exception 例外情報
	 */
	public void setException(SdkActivationException exception) {
		this.exception = exception;
	}

	public void setId2Code(String id2Code) {
		this.id2Code = id2Code;
	}

	public void setLockCode(String lockCode) {
		this.lockCode = lockCode;
	}

	public void setModelCode(String modelCode) {
		this.modelCode = modelCode;
	}

	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}
}
