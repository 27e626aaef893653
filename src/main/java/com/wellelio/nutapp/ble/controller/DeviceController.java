/*
 * Drives one tracker over its Peripheral for BLEService and reports back through DeviceCallback.
 * Connecting runs link, service discovery, notifications on the command characteristic and then
 * authentication (OAuth): the controller writes a 16-byte frame of the mode, the tracker's MAC and
 * this phone's MAC, and the tracker answers whether it is bound to this phone. Only an
 * authenticated tracker is sent commands (ring, disconnect alert, alert period, unbind, DFU), each
 * one frame of BleUtil's format on the command characteristic; writes asked for before that wait
 * in the pending list. The tracker notifies its answers and its button presses on the same
 * characteristic. The subclasses name the command characteristic of their model.
 */
package com.wellelio.nutapp.ble.controller;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.peripheral.Peripheral;

import com.wellelio.nutapp.ble.BleLog;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.controller.callback.DeviceCallback;
import com.wellelio.nutapp.ble.controller.callback.DeviceResultCallback;
import com.wellelio.nutapp.ble.controller.command.BLECommand;
import com.wellelio.nutapp.ble.controller.command.ReadCommand;
import com.wellelio.nutapp.ble.controller.command.WriteCmdCallback;
import com.wellelio.nutapp.ble.controller.command.WriteCommand;
import com.wellelio.nutapp.ble.controller.oauth.OAuthResult;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class DeviceController implements Peripheral.Callback {

    /**
     * Frame codes written to the tracker. OAUTH carries BleUtil.buildOAuthFrame(mode, tracker MAC,
     * phone MAC); RING and LINK_ALERT carry 1 for on and 0 for off; ALERT_PERIOD the seconds as two
     * bytes; UNBIND makes the tracker forget this phone; DFU restarts it into firmware-update mode.
     */
    public static final int CMD_OAUTH = 0x01;
    public static final int CMD_RING = 0x02;
    public static final int CMD_LINK_ALERT = 0x03;
    public static final int CMD_ALERT_PERIOD = 0x04;
    public static final int CMD_UNBIND = 0x05;
    public static final int CMD_DFU = 0x06;
    /**
     * Frame codes the tracker notifies: the OAuth answer (the mode's two bytes, then 0 bound to
     * this phone, 1 bound to none, 2 refused) and a button press.
     */
    public static final int NOTIFY_OAUTH = 0x81;
    public static final int NOTIFY_BUTTON = 0x82;

    public static final byte[] OAUTH_LOGIN = {0x00, 0x01};
    public static final byte[] OAUTH_PAIR = {0x00, 0x02};

    /**
     * BLEService's record of the connect result sent for this tracker: 0 none yet, 1 connected
     * reported, 2 disconnect alert reported.
     */
    public int connectAlertState = 0;
    /**
     * The tracker's own disconnect alert as last written: 0 unknown, 1 on, 2 off.
     */
    public int deviceAlertState = 0;

    public Peripheral peripheral;
    public DeviceCallback callback;
    public BleLog bleLog;
    public String address;
    public int productId;
    public int deviceType = 0;
    public int rssi;
    public boolean connected;
    public boolean autoConnect;
    public boolean serviceResolved;
    public boolean oauthFinished;
    public boolean alerting;
    /**
     * True from a connect until its OAuth answer, failure or drop: onConnectFinish is then due.
     */
    public boolean connecting;
    public int disconnectReason = -1;
    public int disconnectDelay = 9;
    public long lastConnectTime;
    public long lastScanTime;
    public long lastDisconnectTime;
    public List<BLECommand> pendingCommands = new ArrayList<>();
    public DeviceResultCallback pairCallback;

    public DeviceController(Peripheral peripheral, DeviceCallback callback) {
        this.peripheral = peripheral;
        this.callback = callback;
        this.address = peripheral != null ? peripheral.getAddress() : null;
        if (peripheral != null) {
            peripheral.setCallback(this);
        }
    }

    /**
     * Takes over another controller's tracker, link and state.
     */
    public DeviceController(DeviceController other) {
        this(other.peripheral, other.callback);
        connectAlertState = other.connectAlertState;
        deviceAlertState = other.deviceAlertState;
        bleLog = other.bleLog;
        productId = other.productId;
        deviceType = other.deviceType;
        rssi = other.rssi;
        connected = other.connected;
        autoConnect = other.autoConnect;
        serviceResolved = other.serviceResolved;
        oauthFinished = other.oauthFinished;
        connecting = other.connecting;
        disconnectDelay = other.disconnectDelay;
        lastConnectTime = other.lastConnectTime;
        lastScanTime = other.lastScanTime;
        lastDisconnectTime = other.lastDisconnectTime;
        pendingCommands = other.pendingCommands;
    }

    public abstract String getCommandService();

    public abstract String getCommandCharacteristic();

    public String getAddress() {
        return address;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void setBleLog(BleLog bleLog) {
        this.bleLog = bleLog;
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public boolean isServiceResolved() {
        return serviceResolved;
    }

    public boolean isOAuthFinished() {
        return oauthFinished;
    }

    /**
     * Whether the tracker's disconnect alert has been written since BLEService started.
     */
    public boolean isAlertFinished() {
        return deviceAlertState != 0;
    }

    /**
     * Whether the tracker is ringing on this phone's request.
     */
    public boolean isAlerting() {
        return alerting;
    }

    public int getDisconnectDelay() {
        return disconnectDelay;
    }

    public void setDisconnectDelay(int disconnectDelay) {
        this.disconnectDelay = disconnectDelay;
    }

    public long getLastConnectTime() {
        return lastConnectTime;
    }

    public void setLastConnectTime(long lastConnectTime) {
        this.lastConnectTime = lastConnectTime;
    }

    public long getLastScanTime() {
        return lastScanTime;
    }

    public void setLastScanTime(long lastScanTime) {
        this.lastScanTime = lastScanTime;
    }

    public long getLastDisconnectTime() {
        return lastDisconnectTime;
    }

    public void setLastDisconnectTime(long lastDisconnectTime) {
        this.lastDisconnectTime = lastDisconnectTime;
    }

    public boolean hasServices() {
        return peripheral != null && peripheral.hasServices();
    }

    public boolean hasPrivateService() {
        return peripheral != null && (peripheral.hasService(ServiceUUID.NUT_SERVICE)
                || peripheral.hasService(ServiceUUID.NUTALE_SERVICE));
    }

    public boolean hasCharacteristic(String service, String characteristic) {
        return peripheral != null && peripheral.hasCharacteristic(service, characteristic);
    }

    /**
     * What to run once the tracker is authenticated: reading its hardware and firmware revisions,
     * then the writes that waited. The queue is emptied.
     */
    public List<BLECommand> getPendingCommands() {
        List<BLECommand> commands = new ArrayList<>();
        commands.add(new ReadCommand(address, 17));
        commands.add(new ReadCommand(address, 18));
        commands.addAll(pendingCommands);
        pendingCommands.clear();
        return commands;
    }

    /**
     * Starts a connect: a user connect (auto false) holds the radio through onLockRequested and
     * replaces a waiting auto-connect; an auto-connect waits in the background until the tracker
     * shows up. Returns whether an attempt started.
     */
    public boolean connect(boolean auto) {
        if (peripheral == null || peripheral.isConnected()) {
            return false;
        }
        if (peripheral.isConnecting()) {
            if (auto || !autoConnect) {
                return false;
            }
            peripheral.close();
        }
        if (!CentralManager.getInstance().canConnect()) {
            log("Connect %s refused, too many links", address);
            return false;
        }
        autoConnect = auto;
        disconnectReason = -1;
        if (!peripheral.connect(auto)) {
            return false;
        }
        connecting = true;
        callback.onConnecting(address, peripheral.getAddress());
        if (!auto) {
            callback.onLockRequested(address);
        }
        return true;
    }

    /**
     * Drops the link or the attempt; onDisconnected then reports the given reason.
     */
    public void disconnect(int reason) {
        disconnectReason = reason;
        if (peripheral != null) {
            peripheral.disconnect();
        }
    }

    /**
     * Ends a waiting auto-connect.
     */
    public void stopAutoConnect() {
        if (autoConnect && peripheral != null && peripheral.isConnecting()) {
            peripheral.close();
            connecting = false;
        }
        autoConnect = false;
    }

    /**
     * Releases the link without reports, as when the service closes.
     */
    public void close() {
        if (peripheral != null) {
            peripheral.close();
        }
        clearLinkState();
    }

    /**
     * After the adapter restarted: the old link is gone, the tracker is to be connected afresh.
     */
    public void reset() {
        close();
        autoConnect = false;
    }

    /**
     * Subscribes to the command characteristic and then authenticates, which ends the connect.
     */
    public void enableNotifications() {
        if (peripheral == null) {
            return;
        }
        peripheral.enableNotify(getCommandService(), getCommandCharacteristic(), new Peripheral.ResultCallback() {
            @Override
            public void onResult(int status, byte[] value) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeOAuth(OAUTH_LOGIN);
                } else {
                    log("Notify %s failed %d", address, status);
                    finishConnect();
                }
            }
        });
    }

    /**
     * Binds the tracker to this phone; the OAuth answer is reported, then the callback.
     */
    public void pair(DeviceResultCallback resultCallback) {
        pairCallback = resultCallback;
        writeOAuth(OAUTH_PAIR);
    }

    /**
     * Ends a pairing the user left: the tracker forgets the binding begun and the link closes.
     */
    public void cancelPair(final DeviceResultCallback resultCallback) {
        sendFrame(CMD_UNBIND, null, new DeviceResultCallback() {
            @Override
            public void onSuccess(String address) {
                disconnect(0);
                if (resultCallback != null) {
                    resultCallback.onSuccess(address);
                }
            }

            @Override
            public void onFailure(String address, int reason) {
                disconnect(0);
                if (resultCallback != null) {
                    resultCallback.onFailure(address, reason);
                }
            }
        });
    }

    /**
     * Releases the tracker's binding to this phone, as when the tracker is deleted.
     */
    public void unbind(DeviceResultCallback resultCallback) {
        sendFrame(CMD_UNBIND, null, resultCallback);
    }

    /**
     * Rings the tracker (true) or stops it (false).
     */
    public void setRinging(final boolean ring, final DeviceResultCallback resultCallback) {
        sendFrame(CMD_RING, new byte[]{(byte) (ring ? 1 : 0)}, new DeviceResultCallback() {
            @Override
            public void onSuccess(String address) {
                alerting = ring;
                if (resultCallback != null) {
                    resultCallback.onSuccess(address);
                }
            }

            @Override
            public void onFailure(String address, int reason) {
                if (resultCallback != null) {
                    resultCallback.onFailure(address, reason);
                }
            }
        });
    }

    public void stopAlert() {
        setRinging(false, null);
    }

    /**
     * Turns the tracker's own alert on losing the link on or off.
     */
    public void setDisconnectAlert(boolean alarm, DeviceResultCallback resultCallback) {
        sendFrame(CMD_LINK_ALERT, new byte[]{(byte) (alarm ? 1 : 0)}, resultCallback);
    }

    public void enterDfuMode(DeviceResultCallback resultCallback) {
        sendFrame(CMD_DFU, null, resultCallback);
    }

    public void readRssi() {
        if (peripheral == null) {
            return;
        }
        peripheral.readRssi(new Peripheral.RssiCallback() {
            @Override
            public void onRssi(int newRssi, int status) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    rssi = newRssi;
                }
                callback.onRssiRead(address, newRssi, status);
            }
        });
    }

    public void readBattery() {
        readValue(ServiceUUID.BATTERY_SERVICE, ServiceUUID.BATTERY_LEVEL, 16);
    }

    /**
     * Reads the hardware revision, reported as code 17.
     */
    public void readHardwareRevision() {
        readValue(ServiceUUID.DEVICE_INFO_SERVICE, ServiceUUID.HARDWARE_REVISION, 17);
    }

    /**
     * Reads the firmware revision, reported as code 18.
     */
    public void readFirmwareRevision() {
        readValue(ServiceUUID.DEVICE_INFO_SERVICE, ServiceUUID.FIRMWARE_REVISION, 18);
    }

    /**
     * Writes a command frame once the tracker is authenticated; before that it waits in the
     * pending list, which BLEService runs after the OAuth. taskType is BLEService's kind of task.
     */
    public void write(final WriteCommand command, int taskType, final WriteCmdCallback writeCallback) {
        if (!connected || peripheral == null) {
            writeCallback.onWriteResult(command, BluetoothGatt.GATT_FAILURE);
            return;
        }
        if (!oauthFinished) {
            pendingCommands.add(command);
            return;
        }
        log("Write %s type %d task %d", address, command.type, taskType);
        peripheral.write(getCommandService(), getCommandCharacteristic(), command.data, new Peripheral.ResultCallback() {
            @Override
            public void onResult(int status, byte[] value) {
                writeCallback.onWriteResult(command, status);
            }
        });
    }

    public void readValue(String service, String characteristic, final int code) {
        if (peripheral == null) {
            return;
        }
        peripheral.read(service, characteristic, new Peripheral.ResultCallback() {
            @Override
            public void onResult(int status, byte[] value) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onCharacteristicRead(address, code, value);
                }
            }
        });
    }

    /**
     * Commands need an authenticated link; otherwise they fail at once with GATT_FAILURE or, before
     * the OAuth, GATT_INSUFFICIENT_AUTHENTICATION.
     */
    public void sendFrame(int code, byte[] data, final DeviceResultCallback resultCallback) {
        int reason = !connected || peripheral == null ? BluetoothGatt.GATT_FAILURE
                : !oauthFinished ? BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION : BluetoothGatt.GATT_SUCCESS;
        if (reason != BluetoothGatt.GATT_SUCCESS) {
            log("Command %d to %s refused %d", code, address, reason);
            if (resultCallback != null) {
                resultCallback.onFailure(address, reason);
            }
            return;
        }
        writeFrame(code, data, resultCallback);
    }

    public void writeFrame(final int code, byte[] data, final DeviceResultCallback resultCallback) {
        byte[] frame = BleUtil.encodeCommand(new CommandData(code, data));
        peripheral.write(getCommandService(), getCommandCharacteristic(), frame, new Peripheral.ResultCallback() {
            @Override
            public void onResult(int status, byte[] value) {
                log("Command %d to %s status %d", code, address, status);
                if (resultCallback == null) {
                    return;
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    resultCallback.onSuccess(address);
                } else {
                    resultCallback.onFailure(address, status);
                }
            }
        });
    }

    public void writeOAuth(byte[] mode) {
        if (!connected || peripheral == null) {
            onOAuthAnswer(mode, 2);
            return;
        }
        byte[] frame16 = BleUtil.buildOAuthFrame(mode, BleUtil.macToBytes(address), getPhoneMac());
        writeFrame(CMD_OAUTH, frame16, new DeviceResultCallback() {
            @Override
            public void onSuccess(String address) {
                // the answer comes as a NOTIFY_OAUTH frame
            }

            @Override
            public void onFailure(String address, int reason) {
                onOAuthAnswer(mode, 2);
            }
        });
    }

    /**
     * This phone's Bluetooth address as Android tells it (a fixed placeholder on recent versions),
     * six zero bytes when there is none.
     */
    public byte[] getPhoneMac() {
        BluetoothAdapter adapter = CentralManager.getInstance().getBluetoothAdapter();
        String phoneAddress = adapter != null ? adapter.getAddress() : null;
        return BluetoothAdapter.checkBluetoothAddress(phoneAddress) ? BleUtil.macToBytes(phoneAddress) : new byte[6];
    }

    public void onOAuthAnswer(byte[] mode, int answer) {
        int code = answer == 0 ? OAuthResult.SUCCESS : answer == 1 ? OAuthResult.UNBOUND : OAuthResult.FAILURE;
        oauthFinished = code == OAuthResult.SUCCESS;
        callback.onOAuthResult(address, new OAuthResult(code));
        if (oauthFinished) {
            readBattery();
        }
        if (mode == OAUTH_PAIR) {
            DeviceResultCallback resultCallback = pairCallback;
            pairCallback = null;
            if (resultCallback != null) {
                if (oauthFinished) {
                    resultCallback.onSuccess(address);
                } else {
                    resultCallback.onFailure(address, code);
                }
            }
        } else {
            finishConnect();
        }
    }

    public void finishConnect() {
        if (connecting) {
            connecting = false;
            callback.onConnectFinish(address);
        }
    }

    public void clearLinkState() {
        connected = false;
        serviceResolved = false;
        oauthFinished = false;
        alerting = false;
        connecting = false;
    }

    public void log(String format, Object... args) {
        if (bleLog != null) {
            bleLog.debug(format, args);
        }
    }

    @Override
    public void onConnected(Peripheral p) {
        connected = true;
        serviceResolved = true;
        oauthFinished = false;
        callback.onConnected(address);
    }

    @Override
    public void onConnectFailed(Peripheral p, int status) {
        clearLinkState();
        callback.onConnectFailure(address, status);
        callback.onConnectFinish(address);
    }

    @Override
    public void onDisconnected(Peripheral p, int status) {
        boolean finishDue = connecting;
        clearLinkState();
        DeviceResultCallback resultCallback = pairCallback;
        pairCallback = null;
        if (resultCallback != null) {
            resultCallback.onFailure(address, status);
        }
        int reason = disconnectReason >= 0 ? disconnectReason : status;
        disconnectReason = -1;
        callback.onDisconnected(address, reason);
        if (finishDue) {
            callback.onConnectFinish(address);
        }
    }

    @Override
    public void onNotify(Peripheral p, UUID characteristic, byte[] value) {
        if (!characteristic.toString().equalsIgnoreCase(getCommandCharacteristic())) {
            return;
        }
        for (CommandData command : BleUtil.decodeCommands(value)) {
            if (command.code == NOTIFY_OAUTH && command.data.length > 2) {
                onOAuthAnswer(command.data[1] == OAUTH_PAIR[1] ? OAUTH_PAIR : OAUTH_LOGIN, command.data[2]);
            } else if (command.code == NOTIFY_BUTTON) {
                callback.onDeviceNotify(address);
            } else {
                callback.onResponse(address, value);
            }
        }
    }
}
