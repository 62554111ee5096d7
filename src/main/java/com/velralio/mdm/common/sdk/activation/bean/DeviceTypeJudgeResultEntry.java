package com.velralio.mdm.common.sdk.activation.bean;

import com.velralio.mdm.common.sdk.activation.exception.SdkActivationException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 機種判定の結果を格納するクラス。
 */
public class DeviceTypeJudgeResultEntry implements Serializable {

	/**
	 * コード本体
	 */
	private String resultCode;
	/**
	 * コードが送付されたコンピューター情報のID
	 */
	private String id;
	/**
	 * コードが送付されたコンピューター情報のシリアル番号
	 */
	private String serialNo;
	/**
	 * マッチングした機種製品IDのリスト
	 */
	private List<String> deviceTypeMatchProductIdList=new ArrayList<String>();
	/**
	 * 例外情報を保持する変数。正常時は０となる。
	 */
	private SdkActivationException exception;
	/**
	 * この処理の日時
	 */
	private Date updated;
	/**
	 * title has no default here, unlike the title fields of DeviceTypeJudgeEntry and DeviceFeed.
	 */
	private String title;
	/**
	 * Changing this value stops previously serialized results from being read back.
	 */
	private static final long serialVersionUID = 7270277004616398267L;
	/**
	 * マッチングした機種製品IDを追加する
	 * 
	 * @param productId  マッチングした機種製品ID
	 */
	public void addDeviceTypeMatchProductId(String productId) {
		// Appends without null or duplicate checks.
		deviceTypeMatchProductIdList.add(productId);
	}

	/**
	 * マッチングした機種IDリストを取得します。
	 * 
	 * @return  マッチングした機種IDリスト
	 */
	public List<String> getDeviceTypeMatchProductIdList() {
		// Returns the live list, so edits by the caller change this result.
		return deviceTypeMatchProductIdList;
	}

	/**
	 * 例外情報を取得します。
	 * 
	 * @return  例外情報
	 */
	public SdkActivationException getException() {
		// Null until setException is called; check before use.
		return exception;
	}

	/**
	 * コードが送付されたコンピューター情報のIDを取得します。
	 * 
	 * @return  コードが送付されたコンピューター情報の
	 */
	public String getId() {
		return id;
	}

	/**
	 * コード本体を取得します。
	 * 
	 * @return  コード本体。
	 */
	public String getResultCode() {
		return resultCode;
	}

	/**
	 * コードが送付されたコンピューター情報のシリアル番号を取得します。
	 * 
	 * @return  コードが送付されたコンピューター情報のシリアル番号。
	 */
	public String getSerialNo() {
		return serialNo;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * この処理の日時を取得します。
	 * 
	 * @return  この処理の日時
	 */
	public Date getUpdated() {
		// Null until set; unlike DeviceTypeJudgeEntry, no construction time is filled in.
		return updated;
	}

	/**
	 * マッチングした機種IDリストを設定します。
	 * 
	 * @param deviceTypeMatchProductIdList マッチングした機種IDリスト
	 */
	public void setDeviceTypeMatchProductIdList(
			List<String> deviceTypeMatchProductIdList) {
		// Keeps the caller's reference; null makes addDeviceTypeMatchProductId throw
		// NullPointerException.
		this.deviceTypeMatchProductIdList = deviceTypeMatchProductIdList;
	}


	/**
	 * 例外情報を設定します。
	 * 
	 * @param exception  例外情報
	 */
	public void setException(SdkActivationException exception) {
		this.exception = exception;
	}

	/**
	 * コードが送付されたコンピューター情報のIDを設定します。
	 * 
	 * @param id コードが送付されたコンピューター情報のID
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * コード本体を設定します。
	 * 
	 * @param resultCode  コード本体
	 */
	public void setResultCode(String resultCode) {
		this.resultCode = resultCode;
	}

	/**
	 * 
	 * コードが送付されたコンピューター情報のシリアル番号を設定します。
	 * 
	 * @param serialNo コードが送付されたコンピューター情報のシリアル番号
	 */
	
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * この処理の日時を設定します。
	 * 
	 * @param updated  この処理の日時
	 */
	public void setUpdated(Date updated) {
		this.updated = updated;
	}

}
