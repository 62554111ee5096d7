/*
 * Encrypts bytes to a hex string, and decrypts such a string back to bytes, with Blowfish in CBC
 * mode with PKCS5 padding, using a key and IV passed in by the caller. Both public methods first
 * check their arguments. They then build a freshly initialised Cipher through
 * createCommonKeyCipher, which gets its instance from createCipher. Any JCE or hex-decoding
 * failure is turned into a CryptoException that carries the original message. getCommonKey and
 * getCommonKeyIV expose the class's fixed key and IV arrays.
 */
package com.velralio.mdm.common.crypto.internal;

import com.velralio.mdm.common.crypto.CryptoException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/**
 * 暗号化ユーティリティクラス
 */
public class CryptoUtility {

    /**
     * 暗号化処理方式
     */
    private static final String ALGOLITHM = "Blowfish";
    /**
     * Blowfish has an 8-byte block, so PKCS5 padding always adds 1 to 8 bytes: 5 plaintext bytes
     * encrypt to 8 bytes, and 8 bytes encrypt to 16.
     */
    private static final String METHOD    = "Blowfish/CBC/PKCS5Padding";
    
    /**
     * 共通鍵(16Byte固定)
     */
    private static final byte[] KEY = new byte[]{
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
        0x00, 0x00 };
    
    /**
     * 共通鍵IV(8Byte固定)
     */
    private static final byte[] IV = new byte[]{
        0x00, 0x00, 0x00, 0x00,
        0x00, 0x00, 0x00, 0x00 };

    /**
     * 共通鍵を取得する。
     *
     * @return 共通鍵
     */
    public static byte[] getCommonKey() {
        // Returns the static array itself rather than a copy, so a caller that writes into it
        // changes the key for every later call in the JVM.
        return KEY;
    }
    
    /**
     * 共通鍵IVを取得する。
     *
     * @return IV
     */
    public static byte[] getCommonKeyIV() {
        // The IV array is shared in the same way as the key array.
        return IV;
    }

    /**
     * 共通鍵で対象を暗号化する。
     *
     * @param key 共通鍵
     * @param iv  共通鍵IV
     * @param in  暗号化対象
     * @return 暗号化された対象
     * @throws CryptoException
     */
    public static String encryptByCommonKey(byte[] key, byte[] iv, byte[] in) throws CryptoException {
        // Null arguments are reported as a CryptoException wrapping a NullPointerException, not as
        // a plain NullPointerException.
        if (key == null || iv == null || in == null) {
            throw new CryptoException(new NullPointerException());
        }
        Cipher cipher = createCommonKeyCipher(Cipher.ENCRYPT_MODE, key, iv);
        if (cipher != null) {
            byte[]ret = null;
            try {
                ret = cipher.doFinal(in);
            } catch (BadPaddingException e) {
                throw new CryptoException(e.getMessage());
            } catch (IllegalBlockSizeException e) {
                throw new CryptoException(e.getMessage());
            }
            if (ret != null) {
                // Encodes as lowercase hex, two characters per byte, so 8 cipher bytes give a
                // 16-character string; decryptByCommonKey expects this form.
                return String.valueOf(Hex.encodeHex(ret));
            }
        }
        return null;
    }

    /**
     * 共通鍵で対象を複合化する。
     *
     * @param key 共通鍵
     * @param iv  共通鍵IV
     * @param in  複合化対象
     * @return 複合化された対象
     * @throws CryptoException
     */
    public static byte[] decryptByCommonKey(byte[] key, byte[] iv, String in) throws CryptoException {
        if (key == null || iv == null || in == null) {
            throw new CryptoException(new NullPointerException());
        }
        Cipher cipher = createCommonKeyCipher(Cipher.DECRYPT_MODE, key, iv);
        if (cipher != null) {
            byte[] inArray = null;
            try {
                // An odd-length string or a non-hex character fails here with DecoderException;
                // upper- and lower-case digits are both accepted.
                inArray = Hex.decodeHex(in.toCharArray());
            } catch (DecoderException e) {
                throw new CryptoException(e.getMessage());
            }
            if (inArray != null) {
                try {
                    // Input whose decoded length is not a multiple of 8 gives
                    // IllegalBlockSizeException, and a wrong key usually shows up as
                    // BadPaddingException.
                    return cipher.doFinal(inArray);
                } catch (BadPaddingException e) {
                    throw new CryptoException(e.getMessage());
                } catch (IllegalBlockSizeException e) {
                    throw new CryptoException(e.getMessage());
                }
            }
        }
        return null;
    }
    
    /**
     * 共通鍵用のCipherを作成し初期化する。
     *
     * @param mode モード(暗号化/複合化)
     * @param key  共通鍵
     * @param iv   共通鍵IV
     * @return 初期化済みCipher
     * @throws CryptoException
     */
    private static Cipher createCommonKeyCipher(int mode, byte[] key, byte[] iv)
            throws CryptoException {
        Cipher cipher = createCipher(METHOD);
        if (cipher != null) {
            SecretKeySpec sksSpec = null;
            try {
                // SecretKeySpec rejects an empty key array with IllegalArgumentException;
                // Blowfish's own length limits are checked later, in init, as InvalidKeyException.
                sksSpec = new SecretKeySpec(key, ALGOLITHM);
            } catch (IllegalArgumentException e) {
                throw new CryptoException(e.getMessage());
            }
            IvParameterSpec param = null;
            if (iv != null) {
                // The IV must be exactly one Blowfish block of 8 bytes, otherwise init throws
                // InvalidAlgorithmParameterException.
                param = new IvParameterSpec(iv);
            }
            try {
                if (param != null) {
                    cipher.init(mode, sksSpec, param);
                } else {
                    cipher.init(mode, sksSpec);
                }
            } catch (InvalidKeyException e) {
                throw new CryptoException(e.getMessage());
            } catch (InvalidAlgorithmParameterException e) {
                throw new CryptoException(e.getMessage());
            }
        }
        return cipher;
    }
    
    /**
     * 指定方式のCipherを取得する。
     *
     * @param method 実施方法
     * @return 暗号化／複合化ライブラリ
     * @throws CryptoException
     */
    private static Cipher createCipher(String method) {
        try {
            // A new Cipher is created on every call, so concurrent callers share no cipher state.
            // CryptoException is thrown here without a throws clause, so it must be unchecked.
            return Cipher.getInstance(method);
        } catch (NoSuchAlgorithmException e) {
            throw new CryptoException(e.getMessage());
        } catch (NoSuchPaddingException e) {
            throw new CryptoException(e.getMessage());
        }
    }
}
