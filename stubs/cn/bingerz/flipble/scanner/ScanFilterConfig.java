/*
 * Stands in for the flipble BLE library (cn.bingerz.flipble), which no registry serves: one scan
 * filter, a device name together with an advertised service UUID; a device must match both.
 */
package cn.bingerz.flipble.scanner;

import android.bluetooth.le.ScanFilter;
import android.os.ParcelUuid;
import android.text.TextUtils;

public class ScanFilterConfig {

    private final String deviceName;
    private final String serviceUuid;

    private ScanFilterConfig(Builder builder) {
        this.deviceName = builder.deviceName;
        this.serviceUuid = builder.serviceUuid;
    }

    public ScanFilter toScanFilter() {
        ScanFilter.Builder builder = new ScanFilter.Builder();
        if (!TextUtils.isEmpty(deviceName)) {
            builder.setDeviceName(deviceName);
        }
        if (!TextUtils.isEmpty(serviceUuid)) {
            builder.setServiceUuid(ParcelUuid.fromString(serviceUuid));
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return deviceName + "/" + serviceUuid;
    }

    public static class Builder {
        private String deviceName;
        private String serviceUuid;

        public Builder setDeviceName(String deviceName) {
            this.deviceName = deviceName;
            return this;
        }

        public Builder setServiceUuid(String serviceUuid) {
            this.serviceUuid = serviceUuid;
            return this;
        }

        public ScanFilterConfig build() {
            return new ScanFilterConfig(this);
        }
    }
}
