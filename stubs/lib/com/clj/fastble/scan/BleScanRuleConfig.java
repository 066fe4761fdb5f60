/*
 * Stand-in for the FastBle library (com.clj.fastble): which devices a scan keeps, how long it runs,
 * and the autoConnect flag the connections use.
 */
package com.clj.fastble.scan;

public class BleScanRuleConfig {

    private String[] names = new String[0];
    private boolean fuzzy;
    private boolean autoConnect;
    private long scanTimeOut = 10000;

    public boolean isAutoConnect() {
        return autoConnect;
    }

    public long getScanTimeOut() {
        return scanTimeOut;
    }

    /** With no names every device matches; fuzzy names need only be contained in the device name. */
    public boolean matches(String deviceName) {
        if (names.length == 0) {
            return true;
        }
        if (deviceName == null) {
            return false;
        }
        for (String name : names) {
            if (fuzzy ? deviceName.contains(name) : deviceName.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {

        private final BleScanRuleConfig config = new BleScanRuleConfig();

        public Builder setDeviceName(boolean fuzzy, String... names) {
            config.fuzzy = fuzzy;
            config.names = names;
            return this;
        }

        public Builder setAutoConnect(boolean autoConnect) {
            config.autoConnect = autoConnect;
            return this;
        }

        public Builder setScanTimeOut(long timeOut) {
            config.scanTimeOut = timeOut;
            return this;
        }

        public BleScanRuleConfig build() {
            return config;
        }
    }
}
