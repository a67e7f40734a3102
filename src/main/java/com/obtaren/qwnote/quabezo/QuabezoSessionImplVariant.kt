/*
 * Keeps the session for one bound device. It owns a file service and hands that service this
 * session's idle-check method, so the service can trigger pending file sync with a reason string.
 * The idle check queries the device status from the server and may report the glasses' firmware
 * version. Only when audio is idle does it start sync, running the offline audio memo sync once
 * before any regular pending sync. Unbinding runs BLE connect, auth, server unbind and device
 * reset in sequence. It tears the session down only after every step succeeds, and the first
 * failure is passed to the caller.
 */
package com.obtaren.qwnote.quabezo

import android.os.Handler
import android.os.Looper
import com.obtaren.qwnote.quabezo.file.QuabezoDeviceFileService
import com.obtaren.qwnote.quabezo.utils.DeviceUtils
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean

internal class QuabezoSessionImpl(
    val deviceId: String,
    val sn: String,
    val deviceType: QuabezoDeviceType,
    private val server: QuabezoServer,
    private val protocol: QuabezoProtocol,
    private val io: QuabezoDeviceFileService.IO,
    private val userNameTransfer: UserNameTransfer,
    private val deviceManager: QuabezoDeviceManager,
    private val mainHandler: Handler = Handler(Looper.getMainLooper())
): QuabezoSession {

    // Set once the one-time offline audio memo sync has been started.
    var initialized = false
    /**
     * The method reference below lets the service call back into this session once construction is
     * done. initialized is declared above, so it is already false before any such call can read
     * it.
     */
    val deviceFileService = QuabezoDeviceFileService(server, protocol, io, sn, deviceType).also {
        it.attachWake(
            mainHandler,
            it::interruptForRecording,
            ::startPendingFileSyncIfIdle,
            DeviceUtils::acquireCpuWakeLock,
            DeviceUtils::releaseCpuWakeLock
        )
    }

    /**
     * reason is compared literally with "protocol_connected". If the status query fails, this only
     * logs, and no sync of any kind starts for this reason.
     */
    private fun startPendingFileSyncIfIdle(reason: String) {
        QuabezoTraceUtils.i("QuabezoSession", "[startPendingFileSyncIfIdle] query status reason=$reason")
        server.status(deviceId, object: Callback<QuabezoDeviceStatus> {
            override fun onSuccess(t: QuabezoDeviceStatus) {

                // Only glasses report a firmware version, and only for a connection reason with a
                // non-blank version. A failed report is only logged and does not stop the sync
                // decision below.
                if (reason == "protocol_connected" && deviceType == QuabezoDeviceType.GLASSES) {
                    val firmwareVersion = deviceType.firmwareVersion(t)
                    if (firmwareVersion.isNotBlank()) {
                        server.updateFirmwareVersion(deviceId, firmwareVersion, object : Callback<Unit> {
                            override fun onSuccess(unit: Unit) {}

                            override fun onException(code: String, msg: String) {
                                QuabezoTraceUtils.w("QuabezoSession", "report firmware version failed: ", code, " ", msg)
                            }
                        })
                    }
                }
                // Any status other than "idle" skips sync for this call entirely. Nothing here
                // retries it, so a later call with some reason has to start it.
                if (t.recordingStatus.audioStatus != "idle") {
                    QuabezoTraceUtils.i("QuabezoSession", "[startPendingFileSyncIfIdle] skip reason=$reason audioStatus=${t.recordingStatus.audioStatus}")

                } else {
                    // initialized is set before the asynchronous memo sync starts. A second call
                    // during that sync therefore goes straight to regular pending sync instead of
                    // starting another memo sync. Nothing here resets it, so the memo sync runs at
                    // most once per session.
                    if (!initialized) {
                        initialized = true
                        deviceFileService.syncOfflineAudioMemos(object : Callback<Unit> {
                            override fun onSuccess(unit: Unit) {
                                startRegularPendingFileSync(reason)
                            }

                            override fun onException(
                                errorCode: String,
                                errorMessage: String
                            ) {
                                QuabezoTraceUtils.e("QuabezoSession", "[offlineMelvaDorSync] finished with error reason=$reason code=$errorCode msg=$errorMessage")
                                // Regular sync still runs after a memo sync error, so pending
                                // files are not held back by the memo failure.
                                startRegularPendingFileSync(reason)
                            }
                        })
                    } else {
                        startRegularPendingFileSync(reason)
                    }
                }
            }

            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.e("QuabezoSession", "[startPendingFileSyncIfIdle] status failed reason=$reason code=$code msg=$msg")
            }
        })
    }

    private fun startRegularPendingFileSync(reason: String) {
        QuabezoTraceUtils.i("QuabezoSession", "[startPendingFileSyncIfIdle] start pending sync reason=$reason")
        deviceFileService.startPendingSync(reason)
    }

    /**
     * Tears down in this order: the file service is closed first, then the protocol is
     * disconnected, and finally the manager drops this session under deviceId.
     */
    private fun closeSession() {
        QuabezoTraceUtils.i("QuabezoSession", "[unbind] closeSession start sn=$sn deviceId=$deviceId")
        deviceFileService.close()
        protocol.disconnect()
        manager().removeSession(deviceId)
    }

    private fun sendFourGRecordStartCommandWithRetry(
        action: QuabezoDeviceTaskAction,
        taskId: String,
        timeoutMs: Long,
        params: Map<String, String>,
        reason: String,
        callback: Callback<JSONObject>,
        attempt: Int
    ) {
        // Whichever of the response and the timeout comes first is handled; the other is ignored.
        val done = AtomicBoolean(false)
        val timeoutTask = Runnable {
            if (done.compareAndSet(false, true)) {
                onFourGRecordStartFailed(action, taskId, timeoutMs, params, reason, callback, attempt, "TIMEOUT", "4G record start command timeout")
            }
        }
        // The timeout is posted before the request is sent. Even if the server calls back
        // synchronously, removeCallbacks then finds the task and cancels it.
        mainHandler.postDelayed(timeoutTask, timeoutMs)

        server.sendDeviceTask(deviceId, action, taskId, params, object : Callback<JSONObject> {
            override fun onSuccess(t: JSONObject) {
                if (done.compareAndSet(false, true)) {
                    // Cancelling the timeout here means a success is never followed by a TIMEOUT
                    // failure on the same request.
                    mainHandler.removeCallbacks(timeoutTask)
                    callback.onSuccess(t)
                }
            }

            override fun onException(code: String, msg: String) {
                if (done.compareAndSet(false, true)) {
                    mainHandler.removeCallbacks(timeoutTask)
                    // The server's own code and message are forwarded unchanged. A timeout instead
                    // uses the code "TIMEOUT".
                    onFourGRecordStartFailed(action, taskId, timeoutMs, params, reason, callback, attempt, code, msg)
                }
            }
        })
    }

    fun unbind(bindType: Int, callback: Callback<Unit>) {
        QuabezoTraceUtils.i("QuabezoSession", "[unbind] start sn=$sn deviceId=$deviceId")
        val device = BoundDevice(bindType, sn, sn)
        connectBle(null, this, object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                auth(object : Callback<JSONObject> {
                    override fun onSuccess(t: JSONObject) {
                        // A null devServId is sent as 0.
                        server.unbindV3(device.accountType.toString(), device.accountId, sn, deviceId, device.devServId ?: 0, object : Callback<Unit> {
                            override fun onSuccess(t2: Unit) {
                                deviceManager.markDeviceUnbound(deviceId)
                                // The device is marked unbound under both identifiers. The check
                                // avoids marking the same id twice when deviceId and sn are equal.
                                if (deviceId != sn) {
                                    deviceManager.markDeviceUnbound(sn)
                                }
                                // The reset happens only after the server unbind succeeds. If the
                                // reset then fails, the device is already marked unbound, but the
                                // session stays open and the user-name cache is not cleared.
                                resetDevice(object : Callback<JSONObject> {
                                    override fun onSuccess(r: JSONObject) {
                                        // The cache is cleared and the session closed only when
                                        // every step has succeeded, just before the caller is
                                        // told.
                                        userNameTransfer.clearCache()
                                        closeSession()
                                        QuabezoTraceUtils.i("QuabezoSession", "[unbind] success sn=$sn deviceId=$deviceId")
                                        callback.onSuccess(Unit)
                                    }

                                    override fun onException(code: String, msg: String) {
                                        QuabezoTraceUtils.e("QuabezoSession", "[unbind] fail(resetDevice) sn=$sn code=$code msg=$msg")
                                        callback.onException(code, msg)
                                    }
                                })
                            }

                            override fun onException(code: String, msg: String) {
                                QuabezoTraceUtils.e("QuabezoSession", "[unbind] fail(unbindV3) sn=$sn code=$code msg=$msg")
                                callback.onException(code, msg)
                            }
                        })
                    }

                    override fun onException(code: String, msg: String) {
                        QuabezoTraceUtils.e("QuabezoSession", "[unbind] fail(auth) sn=$sn code=$code msg=$msg")
                        callback.onException(code, msg)
                    }
                })
            }

            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.e("QuabezoSession", "[unbind] fail(connectBle) sn=$sn code=$code msg=$msg")
                callback.onException(code, msg)
            }
        })
    }

    private fun resetDevice(callback: Callback<JSONObject>) {
        server.resetDevice(deviceId, callback)
    }
}
