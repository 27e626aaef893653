/*
 * Runs the Bluetooth LE side of the app as a bound Android service. Clients send numbered Messages
 * through a Messenger; ServiceHandler routes them into handleServiceMessage, and results go back
 * to every registered client through broadcastMessage. Each known tag gets a DeviceController kept
 * in DeviceControllerManager, while a device being paired lives only in pairingController until
 * pairing succeeds. Scan hits refresh controllers and connect pending ones, and DeviceCallback
 * events drive the connect timeout (message 71), auto-reconnect (70) and delayed disconnect
 * alerts, which run on the executor and are posted back as 72. Per-device timing and region data
 * are saved through DatabaseManager and later read by handleSmartAlert to choose the alert reason.
 */
package com.wellelio.nutapp.ble;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelUuid;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.collection.SimpleArrayMap;
import androidx.lifecycle.MutableLiveData;

import cn.bingerz.flipble.central.CentralManager;
import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanRecord;
import cn.bingerz.flipble.scanner.ScanRuleConfig;
import cn.bingerz.flipble.scanner.callback.ScanCallback;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.ble.controller.ConnectStateDoctor;
import com.wellelio.nutapp.ble.controller.DeviceController;
import com.wellelio.nutapp.ble.controller.NutDeviceController;
import com.wellelio.nutapp.ble.controller.NutaleDeviceController;
import com.wellelio.nutapp.ble.controller.ServiceUUID;
import com.wellelio.nutapp.ble.controller.callback.DeviceCallback;
import com.wellelio.nutapp.ble.controller.callback.DeviceResultCallback;
import com.wellelio.nutapp.ble.controller.command.BLECommand;
import com.wellelio.nutapp.ble.controller.command.ReadCommand;
import com.wellelio.nutapp.ble.controller.command.WriteCmdCallback;
import com.wellelio.nutapp.ble.controller.command.WriteCommand;
import com.wellelio.nutapp.ble.controller.oauth.OAuthResult;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;
import com.wellelio.nutapp.db.entity.SmartRegionWiFi;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TypeConvertUtils;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * The service passes itself into every NutDeviceController it builds. The DeviceCallback methods
 * below are where connection, read, RSSI and OAuth events for those controllers are handled.
 */
public class BLEService extends Service implements DeviceCallback {

    /**
     * Set true by onLockRequested and false by onConnectFinish, by a false Bluetooth state message
     * and by closeService. While it is true, connectDevice, RSSI reads and refreshConnectionStates
     * do nothing. isLocked treats a null value as unlocked.
     */
    public final MutableLiveData<Boolean> lockState = new MutableLiveData<Boolean>();

    public DeviceControllerManager controllerManager;

    /**
     * Pending disconnect-alert futures keyed by device address. scheduleDisconnect fills it, and
     * cancelDisconnectTask or cancelAllDisconnectTasks empties it.
     */
    public SimpleArrayMap<String, ScheduledFuture> scheduledFutures = new SimpleArrayMap<>(7);

    /**
     * Reply Messengers registered with message 1 and removed with message 2. broadcastMessage also
     * drops any client whose send throws RemoteException.
     */
    public List<Messenger> clients = new LinkedList<Messenger>();
    public Messenger messenger;
    public ServiceHandler handler;
    // Controller of the device that is currently being paired
    public DeviceController pairingController;
    public BleLog bleLog;
    /**
     * Runs DisconnectTask delays. It is created in the constructor, shut down and nulled in
     * onDestroy, and rebuilt on demand by getScheduledExecutor.
     */
    public ScheduledExecutorService executor;
    /**
     * Decimal ids of scanned devices that have no controller. They are collected during a scan and
     * reported once per scan by flushPendingDisconnects; using a map makes repeat sightings
     * collapse into one entry.
     */
    public Map<String, String> pendingDevices;
    public ConnectStateDoctor connectStateDoctor;

    /**
     * Makes buildScanRuleConfig choose the long background scan interval; set by message 5.
     */
    public boolean backgroundRun = false;
    /**
     * Allows at most one outstanding RSSI read. It is set when command 4 starts a read and cleared
     * in onRssiRead whatever the status.
     */
    public boolean rssiPending = false;
    public DatabaseManager databaseManager;
    /**
     * Set by message 10. When true, handleDisconnectTimeout sends alerts through handleSmartAlert
     * instead of sending reason 0 directly.
     */
    public boolean smartAlertEnabled = false;

    /**
     * The eight-thread pool is created here so scheduleDisconnect can use it before onCreate.
     * getScheduledExecutor rebuilds it if onDestroy has shut it down.
     */
    public BLEService() {
        executor = Executors.newScheduledThreadPool(8);
    }

    /**
     * Dispatches a message by its what code on the handler's thread. Most cases need the message
     * Bundle and skip silently when it is null. Codes 70, 71 and 72 are also posted internally, by
     * scheduleAutoConnect, scheduleConnectTimeout and DisconnectTask.
     */
    public void handleServiceMessage(Message msg) {
        Bundle data = msg.getData();
        switch (msg.what) {
            case 1:
                clients.add(msg.replyTo);
                break;
            case 2:
                clients.remove(msg.replyTo);
                break;
            case 3:
                closeService();
                break;
            case 4:
                if (data != null) {
                    // A true state schedules a scan 2 seconds later and resets every controller. A
                    // false state stops scanning and clears the lock, so a later connect is not
                    // blocked.
                    boolean stateOn = data.getBoolean("bluetooth_service_extra_state");
                    if (stateOn) {
                        scheduleStartScan(2 * 1000);
                        getControllerManager().resetAll();
                    } else {
                        stopScan();
                        updateLockState(false);
                        CentralManager.getInstance().closeAllDevices();
                    }
                    getBleLog().info("BleStateChanged:%s", stateOn);
                }
                break;
            case 5:
                if (data != null) {
                    // Stored before startScan so that buildScanRuleConfig already sees the new
                    // mode when it picks the scan interval.
                    backgroundRun = data.getBoolean("bluetooth_service_extra_state");
                    startScan();
                    getBleLog().info("BackgroundRun:%s", backgroundRun);
                }
                break;
            case 6:
                if (data != null) {
                    String[] deviceIds = data.getStringArray("device_id_array");
                    int[] productIds = data.getIntArray("device_product_id_array");
                    long[] timestamps = data.getLongArray("device_update_time_array");
                    // The three arrays are parallel. All must be non-empty and of equal length,
                    // for example 3 ids, 3 product ids and 3 timestamps, or the whole message is
                    // ignored.
                    if (deviceIds != null && deviceIds.length > 0
                            && productIds != null && productIds.length > 0
                            && timestamps != null && timestamps.length > 0
                            && deviceIds.length == productIds.length
                            && productIds.length == timestamps.length) {

                        List<DeviceData> deviceDataList = new ArrayList<>();
                        for (int i = 0; i < deviceIds.length; i++) {
                            DeviceData deviceData = new DeviceData();
                            // Ids arrive as decimal strings and are converted to MAC strings,
                            // which are the keys the controller manager uses.
                            deviceData.address = BleUtil.decimalToMacString(deviceIds[i]);
                            deviceData.productId = productIds[i];
                            deviceData.updateTime = timestamps[i];
                            deviceDataList.add(deviceData);
                        }
                        updateDeviceList(deviceDataList);
                    }
                }
                break;
            case 7:
                if (data != null) {
                    String deviceId = data.getString("device_id");
                    // Uses the same decimal-to-MAC conversion as message 6, so the address matches
                    // the manager key that disconnectDevice checks.
                    String macAddress = BleUtil.decimalToMacString(deviceId);
                    disconnectDevice(macAddress);
                }
                break;
            case 8:
                // Schedules a scan 2 seconds later, but only when no scan is running.
                if (!CentralManager.getInstance().isScanning()) {
                    scheduleStartScan(2 * 1000);
                }
                break;
            case 9:
                refreshConnectionStates();
                break;
            case 10:
                if (data != null) {
                    smartAlertEnabled = data.getBoolean("bluetooth_service_extra_state");
                    getBleLog().info("Update SmartAlert %s", smartAlertEnabled);
                }
                break;
            // Starts pairing. The new controller is kept in pairingController rather than in
            // the manager, so the DeviceCallback handlers treat it as the new device until
            // finishPairing moves it into the manager on success.
            case 40: {
                if (data == null) {
                    Timber.w("Message device pair request, data is null.");
                    return;
                }

                data.getString("device_name");
                String macAddress = data.getString("device_address");
                int productId = data.getInt("device_product_id");

                Peripheral peripheral = CentralManager.getInstance().getPeripheral(macAddress);
                pairingController = new NutDeviceController(peripheral, this);
                pairingController.setProductId(productId);
                getBleLog().info("Pair New: %s(%d)", macAddress, productId);
                // connectDevice does nothing while the lock is held. In that case the pairing
                // controller stays set but idle.
                connectDevice(pairingController);
                break;
            }
            case 60:
                handleDeviceCommand(data);
                break;
            case 70:
                if (data != null) {
                    String address = data.getString("device_address");
                    autoConnectDevice(address);
                }
                break;
            case 71:
                if (data != null) {
                    String address = data.getString("device_address");
                    // Fires 30 seconds after onConnecting unless onConnecting or onConnectFinish
                    // removed it first. Only managed controllers are timed out, so a timeout for
                    // an unmanaged pairing controller does nothing.
                    DeviceController controller = getControllerManager().get(address);
                    if (controller != null) {
                        Timber.d("Connect timeout, device=%s", controller.getAddress());
                        sendConnectError(address, msg.what);
                        getBleLog().info("ConnectTimeout: %s", controller.getAddress());
                        recordConnectState(address, "Timeout");

                        // The error code 71 and the Timeout text are reported before the
                        // disconnect, so clients and the doctor see why the link dropped.
                        controller.disconnect(0);
                    }
                }
                break;
            case 72:
                if (data != null) {
                    String address = data.getString("device_address");
                    // Posted by DisconnectTask once the disconnect delay for that address has run
                    // out.
                    handleDisconnectTimeout(address);
                }
                break;
            case 100: {
                // Produces the diagnostics report. The doctor inspects all controllers, and its
                // report is broadcast to every client as message 100 with a null address.
                ConnectStateDoctor doctor = connectStateDoctor;
                if (doctor != null) {
                    doctor.inspect(getControllerManager());
                    Message outMsg = createMessage(null, 100);
                    Bundle outData = outMsg.getData();
                    outData.putString("bluetooth_service_extra_result", doctor.getReport());
                    broadcastMessage(outMsg);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reached 2 seconds after each disconnect through message 70. Only managed controllers
     * reconnect, so after a pairing controller drops nothing is retried.
     */
    public final void autoConnectDevice(String macAddress) {
        if (TextUtils.isEmpty(macAddress)) {
            Timber.w("doAutoConnect fail, param is null.");
            return;
        }

        final DeviceController controller = getControllerManager().get(macAddress);
        if (controller != null) {
            Timber.i("Try auto connect, device=%s", macAddress);
            controller.connect(true);
        }
    }

    /**
     * Carries out one device command from a client Bundle, finding the device by its decimal id
     * converted to a MAC address. Command 16 is a status query that always answers with a flag
     * command. The other commands act on the pairing controller (1, 2) or on the managed
     * controller (3 to 12), and report their outcome asynchronously through DeviceResultCallback
     * where a result is needed.
     */
    public final void handleDeviceCommand(Bundle data) {
        boolean enabled = false;
        if (data == null) {
            Timber.d("device control command is null.");
            return;
        }

        final int deviceCmd = DeviceCmdFactory.getCmdCode(data);
        final String deviceId = DeviceCmdFactory.getDeviceId(data);
        final String macAddress = BleUtil.decimalToMacString(deviceId);
        final DeviceController controller = getControllerManager().get(macAddress);
        if (deviceCmd != 16) {
            switch (deviceCmd) {
                case 1:
                    // Pairing uses pairingController, set by message 40. Scanning is paused
                    // while pairing runs and restarted whichever way the pairing ends.
                    if (pairingController != null) {
                        stopScan();
                        pairingController.pair(new DeviceResultCallback() {
                            @Override
                            public void onSuccess(String address) {
                                finishPairing(address, true);
                                startScan();
                            }

                            @Override
                            public void onFailure(String address, int reason) {
                                finishPairing(address, false);
                                startScan();
                            }
                        });
                    }
                    break;
                case 2: {
                    // A true flag cancels the pairing, unbinding the tracker before the link
                    // drops; a false flag only drops its connection with reason 0.
                    boolean bound = DeviceCmdFactory.readFlagResult(data);
                    if (pairingController != null) {
                        if (bound) {
                            pairingController.cancelPair(null);
                        } else {
                            pairingController.disconnect(0);
                        }
                    }
                    break;
                }
                case 3:
                    if (controller != null) {
                        final boolean ring = DeviceCmdFactory.readFlagResult(data);
                        // On success the find-device alert time is saved as now when ringing, or
                        // as 0 when not. Either outcome is reported to clients as flag command 51
                        // carrying whether the write worked.
                        controller.setRinging(ring, new DeviceResultCallback() {
                            @Override
                            public void onSuccess(String address) {
                                long findAlertTime = ring ? CalendarUtils.currentTimeMillis() : 0L;
                                updateFindAlertTime(address, findAlertTime);
                                String deviceId = BleUtil.macToDecimalString(address);
                                Bundle cmdResponse = DeviceCmdFactory.createRingResult(deviceId, true);
                                sendDeviceCommand(address, cmdResponse);
                            }

                            @Override
                            public void onFailure(String address, int reason) {
                                String deviceId = BleUtil.macToDecimalString(address);
                                Bundle cmdResponse = DeviceCmdFactory.createRingResult(deviceId, false);
                                sendDeviceCommand(address, cmdResponse);
                            }
                        });
                    }
                    break;
                case 4:
                    if (controller == null) {
                        Timber.w("Read %s rssi fail, controller is null.", macAddress);
                    } else if (isLocked()) {
                        Timber.w("Read %s rssi fail, State is locked.", macAddress);
                    } else if (controller.isConnected() && !rssiPending) {
                        controller.readRssi();
                        rssiPending = true;
                    }
                    break;
                case 5:
                    if (controller != null) {
                        final boolean alarm = DeviceCmdFactory.readFlagResult(data);
                        // Only write when the alert state is unknown or differs from the requested one
                        if (controller.deviceAlertState == 0
                                || (controller.deviceAlertState == 1) ^ alarm) {
                            controller.setDisconnectAlert(alarm, new DeviceResultCallback() {
                                @Override
                                public void onSuccess(String address) {
                                    // Stores 1 for on and 2 for off, so an identical later request
                                    // is skipped by the check above. A failure leaves the state
                                    // unchanged, so the next request tries the write again.
                                    controller.deviceAlertState = alarm ? 1 : 2;
                                    getBleLog().info("Update DeviceAlert %s %s", controller.getAddress(), alarm ? "On" : "Off");
                                }

                                @Override
                                public void onFailure(String address, int reason) {

                                }
                            });
                        }
                    }
                    break;
                case 6: {
                    // The value from the bundle selects the query. Only NutDeviceController builds
                    // a command, and executeCommand runs it only if that controller is registered
                    // and connected.
                    int alertSeconds = DeviceCmdFactory.readValueResult(data);
                    if (controller instanceof NutDeviceController) {
                        NutDeviceController nutDeviceController = (NutDeviceController) controller;
                        executeCommand(nutDeviceController.createAlertPeriodCommand(alertSeconds), 1);
                    } else if (controller instanceof NutaleDeviceController) {
                        NutaleDeviceController nutaleDeviceController = (NutaleDeviceController) controller;

                    }
                    break;
                }
                // Builds a fresh controller for the address, sets the product id from the bundle
                // and puts it into the manager under that address.
                case 7: {
                    Peripheral peripheral = CentralManager.getInstance().getPeripheral(macAddress);
                    DeviceController newController = new NutDeviceController(peripheral, this);
                    newController.setProductId(DeviceCmdFactory.readValueResult(data));
                    getControllerManager().put(macAddress, newController);
                    break;
                }
                case 8:
                    if (controller != null) {
                        // On success clients get status 7 and flag command 56 set to true; on
                        // failure, flag command 56 set to false.
                        controller.enterDfuMode(new DeviceResultCallback() {
                            @Override
                            public void onSuccess(String address) {
                                sendDeviceStatus(address, 7);
                                String deviceId = BleUtil.macToDecimalString(address);
                                sendDeviceCommand(address, DeviceCmdFactory.createDfuModeResult(deviceId, true));
                            }

                            @Override
                            public void onFailure(String address, int reason) {
                                String deviceId = BleUtil.macToDecimalString(address);
                                sendDeviceCommand(address, DeviceCmdFactory.createDfuModeResult(deviceId, false));
                            }
                        });
                    }
                    break;
                case 9:
                    if (controller != null) {
                        // A true flag unbinds the device, and success stops auto-connect if it was
                        // running. Both the success path and the false-flag path call
                        // sendUnbindResult with true, which also removes the controller from
                        // the manager.
                        if (DeviceCmdFactory.readFlagResult(data)) {
                            controller.unbind(new DeviceResultCallback() {
                                @Override
                                public void onSuccess(String address) {
                                    if (controller.isAutoConnect()) {
                                        controller.stopAutoConnect();
                                    }
                                    sendUnbindResult(address, true);
                                }

                                @Override
                                public void onFailure(String address, int reason) {
                                    sendUnbindResult(address, false);
                                }
                            });
                        } else {
                            controller.disconnect(0);
                            sendUnbindResult(controller.getAddress(), true);
                        }
                    }
                    break;
                case 10:
                    if (controller != null && controller.isAlerting()) {
                        controller.stopAlert();
                    }
                    break;
                case 11:
                    if (controller != null) {
                        controller.readFirmwareRevision();
                    }
                    break;
                case 12:
                    if (controller != null) {
                        // Disconnects first if connected, then removes the controller so that
                        // scans and list updates stop tracking it.
                        if (controller.isConnected()) {
                            controller.disconnect(0);
                        }
                        getControllerManager().remove(controller.getAddress());
                    }
                    break;
                default:
                    break;
            }
        } else {
            // For command 16 the value chooses an action or a query. enabled stays false when the
            // controller is missing or, for values 19 to 22, not connected. Example: value 20 on a
            // connected controller answers with isOAuthFinished().
            int notifyType = DeviceCmdFactory.readValueResult(data);
            if (controller != null) {
                boolean connected = controller.isConnected();
                switch (notifyType) {
                    case 17:
                        controller.connect(false);
                        enabled = true;
                        break;
                    case 18:
                        controller.disconnect(0);
                        enabled = true;
                        break;
                    case 19:
                        if (connected) {
                            controller.enableNotifications();
                            enabled = true;
                        }
                        break;
                    case 20:
                        if (connected) {
                            enabled = controller.isOAuthFinished();
                        }
                        break;
                    case 21:
                        if (connected) {
                            enabled = controller.isAlertFinished();
                        }
                        break;
                    case 22:
                        if (connected) {
                            enabled = controller.isServiceResolved();
                        }
                        break;
                    default:
                        break;
                }
            }
            // The response echoes command 16 together with the device id and the enabled flag, so
            // the client can match it to its query.
            Bundle cmdResponse = DeviceCmdFactory.createFlagCommand(deviceCmd, deviceId, enabled);
            sendDeviceCommand(macAddress, cmdResponse);
        }
    }

    /**
     * Called before pairing, on lock, when Bluetooth turns off, on close and after a scan that
     * started a pending connect.
     */
    public final void stopScan() {
        Timber.i("Scan stop ");
        getBleLog().debug("Scan Stop");
        CentralManager.getInstance().stopScan();
    }

    public final void releaseAllControllers() {
        getBleLog().info("Close All");
        getControllerManager().closeAll();
        CentralManager.getInstance().disconnectAllDevices();
    }

    /**
     * Handles message 3. It stops scanning, closes all controllers, cancels pending disconnect
     * alerts, and clears the lock and the BlePrefUtil preferences. The handler and executor keep
     * running.
     */
    public final void closeService() {
        stopScan();
        releaseAllControllers();
        cancelAllDisconnectTasks();
        updateLockState(false);
        BlePrefUtil.clearPrefs(this);
        getBleLog().info("Close bleService.");
    }

    public final void updateLockState(boolean lock) {
        lockState.setValue(lock);
        getBleLog().debug("StateLockChanged: %s", lock);
    }

    /**
     * Filters scan hits by deviceName: only names starting with nut or DfuTarg pass. The exact
     * name nutale reads its product id from the product service data. The exact name nut reads it
     * from the first sparse value and flags DFU mode when the DFU service UUID is listed. Any
     * other passing name, such as DfuTarg, goes on with product id 0 and dfuMode false.
     */
    public final void onScanDeviceFound(ScanDevice scanDevice) {
        ScanRecord scanRecord = scanDevice.getScanRecord();
        String deviceName = scanRecord.getDeviceName();
        if (!TextUtils.isEmpty(deviceName)
                && (deviceName.startsWith("nut") || deviceName.startsWith("DfuTarg"))) {
            int productId = 0;
            boolean dfuMode = false;
            if (deviceName.equals("nutale")) {
                Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
                // Only an empty map is guarded. Map.get returns null when the product-data key is
                // absent, and that value is passed on unchanged.
                if (serviceData != null && !serviceData.isEmpty()) {
                    productId = BleUtil.readProductId(
                            serviceData.get(ParcelUuid.fromString(ServiceUUID.NUTALE_PRODUCT_DATA)));
                }
            } else if (deviceName.equals("nut")) {
                productId = BleUtil.readFirstSparseValue(scanRecord.getManufacturerSpecificData());
                List<ParcelUuid> uuids = scanRecord.getServiceUuids();
                // A nut advertising the DFU service is in firmware update mode
                if (uuids != null && uuids.contains(ParcelUuid.fromString(ServiceUUID.DFU_SERVICE))) {
                    dfuMode = true;
                }
            }
            handleScannedDevice(scanDevice, productId, dfuMode);
        }
    }

    /**
     * Routes a filtered scan hit. In DFU mode the real device MAC is read from the DFU address
     * service data, and only the stored Nut status is updated. Otherwise a known device refreshes
     * its controller, and an unknown one is queued in pendingDevices for the end of the scan.
     */
    public final void handleScannedDevice(ScanDevice scanDevice, int productId, boolean dfuMode) {
        final String deviceAddress = scanDevice.getAddress();
        boolean controllerExist = hasController(deviceAddress);
        if (dfuMode) {
            String macAddress = null;
            if (scanDevice.getScanRecord() != null && scanDevice.getScanRecord().getServiceData() != null) {
                ParcelUuid parcelUuid = ParcelUuid.fromString(ServiceUUID.DFU_ADDRESS_DATA);
                byte[] serviceMac = (byte[]) scanDevice.getScanRecord().getServiceData().get(parcelUuid);
                macAddress = BleUtil.bytesToMacString(serviceMac);
            }
            Nut nut = findNutDevice(macAddress);
            // Status 7 marks DFU mode. The state check keeps it from being resent for every
            // advertisement of the same device.
            if (nut != null && nut.state != 7) {
                sendDeviceStatus(macAddress, 7);
                String nutId = BleUtil.macToDecimalString(macAddress);
                Bundle flagCommand = DeviceCmdFactory.createDfuModeResult(nutId, true);
                sendDeviceCommand(macAddress, flagCommand);
            }
            return;
        }

        if (controllerExist) {
            Nut nut = findNutDevice(deviceAddress);
            // When a device stored as 7 advertises normally again, its status is reset to 0.
            if (nut != null && nut.state == 7) {
                sendDeviceStatus(deviceAddress, 0);
            }
            DeviceController controller = getControllerManager().get(deviceAddress);
            if (controller != null) {
                controller.setProductId(productId);
                controller.setRssi(scanDevice.getRssi());
                // refreshConnectedState stamps the scan time. It may raise the disconnect delay
                // when the device reappears within 5 seconds of a disconnect.
                refreshConnectedState(controller);
                sendScanRssi(deviceAddress, scanDevice.getRssi());
            }
        } else {
            addPendingDevice(deviceAddress);
        }
    }

    /**
     * Code 0 counts as full success: queued commands are flushed and the current RSSI is sent as
     * command 52. Any code other than -1 is reported to clients as success; -1 reports failure and
     * disconnects with reason 257. The OAuth state is recorded and the connection state sent before
     * the controller lookup, so both happen even for unmanaged addresses.
     */
    @Override
    public void onOAuthResult(String address, OAuthResult result) {
        if (result != null) {
            Timber.i("DeviceController state OAuth result: %s", result);
            recordOAuthState(address, result.getMessage());
            sendConnectionState(address, true);
            DeviceController controller = getControllerManager().get(address);
            if (controller != null) {
                if (result.code == 0) {
                    sendPendingCommands(controller);
                    int rssi = controller.getRssi();
                    sendDeviceCommand(address,
                            DeviceCmdFactory.createRssiResult(BleUtil.macToDecimalString(address), rssi));
                }
                getBleLog().info("OAuth %s:%s", result.getMessage(), address);
            }
            sendOAuthResult(address, result.code != -1);
            if (controller != null && result.code == -1) {
                controller.disconnect(257);
            }
        }
    }

    /**
     * Falls back to the pairing controller when the address is not in the manager, so a connect
     * during pairing is also reported.
     */
    @Override
    public void onConnecting(String address, String macAddress) {
        Timber.i("Device Connect start, device = %s", address);
        DeviceController controller = getControllerManager().get(address);
        if (controller == null && pairingController != null) {
            controller = pairingController;
        }

        if (controller != null) {
            // For a connect that is not an auto-connect, the connect timeout is restarted and
            // queued auto-connect messages are dropped. removeMessages matches only the what code,
            // so it clears pending 71 and 70 messages for every address, not just this one.
            if (!controller.isAutoConnect()) {
                sendDeviceRssi(address, controller.getRssi());
                cancelConnectTimeout();
                scheduleConnectTimeout(address);
                cancelAutoConnect();
            }
            recordConnecting(address, String.valueOf(CalendarUtils.currentTimeSeconds()));

            DeviceController managedController = getControllerManager().get(address);
            String boundLabel = "New";
            if (managedController != null) {
                boundLabel = "Bound";
            }
            // The bound text is the given MAC, then New or Bound depending on whether the manager
            // holds the address, then the auto-connect flag. For example, a managed device
            // reconnecting automatically ends in -Bound-true.
            recordBoundState(address, String.format("%s-%s-%s", macAddress, boundLabel, controller.isAutoConnect()));
            getBleLog().info("Connecting %s: %s", controller.isAutoConnect(), address);
        }
    }

    /**
     * Handles a completed link. It stamps the connect time and adjusts the disconnect delay,
     * cancels any pending disconnect alert, picks the device type from the services found, enables
     * notifications and decides whether to send a connect result. connectAlertState goes to 1 once
     * a connect is registered and to 2 after sendDisconnectResult.
     */
    @Override
    public void onConnected(String address) {
        Timber.i("Device Connected, device = %s", address);
        sendConnectionState(address, true);
        getBleLog().info("Connected: %s", address);

        DeviceController controller = getControllerManager().get(address);
        boolean newDevice = false;
        if (controller == null && pairingController != null) {
            controller = pairingController;
            newDevice = true;
        }

        // Called before the null check, because refreshConnectTime itself returns on null.
        refreshConnectTime(controller);
        if (controller != null) {
            cancelDisconnectTask(address);
            // A device exposing this service and characteristic pair gets a NutaleDeviceController
            // wrapping the current controller. The wrapper replaces it wherever it was held,
            // either the pairing field or the manager.
            if (controller.hasCharacteristic("7A7A6B6A-0900-3230-3133-4E7574616C65",
                    "FA590001-EDBC-4EE6-8ED5-DDD3EDE4F54B")) {
                controller.setDeviceType(0);
                if (!(controller instanceof NutaleDeviceController)) {
                    controller = new NutaleDeviceController(controller);
                    if (newDevice) {
                        pairingController = controller;
                    } else {
                        getControllerManager().put(address, controller);
                    }
                }
            } else if (controller.hasCharacteristic(ServiceUUID.NUT_SERVICE, ServiceUUID.NUT_CHARACTERISTIC_TYPE1)) {
                controller.setDeviceType(1);
            } else if (controller.hasCharacteristic(ServiceUUID.NUT_SERVICE, ServiceUUID.NUT_CHARACTERISTIC_TYPE0)) {
                controller.setDeviceType(0);
            }

            controller.enableNotifications();
            recordConnectState(address, String.format("%s-%s", "true", CalendarUtils.currentTimeSeconds()));

            // A device with no services at all is reported in the connect result as an error. A
            // missing private service is only logged and recorded with the doctor.
            boolean noServices = false;
            if (!controller.hasServices()) {
                noServices = true;
                Timber.d("Device %s connect success, but service not found.", address);
                getBleLog().error("ServiceError: %s", address);
                recordConnectState(address, "True-ServiceError");
            } else if (!controller.hasPrivateService()) {
                Timber.d("Device %s connect success, but private service not found.", address);
                getBleLog().error("PrivateServiceError: %s", address);
                recordConnectState(address, "True-PrivateServiceError");
            }

            // A new device always gets a connect result. A managed device sends one only after a
            // disconnect alert has gone out (state 2). sendConnectResult then sets the state back
            // to 1, so repeated connects do not report twice.
            if (newDevice) {
                controller.connectAlertState = 1;
                sendConnectResult(address, noServices);
            } else if (controller.connectAlertState == 2) {
                sendConnectResult(address, noServices);
            } else if (controller.connectAlertState == 0) {
                controller.connectAlertState = 1;
            } else {
                getBleLog().info("Connect Alert has posted");
            }
        }
    }

    /**
     * Codes 16 and 784 carry the battery level, and codes 17, 18, 19, 1027 and 1028 carry
     * device-info strings. Any other code is ignored.
     */
    @Override
    public void onCharacteristicRead(String address, int characteristic, byte[] rawData) {

        switch (characteristic) {
            case 16:
            case 784:
                String string = TypeConvertUtils.bytesToHexString(rawData);
                Timber.i("Device %s Read Battery %s", address, string);
                getBleLog().info("Read Battery %s %s", address, string);

                handleBattery(address, rawData);
                break;
            case 17:
            case 18:
            case 19:
            case 1027:
            case 1028:
                handleDeviceInfo(address, characteristic, rawData);
                break;
            default:
                break;
        }
    }

    /**
     * Forwards the raw bytes unchanged to clients as message 37, under the key response.
     */
    @Override
    public void onResponse(String address, byte[] data) {
        Message msg = createMessage(address, 37);
        Bundle bundle = msg.getData();
        bundle.putByteArray("response", data);
        broadcastMessage(msg);
    }

    /**
     * Only the address is sent, as message 50; there is no payload.
     */
    @Override
    public void onDeviceNotify(String address) {
        broadcastMessage(createMessage(address, 50));
    }

    /**
     * rssiPending is cleared first, so the next command 4 can start a read even when this one
     * failed. Only status 0 sends the value to clients as command 52.
     */
    @Override
    public void onRssiRead(String address, int newRssi, int status) {
        rssiPending = false;
        if (status == 0) {
            String deviceId = BleUtil.macToDecimalString(address);
            Bundle command = DeviceCmdFactory.createRssiResult(deviceId, newRssi);
            sendDeviceCommand(address, command);
        } else {
            getBleLog().error("ReadRssiError: %s", address);
        }
    }

    /**
     * Locking blocks new connects through connectDevice until onConnectFinish or a false Bluetooth
     * state message clears the lock.
     */
    @Override
    public void onLockRequested(String address) {
        updateLockState(true);
        stopScan();
    }

    /**
     * Records the reason joined to the current seconds with a dash (reason 8 gives 8- followed by
     * the seconds), then sends the decimal id as message 36 with true. A matching pairing
     * controller is cleared and its result sent. A managed device gets a delayed alert and saved
     * disconnect data. An auto-connect is always scheduled 2 seconds later.
     */
    @Override
    public void onDisconnected(String address, int reason) {
        Timber.i("Device Disconnected, device = %s", address);
        String externalReason = String.format("%s-%s", String.valueOf(reason),
                CalendarUtils.currentTimeSeconds());

        recordDisconnectState(address, externalReason);
        sendConnectionState(address, false);

        String deviceId = BleUtil.macToDecimalString(address);
        queueDeviceDisconnect(deviceId, true);

        getBleLog().info("Disconnect: %s-%d", address, reason);

        if (pairingController != null && pairingController.getAddress().equals(address)) {
            pairingController = null;
            sendDisconnectResult(address, 0);
        } else {
            DeviceController controller = getControllerManager().get(address);
            if (controller != null) {
                if (controller.connectAlertState == 1) {
                    // State 1 means no disconnect alert has gone out since the last connect. The
                    // alert waits for the disconnect delay, so a quick reconnect can cancel it in
                    // onConnected.
                    scheduleDisconnect(address);
                } else {
                    getBleLog().info("Disconnect Alert has posted");
                }

                long disconnectTime = System.currentTimeMillis();
                controller.setLastDisconnectTime(disconnectTime);
                updateDisconnectTime(controller.getAddress(), disconnectTime);

                String wifiName = GeneralUtil.getWifiName(this);
                // Saves the current Wi-Fi name into the device status, keeping the previous one,
                // for handleSmartAlert to compare.
                updateSmartRegion(controller.getAddress(), wifiName);
            }
        }
        scheduleAutoConnect(address);
    }

    /**
     * Clears the connect timeout and the lock, then tries to connect the next pending controller.
     * A scan restarts 2 seconds later only when no pending connect was started and the address is
     * managed.
     */
    @Override
    public void onConnectFinish(String address) {
        Timber.i("Device Connect finish, device = %s", address);
        cancelConnectTimeout();
        updateLockState(false);
        boolean noConnectStarted = true;
        if (connectPendingDevice()) {
            noConnectStarted = false;
        }
        if (noConnectStarted) {
            if (getControllerManager().contains(address)) {
                scheduleStartScan(2 * 1000);
            }
        }
    }

    /**
     * Sends the state as an error code (message 24) and records a Failure text with the doctor.
     * The lock and the connect timeout are left as they are.
     */
    @Override
    public void onConnectFailure(String address, int state) {
        Timber.i("Device Connect failure, device = %s state = %d", address, state);

        sendConnectError(address, state);
        recordConnectState(address, "Failure:" + state);
        getBleLog().error("ConnectError: %s", state);
    }

    /**
     * Clients reach the service only through this Messenger. They must send message 1 with replyTo
     * set to receive broadcasts.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    /**
     * The handler must exist before scheduleMonitorCheck, which returns early without it.
     * Service.onCreate runs on the main thread, so the handler and all message handling run there.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new ServiceHandler(BLEService.this);
        messenger = new Messenger(handler);

        connectStateDoctor = new ConnectStateDoctor();

        scheduleMonitorCheck();

        CentralManager.getInstance().init(getApplication());
        CentralManager.getInstance().enableLog(true).setMaxConnectCount(7).setOperateTimeout(10 * 1000);
        getBleLog().info("BleService Create");
    }

    /**
     * Stops scanning and shuts down the executor before closing the controllers. The log is closed
     * last, so the messages logged during shutdown are still written.
     */
    @Override
    public void onDestroy() {
        Timber.i("BLEService is destroying");
        getBleLog().info("BleService destroying.");
        stopScan();
        shutdownExecutor();
        releaseAllControllers();
        closeBleLog();

        super.onDestroy();
    }

    public final void closeBleLog() {
        BleLog log = bleLog;
        if (log != null) {
            log.close();
        }
    }

    /**
     * Returns false instead of throwing, so broadcastMessage can drop the dead client. Each client
     * gets its own copy, since a Message can be queued only once within the process.
     */
    public final boolean sendMessageSafely(Messenger client, Message message) {
        try {
            client.send(Message.obtain(message));
            return true;
        } catch (RemoteException e) {
            Timber.d("send message to client exception %s", e.getMessage());
            return false;
        }
    }

    /**
     * Walks the list backwards, so removing a failed client does not shift the entries not yet
     * visited.
     */
    public final void broadcastMessage(Message message) {
        int size = clients.size();
        for (int i = size - 1; i >= 0; i--) {
            Messenger client = clients.get(i);
            boolean success = sendMessageSafely(client, message);
            if (!success) {
                clients.remove(client);
            }
        }
    }

    /**
     * Posts to the handler, so the scan starts on the handler's thread; nothing happens before
     * onCreate has created the handler.
     */
    public final void scheduleStartScan(int delay) {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startScan();
                }
            }, delay);
        }
    }

    /**
     * Builds the scan rules fresh each time, so background mode and offline devices change the
     * interval, then starts scanning with the callback whose method bodies follow.
     */
    public final void startScan() {
        ScanRuleConfig scanRuleConfig = buildScanRuleConfig();
        Timber.i("Scan start scanRuleConfig = %s", scanRuleConfig);

        CentralManager.getInstance().startScan(true, scanRuleConfig, new ScanCallback() {
            // onScanFailed logs the code and records it with the doctor together with the current
            // seconds.
            @Override
            public void onScanFailed(int errorCode) {
                getBleLog().error("ScanFail %d", errorCode);

                recordScanFailure(errorCode);
            }

            // onScanFinished tries to connect one pending controller and stops scanning if that
            // connect started. It then reports the unregistered devices seen and saves the
            // elapsed-realtime finish time that scheduleMonitorCheck reads on the next create.
            @Override
            public void onScanFinished(List<ScanDevice> successScanDevices) {
                boolean noConnectStarted = true;
                if (connectPendingDevice()) {
                    noConnectStarted = false;
                }
                if (!noConnectStarted) {
                    stopScan();
                }

                flushPendingDisconnects();

                BlePrefUtil.setLatestScannedTime(BLEService.this, SystemClock.elapsedRealtime());
            }

            @Override
            public void onScanStarted() {

            }

            // onScanning passes each hit to the name filter in onScanDeviceFound.
            @Override
            public void onScanning(ScanDevice scanDevice) {
                onScanDeviceFound(scanDevice);
            }
        });
    }

    /**
     * Message 71 times out the connect 30 seconds later, unless cancelConnectTimeout removes it
     * first.
     */
    public final void scheduleConnectTimeout(String address) {
        if (handler != null) {
            long duration = 30 * 1000L;
            handler.sendMessageDelayed(createMessage(address, 71), duration);
        }
    }

    public final void cancelConnectTimeout() {
        if (handler != null) {
            handler.removeMessages(71);
        }
    }

    /**
     * The delay is 9 seconds by default, or the controller's disconnect delay in seconds; for
     * example, a delay of 12 gives 12000 ms. The task posts message 72, and the future is kept
     * under the address so onConnected can cancel it.
     */
    public final void scheduleDisconnect(String address) {
        DisconnectTask task = new DisconnectTask(handler, address);
        ScheduledExecutorService scheduledExecutor = getScheduledExecutor();
        if (scheduledExecutor != null) {
            int delay = 9 * 1000;
            DeviceController controller = getControllerManager().get(address);
            if (controller != null) {
                delay = controller.getDisconnectDelay() * 1000;
            }

            ScheduledFuture scheduledFuture =
                    scheduledExecutor.schedule(task, delay, TimeUnit.MILLISECONDS);
            scheduledFutures.put(address, scheduledFuture);
            getBleLog().info("DelayTime %s %s", delay, address);
        }
    }

    /**
     * cancel(true) stops the task if it has not yet run. The map entry is removed so that a later
     * scheduleDisconnect starts clean.
     */
    public final void cancelDisconnectTask(String address) {
        Future future = scheduledFutures.get(address);
        if (future != null) {
            future.cancel(true);
            scheduledFutures.remove(address);
            getBleLog().info("Remove Disconnect Msg %s", address);
        }
    }

    /**
     * Cancels the future stored at every index and then empties the map; called from closeService.
     */
    public final void cancelAllDisconnectTasks() {
        int count = scheduledFutures.size();
        for (int i = 0; i < count; i++) {
            ScheduledFuture future = scheduledFutures.valueAt(i);
            future.cancel(true);
        }
        scheduledFutures.clear();
    }

    /**
     * Auto-connect runs 2 seconds after a disconnect, through message 70 and autoConnectDevice.
     */
    public final void scheduleAutoConnect(String address) {
        if (handler != null) {
            long duration = 2 * 1000L;
            handler.sendMessageDelayed(createMessage(address, 70), duration);
        }
    }

    public final void cancelAutoConnect() {
        if (handler != null) {
            handler.removeMessages(70);
        }
    }

    /**
     * Asks the manager for one pending controller, sets its RSSI to 0 and connects it. Returns
     * true only if connectDevice started a connect.
     */
    public final boolean connectPendingDevice() {
        DeviceController controller = getControllerManager().getPendingController();
        if (controller != null) {
            controller.setRssi(0);
            return connectDevice(controller);
        }
        return false;
    }

    /**
     * Returns false for a null controller, an empty address or while locked. Otherwise it returns
     * what connect(false) reports.
     */
    public final boolean connectDevice(DeviceController controller) {
        if (controller == null || TextUtils.isEmpty(controller.getAddress())) {
            Timber.w("doConnect fail, param is null.");
            return false;
        }

        Timber.i("doConnect %s, lockedState= %s", controller.getAddress(), isLocked());

        if (isLocked()) {
            return false;
        }

        boolean success = controller.connect(false);
        return success;
    }

    /**
     * Handles only managed addresses. The controller is removed even if it was already
     * disconnected.
     */
    public final void disconnectDevice(String address) {
        if (TextUtils.isEmpty(address) || !getControllerManager().contains(address)) {
            return;
        }

        DeviceController controller = getControllerManager().get(address);
        if (controller != null) {
            if (controller.isConnected()) {
                controller.disconnect(0);
            }
            getControllerManager().remove(address);
        }
    }

    public final boolean isLocked() {
        return lockState.getValue() != null && lockState.getValue();
    }

    /**
     * Created lazily on first use, so callbacks that arrive before any message still find a
     * manager.
     */
    public final DeviceControllerManager getControllerManager() {
        if (controllerManager == null) {
            controllerManager = new DeviceControllerManager();
        }
        return controllerManager;
    }

    /**
     * Sends status as message 30 with an int value: 7 when DFU mode is seen, and 0 when the device
     * advertises normally again.
     */
    public final void sendDeviceStatus(String address, int status) {
        sendIntState(address, 30, status);
    }

    public final void recordConnectState(String address, String externalReason) {
        dispatchConnectState(5, address, externalReason);
    }

    public final void recordDisconnectState(String address, String externalReason) {
        dispatchConnectState(6, address, externalReason);
    }

    public final void recordConnecting(String address, String retryTime) {
        dispatchConnectState(1, address, retryTime);
    }

    public final void recordBoundState(String address, String externalReason) {
        dispatchConnectState(2, address, externalReason);
    }

    public final void recordOAuthState(String address, String externalReason) {
        dispatchConnectState(7, address, externalReason);
    }

    /**
     * Maps the codes 5, 6, 1, 2 and 7 from the record helpers above to the doctor's records. Nothing
     * is recorded before onCreate creates the doctor.
     */
    public final void dispatchConnectState(int which, String address, String message) {
        ConnectStateDoctor doctor = connectStateDoctor;
        if (doctor == null) {
            return;
        }

        switch (which) {
            case 5:
                doctor.recordConnectState(address, message);
                break;
            case 6:
                doctor.recordDisconnectState(address, message);
                break;
            case 1:
                // A new connecting attempt resets the device's record first, so the doctor's
                // report covers only the latest attempt.
                doctor.reset(address);
                connectStateDoctor.recordConnecting(address, message);
                break;
            case 2:
                doctor.recordBoundState(address, message);
                break;
            case 7:
                doctor.recordOAuthState(address, message);
                break;
            default:
                break;
        }
    }

    public final void sendDeviceRssi(String address, int rssi) {
        sendIntState(address, 22, rssi);
    }

    public final void sendConnectionState(String address, boolean connected) {
        sendBooleanState(address, 20, connected);
    }

    public final void sendPairResult(String address, boolean success) {
        sendBooleanState(address, 42, success);
    }

    public final void sendOAuthResult(String address, boolean success) {
        sendBooleanState(address, 25, success);
    }

    /**
     * Boolean states share the key bluetooth_service_extra_result. The what code tells clients
     * which state it is: 20 for connection, 25 for OAuth and 42 for pairing.
     */
    public final void sendBooleanState(String address, int what, boolean value) {
        Message message = createMessage(address, what);
        Bundle bundle = message.getData();
        bundle.putBoolean("bluetooth_service_extra_result", value);
        broadcastMessage(message);
    }

    /**
     * Message 26 carries the reason: 0 normally, or 1 when handleSmartAlert picked a selected
     * region. For a managed device it also carries the last connect time and sets
     * connectAlertState to 2, so onDisconnected schedules no further alert until a new connect.
     */
    public final void sendDisconnectResult(String address, int reason) {
        Message message = createMessage(address, 26);
        Bundle bundle = message.getData();
        bundle.putInt("bluetooth_service_extra_value", reason);

        DeviceController controller = getControllerManager().get(address);
        if (controller != null) {
            long connectTime = controller.getLastConnectTime();
            bundle.putLong("device_connected_time", connectTime);
            controller.connectAlertState = 2;
        }
        broadcastMessage(message);
    }

    /**
     * Message 23 carries hasError and the last scan time. It sets connectAlertState to 1, which
     * lets onDisconnected schedule the disconnect alert.
     */
    public final void sendConnectResult(String address, boolean hasError) {
        Message message = createMessage(address, 23);
        Bundle bundle = message.getData();
        bundle.putBoolean("bluetooth_service_extra_result", hasError);

        DeviceController controller = getControllerManager().get(address);
        if (controller != null) {
            long scanTime = controller.getLastScanTime();
            bundle.putLong("device_scanned_time", scanTime);
            controller.connectAlertState = 1;
        }
        broadcastMessage(message);
    }

    public final void sendConnectError(String address, int errorCode) {
        sendIntState(address, 24, errorCode);
    }

    /**
     * Int states share the key bluetooth_service_extra_value: 21 for the scan RSSI, 22 for RSSI,
     * 24 for connect errors and 30 for status.
     */
    public final void sendIntState(String address, int what, int value) {
        Message message = createMessage(address, what);
        Bundle bundle = message.getData();
        bundle.putInt("bluetooth_service_extra_value", value);
        broadcastMessage(message);
    }

    /**
     * Used only for scan failures. The error code and the current seconds are joined with a dash
     * and go to the doctor, not to clients; for example, code 2 gives 2- followed by the seconds.
     */
    public final void recordScanFailure(int errorCode) {
        if (connectStateDoctor != null) {
            String message = String.format(Locale.getDefault(), "%d-%d", errorCode, CalendarUtils.currentTimeSeconds());
            connectStateDoctor.recordScanFailure(message);
        }
    }

    public final void sendHardwareVersion(String address, String hardwareVersion) {
        sendStringState(address, 31, hardwareVersion);
    }

    public final void sendFirmwareVersion(String address, String firmwareVersion) {
        sendStringState(address, 32, firmwareVersion);
    }

    public final void sendProductInfo(String address, String productInfo) {
        sendStringState(address, 33, productInfo);
    }

    public final void sendScanRssi(String address, int rssi) {
        sendIntState(address, 21, rssi);
    }

    /**
     * String states use the same value key: 31 for hardware version, 32 for firmware version and 33
     * for product info.
     */
    public final void sendStringState(String address, int what, String value) {
        Message message = createMessage(address, what);
        Bundle bundle = message.getData();
        bundle.putString("bluetooth_service_extra_value", value);
        broadcastMessage(message);
    }

    /**
     * A true flag also removes the controller from the manager before flag command 57 goes out. A
     * false flag leaves the controller registered.
     */
    public final void sendUnbindResult(String address, boolean success) {
        if (success) {
            getControllerManager().remove(address);
        }
        String deviceId = BleUtil.macToDecimalString(address);
        Bundle data = DeviceCmdFactory.createUnbindResult(deviceId, success);
        sendDeviceCommand(address, data);
    }

    /**
     * Runs each queued command as task type 1. Called after OAuth success and after a successful
     * pairing.
     */
    public final void sendPendingCommands(DeviceController controller) {
        if (controller == null) {
            return;
        }
        List<BLECommand> commands = controller.getPendingCommands();
        if (commands == null || commands.isEmpty()) {
            return;
        }
        for (BLECommand command : commands) {
            executeCommand(command, 1);
        }
    }

    /**
     * Reports a single device id as message 36; onDisconnected passes true.
     */
    public final void queueDeviceDisconnect(String deviceId, boolean removeState) {
        ArrayList<String> deviceIds = new ArrayList<String>();
        deviceIds.add(deviceId);
        sendDeviceList(deviceIds, removeState);
    }

    /**
     * Registers controllers for newly listed devices only; addresses already managed keep their
     * controller and timing. Connection states are fetched once for the whole address array and
     * read by the same index.
     */
    public final void updateDeviceList(List<DeviceData> deviceDataList) {
        if (deviceDataList == null || deviceDataList.isEmpty()) {
            Timber.d("UpdateDeviceController deviceDataList is empty.");
            return;
        }

        String[] deviceAddressArray = new String[deviceDataList.size()];
        for (int i = 0; i < deviceDataList.size(); i++) {
            deviceAddressArray[i] = deviceDataList.get(i).address;
        }
        boolean[] connectStates = CentralManager.getInstance().isConnected(deviceAddressArray);
        for (int i = 0; i < deviceDataList.size(); i++) {
            String address = deviceDataList.get(i).address;
            if (TextUtils.isEmpty(address)) {
                continue;
            }

            boolean exists = getControllerManager().contains(address);
            if (!exists) {
                int productId = deviceDataList.get(i).productId;
                long timestamp = deviceDataList.get(i).updateTime;

                Peripheral peripheral = CentralManager.getInstance().getPeripheral(address);
                DeviceController controller = new NutDeviceController(peripheral, this);
                controller.setBleLog(getBleLog());
                controller.setProductId(productId);
                getControllerManager().put(address, controller);

                boolean connected = connectStates[i];
                // Auto connect only devices updated within the last week
                boolean autoConnect = CalendarUtils.currentTimeSeconds() - timestamp <= 604800L;

                // A device already connected is stamped as scanned and connected now, with RSSI
                // -65. One not connected gets a disconnect stamp and, if it was updated recently
                // enough, an auto-connect.
                if (connected) {
                    controller.setRssi(-65);
                    long now = System.currentTimeMillis();
                    controller.setLastScanTime(now);
                    updateScanTime(controller.getAddress(), now);
                    now = System.currentTimeMillis();
                    controller.setLastConnectTime(now);
                    updateConnectTime(controller.getAddress(), now);
                } else {
                    // Timestamps are in seconds. A device updated 3 days ago gives 259200, which
                    // is within 604800, so auto-connect starts.
                    if (autoConnect) {
                        controller.connect(true);
                    }
                    long disconnectTime = System.currentTimeMillis();
                    controller.setLastDisconnectTime(disconnectTime);
                    updateDisconnectTime(controller.getAddress(), disconnectTime);
                }

                sendConnectionState(address, connected);
                Timber.i("UpdateDeviceController: %s State: %s AutoConnect: %s", address, connected, autoConnect);
                getBleLog().info("Update: %s State: %s AutoConnect: %s", address, connected, autoConnect);
            }
        }
    }

    /**
     * Every outgoing message carries both the MAC address and its decimal id in a fresh Bundle. A
     * null address is passed for service-wide messages such as 100 and 101.
     */
    public final Message createMessage(String macAddress, int what) {
        Message message = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        bundle.putString("device_address", macAddress);
        String deviceId = BleUtil.macToDecimalString(macAddress);
        bundle.putString("device_id", deviceId);
        message.setData(bundle);
        return message;
    }

    public final void sendDeviceList(ArrayList<String> devices, boolean isConnected) {
        if (devices == null || devices.isEmpty()) {
            return;
        }
        sendScannedDeviceList(isConnected, devices);
    }

    /**
     * Message 36 carries the list of decimal ids and a flag. The flag is true from onDisconnected
     * and false for unregistered devices found during a scan.
     */
    public final void sendScannedDeviceList(boolean isConnected, ArrayList<String> scannedDevices) {
        Message message = Message.obtain(null, 36);
        Bundle bundle = new Bundle();
        bundle.putBoolean("bluetooth_service_extra_result", isConnected);
        bundle.putStringArrayList("bluetooth_service_extra_value", scannedDevices);
        message.setData(bundle);
        broadcastMessage(message);
    }

    /**
     * Reuses the command Bundle built by DeviceCmdFactory, adds the address and id to it, and
     * sends it as message 61.
     */
    public final void sendDeviceCommand(String address, Bundle command) {
        if (command != null) {
            Message msg = Message.obtain(null, 61);
            Bundle data = command;
            data.putString("device_address", address);
            String deviceId = BleUtil.macToDecimalString(address);
            data.putString("device_id", deviceId);
            msg.setData(data);
            broadcastMessage(msg);
        }
    }

    /**
     * Returns null when the id conversion or database lookup throws, so callers act only on a Nut
     * that was found.
     */
    public final Nut findNutDevice(String macAddress) {
        try {
            String deviceId = BleUtil.macToDecimalString(macAddress);
            return getDatabaseManager().findNutByIdentifier(deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public final ScheduledExecutorService getScheduledExecutor() {
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(8);
        }
        return executor;
    }

    /**
     * Stores the decimal id as both key and value, so a device seen many times in one scan is
     * reported once.
     */
    public final void addPendingDevice(String address) {
        if (TextUtils.isEmpty(address)) {
            return;
        }

        if (pendingDevices == null) {
            pendingDevices = new HashMap<>();
        }
        String deviceId = BleUtil.macToDecimalString(address);
        if (!TextUtils.isEmpty(deviceId)) {
            pendingDevices.put(deviceId, deviceId);
        }
    }

    /**
     * Sends the collected ids once, as message 36 with false, and clears them so the next scan
     * starts with an empty set.
     */
    public final void flushPendingDisconnects() {
        if (pendingDevices == null || pendingDevices.isEmpty()) {
            return;
        }
        Set<String> deviceIds = pendingDevices.keySet();
        if (!deviceIds.isEmpty()) {
            ArrayList<String> deviceIdList = new ArrayList<>(deviceIds);
            sendDeviceList(deviceIdList, false);
            pendingDevices.clear();
        }
    }

    /**
     * Five seconds after create, reports as message 101 whether the last saved scan finish is more
     * than 10 minutes old. Elapsed realtime restarts at boot, so a saved value above the current
     * one is rejected. Example: saved 100000 ms and now 800000 ms give a gap of 700000, which is
     * at least 600000, so the result is true; a missing value reads as -1 and gives false.
     */
    public final void scheduleMonitorCheck() {
        if (handler == null) {
            return;
        }
        final long lastTime = BlePrefUtil.getLatestScannedTime(this, -1L);
        final long elapsedRealtime = SystemClock.elapsedRealtime();
        final long time = elapsedRealtime - lastTime;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean result = false;
                if (lastTime > 0 && lastTime < elapsedRealtime && time >= 10 * 60 * 1000) {
                    result = true;
                }
                Message message = createMessage(null, 101);
                Bundle data = message.getData();
                data.putBoolean("bluetooth_service_extra_result", result);
                broadcastMessage(message);
                getBleLog().info("Monitor service terminated state: %s", result);
            }
        }, 5 * 1000L);
    }

    /**
     * The first byte is taken as the level and sent as message 34. Java bytes are signed, so a raw
     * 0x64 arrives as 100, while bytes above 0x7F arrive negative.
     */
    public final void handleBattery(String address, byte[] rawData) {
        if (rawData == null || rawData.length < 1) {
            Timber.d("Device %s battery is invalid", address);
            getBleLog().info("DeviceBattery %s invalid", address);
            return;
        }

        byte battery = rawData[0];
        Timber.i("Device %s battery is %s", address, (int) battery);

        Message msg = createMessage(address, 34);
        Bundle data = msg.getData();
        data.putInt("bluetooth_service_extra_value", battery);
        broadcastMessage(msg);
    }

    /**
     * Nulling the field lets getScheduledExecutor build a new pool if a task is scheduled later.
     */
    public final void shutdownExecutor() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    /**
     * Finishes pairing. On success the pairing controller moves into the manager, its queued
     * commands run, and the field is cleared. On failure it is disconnected with reason 257 and
     * stays in the field until onDisconnected clears it. Either way, clients get message 42 with
     * the outcome.
     */
    public final void finishPairing(String address, boolean success) {
        if (pairingController == null) {
            return;
        }

        if (success) {
            getControllerManager().put(address, pairingController);
            sendPendingCommands(pairingController);
            pairingController = null;
        } else {
            pairingController.disconnect(257);
        }
        sendPairResult(address, success);
    }

    /**
     * The scan interval is 6 seconds in the foreground. In the background it is 15 minutes, or 5
     * minutes while the manager reports an offline device; the other builder values are fixed.
     */
    public final ScanRuleConfig buildScanRuleConfig() {
        ScanRuleConfig.Builder builder = new ScanRuleConfig.Builder();

        int scanInterval = 6 * 1000;
        int rescanInterval = 15 * 60 * 1000;
        if (getControllerManager().hasOfflineDevice()) {
            rescanInterval = 5 * 60 * 1000;
        }
        scanInterval = backgroundRun ? rescanInterval : scanInterval;

        long timeout = 8 * 1000L;
        builder.setScanTimeout(timeout);
        builder.setScanInterval(scanInterval);
        builder.setScanMode(android.bluetooth.le.ScanSettings.SCAN_MODE_LOW_LATENCY);

        boolean filter = true;
        builder.setScanFilters(BleUtil.buildScanFilters(filter));

        ScanRuleConfig scanRuleConfig = builder.build();
        return scanRuleConfig;
    }

    /**
     * Saves a region record built from the current Wi-Fi name. Called each time
     * increaseDisconnectDelay raises the delay.
     */
    public final void recordWifiRegion() {
        SmartRegionWiFi smartRegion = new SmartRegionWiFi(1, "",
                GeneralUtil.getWifiName(this));
        getDatabaseManager().saveSmartRegionWiFi(smartRegion);
    }

    /**
     * Each of these update helpers loads or creates the status for the device's decimal id and
     * saves one time field. They do nothing when loadDeviceStatus returns null.
     */
    public final void updateScanTime(String macAddress, long time) {
        DeviceStatus deviceStatus = loadDeviceStatus(macAddress);
        if (deviceStatus != null) {
            deviceStatus.scannedTime = time;
            getDatabaseManager().saveDeviceStatus(deviceStatus);
        }
    }

    public final void updateDisconnectTime(String macAddress, long time) {
        DeviceStatus deviceStatus = loadDeviceStatus(macAddress);
        if (deviceStatus != null) {
            deviceStatus.disconnectedTime = time;
            getDatabaseManager().saveDeviceStatus(deviceStatus);
        }
    }

    public final void updateFindAlertTime(String macAddress, long time) {
        DeviceStatus deviceStatus = loadDeviceStatus(macAddress);
        if (deviceStatus != null) {
            deviceStatus.findDeviceAlertTime = time;
            getDatabaseManager().saveDeviceStatus(deviceStatus);
        }
    }

    public final void updateConnectTime(String macAddress, long time) {
        DeviceStatus deviceStatus = loadDeviceStatus(macAddress);
        if (deviceStatus != null) {
            deviceStatus.connectedTime = time;
            getDatabaseManager().saveDeviceStatus(deviceStatus);
        }
    }

    /**
     * Moves the previous ssid value into previousSsid and stores the new Wi-Fi name in ssid.
     * handleSmartAlert later reads ssid as the current Wi-Fi and previousSsid as the previous one.
     */
    public final void updateSmartRegion(String macAddress, String wifiName) {
        DeviceStatus deviceStatus = loadDeviceStatus(macAddress);
        if (deviceStatus != null) {
            deviceStatus.previousSsid = deviceStatus.ssid;
            deviceStatus.ssid = wifiName;
            getDatabaseManager().saveDeviceStatus(deviceStatus);
        }
    }

    /**
     * Bytes are decoded as US-ASCII and empty text is dropped. Codes 17 and 1027 are hardware
     * version, 18 and 1028 firmware version, and 19 product info.
     */
    public final void handleDeviceInfo(String address, int characteristic, byte[] rawData) {
        if (rawData == null) {
            return;
        }

        String result = null;
        try {
            result = new String(rawData, StandardCharsets.US_ASCII);
            Timber.i("read device info is %s", result);
        } catch (Exception e) {
            Timber.e(e, "parse device info exception");
        }
        if (TextUtils.isEmpty(result)) {
            return;
        }
        switch (characteristic) {
            case 17:
            case 1027:
                sendHardwareVersion(address, result);
                break;
            case 18:
            case 1028:
                sendFirmwareVersion(address, result);
                break;
            case 19:
                sendProductInfo(address, result);
                break;
            default:
                break;
        }
    }

    /**
     * Created on first use with level 4, so callbacks and the constructor path can log before
     * onCreate has finished.
     */
    public final BleLog getBleLog() {
        if (bleLog == null) {
            bleLog = BleLog.getInstance();
            bleLog.init(this);
            bleLog.setLevel(4);
        }
        return bleLog;
    }

    /**
     * Stays null if construction throws. The helpers that wrap it in try blocks then return null
     * instead of failing.
     */
    public final DatabaseManager getDatabaseManager() {
        if (databaseManager == null) {
            try {
                databaseManager = new DatabaseManager(NutTrackerApplication.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return databaseManager;
    }

    public final boolean hasController(String address) {
        if (TextUtils.isEmpty(address) || getControllerManager().get(address) == null) {
            return false;
        }
        return true;
    }

    /**
     * Raises the controller's disconnect delay in seconds: by 6 while it is at most 18, by 3 above
     * that, capped at 30. Example: 12 becomes 18, 20 becomes 23, and 28 becomes 30. Each raise
     * also records the current Wi-Fi region.
     */
    public final void increaseDisconnectDelay(DeviceController controller) {
        if (controller == null) {
            return;
        }
        int delay = 0;
        if (controller.getDisconnectDelay() <= 18) {
            delay = controller.getDisconnectDelay() + 6;
        } else {
            delay = controller.getDisconnectDelay() + 3;
        }
        delay = delay >= 30 ? 30 : delay;
        controller.setDisconnectDelay(delay);
        recordWifiRegion();
    }

    /**
     * Lowers the delay by 3 while it is at most 18 and by 6 above that, with a floor of 3.
     * Example: 12 becomes 9, 20 becomes 14, and 5 becomes 3.
     */
    public final void decreaseDisconnectDelay(DeviceController controller) {
        if (controller == null) {
            return;
        }
        int delay = 0;
        if (controller.getDisconnectDelay() <= 18) {
            delay = controller.getDisconnectDelay() - 3;
        } else {
            delay = controller.getDisconnectDelay() - 6;
        }
        delay = delay <= 3 ? 3 : delay;
        controller.setDisconnectDelay(delay);
    }

    /**
     * Stamps the connect time and compares it with the last disconnect. Reconnecting within 30
     * seconds lengthens the delay, and a longer gap shortens it. Example: a disconnect at 0 and a
     * connect at 20000 ms raise a delay of 12 to 18.
     */
    public final void refreshConnectTime(DeviceController controller) {
        if (controller == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        controller.setLastConnectTime(currentTime);
        updateConnectTime(controller.getAddress(), currentTime);

        long disconnectTime = controller.getLastDisconnectTime();
        if (currentTime > disconnectTime) {
            long duration = currentTime - disconnectTime;
            if (duration <= 30000L) {
                increaseDisconnectDelay(controller);
            } else {
                decreaseDisconnectDelay(controller);
            }
        }
    }

    /**
     * The scan time is set to now just before the comparison, so the gap is now minus the last
     * disconnect. A device seen within 5 seconds of dropping gets a longer delay; nothing is
     * lowered here.
     */
    public final void refreshConnectedState(DeviceController controller) {
        if (controller == null) {
            return;
        }
        long currentTime = System.currentTimeMillis();
        controller.setLastScanTime(currentTime);
        updateScanTime(controller.getAddress(), currentTime);

        long scanTime = controller.getLastScanTime();
        long disconnectTime = controller.getLastDisconnectTime();
        if (scanTime >= disconnectTime) {
            long duration = scanTime - disconnectTime;
            if (duration < 5000L) {
                increaseDisconnectDelay(controller);
            }
        }
    }

    /**
     * Decides whether an expired disconnect delay becomes an alert. A scan newer than both the
     * last disconnect and the last connect means the device is still nearby, so the wait restarts.
     * A live connection means no alert. Otherwise the alert goes out, through handleSmartAlert
     * when smart alert is on and the status has a positive createTime.
     */
    public final void handleDisconnectTimeout(String address) {
        cancelDisconnectTask(address);
        final DeviceController controller = getControllerManager().get(address);
        if (controller == null) {
            return;
        }

        if (controller.getLastScanTime() > controller.getLastDisconnectTime()
                && controller.getLastScanTime() > controller.getLastConnectTime()) {
            scheduleDisconnect(address);
            Timber.i("Disconnect time %ds, Device was scanned", controller.getDisconnectDelay());
            getBleLog().info("disconnected %ds\uff0cscanned", controller.getDisconnectDelay());
        } else if (controller.isConnected()) {
            getBleLog().info("disconnected %ds\uff0cconnected", controller.getDisconnectDelay());
            Timber.i("Disconnect time %ds\uff0cDevice was connected", controller.getDisconnectDelay());
        } else {
            Timber.i("Disconnect time %ds\uff0cDevice was disconnected, need to alert.",
                    controller.getDisconnectDelay());
            getBleLog().info("disconnected %ds\uff0calert", controller.getDisconnectDelay());
            DeviceStatus deviceStatus = loadDeviceStatus(address);
            if (smartAlertEnabled && deviceStatus != null && deviceStatus.previousLocationTime > 0) {
                getBleLog().info("SmartAlert start");
                handleSmartAlert(controller, deviceStatus);
            } else {
                sendDisconnectResult(address, 0);
            }
        }
    }

    /**
     * Returns null when the id is empty or the database call throws; otherwise it returns the
     * stored or newly created status.
     */
    public final DeviceStatus loadDeviceStatus(String macAddress) {
        try {
            String deviceId = BleUtil.macToDecimalString(macAddress);
            if (!TextUtils.isEmpty(deviceId)) {
                return getDatabaseManager().getOrCreateDeviceStatus(deviceId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Chooses the disconnect reason from stored region statistics: 1 marks a selected region, 0
     * otherwise. Wi-Fi succeeds when the list has more than 2 entries and the current network is
     * among the first three with a percent of at least 25. GPS needs more than 5 entries, a match
     * among the first six, and a percent of at least 15. The loops keep the last matching entry.
     */
    public final void handleSmartAlert(DeviceController controller, DeviceStatus deviceStatus) {
        if (controller == null || deviceStatus == null) {
            return;
        }

        int wifiPercent = 0;
        int wifiIndex = -1;

        int gpsPercent = 0;
        int gpsIndex = -1;

        // previousGpsKey is built from previousLatitude and previousLongitude, and gpsKey from latitude
        // and longitude. sameGps compares the two keys.
        final String previousGpsKey = SmartRegionGPS.makeCompactKey(deviceStatus.previousLatitude,
                deviceStatus.previousLongitude);
        final String gpsKey = SmartRegionGPS.makeCompactKey(deviceStatus.latitude,
                deviceStatus.longitude);
        // ssid holds the current Wi-Fi name and previousSsid the previous one, as written by
        // updateSmartRegion. An empty value becomes an empty string.
        final String wifiName = TextUtils.isEmpty(deviceStatus.ssid) ? "" : deviceStatus.ssid;
        final String previousWifiName = TextUtils.isEmpty(deviceStatus.previousSsid) ? "" : deviceStatus.previousSsid;

        List<PercentResult> percentResults = getDatabaseManager().getSmartRegionGpsDao().getPercentResults();
        int gpsCount = 0;
        if (percentResults != null) {
            gpsCount = percentResults.size();
            for (int i = 0; i < gpsCount; i++) {
                PercentResult percentResult = percentResults.get(i);
                if (percentResult != null && percentResult.fieldName != null
                        && percentResult.fieldName.equals(gpsKey) && percentResult.percent >= 0) {
                    gpsIndex = i;
                    gpsPercent = percentResult.percent;
                }
            }
        }
        List<PercentResult> wifiResults = getDatabaseManager().getSmartRegionWiFiDao().getPercentResults();
        int wifiCount = 0;
        if (wifiResults != null) {
            wifiCount = wifiResults.size();
            for (int i = 0; i < wifiCount; i++) {
                PercentResult percentResult = wifiResults.get(i);
                if (percentResult != null && percentResult.fieldName != null
                        && percentResult.fieldName.equals(wifiName) && percentResult.percent >= 0) {
                    wifiIndex = i;
                    wifiPercent = percentResult.percent;
                }
            }
        }

        // Example: four Wi-Fi rows with the current network at index 1 and percent 30 give
        // wifiSuccess true; at index 3 the result would be false.
        final boolean wifiSuccess =
                wifiCount > 2 && wifiIndex >= 0 && wifiIndex <= 2 && wifiPercent >= 25;
        final boolean gpsSuccess =
                gpsCount > 5 && gpsIndex >= 0 && gpsIndex <= 5 && gpsPercent >= 15;

        final boolean sameWiFi = !TextUtils.isEmpty(wifiName) && wifiName.equals(previousWifiName);
        final boolean sameGps = gpsKey.equals(previousGpsKey);

        // The time between previousLocationTime and locationTime in milliseconds. Zero or a negative
        // value counts as outside every window.
        long time = deviceStatus.locationTime - deviceStatus.previousLocationTime;
        boolean selectedRegion = false;
        // Each left disjunct implies the right one, so the branch depends only on sameGps and
        // gpsSuccess. The same place with success allows 1 hour, a new place with success 2 hours,
        // and a new place without success 5 minutes. The same place without success matches no
        // branch and gives 0. Example: sameGps and gpsSuccess true with 30 minutes gives reason 1.
        if ((sameWiFi && wifiSuccess && sameGps && gpsSuccess) || (sameGps && gpsSuccess)) {
            if (time <= 0 || time > 60 * 60 * 1000) {
                getBleLog().info("\u4e00>2H \u6709\u94c3\u6709\u632f");
            } else {
                getBleLog().info("\u4e00<2H \u65e0\u94c3\u6709\u632f");
                selectedRegion = true;
            }
        } else if ((!sameWiFi && wifiSuccess && !sameGps && gpsSuccess) || (!sameGps
                && gpsSuccess)) {
            if (time <= 0 || time > 120 * 60 * 1000) {
                getBleLog().info("\u4e8c>5H \u6709\u94c3\u6709\u632f");
            } else {
                getBleLog().info("\u4e8c<5H \u65e0\u94c3\u6709\u632f");
                selectedRegion = true;
            }
        } else if ((!sameWiFi && !wifiSuccess && !sameGps && !gpsSuccess) || (!sameGps
                && !gpsSuccess)) {
            if (time <= 0 || time > 5 * 60 * 1000) {
                getBleLog().info("\u4e09>5M \u6709\u94c3\u6709\u632f");
            } else {
                getBleLog().info("\u4e09<5M \u65e0\u94c3\u6709\u632f");
                selectedRegion = true;
            }
        }

        sendDisconnectResult(controller.getAddress(), selectedRegion ? 1 : 0);
    }

    /**
     * Holds the service weakly so that queued delayed messages do not keep it alive. Once the
     * service has been collected, messages are dropped.
     */
    public static class ServiceHandler extends Handler {

        public final WeakReference<BLEService> serviceRef;

        public ServiceHandler(BLEService service) {
            serviceRef = new WeakReference<>(service);
        }

        /**
         * Every message, including internally posted codes 70, 71 and 72, goes through
         * handleServiceMessage.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final BLEService service = serviceRef.get();
            if (service != null) {
                service.handleServiceMessage(msg);
            }
        }
    }

    /**
     * Runs on an executor thread and only posts message 72 with the address to the handler. The
     * alert decision therefore runs on the handler's thread, alongside the rest of the service
     * state.
     */
    public static class DisconnectTask implements Runnable {

        public final Handler handler;
        public final String deviceAddress;

        public DisconnectTask(Handler handler, String deviceAddress) {
            this.handler = handler;
            this.deviceAddress = deviceAddress;
        }

        @Override
        public void run() {
            Bundle bundle = new Bundle();
            bundle.putString("device_address", deviceAddress);
            Message message = handler.obtainMessage();
            message.setData(bundle);
            message.what = 72;
            handler.sendMessage(message);
        }
    }

    /**
     * Runs a command only when its address has a connected, managed controller. Read commands 17
     * and 18 request the vendor and model names, whose values come back through
     * onCharacteristicRead. Write commands go to the controller with the task type, and their
     * result is only logged.
     */
    public final void executeCommand(BLECommand command, int taskType) {
        if (command == null) {
            Timber.i("execute BLE command fail, Command is null.");
            return;
        }

        if (getControllerManager().isEmpty()) {
            Timber.w("pollNextCommandToExecute, CacheDeviceControllers is null");
            return;
        }

        DeviceController controller = getControllerManager().get(command.address);
        if (controller == null) {
            Timber.d("controller is null.");
            return;
        } else if (!controller.isConnected()) {
            Timber.d("controller is disconnected.");
            return;
        }

        if (command instanceof ReadCommand) {
            switch (command.type) {
                case 17:
                    controller.readHardwareRevision();
                    break;
                case 18:
                    controller.readFirmwareRevision();
                    break;
                default:
                    break;
            }
        } else if (command instanceof WriteCommand) {
            controller.write((WriteCommand) command, taskType, new WriteCmdCallback() {
                @Override
                public void onWriteResult(WriteCommand command, int status) {
                    final String result = status == 0 ? "Success" : "Failure";
                    switch (command.type) {
                        case 1025:
                            Timber.i("Write %s read vendorName", result);
                            break;
                        case 1026:
                            Timber.i("Write %s read modelName", result);
                            break;
                        case 1266:
                            Timber.i("Write %s read productId/serialNumber/capability", result);
                            break;
                        case 1265:
                            Timber.i("Write %s read firmware/hardware", result);
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Handles message 9. It asks the central manager for the connection states of all managed
     * addresses at once and copies them into the controllers and to clients as message 20. Indices
     * past the address array map to an empty address, which finds no controller.
     */
    public final void refreshConnectionStates() {
        if (isLocked()) {
            Timber.i("refresh connection state: state is locked");
            return;
        }

        String[] addressArray = getControllerManager().getAddresses();
        if (addressArray == null || addressArray.length <= 0) {
            return;
        }

        boolean[] connections = CentralManager.getInstance().isConnected(addressArray);
        if (connections == null || connections.length <= 0) {
            return;
        }

        for (int i = 0; i < connections.length; i++) {
            boolean isConnected = connections[i];
            String controllerAddress = "";
            if (i < addressArray.length) {
                controllerAddress = addressArray[i];
            }
            DeviceController controller = getControllerManager().get(controllerAddress);
            if (controller != null) {
                controller.setConnected(isConnected);
                sendConnectionState(controllerAddress, isConnected);
            }
        }
    }

}
