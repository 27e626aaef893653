/*
 * Stands in for the flipble BLE library (cn.bingerz.flipble), which no registry serves: the app's
 * BLE central, on Android's BluetoothLeScanner and BluetoothGatt. It scans in windows (repeating
 * at the rule's interval when asked), hands out one Peripheral per address, and answers for the
 * adapter and for the links of its peripherals. Use it from the main thread.
 */
package cn.bingerz.flipble.central;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.bingerz.flipble.peripheral.Peripheral;
import cn.bingerz.flipble.scanner.ScanDevice;
import cn.bingerz.flipble.scanner.ScanRuleConfig;
import cn.bingerz.flipble.scanner.callback.ScanCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class CentralManager {

    private static CentralManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Peripheral> peripherals = new HashMap<>();
    private final Map<String, ScanDevice> scannedDevices = new LinkedHashMap<>();

    private Application application;
    private boolean logEnabled;
    private int maxConnectCount = 7;
    private long operateTimeout = 5 * 1000L;

    private boolean scanning;
    private boolean repeat;
    private ScanRuleConfig scanRuleConfig;
    private ScanCallback scanCallback;

    public static synchronized CentralManager getInstance() {
        if (instance == null) {
            instance = new CentralManager();
        }
        return instance;
    }

    public void init(Application application) {
        this.application = application;
    }

    public CentralManager enableLog(boolean enable) {
        this.logEnabled = enable;
        return this;
    }

    public CentralManager setMaxConnectCount(int count) {
        this.maxConnectCount = count;
        return this;
    }

    public CentralManager setOperateTimeout(long timeout) {
        this.operateTimeout = timeout;
        return this;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        if (application == null) {
            return BluetoothAdapter.getDefaultAdapter();
        }
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : null;
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled();
    }

    /**
     * The one Peripheral kept for this address; null for an address that is not a MAC.
     */
    public Peripheral getPeripheral(String address) {
        BluetoothAdapter adapter = getBluetoothAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        Peripheral peripheral = peripherals.get(address);
        if (peripheral == null) {
            peripheral = new Peripheral(application, adapter.getRemoteDevice(address), operateTimeout);
            peripherals.put(address, peripheral);
        }
        return peripheral;
    }

    /**
     * Whether another link may be opened: at most maxConnectCount peripherals at a time.
     */
    public boolean canConnect() {
        int count = 0;
        for (Peripheral peripheral : peripherals.values()) {
            if (peripheral.isConnected() || peripheral.isConnecting()) {
                count++;
            }
        }
        return count < maxConnectCount;
    }

    /**
     * The link state of each address, in the same order.
     */
    public boolean[] isConnected(String[] addresses) {
        boolean[] states = new boolean[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            Peripheral peripheral = peripherals.get(addresses[i]);
            states[i] = peripheral != null && peripheral.isConnected();
        }
        return states;
    }

    /**
     * Drops every link and forgets the peripherals.
     */
    public void disconnectAllDevices() {
        for (Peripheral peripheral : peripherals.values()) {
            peripheral.disconnect();
        }
        peripherals.clear();
    }

    /**
     * Releases every link without reporting it, as after the adapter went off.
     */
    public void closeAllDevices() {
        for (Peripheral peripheral : peripherals.values()) {
            peripheral.close();
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    /**
     * Scans with the rule's filters for one window; with repeat the next window follows after the
     * rule's interval until stopScan. A running scan is replaced.
     */
    public void startScan(boolean repeat, ScanRuleConfig config, ScanCallback callback) {
        stopScan();
        this.repeat = repeat;
        this.scanRuleConfig = config;
        this.scanCallback = callback;
        this.scanning = true;
        scanWindow.run();
    }

    public void stopScan() {
        handler.removeCallbacks(scanWindow);
        handler.removeCallbacks(windowEnd);
        if (scanning) {
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                scanner.stopScan(leScanCallback);
            }
        }
        scanning = false;
        scannedDevices.clear();
    }

    private BluetoothLeScanner getScanner() {
        BluetoothAdapter adapter = getBluetoothAdapter();
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    private void log(String format, Object... args) {
        if (logEnabled) {
            Timber.d(format, args);
        }
    }

    private final Runnable scanWindow = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = getScanner();
            if (scanner == null) {
                scanning = false;
                scanCallback.onScanFailed(android.bluetooth.le.ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
                return;
            }
            scannedDevices.clear();
            log("Scan window start %s", scanRuleConfig);
            scanCallback.onScanStarted();
            scanner.startScan(scanRuleConfig.toScanFilters(), scanRuleConfig.toScanSettings(), leScanCallback);
            handler.postDelayed(windowEnd, scanRuleConfig.getScanTimeout());
        }
    };

    private final Runnable windowEnd = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = getScanner();
            if (scanner != null) {
                scanner.stopScan(leScanCallback);
            }
            List<ScanDevice> devices = new ArrayList<>(scannedDevices.values());
            scannedDevices.clear();
            if (repeat) {
                handler.postDelayed(scanWindow, scanRuleConfig.getScanInterval());
            } else {
                scanning = false;
            }
            log("Scan window end, %d devices", devices.size());
            scanCallback.onScanFinished(devices);
        }
    };

    private final android.bluetooth.le.ScanCallback leScanCallback = new android.bluetooth.le.ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!scanning) {
                        return;
                    }
                    ScanDevice device = new ScanDevice(result);
                    scannedDevices.put(device.getAddress(), device);
                    scanCallback.onScanning(device);
                }
            });
        }

        @Override
        public void onScanFailed(final int errorCode) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (scanning) {
                        stopScan();
                        scanCallback.onScanFailed(errorCode);
                    }
                }
            });
        }
    };
}
