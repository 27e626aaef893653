/*
 * Drives BLEService through its Messenger interface against a simulated NutTracker under
 * Robolectric. setUp creates the service and hands it a client Messenger as replyTo, so every
 * reply lands in received. Each test then sends coded messages through send, which idles the main
 * looper so the service handles each message straight away. await and awaitCommand take replies
 * out of received by code while advancing the clock. pair() runs the exchange the later tests need
 * first, and the tracker object is shared state that tests change directly and check after
 * commands.
 */
package com.wellelio.nutapp.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import tracker.NutTracker;

@RunWith(RobolectricTestRunner.class)
public class BLEServiceTest {
    private static final String MAC = "C0:11:22:33:44:55";
    /**
     * The MAC's twelve hex digits read as one number and written in decimal, the device id form
     * that BleUtilTest checks macToDecimalString against.
     */
    private static final String ID = String.valueOf(0xC01122334455L);

    /**
     * Replies in arrival order; await removes each one it returns, so a second await for the same
     * code needs a new reply.
     */
    private final List<Message> received = new ArrayList<>();
    private ServiceController<BLEService> controller;
    private Messenger service;
    private NutTracker tracker;

    @Before
    public void setUp() throws RemoteException {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Product id 3 matches the device_product_id that pair() sends.
        tracker = new NutTracker(MAC, 3);
        // In range before the service exists, so the tracker is reachable from the first message
        // onward.
        tracker.comeInRange();
        controller = Robolectric.buildService(BLEService.class).create();
        // onBind(null) returns the service's binder directly, and wrapping it in a Messenger lets
        // the test send as a bound client would.
        service = new Messenger(controller.get().onBind(null));
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, clearing its fields,
                // so both the message and its Bundle are copied before being kept.
                Message copy = Message.obtain(msg);
                copy.setData(new Bundle(msg.getData()));
                received.add(copy);
            }
        });
        // The client Messenger travels as replyTo, which is how the service's replies reach
        // received.
        send(1, null, client);
        Bundle foreground = new Bundle();
        foreground.putBoolean("bluetooth_service_extra_state", false);
        send(5, foreground, null);
    }

    @After
    public void tearDown() {
        controller.destroy();
    }

    /**
     * Idling the main looper after each send runs the service's handler, and any reply it posts
     * without delay, before send returns.
     */
    private void send(int what, Bundle data, Messenger replyTo) throws RemoteException {
        Message msg = Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        msg.replyTo = replyTo;
        service.send(msg);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the clock until the service has sent a message with this code. */
    private Bundle await(int what) throws InterruptedException {
        // Each of up to 300 rounds checks received, then advances virtual time by 500 ms. From
        // round 61 on it also sleeps 50 ms of real time, about 12 s in all, so work on other
        // threads can finish. After 150 s of virtual time it fails.
        for (int i = 0; i < 300; i++) {
            for (Message msg : received) {
                if (msg.what == what) {
                    // Removing inside the for-each is harmless only because the method returns
                    // right after.
                    received.remove(msg);
                    return msg.getData();
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            if (i > 60) {
                Thread.sleep(50);
            }
        }
        throw new AssertionError("no message " + what);
    }

    private Bundle awaitCommand(int code) throws InterruptedException {
        // Skips replies of code 61 whose command code differs; the loop ends only by returning or
        // through await's AssertionError.
        while (true) {
            Bundle data = await(61);
            if (DeviceCmdFactory.getCmdCode(data) == code) {
                return data;
            }
        }
    }

    private void pair() throws Exception {
        Bundle pair = new Bundle();
        pair.putString("device_address", MAC);
        pair.putInt("device_product_id", 3);
        send(40, pair, null);
        // Clearing received after this reply keeps messages from before pairing from satisfying
        // the awaits below.
        assertFalse(await(23).getBoolean("bluetooth_service_extra_result"));
        received.clear();
        send(60, DeviceCmdFactory.createPairCommand(ID), null);
        assertTrue(await(25).getBoolean("bluetooth_service_extra_result"));
        assertTrue(await(42).getBoolean("bluetooth_service_extra_result"));
    }

    @Test
    public void scanFindsTheUnboundTracker() throws Exception {
        Bundle found = await(36);
        assertFalse(found.getBoolean("bluetooth_service_extra_result"));
        assertTrue(found.getStringArrayList("bluetooth_service_extra_value").contains(ID));
    }

    @Test
    public void pairingBindsTheTracker() throws Exception {
        pair();
        assertTrue(tracker.isBound());
    }

    @Test
    public void ringsAndStops() throws Exception {
        pair();
        send(60, DeviceCmdFactory.createRingCommand(ID, true), null);
        assertTrue(DeviceCmdFactory.getResultFlag(awaitCommand(51)));
        assertTrue(tracker.isRinging());
        send(60, DeviceCmdFactory.createRingCommand(ID, false), null);
        assertTrue(DeviceCmdFactory.getResultFlag(awaitCommand(51)));
        assertFalse(tracker.isRinging());
    }

    @Test
    public void reportsBattery() throws Exception {
        // Set before pairing, so the level the service reports after pairing is 57.
        tracker.setBattery(57);
        pair();
        assertEquals(57, await(34).getInt("bluetooth_service_extra_value"));
    }

    @Test
    public void relaysButtonPress() throws Exception {
        pair();
        tracker.pressButton();
        assertEquals(ID, await(50).getString("device_id"));
    }

    @Test
    public void relaysDisconnectAlert() throws Exception {
        pair();
        tracker.goOutOfRange();
        assertEquals(0, await(26).getInt("bluetooth_service_extra_value"));
    }

    @Test
    public void ringingATrackerThatIsGoneFails() throws Exception {
        pair();
        // Out of range before the ring command, so the command's result flag comes back false and
        // the tracker never rings.
        tracker.goOutOfRange();
        send(60, DeviceCmdFactory.createRingCommand(ID, true), null);
        assertFalse(DeviceCmdFactory.getResultFlag(awaitCommand(51)));
        assertFalse(tracker.isRinging());
    }
}
