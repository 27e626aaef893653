/*
 * Checks AESUtils.totpEncrypt against an independent decryption with the JDK's
 * AES/CBC/PKCS5Padding. The key is the hex-decoded uuid, and the IV is the two time values written
 * one after the other. A uuid that doesn't hex-decode to a key yields an empty array.
 */
package com.wellelio.nutapp.util;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class AESUtilsTest {
    @Test
    public void joinCodeDecryptsWithUuidKeyAndTimeWindow() throws Exception {
        // 32 hex characters decode to a 16-byte key, i.e. AES-128.
        String uuid = "0f1e2d3c4b5a69788796a5b4c3d2e1f0";
        String hex = AESUtils.bytesToHex(AESUtils.totpEncrypt(uuid, 1700000000L, 1700000001L, "GROUP-42"));

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // ByteBuffer writes big-endian, so the IV is the first long's 8 bytes followed by the
        // second long's 8 bytes, 16 in all.
        byte[] iv = ByteBuffer.allocate(16).putLong(1700000000L).putLong(1700000001L).array();
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(AESUtils.hexToBytes(uuid), "AES"), new IvParameterSpec(iv));
        byte[] plain = cipher.doFinal(AESUtils.hexToBytes(hex));
        assertEquals("GROUP-42", new String(plain, StandardCharsets.UTF_8));
    }

    @Test
    public void uuidThatIsNotAKeyGivesNoCode() {
        // The dashes make the uuid not pure hex, and the result is an empty array rather than an
        // exception.
        assertEquals(0, AESUtils.totpEncrypt("0f1e-2d3c", 1L, 2L, "G").length);
    }
}
