/*
 * Stands in for the flipble BLE library (cn.bingerz.flipble), which no registry serves: the parsed
 * advertisement of a scanned device, read from Android's ScanRecord.
 */
package cn.bingerz.flipble.scanner;

import android.os.ParcelUuid;
import android.util.SparseArray;

import java.util.List;
import java.util.Map;

public class ScanRecord {

    private final android.bluetooth.le.ScanRecord record;

    public ScanRecord(android.bluetooth.le.ScanRecord record) {
        this.record = record;
    }

    public String getDeviceName() {
        return record != null ? record.getDeviceName() : null;
    }

    /**
     * Manufacturer data keyed by company id, without the two id bytes.
     */
    public SparseArray<byte[]> getManufacturerSpecificData() {
        return record != null ? record.getManufacturerSpecificData() : null;
    }

    public Map<ParcelUuid, byte[]> getServiceData() {
        return record != null ? record.getServiceData() : null;
    }

    public List<ParcelUuid> getServiceUuids() {
        return record != null ? record.getServiceUuids() : null;
    }
}
