/*
 * Runs a firmware over-the-air update for one connected device. It asks the device whether the
 * target version is acceptable and hashes the firmware file with MD5. It then builds JSON params
 * and hands them to the native StartOta call, and turns later status JSON passed to
 * handleOtaResult into progress, success or error callbacks. The active listener is the shared
 * state: startOta sets it before the version query, and every terminal path clears it and moves
 * DeviceStatusModel off the OTA model set at start. The active flag also stays true while
 * reserved, so a reservation holds the service even with no transfer running.
 */
package com.obtaren.qwnote.quabezo.ota

import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.quabezo.QuabezoDeviceStatus
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoErrors
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.DtIotQuabezoCmd
import com.obtaren.qwnote.quabezo.utils.QuabezoDigest
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.data.DeviceStatusModel
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * [OtaService] implementation for the Quabezo session.
 *
 * Owns the active [OtaListener] for the lifetime of a single OTA attempt:
 * [startOta] sets it, and it is cleared on terminal callbacks (success /
 * failure / error) or via [stopOta] / [close]. Callbacks that arrive after
 * another listener has taken over are dropped.
 */
internal class QuabezoOtaService(
    private val session: QuabezoSession
) : OtaService {

    private companion object {
        const val TAG = "QuabezoOtaService"
        const val MSG_NOT_CONNECTED = "session not connected"

        // ota over wifi support
        const val OTA_WIFI_TYPE = 1
        /**
         * Sent by stopOta as the SYS_CONTROL "key", with "val" 0.
         */
        const val SYS_CONTROL_KEY_OTA_CANCEL = 4

        /**
         * The same list goes with both sendCommand calls in this class, the version query and the
         * cancel.
         */
        private val SUCCESS_CODES = listOf(200, 100, 202, 653, 654)
    }

    /**
     * Volatile so a listener set or cleared on one thread is seen by callbacks on another. The
     * identity checks in startOta compare against this field.
     */
    @Volatile
    private var listener: OtaListener? = null

    /** Set by [reserve], cleared by [releaseReservation] and [close]. */
    @Volatile
    private var reserved = false

    /**
     * Clears both the listener and the reservation, so active turns false. The status model is
     * reset only if it is still in OTA mode, so another mode is not overwritten.
     */
    override fun close() {
        listener = null
        reserved = false
        if (DeviceStatusModel.isOta()) {
            DeviceStatusModel.setModel(0, "ota_session_close")
        }
    }

    /**
     * Null, empty or malformed payloads are dropped, as is any payload that arrives with no
     * listener set. A status other than the three handled ones is ignored and leaves the listener
     * in place.
     */
    override fun handleOtaResult(msg: String?) {
        val payload = msg ?: return
        if (payload.isEmpty()) return
        val currentListener = listener ?: return
        val root = try {
            JSONObject(payload)
        } catch (e: JSONException) {
            QuabezoTraceUtils.i(TAG, "[handleOtaResult] parse error: ${e.message}")
            return
        }
        val body = root.optJSONObject("body") ?: root
        when (body.optString("status")) {
            "updating" -> {
                // The fraction is scaled and truncated, then clamped. For example, 0.456 gives 45,
                // 1.2 gives 120 and then 100, and a missing "process" gives 0.
                val progress = (body.optDouble("process", 0.0) * 100).toInt().coerceIn(0, 100)
                val speed = body.optInt("speed")
                currentListener.onProgress(progress, speed)
            }
            "success" -> {
                QuabezoTraceUtils.i(TAG, "[handleOtaResult] success sn=${session.sn}")
                // The field is cleared before onSuccess runs, so a startOta called from inside
                // that callback keeps the new listener it sets.
                listener = null
                if (DeviceStatusModel.isOta()) {
                    DeviceStatusModel.setModel(0, "ota_success")
                }
                currentListener.onSuccess()
            }
            "failed" -> {
                QuabezoTraceUtils.i(TAG, "[handleOtaResult] failed sn=${session.sn}")
                listener = null
                if (DeviceStatusModel.isOta()) {
                    DeviceStatusModel.setModel(0, "ota_failed")
                }
                currentListener.onError(
                    "6",
                    "ota sync failed"
                )
            }
        }
    }

    /**
     * Fails at once with "1012" when the protocol is not connected. A response with no "body"
     * yields upgrade=false, an empty version and offset 0.
     */
    override fun queryFirmware(targetVersion: String, callback: Callback<FirmwareInfo>) {
        QuabezoTraceUtils.i(TAG, "[queryFirmware] target=$targetVersion sn=${session.sn}")
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        val body = JSONObject().put("new_ver", targetVersion)
        session.sendCommand(
            DtIotQuabezoCmd.QUERY_FW_VERSION.cmd,
            body,
            object : Callback<JSONObject> {
                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }

                override fun onSuccess(msgObj: JSONObject) {
                    val data = msgObj.optJSONObject("body")
                    val info = FirmwareInfo(
                        upgrade = data?.optBoolean("upgrade") ?: false,
                        curVersion = data?.optString("cur_ver").orEmpty(),
                        offset = data?.optInt("offset") ?: 0
                    )
                    // For glasses, the version read from the device status replaces cur_ver,
                    // falling back to cur_ver when blank. The return stops a second onSuccess.
                    if (session.deviceType == QuabezoDeviceType.GLASSES) {
                        session.queryDeviceStatus(object : Callback<QuabezoDeviceStatus> {
                            override fun onException(code: String, msg: String) {
                                callback.onException(code, msg)
                            }

                            override fun onSuccess(status: QuabezoDeviceStatus) {
                                val statusVersion = session.deviceType.firmwareVersion(status).orEmpty()
                                callback.onSuccess(
                                    info.copy(
                                        curVersion = statusVersion.ifBlank { info.curVersion }
                                    )
                                )
                            }
                        })
                        return
                    }
                    callback.onSuccess(info)
                }
            },
            SUCCESS_CODES
        )
    }

    /**
     * Passes a null access point, so the start params carry no "net", "ip" or "port".
     */
    override fun startOta(
        firmwarePath: String,
        newVersion: String,
        offset: Int,
        listener: OtaListener
    ) = startOta(firmwarePath, newVersion, offset, null, listener)

    /**
     * Checks run in a fixed order: connection, Wi-Fi support, then a non-empty firmware file. Each
     * early error is sent before the listener is stored, so active is unchanged.
     */
    override fun startOta(
        firmwarePath: String,
        newVersion: String,
        offset: Int,
        accessPoint: QuabezoOtaWifiAccessPoint?,
        listener: OtaListener
    ) {
        QuabezoTraceUtils.i(TAG, "[startOta] path=$firmwarePath ver=$newVersion sn=${session.sn}")
        if (!session.protocolConnected) {
            listener.onError(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        if (accessPoint != null && !session.deviceType.supportsWifiFastTransfer) {
            listener.onError(
                "2",
                "device does not support WiFi OTA"
            )
            return
        }
        val file = File(firmwarePath)
        if (!file.exists() || file.length() <= 0L) {
            listener.onError("2", "firmware file not found: $firmwarePath")
            return
        }
        // Set before the query so that active reports true and the identity checks below have a
        // reference to compare.
        this.listener = listener
        queryFirmware(newVersion, object : Callback<FirmwareInfo> {
            override fun onException(code: String, msg: String) {
                // If stopOta, close or a newer startOta replaced the listener meanwhile, this
                // result is discarded.
                if (this@QuabezoOtaService.listener !== listener) return
                this@QuabezoOtaService.listener = null
                listener.onError(code, msg)
            }

            override fun onSuccess(info: FirmwareInfo) {
                if (this@QuabezoOtaService.listener !== listener) return
                if (!info.upgrade) {
                    QuabezoTraceUtils.i(TAG, "[startOta] device rejects upgrade to $newVersion (cur=${info.curVersion})")
                    this@QuabezoOtaService.listener = null
                    listener.onError(
                        "2",
                        "device rejects upgrade, cur=${info.curVersion}"
                    )
                    return
                }
                // A positive device offset wins. For example, device 4096 with caller 0 gives
                // 4096, and device 0 with caller 1024 gives 1024.
                val deviceOffset = if (info.offset > 0) info.offset else offset
                val params = buildOtaStartParams(
                    currentVersion = info.curVersion,
                    newVersion = newVersion,
                    offset = deviceOffset,
                    verifyCode = QuabezoDigest.md5(file),
                    firmwarePath = firmwarePath,
                    accessPoint = accessPoint
                )
                // Mark the device as in OTA before the native transfer starts.
                DeviceStatusModel.setModel(1, "ota_start")
                // Only a negative return counts as failure. Otherwise the listener stays set and
                // further results come through handleOtaResult.
                val ret = QuabezoAudioTools.StartOta(params.toString())
                QuabezoTraceUtils.i(TAG, "[startOta] StartOta ret=$ret params=$params")
                if (ret < 0) {
                    this@QuabezoOtaService.listener = null
                    if (DeviceStatusModel.isOta()) {
                        DeviceStatusModel.setModel(0, "ota_start_failed_$ret")
                    }
                    listener.onError(
                        "7",
                        "StartOta failed ret=$ret"
                    )
                }
            }
        })
    }

    /**
     * Stops the native transfer, resets the model, then asks the device to cancel. The listener is
     * cleared without being told, so it gets no terminal callback.
     */
    override fun stopOta() {
        QuabezoTraceUtils.i(TAG, "[stopOta] sn=${session.sn}")
        QuabezoAudioTools.StopOta()
        if (DeviceStatusModel.isOta()) {
            DeviceStatusModel.setModel(0, "ota_stop")
        }
        // Best-effort cancel; a failure is only logged.
        val body = JSONObject()
            .put("key", SYS_CONTROL_KEY_OTA_CANCEL)
            .put("val", 0)
        session.sendCommand(
            DtIotQuabezoCmd.SYS_CONTROL.cmd,
            body,
            object : Callback<JSONObject> {
                override fun onException(code: String, msg: String) {
                    QuabezoTraceUtils.i(TAG, "[stopOta] sysControl failed: $code $msg")
                }

                override fun onSuccess(t: JSONObject) = Unit
            },
            SUCCESS_CODES
        )
        // Cleared whether or not the cancel command succeeds.
        listener = null
    }

    /**
     * Keeps active true with no listener, until releaseReservation or close.
     */
    override fun reserve() {
        reserved = true
    }

    override fun releaseReservation() {
        reserved = false
    }

    /**
     * Support is checked before connection, so an unsupported device gets "2" even when
     * disconnected.
     */
    override fun openWifiAccessPoint(callback: Callback<QuabezoOtaWifiAccessPoint>) {
        if (!session.deviceType.supportsWifiFastTransfer) {
            callback.onException(
                "2",
                "device does not support WiFi OTA"
            )
            return
        }
        if (!session.protocolConnected) {
            callback.onException(QuabezoErrors.ERROR_DEVICE_NOT_CONNECTED, MSG_NOT_CONNECTED)
            return
        }
        session.openAp(
            OTA_WIFI_TYPE,
            object : Callback<JSONObject> {
                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }

                override fun onSuccess(msgObj: JSONObject) {
                    val body = msgObj.optJSONObject("body")
                    val ssid = body?.optString("ssid").orEmpty()
                    val password = body?.optString("passwd").orEmpty()
                    val ip = body?.optString("ip").orEmpty()
                    val port = body?.optInt("port") ?: 0
                    // All four fields must be present. A missing "port" reads as 0 and fails this
                    // check, and so does a blank ssid, password or ip.
                    if (ssid.isBlank() || password.isBlank() || ip.isBlank() || port <= 0) {
                        callback.onException(
                            "2",
                            "OTA openAp missing ssid/passwd/ip/port"
                        )
                        return
                    }
                    callback.onSuccess(QuabezoOtaWifiAccessPoint(ssid, password, ip, port))
                }
            }
        )
    }

    /**
     * Does nothing when disconnected. A failure to close is only logged.
     */
    override fun closeWifiAccessPoint() {
        if (!session.protocolConnected) return
        session.closeAp(object : Callback<JSONObject> {
            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i(TAG, "[closeWifiAccessPoint] failed: $code $msg")
            }

            override fun onSuccess(t: JSONObject) = Unit
        })
    }

    /**
     * True while reserved or while an OTA attempt holds a listener.
     */
    override val active: Boolean
        get() = reserved || listener != null
}

/**
 * Builds the JSON params passed to `QuabezoAudioTools.StartOta`.
 */
internal fun buildOtaStartParams(
    currentVersion: String,
    newVersion: String,
    offset: Int,
    verifyCode: String,
    firmwarePath: String,
    accessPoint: QuabezoOtaWifiAccessPoint?
): JSONObject = JSONObject()
    .put("attrs", "ota@bin")
    .put("cur_version", currentVersion)
    .put("new_version", newVersion)
    .put("offset", offset)
    .put("verify_code", verifyCode)
    .put("filePath", firmwarePath)
    .put("mtu", 120).apply {
        // Only the address of the access point goes into the params; its ssid and password do not.
        if (accessPoint != null) {
            put("net", true)
            put("ip", accessPoint.ip)
            put("port", accessPoint.port)
        }
    }
