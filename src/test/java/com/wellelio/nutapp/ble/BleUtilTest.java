/*
 * Checks BleUtil's byte encodings and DeviceCmdFactory's command bundles as plain functions,
 * without a service: command frames, the authentication frame, MAC to decimal device ids and back,
 * and reading fields out of command bundles.
 */
package com.wellelio.nutapp.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.wellelio.nutapp.ble.controller.CommandData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleUtilTest {

    @Test
    public void framesCarryLengthCodeAndPayload() {
        byte[] frames = BleUtil.encodeCommands(Arrays.asList(
                new CommandData(5, new byte[]{7, 8}), new CommandData(2, null)));
        // Each frame is a length byte counting the code and payload, then the code, then the
        // payload: 3 covers 5, 7 and 8, and a null payload gives length 1.
        assertArrayEquals(new byte[]{3, 5, 7, 8, 1, 2}, frames);

        // The zero length byte and the bytes after it add no command, and the second frame decodes
        // with an empty, not null, payload.
        List<CommandData> decoded = BleUtil.decodeCommands(new byte[]{3, 5, 7, 8, 1, 2, 0, 4, 9});
        assertEquals(2, decoded.size());
        assertEquals(5, decoded.get(0).code);
        assertArrayEquals(new byte[]{7, 8}, decoded.get(0).data);
        assertEquals(0, decoded.get(1).data.length);
        // a frame longer than what is left is dropped
        assertEquals(1, BleUtil.decodeCommands(new byte[]{1, 6, 4, 9}).size());
    }

    @Test
    public void authFrameWrapsBothAddressesInTheMode() {
        byte[] mac = BleUtil.macToBytes("C0:11:22:33:44:55");
        byte[] phone = BleUtil.macToBytes("02:00:00:00:00:00");
        byte[] frame = BleUtil.buildOAuthFrame(new byte[]{0, 2}, mac, phone);
        // Two mode bytes, six MAC bytes, six phone bytes, then the mode again: sixteen bytes in
        // all.
        assertArrayEquals(new byte[]{0, 2, (byte) 0xC0, 0x11, 0x22, 0x33, 0x44, 0x55, 2, 0, 0, 0, 0, 0, 0, 2}, frame);
        // A five-byte address yields null instead of a frame.
        assertNull(BleUtil.buildOAuthFrame(new byte[]{0, 2}, new byte[5], phone));
    }

    @Test
    public void deviceIdsAreTheMacInDecimal() {
        String id = BleUtil.macToDecimalString("C0:11:22:33:44:55");
        assertEquals(String.valueOf(0xC01122334455L), id);
        assertEquals("C0:11:22:33:44:55", BleUtil.decimalToMacString(id));
        assertNull(BleUtil.decimalToMacString("not a number"));
    }

    @Test
    public void commandBundlesReadBack() {
        Bundle ring = DeviceCmdFactory.createRingCommand("42", true);
        assertEquals(3, DeviceCmdFactory.getCmdCode(ring));
        assertEquals("42", DeviceCmdFactory.getDeviceId(ring));
        // The ring command's on flag reads back through getResultFlag, and an alert period
        // command's value through readValueResult.
        assertTrue(DeviceCmdFactory.getResultFlag(ring));
        assertEquals(0, DeviceCmdFactory.getResultValue(ring));
        assertFalse(DeviceCmdFactory.getResultFlag(DeviceCmdFactory.createAlertPeriodCommand("42", 30)));
        assertEquals(30, DeviceCmdFactory.readValueResult(DeviceCmdFactory.createAlertPeriodCommand("42", 30)));
        try {
            DeviceCmdFactory.getCmdCode(null);
            throw new AssertionError("null command accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
