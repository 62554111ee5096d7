/*
 * A single shared CryptoService instance turns strings into strings and back. It passes their
 * UTF-8 bytes, with a key and IV fetched from CryptoUtility on every call, to CryptoUtility's
 * common-key routines. A null input gives a null result, and an UnsupportedEncodingException is
 * rethrown as CryptoException.
 */
package com.velralio.mdm.common.crypto;

import com.velralio.mdm.common.crypto.internal.CryptoUtility;

import java.io.UnsupportedEncodingException;

public class CryptoService implements ICryptoService {
    /**
     * Created once when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final CryptoService cryptoService = new CryptoService();

    private CryptoService() {}

    public static CryptoService getInstance() {
        return cryptoService;
    }

    @Override
    public String encrypt(String value) {
        String result = null;

        if (value != null) {
            byte[] commnoKey = CryptoUtility.getCommonKey();
            byte[] commnonKeyIV = CryptoUtility.getCommonKeyIV();

            try {
                // The string is turned into bytes with ENCODE before encryption, and decrypt must
                // decode with the same charset for round trips to match.
                result = CryptoUtility.encryptByCommonKey(commnoKey, commnonKeyIV, value.getBytes(ENCODE));

            } catch (UnsupportedEncodingException e) {
                throw new CryptoException(e.getMessage());
            }
        }

        return result;
    }

    @Override
    public String decrypt(String value) {
        String result = null;

        if (value != null) {
            byte[] commnoKey = CryptoUtility.getCommonKey();
            byte[] commnonKeyIV = CryptoUtility.getCommonKeyIV();

            byte[] byteData = null;

            byteData = CryptoUtility.decryptByCommonKey(commnoKey, commnonKeyIV, value);

            try {
                // A null result from decryptByCommonKey leaves result null instead of being passed
                // to the String constructor.
                if (byteData != null) {
                    result = new String(byteData, ENCODE);
                }
            } catch (UnsupportedEncodingException e) {
                throw new CryptoException(e.getMessage());
            }
        }

        return result;
    }

    private static final String ENCODE = "UTF-8";

}
