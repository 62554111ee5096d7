/*
 * Unchecked exception for encryption and decryption failures, built either from a message alone or
 * from a wrapped cause.
 */
package com.velralio.mdm.common.crypto;

/**
 * 暗号化／復号処理で発生した例外（非検査例外）
 */
public class CryptoException extends RuntimeException {

	private static final long serialVersionUID = 2465790413370528386L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(Throwable cause) {
		super(cause);
	}
}
