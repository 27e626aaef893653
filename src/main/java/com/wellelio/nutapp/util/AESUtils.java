/*
 * The time-bound code of the group-join QR code. The key is the user's uuid (32 hex digits, that
 * is 16 bytes, AES-128); the IV is the validity window, start and end seconds as two big-endian
 * longs; the group code is encrypted with AES/CBC/PKCS5Padding. The uuid and the start time travel
 * in the QR URL, so the server can rebuild key and IV, decrypt and check the window.
 */
package com.wellelio.nutapp.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import timber.log.Timber;

public class AESUtils {

    private AESUtils() {
    }

    /**
     * Returns an empty array when the uuid is not 32 hex digits or the cipher fails.
     */
    public static byte[] totpEncrypt(String uuidHexString, long startTime, long endTime, String groupCode) {
        if (uuidHexString == null || !uuidHexString.matches("[0-9a-fA-F]{32}") || groupCode == null) {
            return new byte[0];
        }
        try {
            byte[] key = hexToBytes(uuidHexString);
            byte[] iv = ByteBuffer.allocate(16).putLong(startTime).putLong(endTime).array();
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return cipher.doFinal(groupCode.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            Timber.e(e, "totpEncrypt");
        }
        return new byte[0];
    }

    public static String bytesToHex(byte[] bytes) {
        return TypeConvertUtils.bytesToHexString(bytes);
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        return bytes;
    }
}
