package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;
import java.util.Date;

/**
 * LockCodeとその日時を保持するクラス。
 */
public class LockCode implements Serializable {
	/**
	 * Both fields are null until set; date is not filled in automatically.
	 */
	private Date date;
	private String lockCode;
	private static final long serialVersionUID = -6077609519523357197L;
	/**
	 * 日時を取得します。
	 * @return 日時
	 */
	public Date getDate() {
		return date;
	}

	/**
	 * LockCodeを取得します。
	 * @return LockCode
	 */
	public String getLockCode() {
		return lockCode;
	}

	/**
	 * 日時を設定します。
	 * @param date 日時
	 */
	public void setDate(Date date) {
		// Stores the given Date reference; later changes to that object show up here.
		this.date = date;
	}

	/**
	 * LockCodeを設定します。
	 * @param lockCode LockCode
	 */
	public void setLockCode(String lockCode) {
		this.lockCode = lockCode;
	}
}
