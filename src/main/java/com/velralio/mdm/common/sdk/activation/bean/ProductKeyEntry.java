package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * プロダクトキーの情報を保持するクラス。
 */
public class ProductKeyEntry implements Serializable {

	/**
	 * ProductKeyEntry を一意に識別する文字列
	 */
	private String id;
	/**
	 * サーバーから情報を取ってきた日時
	 */
	private Date updated;
	
	private ProductKeyInfo productKeyInfo;
	/**
	 * Entry を一意に識別する文字列
	 */
	private String title;
	/**
	 * Changing this value stops previously serialized entries from being read back.
	 */
	private static final long serialVersionUID = -6993395280412556473L;
	/**
	 * ProductKeyEntry を一意に識別する文字列を取得します。
	 * @return ProductKeyEntry を一意に識別する文字列
	 */
	public String getId() {
		return id;
	}

	/**
	 * プロダクトキーの情報を取得します。
	 * @return プロダクトキーの情報
	 */
	public ProductKeyInfo getProductKeyInfo() {
		// Null until setProductKeyInfo is called.
		return productKeyInfo;
	}

	/**
	 * Entry を一意に識別する文字列を取得します。
	 * @return  Entry を一意に識別する文字列
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * サーバーから情報を取ってきた日時を取得します。
	 * @return サーバーから情報を取ってきたサーバーの日時
	 */
	public Date getUpdated() {
		// No default, unlike the updated fields of the other entry classes; null until setUpdated
		// runs.
		return updated;
	}

	/**
	 * ProductKeyEntry を一意に識別する文字列を設定します。
	 * @param id ProductKeyEntry を一意に識別する文字列
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * プロダクトキーの情報を設定します。
	 * @param productKeyInfo プロダクトキーの情報
	 */
	public void setProductKeyInfo(ProductKeyInfo productKeyInfo) {
		this.productKeyInfo = productKeyInfo;
	}

	/**
	 * Entry を一意に識別する文字列を設定します。
	 * @param title Entry を一意に識別する文字列
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * サーバーから情報を取ってきた日時を設定します。
	 * @param updated サーバーから情報を取ってきたサーバーの日時
	 */
	public void setUpdated(Date updated) {
		this.updated = updated;
	}
}
