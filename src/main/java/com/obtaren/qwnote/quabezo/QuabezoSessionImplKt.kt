/*
 * Builds the default parameter map for a device set command and, after a connection, copies
 * server-stored settings onto the device. The sync checks the connection, queries the server, then
 * applies the voice key value and the incognito flag, each through its own callback. Connection
 * state is checked again after the query returns and just before the incognito apply, because the
 * connection can drop while a call is in flight. Failures are only logged and never retried.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.callback.Callback
import java.util.Locale

/**
 * A linked map keeps the keys in insertion order. Remark uses 2 when on, while the other two use
 * 1. For example, (true, false, true) gives {remark=2, stream_record=0, ble_conn_param_auto=1}.
 */
internal fun buildDefaultSetCommandParams(
    enableRemark: Boolean,
    enableStreamRecord: Boolean,
    enableBleConnParamAuto: Boolean
): Map<String, Int> {
    return linkedMapOf(
        "remark" to if (enableRemark) 2 else 0,
        "stream_record" to if (enableStreamRecord) 1 else 0,
        "ble_conn_param_auto" to if (enableBleConnParamAuto) 1 else 0
    )
}

internal fun syncDeviceSettingsAfterConnect(
    isProtocolConnected: () -> Boolean,
    queryServerSettings: (Callback<Map<String, String>>) -> Unit,
    applyDeviceSetting: (Boolean, Callback<Unit>) -> Unit,
    applyVoiceKeySetting: (Int, Callback<Unit>) -> Unit,
    log: (String) -> Unit = {}
) {
    // Returning here means the server is never queried for a session that is already gone.
    if (!isProtocolConnected()) {
        log("skip because session disconnected before query")
        return
    }

    queryServerSettings(object : Callback<Map<String, String>> {
        override fun onSuccess(settings: Map<String, String>) {
            // The query answers later, so the session may have dropped in the meantime.
            if (!isProtocolConnected()) {
                log("skip because session disconnected after query")
                return
            }
            // Server values "1" / "2" map to the device's voice key parameter values.
            val voiceButtonFunctionValue = when (settings["voice_button_function_mode"]?.trim()) {
                "1" -> 1000
                "2" -> 1001
                else -> null
            }
            // Null covers a missing key and any other value, such as "3". Either one skips only
            // the voice key and leaves incognito handling to run.
            if (voiceButtonFunctionValue != null) {
                applyVoiceKeySetting(voiceButtonFunctionValue, object : Callback<Unit> {
                    override fun onSuccess(t: Unit) {
                        log("voice key applied value=$voiceButtonFunctionValue")
                    }

                    override fun onException(code: String, msg: String) {
                        log("voice key apply failed value=$voiceButtonFunctionValue code=$code msg=$msg")
                    }
                })
            } else {
                log("skip voice key because server setting is absent or unsupported")
            }

            // Normalizing lets " TRUE " become "true", which maps to enabled; "yes" maps to null.
            val incognitoValue = settings["enable_incognito_mode"]
                ?.trim()
                ?.lowercase(Locale.ROOT)
            val incognitoEnabled = when (incognitoValue) {
                "1", "true" -> true
                "0", "false" -> false
                else -> null
            }
            // This return ends only the incognito step, since the voice key apply has already been
            // started.
            if (incognitoEnabled == null) {
                log("skip because server setting is absent")
                return
            }
            // Checked again so the incognito write is not sent after a disconnect that happened
            // during the steps above.
            if (!isProtocolConnected()) {
                log("skip because session disconnected after query")
                return
            }

            applyDeviceSetting(incognitoEnabled, object : Callback<Unit> {
                override fun onSuccess(t: Unit) {
                    log("incognito mode applied enabled=$incognitoEnabled")
                }

                override fun onException(code: String, msg: String) {
                    log("incognito mode apply failed enabled=$incognitoEnabled code=$code msg=$msg")
                }
            })
        }

        // A failed query applies neither setting.
        override fun onException(code: String, msg: String) {
            log("device settings query failed code=$code msg=$msg")
        }
    })
}
