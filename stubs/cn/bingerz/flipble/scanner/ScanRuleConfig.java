/*
 * Stands in for the flipble BLE library (cn.bingerz.flipble), which no registry serves: how
 * CentralManager scans. Each scan window lasts scanTimeout ms; a repeating scan starts the next
 * window scanInterval ms after one ends. scanMode is one of Android's ScanSettings.SCAN_MODE_*.
 */
package cn.bingerz.flipble.scanner;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Builder values pass straight through. toScanSettings carries only the scan mode, and
 * toScanFilters makes one Android ScanFilter per filter config. Defaults are a 10 s window, no
 * interval, balanced mode and no filters.
 */
public class ScanRuleConfig {

    private final long scanTimeout;
    private final long scanInterval;
    private final int scanMode;
    private final List<ScanFilterConfig> scanFilters;

    private ScanRuleConfig(Builder builder) {
        this.scanTimeout = builder.scanTimeout;
        this.scanInterval = builder.scanInterval;
        this.scanMode = builder.scanMode;
        this.scanFilters = builder.scanFilters;
    }

    public long getScanTimeout() {
        return scanTimeout;
    }

    public long getScanInterval() {
        return scanInterval;
    }

    public ScanSettings toScanSettings() {
        return new ScanSettings.Builder().setScanMode(scanMode).build();
    }

    public List<ScanFilter> toScanFilters() {
        List<ScanFilter> filters = new ArrayList<>();
        for (ScanFilterConfig config : scanFilters) {
            filters.add(config.toScanFilter());
        }
        return filters;
    }

    @Override
    public String toString() {
        return "ScanRuleConfig{timeout=" + scanTimeout + ", interval=" + scanInterval
                + ", mode=" + scanMode + ", filters=" + scanFilters + "}";
    }

    public static class Builder {
        private long scanTimeout = 10 * 1000L;
        private long scanInterval = 0;
        private int scanMode = ScanSettings.SCAN_MODE_BALANCED;
        private List<ScanFilterConfig> scanFilters = new ArrayList<>();

        public Builder setScanTimeout(long scanTimeout) {
            this.scanTimeout = scanTimeout;
            return this;
        }

        public Builder setScanInterval(long scanInterval) {
            this.scanInterval = scanInterval;
            return this;
        }

        public Builder setScanMode(int scanMode) {
            this.scanMode = scanMode;
            return this;
        }

        public Builder setScanFilters(List<ScanFilterConfig> scanFilters) {
            this.scanFilters = scanFilters != null ? scanFilters : new ArrayList<>();
            return this;
        }

        public ScanRuleConfig build() {
            return new ScanRuleConfig(this);
        }
    }
}
