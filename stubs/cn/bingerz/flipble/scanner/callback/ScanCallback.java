/*
 * Stands in for the flipble BLE library (cn.bingerz.flipble), which no registry serves: the
 * listener of one scan run of CentralManager. Callbacks arrive on the main thread.
 */
package cn.bingerz.flipble.scanner.callback;

import cn.bingerz.flipble.scanner.ScanDevice;

import java.util.List;

public abstract class ScanCallback {

    /**
     * The system refused or aborted the scan; errorCode is one of Android's
     * ScanCallback.SCAN_FAILED_* codes.
     */
    public abstract void onScanFailed(int errorCode);

    /**
     * A scan window ended; the list holds each device seen in it once, with its latest sighting.
     */
    public abstract void onScanFinished(List<ScanDevice> scanDevices);

    public abstract void onScanStarted();

    /**
     * Every advertisement that passed the filters, repeats included.
     */
    public abstract void onScanning(ScanDevice scanDevice);
}
