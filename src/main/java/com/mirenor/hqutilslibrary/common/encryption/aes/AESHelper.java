package com.mirenor.hqutilslibrary.common.encryption.aes;

import android.text.TextUtils;

import com.mirenor.hqutilslibrary.common.encryption.base64.Base64;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC of the auth protocol: a random IV is put before the cipher text, and both travel as
 * Base64 text. One app-wide key serves where the caller gives none.
 */
public class AESHelper {

    private static final String DEFAULT_KEY = "mirenor#opensdk!";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    /**
     * @param urlEncode whether the Base64 text is URL-encoded as well
     */
    public static String encrypt(String content, String key, boolean urlEncode) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(content.getBytes("UTF-8"));
            byte[] ivAndEncrypted = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, ivAndEncrypted, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, ivAndEncrypted, IV_LENGTH, encrypted.length);
            String result = Base64.encode(ivAndEncrypted);
            return urlEncode ? URLEncoder.encode(result, "UTF-8") : result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decrypts with the app-wide key; null for null or undecryptable content.
     *
     * @param urlEncoded whether the Base64 text was URL-encoded as well
     */
    public static String decrypt(String content, boolean urlEncoded) {
        if (null == content) {
            return null;
        }
        try {
            byte[] ivAndEncrypted = Base64.decode(urlEncoded ? URLDecoder.decode(content, "UTF-8") : content);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(null), new IvParameterSpec(ivAndEncrypted, 0, IV_LENGTH));
            return new String(cipher.doFinal(ivAndEncrypted, IV_LENGTH, ivAndEncrypted.length - IV_LENGTH), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static SecretKeySpec secretKey(String key) throws Exception {
        return new SecretKeySpec((TextUtils.isEmpty(key) ? DEFAULT_KEY : key).getBytes("UTF-8"), "AES");
    }
}
