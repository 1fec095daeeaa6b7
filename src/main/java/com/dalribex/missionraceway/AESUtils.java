package com.dalribex.missionraceway;

import com.dalribex.missionraceway.Views.TimeSlipActivity;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESUtils {
    /**
     * Decrypts hex-encoded AES/CBC data with the key string's bytes (16 or 32 characters) and the
     * IV that the hex string ivHex gives.
     */
    public static String decrypt(String data, String key, String ivHex) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // The key's UTF-8 bytes must number 16, 24 or 32, and ivHex must give 16 bytes, or init
        // throws.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(TimeSlipActivity.hexStringToByteArray(ivHex)));
        return new String(cipher.doFinal(TimeSlipActivity.hexStringToByteArray(data)), "UTF-8");
    }
}
