/*
 * Converts between MAC text, MAC bytes and their decimal form, builds BLE scan filters, and reads
 * fixed-offset fields from a byte array. It also packs and unpacks command frames:
 * encodeCommand or encodeCommands turn CommandData into one length-prefixed byte stream, and
 * decodeCommands reverses it. bytesToLong is the big-endian core behind the MAC conversions, while
 * copyRange and appendBytes do the raw slicing and appending.
 */
package com.wellelio.nutapp.ble;

import android.text.TextUtils;
import android.util.SparseArray;

import cn.bingerz.flipble.scanner.ScanFilterConfig;

import com.wellelio.nutapp.ble.controller.CommandData;
import com.wellelio.nutapp.ble.controller.ServiceUUID;
import com.wellelio.nutapp.util.TypeConvertUtils;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class BleUtil {

    public static byte[] macToBytes(String mac) {
        byte[] addr = new byte[6];
        // Expects six hex octets separated by colons, so "01:02:03:04:05:06" gives bytes 1 to 6.
        // Fewer parts throw ArrayIndexOutOfBoundsException, and non-hex parts throw
        // NumberFormatException.
        String[] macAddressParts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            int hex = Integer.parseInt(macAddressParts[i], 16);
            addr[i] = (byte) hex;
        }
        return addr;
    }

    public static String macToDecimalString(String mac) {
        if (TextUtils.isEmpty(mac)) {
            return null;
        }
        byte[] macBytes = macToBytes(mac);
        // The first byte ends up most significant. -1 is bytesToLong's marker for an over-long
        // array.
        long macLong = bytesToLong(macBytes);
        return macLong == -1 ? null : String.valueOf(macLong);
    }

    public static String bytesToMacString(byte[] macBytes) {
        if (macBytes != null && macBytes.length > 0) {
            // The conversion goes through the decimal string so that it shares its formatting with
            // decimalToMacString.
            return decimalToMacString(String.valueOf(bytesToLong(macBytes)));
        }
        return "";
    }

    public static List<ScanFilterConfig> buildScanFilters(boolean isDfu) {
        List<ScanFilterConfig> scanFilters = new ArrayList<>();

        // Each filter pairs a name string with a service UUID. The DFU filter is appended only
        // when isDfu is true.
        ScanFilterConfig.Builder nutBuilder = new ScanFilterConfig.Builder();
        nutBuilder.setDeviceName("nut");
        nutBuilder.setServiceUuid(ServiceUUID.NUT_SERVICE_UUID);
        scanFilters.add(nutBuilder.build());

        ScanFilterConfig.Builder nutaleBuilder = new ScanFilterConfig.Builder();
        nutaleBuilder.setDeviceName("nutale");
        nutaleBuilder.setServiceUuid(ServiceUUID.NUTALE_SERVICE_UUID);
        scanFilters.add(nutaleBuilder.build());

        if (isDfu) {
            ScanFilterConfig.Builder dfuBuilder = new ScanFilterConfig.Builder();
            dfuBuilder.setDeviceName("DfuTarg");
            dfuBuilder.setServiceUuid(ServiceUUID.DFU_SERVICE_UUID);
            scanFilters.add(dfuBuilder.build());
        }

        return scanFilters;
    }

    public static String decimalToMacString(String decimal) {
        try {
            if (!TextUtils.isEmpty(decimal)) {
                // Null or empty input and numbers that fail to parse all return null.
                return TypeConvertUtils.longToMacString(Long.parseLong(decimal));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static int readProductId(byte[] serviceData) {
        // Reads bytes 6 and 7 as one integer through TypeConvertUtils. A null array, or one
        // shorter than eight bytes, gives 0.
        return serviceData != null && serviceData.length >= 8 ? TypeConvertUtils.bytesToInt(copyRange(serviceData, 6, 2)) : 0;
    }

    public static  int readByteAt10(byte[] data) {
        return data != null && data.length >= 11 ? TypeConvertUtils.bytesToInt(copyRange(data, 10, 1)) : 0;
    }

    public static  int readByteAt11(byte[] data) {
        return data != null && data.length >= 12 ? TypeConvertUtils.bytesToInt(copyRange(data, 11, 1)) : 0;
    }

    public static int readShortAt8(byte[] data) {
        return data != null && data.length >= 10 ? TypeConvertUtils.bytesToInt(copyRange(data, 8, 2)) : 0;
    }

    public static  int readFirstSparseValue(SparseArray<byte[]> data) {
        // valueAt(0) is the entry with the smallest key, because SparseArray keeps its keys
        // sorted. A null or empty array gives 0.
        return data != null && data.size() > 0 ? TypeConvertUtils.bytesToInt(data.valueAt(0)) : 0;
    }

    public static byte[] buildOAuthFrame(byte[] cmd, byte[] mac, byte[] phoneMac) {
        if (cmd != null && cmd.length == 2
                && mac != null && mac.length == 6
                && phoneMac != null && phoneMac.length == 6) {
            // The layout is the command at 0-1, mac at 2-7, phoneMac at 8-13 and the command again
            // at 14-15. Any argument of the wrong length returns null.
            byte[] frame = new byte[16];
            System.arraycopy(cmd, 0, frame, 0, 2);
            System.arraycopy(mac, 0, frame, 2, 6);
            System.arraycopy(phoneMac, 0, frame, 8, 6);
            System.arraycopy(cmd, 0, frame, 14, 2);
            return frame;
        }
        return null;
    }

    public static boolean isMacLength(byte[] macBytes) {
        return macBytes != null && macBytes.length == 6;
    }

    public static long bytesToLong(byte[] array) {
        // A null array throws NullPointerException here, and more than eight bytes returns -1.
        if (array.length > 8) {
            Timber.d("mutableBytesToLong failure, array length is error.");
            return -1;
        }
        long result = 0;
        int key = 0;
        // The last byte lands in the low eight bits and each earlier byte eight bits higher, so
        // {0x01, 0x02} gives 0x0102, which is 258. Masking with 0xff stops negative bytes from
        // sign-extending.
        for (int i = array.length - 1; i >= 0; i--) {
            switch (key++) {
                case 0:
                    result |= (0xff & ((long) array[i])) << (0 * 8);
                    break;
                case 1:
                    result |= (0xff & ((long) array[i])) << (1 * 8);
                    break;
                case 2:
                    result |= (0xff & ((long) array[i])) << (2 * 8);
                    break;
                case 3:
                    result |= (0xff & ((long) array[i])) << (3 * 8);
                    break;
                case 4:
                    result |= (0xff & ((long) array[i])) << (4 * 8);
                    break;
                case 5:
                    result |= (0xff & ((long) array[i])) << (5 * 8);
                    break;
                case 6:
                    result |= (0xff & ((long) array[i])) << (6 * 8);
                    break;
                case 7:
                    result |= (0xff & ((long) array[i])) << (7 * 8);
                    break;
                default:
                    Timber.d("mutableBytesToLong failure, key value abnormal.");
                    break;
            }
        }
        return result;
    }

    public static int appendBytes(byte[] source, byte[] target, int pos) {
        // Returns the next free index. A null or empty source leaves pos unchanged, and the caller
        // must size target to hold the bytes.
        if (source != null && source.length > 0) {
            System.arraycopy(source, 0, target, pos, source.length);
            pos += source.length;
        }
        return pos;
    }

    public static byte[] encodeCommand(CommandData commandData) {
        if (commandData != null) {
            // Wrapping the single command in a list reuses the list encoder. Null input returns
            // null.
            List<CommandData> commands = new ArrayList<>();
            commands.add(commandData);
            return encodeCommands(commands);
        }
        return null;
    }

    public static byte[] encodeCommands(List<CommandData> commands) {
        byte[] commandInfo = null;
        if (commands != null && !commands.isEmpty()) {
            int byteCount = 0;
            // The first pass sizes the buffer as two header bytes per command plus that command's
            // payload.
            for (CommandData cmd : commands) {
                byte[] b = cmd.data;
                int bLength = b != null ? b.length : 0;
                byteCount += 1 + 1 + bLength; // 依次为长度，命令码，数据体
            }
            if (byteCount > 0) {
                commandInfo = new byte[byteCount];
                int pos = 0;
                for (CommandData cmd : commands) {
                    byte[] b = cmd.data;
                    // The length byte counts the code byte plus the payload. Code 5 with payload
                    // {7, 8} encodes as {3, 5, 7, 8}, and code 5 with a null payload as {1, 5}.
                    int length = b != null ? b.length + 1 : 1;
                    // The cast keeps only the low eight bits of the length.
                    commandInfo[pos++] = (byte) length;
                    commandInfo[pos++] = (byte) cmd.code;
                    pos = appendBytes(cmd.data, commandInfo, pos);
                }
            }
        }
        return commandInfo;
    }

    // Each frame: length byte (code + payload), code byte, payload; a zero length ends the list
    public static List<CommandData> decodeCommands(byte[] commandInfo) {
        List<CommandData> commands = new ArrayList<>();
        try {
            // A null array, or a frame whose stated length runs past the end, throws inside the
            // try and returns the commands decoded so far. For example, {3, 5, 7, 8, 0} yields one
            // command: code 5 with payload {7, 8}.
            for (int position = 0; position < commandInfo.length; ) {
                int cmdLength = commandInfo[position++] & 0XFF;
                if (cmdLength == 0) break;

                int cmdCode = commandInfo[position++] & 0XFF;
                // A length of 1 gives an empty payload.
                byte[] cmdContent = copyRange(commandInfo, position, cmdLength - 1);
                commands.add(new CommandData(cmdCode, cmdContent));

                position += cmdLength - 1;
            }
        } catch (Exception ignored) {
        }
        return commands;
    }

    public static byte[] copyRange(byte[] source, int offset, int length) {
        byte[] result = new byte[length];
        // An offset or length outside the source makes System.arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(source, offset, result, 0, length);
        return result;
    }

}
