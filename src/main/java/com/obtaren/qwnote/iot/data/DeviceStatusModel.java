/*
 * Tracks one process-wide mode value (MODEL_NORMAL, MODEL_OTA or MODEL_VOICE_PRINT) and a one-shot
 * flag saying a connection followed an OTA. Mode reads and writes lock on the class itself, while
 * the flag is volatile, set by markConnectFromOta and read once by consumeConnectFromOta.
 */
package com.obtaren.qwnote.iot.data;

import com.obtaren.qwnote.iot.util.QuabezoTraceUtils;

public class DeviceStatusModel {
    /**
     * Starts at 0, which is MODEL_NORMAL, until setModel runs.
     */
    public static int model;
    public static final int MODEL_NORMAL = 0;
    public static final int MODEL_OTA = 1;
    public static final int MODEL_VOICE_PRINT = 2;
    public static volatile boolean connectFromOta = false;

    public DeviceStatusModel() {
    }

    /**
     * Any int is stored as given; a value other than 1 or 2 makes both isOta and isVoicePrint
     * return false, and the reason is only logged.
     */
    public static void setModel(int model, String reason) {
        synchronized(DeviceStatusModel.class) {
            QuabezoTraceUtils.i("DeviceStatusModel", "setModel:" + model + " reason: " + reason);
            DeviceStatusModel.model = model;
        }
    }

    public static int getModel() {
        synchronized(DeviceStatusModel.class) {
            return model;
        }
    }

    public static boolean isOta() {
        synchronized(DeviceStatusModel.class) {
            return model == MODEL_OTA;
        }
    }

    public static boolean isVoicePrint() {
        synchronized(DeviceStatusModel.class) {
            return model == MODEL_VOICE_PRINT;
        }
    }

    public static void markConnectFromOta() {
        connectFromOta = true;
    }

    // Returns the flag and clears it.
    public static boolean consumeConnectFromOta() {
        // After one markConnectFromOta, the first call returns true and a second returns false
        // until the flag is marked again.
        boolean wasFromOta = connectFromOta;
        connectFromOta = false;
        return wasFromOta;
    }
}
