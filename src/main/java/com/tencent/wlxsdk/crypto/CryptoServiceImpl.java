/*
 * Decrypts RSA cipher text for the merchant through one shared, stateless instance; every failure,
 * from a bad key to bad Base64 or padding, comes back as null, so a caller can't tell the causes
 * apart.
 */
package com.tencent.wlxsdk.crypto;

import org.bouncycastle.util.encoders.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * 加解密服务
 */
public class CryptoServiceImpl {
    private static final CryptoServiceImpl INSTANCE = new CryptoServiceImpl();

    public static CryptoServiceImpl getInstance() {
        return INSTANCE;
    }

    /**
     * RSA解密：Base64-decodes the cipher text and decrypts it (RSA/ECB/PKCS1Padding) with the
     * merchant's PKCS#8 private key. Returns the UTF-8 plain text, or null on any failure.
     */
    public String RSADecrypt(String cipherBase64, byte[] priKey) {
        try {
            // A new Cipher on every call, because a Cipher object must not be used by two threads
            // at once and the single shared instance may be.
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(priKey)));
            return new String(cipher.doFinal(Base64.decode(cipherBase64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
