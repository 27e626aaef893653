/*
 * Builds and reads the Bundles that describe device commands. Every command carries an int code
 * under "key_cmd_code" and a device id under "key_device_id". A command may also carry a boolean
 * under "key_extra_result" or an int under "key_extra_value". The named helpers fix the code of
 * each command BLEService carries out or reports, and the readers pull fields back out after
 * checkBundle rejects null.
 */
package com.wellelio.nutapp.ble;

import android.os.Bundle;

public class DeviceCmdFactory {

    public static Bundle createCommand(int cmdId, String deviceId) {
        Bundle command = new Bundle();
        // The code and id are stored exactly as given, and a null deviceId is stored as null.
        command.putInt("key_cmd_code", cmdId);
        command.putString("key_device_id", deviceId);
        return command;
    }

    public static Bundle createFlagCommand(int cmdId, String deviceId, boolean flag) {
        Bundle command = createCommand(cmdId, deviceId);
        // The flag is layered on a base command, so readers still get the code and device id.
        command.putBoolean("key_extra_result", flag);
        return command;
    }

    public static Bundle createValueCommand(int cmdId, String deviceId, int value) {
        Bundle command = createCommand(cmdId, deviceId);
        command.putInt("key_extra_value", value);
        return command;
    }

    public static Bundle createPairCommand(String deviceId) {
        // Each named helper fixes the code of its command and forwards the device id.
        return createCommand(1, deviceId);
    }

    public static Bundle createReadRssiCommand(String deviceId) {
        return createCommand(4, deviceId);
    }

    public static Bundle createEnterDfuCommand(String deviceId) {
        return createCommand(8, deviceId);
    }

    public static Bundle createStopRingCommand(String deviceId) {
        return createCommand(10, deviceId);
    }

    public static Bundle createReadFirmwareCommand(String deviceId) {
        return createCommand(11, deviceId);
    }

    public static Bundle createCancelPairCommand(String deviceId, boolean bound) {
        // The flag helpers store their boolean argument under key_extra_result.
        return createFlagCommand(2, deviceId, bound);
    }

    public static Bundle createRingCommand(String deviceId, boolean ring) {
        return createFlagCommand(3, deviceId, ring);
    }

    public static Bundle createDisconnectAlertCommand(String deviceId, boolean enabled) {
        return createFlagCommand(5, deviceId, enabled);
    }

    public static Bundle createAlertPeriodCommand(String deviceId, int seconds) {
        // The value helpers store their int argument under key_extra_value unchanged.
        return createValueCommand(6, deviceId, seconds);
    }

    public static Bundle createRegisterControllerCommand(String deviceId, int productId) {
        return createValueCommand(7, deviceId, productId);
    }

    public static Bundle createControlCommand(String deviceId, int control) {
        return createValueCommand(16, deviceId, control);
    }

    public static Bundle createRingResult(String deviceId, boolean success) {
        return createFlagCommand(51, deviceId, success);
    }

    public static Bundle createUnbindCommand(String deviceId, boolean unbindTracker) {
        return createFlagCommand(9, deviceId, unbindTracker);
    }

    public static Bundle createDfuModeResult(String deviceId, boolean inDfuMode) {
        return createFlagCommand(56, deviceId, inDfuMode);
    }

    public static Bundle createUnbindResult(String deviceId, boolean success) {
        return createFlagCommand(57, deviceId, success);
    }

    public static Bundle createRssiResult(String deviceId, int rssi) {
        return createValueCommand(52, deviceId, rssi);
    }

    public static boolean getResultFlag(Bundle command) {
        checkBundle(command);
        // Bundle.getBoolean gives false when the key is missing, so a command built without a flag
        // reads as false.
        return command.getBoolean("key_extra_result");
    }

    public static int getResultValue(Bundle command) {
        checkBundle(command);
        // A missing value reads as 0, the default of Bundle.getInt.
        return command.getInt("key_extra_value");
    }

    public static int getCmdCode(Bundle command) {
        checkBundle(command);
        return command.getInt("key_cmd_code");
    }

    public static String getDeviceId(Bundle command) {
        checkBundle(command);
        // Returns null when no device id was stored.
        return command.getString("key_device_id");
    }

    public static boolean readFlagResult(Bundle data) {
        // Both flag readers return exactly getResultFlag, just as the two value readers return
        // getResultValue.
        return getResultFlag(data);
    }

    public static boolean readFlagResultCopy(Bundle data) {
        return getResultFlag(data);
    }

    public static int readValueResult(Bundle data) {
        return getResultValue(data);
    }

    public static int readValueResultCopy(Bundle data) {
        return getResultValue(data);
    }


    public static void checkBundle(Bundle data) {
        if (data == null) {
            // Checking here makes every reader throw IllegalArgumentException on null instead of a
            // NullPointerException from the Bundle call.
            throw new IllegalArgumentException("command is null");
        }
    }
}
