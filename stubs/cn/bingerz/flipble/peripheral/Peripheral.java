/*
 * Stands in for the flipble BLE library (cn.bingerz.flipble), which no registry serves: one remote
 * BLE device reached through Android's BluetoothGatt. Connecting discovers the services before it
 * reports the link as up. GATT operations (read, write, enabling notifications, RSSI) run one at a
 * time in the order asked, as Android needs; one that gets no answer within the operate timeout
 * fails, and all fail once the link is gone. Every callback arrives on the main thread.
 */
package cn.bingerz.flipble.peripheral;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedList;
import java.util.UUID;

public class Peripheral {

    /**
     * Link events and notifications of the device.
     */
    public interface Callback {
        /**
         * The link is up and the services are discovered.
         */
        void onConnected(Peripheral peripheral);

        /**
         * A connect attempt ended without a link; status is the GATT status.
         */
        void onConnectFailed(Peripheral peripheral, int status);

        /**
         * An established link dropped; status 0 when this side asked for it.
         */
        void onDisconnected(Peripheral peripheral, int status);

        void onNotify(Peripheral peripheral, UUID characteristic, byte[] value);
    }

    /**
     * Result of one read, write or notification request; status 0 is success.
     */
    public interface ResultCallback {
        void onResult(int status, byte[] value);
    }

    public interface RssiCallback {
        void onRssi(int rssi, int status);
    }

    public static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private static final int OP_READ = 1;
    private static final int OP_WRITE = 2;
    private static final int OP_NOTIFY = 3;
    private static final int OP_RSSI = 4;

    private final Context context;
    private final BluetoothDevice device;
    private final long operateTimeout;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinkedList<Operation> operations = new LinkedList<>();

    private Callback callback;
    private BluetoothGatt gatt;
    private int state = STATE_DISCONNECTED;
    private Operation current;

    public Peripheral(Context context, BluetoothDevice device, long operateTimeout) {
        this.context = context;
        this.device = device;
        this.operateTimeout = operateTimeout;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        return state == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return state == STATE_CONNECTING;
    }

    /**
     * Starts a connect attempt; false when one is already running or the link is up. With
     * autoConnect the system waits for the device to appear instead of timing out.
     */
    public boolean connect(boolean autoConnect) {
        if (state != STATE_DISCONNECTED) {
            return false;
        }
        state = STATE_CONNECTING;
        gatt = device.connectGatt(context, autoConnect, gattCallback, BluetoothDevice.TRANSPORT_LE);
        if (gatt == null) {
            state = STATE_DISCONNECTED;
            return false;
        }
        return true;
    }

    /**
     * Drops the link or the connect attempt and reports it as a disconnect with status 0.
     */
    public void disconnect() {
        BluetoothGatt closing = gatt;
        if (closing == null) {
            return;
        }
        gatt = null;
        state = STATE_DISCONNECTED;
        closing.disconnect();
        closing.close();
        failOperations();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onDisconnected(Peripheral.this, 0);
                }
            }
        });
    }

    /**
     * Like disconnect, but reports nothing.
     */
    public void close() {
        BluetoothGatt closing = gatt;
        gatt = null;
        state = STATE_DISCONNECTED;
        if (closing != null) {
            closing.disconnect();
            closing.close();
        }
        failOperations();
    }

    public boolean hasServices() {
        return gatt != null && !gatt.getServices().isEmpty();
    }

    public boolean hasService(String service) {
        return gatt != null && gatt.getService(UUID.fromString(service)) != null;
    }

    public boolean hasCharacteristic(String service, String characteristic) {
        return findCharacteristic(service, characteristic) != null;
    }

    public void read(String service, String characteristic, ResultCallback resultCallback) {
        enqueue(new Operation(OP_READ, service, characteristic, null, resultCallback, null));
    }

    public void write(String service, String characteristic, byte[] value, ResultCallback resultCallback) {
        enqueue(new Operation(OP_WRITE, service, characteristic, value, resultCallback, null));
    }

    public void enableNotify(String service, String characteristic, ResultCallback resultCallback) {
        enqueue(new Operation(OP_NOTIFY, service, characteristic, null, resultCallback, null));
    }

    public void readRssi(RssiCallback rssiCallback) {
        enqueue(new Operation(OP_RSSI, null, null, null, null, rssiCallback));
    }

    private BluetoothGattCharacteristic findCharacteristic(String service, String characteristic) {
        if (gatt == null || service == null || characteristic == null) {
            return null;
        }
        BluetoothGattService gattService = gatt.getService(UUID.fromString(service));
        return gattService != null ? gattService.getCharacteristic(UUID.fromString(characteristic)) : null;
    }

    private void enqueue(Operation operation) {
        if (state != STATE_CONNECTED) {
            operation.finish(BluetoothGatt.GATT_FAILURE, null, 0);
            return;
        }
        operations.add(operation);
        if (current == null) {
            runNext();
        }
    }

    private void runNext() {
        while (current == null && !operations.isEmpty()) {
            Operation operation = operations.poll();
            if (operation.start()) {
                current = operation;
                handler.postDelayed(timeoutTask, operateTimeout);
            } else {
                operation.finish(BluetoothGatt.GATT_FAILURE, null, 0);
            }
        }
    }

    private void complete(int type, int status, byte[] value, int rssi) {
        Operation operation = current;
        if (operation == null || operation.type != type) {
            return;
        }
        current = null;
        handler.removeCallbacks(timeoutTask);
        operation.finish(status, value, rssi);
        runNext();
    }

    private void failOperations() {
        handler.removeCallbacks(timeoutTask);
        Operation operation = current;
        current = null;
        if (operation != null) {
            operation.finish(BluetoothGatt.GATT_FAILURE, null, 0);
        }
        while (!operations.isEmpty()) {
            operations.poll().finish(BluetoothGatt.GATT_FAILURE, null, 0);
        }
    }

    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Operation operation = current;
            if (operation != null) {
                complete(operation.type, BluetoothGatt.GATT_FAILURE, null, 0);
            }
        }
    };

    /**
     * The link went down or never came up: the GATT client is released and the owner told.
     */
    private void onLinkLost(int status) {
        boolean wasConnected = state == STATE_CONNECTED;
        close();
        if (callback != null) {
            if (wasConnected) {
                callback.onDisconnected(this, status);
            } else {
                callback.onConnectFailed(this, status);
            }
        }
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                        if (!g.discoverServices()) {
                            onLinkLost(BluetoothGatt.GATT_FAILURE);
                        }
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                        onLinkLost(status);
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g != gatt || state != STATE_CONNECTING) {
                        return;
                    }
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        state = STATE_CONNECTED;
                        if (callback != null) {
                            callback.onConnected(Peripheral.this);
                        }
                    } else {
                        onLinkLost(status);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    complete(OP_READ, status, value, 0);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    complete(OP_WRITE, status, value, 0);
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            final UUID uuid = characteristic.getUuid();
            final byte[] value = characteristic.getValue();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (g == gatt && callback != null) {
                        callback.onNotify(Peripheral.this, uuid, value);
                    }
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    complete(OP_NOTIFY, status, null, 0);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, final int rssi, final int status) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    complete(OP_RSSI, status, null, rssi);
                }
            });
        }
    };

    private class Operation {
        final int type;
        final String service;
        final String characteristic;
        final byte[] value;
        final ResultCallback resultCallback;
        final RssiCallback rssiCallback;

        Operation(int type, String service, String characteristic, byte[] value,
                  ResultCallback resultCallback, RssiCallback rssiCallback) {
            this.type = type;
            this.service = service;
            this.characteristic = characteristic;
            this.value = value;
            this.resultCallback = resultCallback;
            this.rssiCallback = rssiCallback;
        }

        @SuppressWarnings("deprecation")
        boolean start() {
            if (gatt == null) {
                return false;
            }
            if (type == OP_RSSI) {
                return gatt.readRemoteRssi();
            }
            BluetoothGattCharacteristic target = findCharacteristic(service, characteristic);
            if (target == null) {
                return false;
            }
            switch (type) {
                case OP_READ:
                    return gatt.readCharacteristic(target);
                case OP_WRITE:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        return gatt.writeCharacteristic(target, value, target.getWriteType())
                                == BluetoothGatt.GATT_SUCCESS;
                    }
                    target.setValue(value);
                    return gatt.writeCharacteristic(target);
                case OP_NOTIFY:
                    if (!gatt.setCharacteristicNotification(target, true)) {
                        return false;
                    }
                    BluetoothGattDescriptor descriptor = target.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                    if (descriptor == null) {
                        return false;
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        return gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                                == BluetoothGatt.GATT_SUCCESS;
                    }
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    return gatt.writeDescriptor(descriptor);
                default:
                    return false;
            }
        }

        void finish(int status, byte[] result, int rssi) {
            if (resultCallback != null) {
                resultCallback.onResult(status, result);
            }
            if (rssiCallback != null) {
                rssiCallback.onRssi(rssi, status);
            }
        }
    }
}
