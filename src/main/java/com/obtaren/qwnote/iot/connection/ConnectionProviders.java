/*
 * Declares the two callbacks an IotModuleDependency carries: gray-config reads that take a
 * fallback value, and alarm reports keyed by a unique string.
 */
package com.obtaren.qwnote.iot.connection;

public final class ConnectionProviders {
    public interface GrayProvider {
        boolean getBoolean(String key, boolean def);

        String getString(String key, String def);
    }

    public interface AlarmReporter {
        void alarmOnce(String uniqueKey, String message);
    }
}
