/*
 * Declares encrypt and decrypt as String-to-String operations, which CryptoService implements.
 */
package com.velralio.mdm.common.crypto;

public interface ICryptoService {
	public String encrypt(String value);
	
	public String decrypt(String value);

}
