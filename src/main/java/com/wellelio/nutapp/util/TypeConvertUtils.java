/*
 * Conversions between raw BLE bytes and numbers or text: hex strings, unsigned big-endian integers
 * and MAC addresses.
 */
package com.wellelio.nutapp.util;

import java.util.Locale;

public class TypeConvertUtils {

    private TypeConvertUtils() {
    }

    /**
     * Two upper-case hex digits per byte, no separator; "" for null.
     */
    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            builder.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return builder.toString();
    }

    /**
     * The bytes as one unsigned big-endian number, first byte highest: {0x01, 0x02} gives 258. Null
     * or empty gives 0; only the last four bytes fit.
     */
    public static int bytesToInt(byte[] bytes) {
        int value = 0;
        if (bytes != null) {
            for (byte b : bytes) {
                value = (value << 8) | (b & 0xFF);
            }
        }
        return value;
    }

    /**
     * The low 48 bits as a MAC address, highest byte first: 0xA1B2C3D4E5F6 gives
     * "A1:B2:C3:D4:E5:F6".
     */
    public static String longToMacString(long mac) {
        StringBuilder builder = new StringBuilder(17);
        for (int shift = 40; shift >= 0; shift -= 8) {
            builder.append(String.format(Locale.US, "%02X", (mac >> shift) & 0xFF));
            if (shift > 0) {
                builder.append(':');
            }
        }
        return builder.toString();
    }
}
