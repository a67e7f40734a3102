/*
 * Builds a short device label from build properties and checks the manufacturer name.
 */
package com.obtaren.qwnote.iot.util;

import android.os.Build;

public class DeviceInfoUtil {

    public static String getDeviceInfoString() {
        String  info = "Android_" + Build.BRAND + "_" + Build.MODEL;
        // Caps the label at 100 characters; a 130-character brand plus model keeps only its first
        // 100.
        if (info.length() > 100) {
            info = info.substring(0, 100);
        }
        return info;
    }

    public static boolean isHuaweiDevice() {
        return Build.MANUFACTURER.equalsIgnoreCase("HUAWEI");
    }

}
