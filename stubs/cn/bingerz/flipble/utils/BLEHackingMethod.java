/*
 * Stands in for the flipble BLE library (cn.bingerz.flipble), which no registry serves: a repair
 * for scanner registrations the system kept after their scans were lost. Android allows an app
 * only a few scanner clients; each one still held in the BluetoothLeScanner's private client map
 * is stopped, which unregisters it.
 */
package cn.bingerz.flipble.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;

import cn.bingerz.flipble.central.CentralManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class BLEHackingMethod {

    private BLEHackingMethod() {
    }

    /**
     * Returns how many scanner clients were released.
     */
    public static int releaseAllScanClient() {
        BluetoothAdapter adapter = CentralManager.getInstance().getBluetoothAdapter();
        BluetoothLeScanner scanner = adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) {
            return 0;
        }
        List<ScanCallback> callbacks = new ArrayList<>();
        try {
            Field field = BluetoothLeScanner.class.getDeclaredField("mLeScanClients");
            field.setAccessible(true);
            Map<?, ?> clients = (Map<?, ?>) field.get(scanner);
            if (clients != null) {
                for (Object key : clients.keySet()) {
                    if (key instanceof ScanCallback) {
                        callbacks.add((ScanCallback) key);
                    }
                }
            }
        } catch (Exception e) {
            Timber.w(e, "releaseAllScanClient: scanner clients not reachable");
            return 0;
        }
        for (ScanCallback callback : callbacks) {
            scanner.stopScan(callback);
        }
        return callbacks.size();
    }
}
