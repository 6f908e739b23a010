// Replacement for the FastBle fork (com.clj.fastble, not served by any registry): which devices a
// scan reports, how long it runs, and the autoConnect flag of a connection.
package com.clj.fastble.scan;

import com.clj.fastble.data.BleDevice;

public class BleScanRuleConfig {
    private String[] names;
    private boolean fuzzy;
    private String mac;
    private boolean autoConnect;
    private long scanTimeOut = 10000;

    /** A MAC rule matches in either case; a name rule matches any name given, in part when fuzzy. */
    public boolean matches(BleDevice device) {
        if (mac != null && !mac.equalsIgnoreCase(device.getMac())) {
            return false;
        }
        if (names == null || names.length == 0) {
            return true;
        }
        String name = device.getName();
        if (name == null) {
            return false;
        }
        for (String wanted : names) {
            if (fuzzy ? name.contains(wanted) : name.equals(wanted)) {
                return true;
            }
        }
        return false;
    }

    public boolean isAutoConnect() {
        return autoConnect;
    }

    /** 0 or less scans until cancelled. */
    public long getScanTimeOut() {
        return scanTimeOut;
    }

    public static class Builder {
        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.names = names;
            return this;
        }

        public Builder setDeviceMac(String mac) {
            config.mac = mac;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long millis) {
            config.scanTimeOut = millis;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
