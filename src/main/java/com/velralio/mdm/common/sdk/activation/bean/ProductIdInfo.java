package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 製品IDの情報を保持するクラス。
 */
public class ProductIdInfo implements Serializable {
	private String author;
	/**
	 * LockCodeのリスト
	 */
	private List<LockCode> lockCodeList = new ArrayList<LockCode>();
	/**
	 * 製品ID
	 */
	private String productId;
	/**
	 * 名称であるが、製品IDの説明などが書かれるのが、重要ではない。
	 */
	private String title;
	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = -6865126341943290929L;
	/**
	 * LockCodeのリストを追加します。
	 * @param lockCode LockCode
	 */
	public void addLockCode(LockCode lockCode) {
		// No null or duplicate check; throws NullPointerException after setLockCodeList(null).
		this.lockCodeList.add(lockCode);
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * LockCodeのリストを取得します。
	 * @return  LockCodeのリスト
	 */
	public List<LockCode> getLockCodeList() {
		// Returns the live list, so edits by the caller change this object.
		return lockCodeList;
	}

	/**
	 * 製品IDを取得します。
	 * @return  製品ID
	 */
	public String getProductId() {
		return productId;
	}

	/**
	 * 名称であるが、製品IDの説明などが書かれるのが、重要ではない。
	 * @return  名称であるが、製品IDの説明
	 */
	public String getTitle() {
		return title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	/**
	 * LockCodeのリストを設定します。
	 * @param lockCodeList  LockCodeのリスト
	 */
	public void setLockCodeList(List<LockCode> lockCodeList) {
		this.lockCodeList = lockCodeList;
	}

	/**
	 * 製品IDを設定します。
	 * @param productId  製品ID
	 */
	public void setProductId(String productId) {
		this.productId = productId;
	}

	/**
	 * 名称であるが、製品IDの説明などを設定します。これは重要ではない。
	 * @param title 名称であるが、製品IDの説明
	 */
	public void setTitle(String title) {
		this.title = title;
	}
}
