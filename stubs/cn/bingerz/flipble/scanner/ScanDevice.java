/*
 * Stands in for the flipble BLE library (cn.bingerz.flipble), which no registry serves: one
 * sighting of an advertising device, made from Android's ScanResult.
 */
package cn.bingerz.flipble.scanner;

import android.bluetooth.le.ScanResult;

public class ScanDevice {

    private final ScanResult result;
    private final ScanRecord scanRecord;

    public ScanDevice(ScanResult result) {
        this.result = result;
        this.scanRecord = new ScanRecord(result.getScanRecord());
    }

    public String getAddress() {
        return result.getDevice().getAddress();
    }

    public int getRssi() {
        return result.getRssi();
    }

    public ScanRecord getScanRecord() {
        return scanRecord;
    }
}
