/*
 * Forwards alarm reports to the alarm service held by ConnectionEnv's dependency object, and does
 * nothing when that object is absent. Each method reads ConnectionEnv.dep() twice, once to check
 * it and once to send.
 */
package com.obtaren.qwnote.iot.util;

import com.obtaren.qwnote.iot.connection.ConnectionEnv;

import java.util.Map;

public class QuabezoAlarmUtil {

    /**
     * Public so callers can pass it to alarmOnce as the error code for scan timeouts.
     */
    public static final String KEY_SCAN_TIME_OUT = "quabezo_scan_time_out";
    private static final String KEY_BLE_OTA_FAIL = "ble_ota_fail";
    private static final String KEY_BONDED_DEVICE = "bonded_device";

    public static void alarmBleOtaFail(Map<String, String> rawFailInfo, String reason) {
        // Returning early keeps alarm calls harmless before the dependency object is set up.
        if (ConnectionEnv.dep() == null) {
            return;
        }
        ConnectionEnv.dep().alarm.alarmOnce(KEY_BLE_OTA_FAIL, reason);
    }

    public static void alarmBondedDevice() {
        if (ConnectionEnv.dep() == null) {
            return;
        }
        ConnectionEnv.dep().alarm.alarmOnce(KEY_BONDED_DEVICE, "");
    }

    /**
     * Generic form, where the caller supplies both the error code and the message.
     */
    public static void alarmOnce(String errCode, String message) {
        if (ConnectionEnv.dep() == null) {
            return;
        }
        ConnectionEnv.dep().alarm.alarmOnce(errCode, message);
    }

}
