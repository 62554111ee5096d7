package com.velralio.mdm.common.sdk.activation.bean;

import java.io.Serializable;

/**
 * コンポーネントシステムの情報を保持するクラス。　例えば、コンポーネントインスタンスがあるデバイスを一意に識別するための情報
 */
public class ComponentSystemInfo implements Serializable {
	/**
	 * デバイスのLockCode値。
	 */
	private String lockCode;
	/**
	 * デバイスの機種コード値
	 */
	private String modelCode;
	private String pnp;
	/**
	 * コンポーネントシステムのコメント。
	 */
	private String comment;
	/**2次元コード**/
	private String id2Code;
	/**
	 * デバイスの製番番号値
	 */
	private String serialNo;

	/**
	 * システムの場所
	 */
	private String location;
	/**
	 * Component を使用する際に必要なメモリースタックサイズ。
	 */
	private int stackSize;

	/**
	 * Component を使用する際に必要なメモリーサイズ。
	 */
	private int heapSize;

	/**
	 * 国向け情報
	 */
	private String destination;

	/**
	 * 言語情報
	 */
	private String language;

	/**
	 * アクティベーション拒否状態。
	 */
	private String requestRejected;

	/**公開鍵**/
	private String publicKey;
	
	/**
	 * Changing this value stops previously serialized instances from being read back.
	 */
	private static final long serialVersionUID = -6865565009420491966L;
	
	/** 
	 * コンポーネントシステムのコメントを取得します。
	 * 
	 * @return  コンポーネントシステムのコメント。
	 */
	public String getComment() {
		return comment;
	}

	/** 
	 * 国向け情報を取得します。
	 * 
	 * @return  国向け情報。
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * Primitive int, so 0 means both "not set" and an explicit zero.
	 */
	public int getHeapSize() {
		return heapSize;
	}

	/**
	 * 2次元コードを取得します。
	 * 
	 * @return  2次元コード。
	 */
	public String getId2Code() {
		return id2Code;
	}


	/** 
	 * 言語情報を取得します。
	 * 
	 * @return  言語情報。
	 */
	public String getLanguage() {
		return language;
	}

	public String getLocation() {
		return location;
	}

	/** 
	 * デバイスのLockCode値を取得します。
	 * 
	 * @return  デバイスのLockCode値。
	 */
	public String getLockCode() {
		// The same lock code can also be stored in ActivationResultOfDevice; nothing here keeps
		// the two in step.
		return lockCode;
	}

	/**
	 * デバイスの機種コード値
	 * @return デバイスの機種コード値。
	 */
	public String getModelCode() {
		return modelCode;
	}

	public String getPnp() {
		return pnp;
	}

	/** 
	 * 公開鍵を取得します。
	 * 
	 * @return  公開鍵。
	 */
	public String getPublicKey() {
		return publicKey;
	}

	/**
	 * Held as a string; it is not parsed into a flag here.
	 */
	public String getRequestRejected() {
		return requestRejected;
	}

	/** 
	 * デバイスの製番番号値を取得します。
	 * 
	 * @return  デバイスの製番番号値。
	 */
	public String getSerialNo() {
		return serialNo;
	}

	/**
	 * Same as heapSize: 0 until setStackSize is called.
	 */
	public int getStackSize() {
		return stackSize;
	}

	/**
	 * コンポーネントシステムのコメントを設定します。
	 * 
	 * @param comment コンポーネントシステムのコメント。
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/** 
	 * 国向け情報を設定します。
	 * 
	 * @param destination  国向け情報。
	 */
	public void setDestination(String destination) {
		this.destination = destination;
	}

	/**
	 * No range check; negative values are stored as given.
	 */
	public void setHeapSize(int heapSize) {
		this.heapSize = heapSize;
	}

	/** 
	 * 2次元コードを設定します。
	 * 
	 * @param id2Code  2次元コード。
	 */
	public void setId2Code(String id2Code) {
		this.id2Code = id2Code;
	}


	/**
	 * 言語情報を設定します。
	 * 
	 * @param language  言語情報。
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	/**
	 * デバイスのLockCode値を設定します。
	 * 
	 * @param lockCode  デバイスのLockCode値。
	 */
	public void setLockCode(String lockCode) {
		this.lockCode = lockCode;
	}

	public void setModelCode(String modelCode) {
		this.modelCode = modelCode;
	}

	public void setPnp(String pnp) {
		this.pnp = pnp;
	}

	/** 
	 * 公開鍵を設定します。
	 * 
	 * @param publicKey  公開鍵。
	 */
	public void setPublicKey(String publicKey) {
		// Serializing this object writes the public key along with the other fields.
		this.publicKey = publicKey;
	}

	public void setRequestRejected(String requestRejected) {
		this.requestRejected = requestRejected;
	}

	/** 
	 * デバイスの製番番号値を設定します。
	 * 
	 * @param serialNo  デバイスの製番番号値。
	 */
	public void setSerialNo(String serialNo) {
		this.serialNo = serialNo;
	}

	/**
	 * No range check; negative values are stored as given.
	 */
	public void setStackSize(int stackSize) {
		this.stackSize = stackSize;
	}

}
