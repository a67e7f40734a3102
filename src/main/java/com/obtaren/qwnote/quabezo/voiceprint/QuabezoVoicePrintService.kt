/*
 * Drives a voiceprint recording on a connected device and passes the recorded audio to a
 * voiceprint service for registration. A state field (IDLE, STARTING, RECORDING, STOPPING,
 * UPLOADING) gates the public calls. start sends a start command and moves to RECORDING once the
 * device replies. stop stores the result callback and sends a stop command, after which the device
 * reports the file through handleRecordFile, which registers the recording and, when media is
 * requested, converts the OGG file to WAV and uploads it on one background thread. cancel and
 * close return to IDLE, and close also shuts that thread down.
 */
package com.obtaren.qwnote.quabezo.voiceprint

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.DtIotQuabezoCmd
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.paas.QwenNoteMinutes
import com.obtaren.qwnote.paas.voiceprint.VoicePrintRecordingResult
import com.obtaren.qwnote.paas.voiceprint.VoicePrintService
import com.obtaren.qwnote.paas.voiceprint.VoicePrintServices
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadCallback
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadInfo
import org.json.JSONException
import org.json.JSONObject
import app.account.util.ErrorReporter
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Every device command goes through session. voicePrintService may be null; stop and
 * handleRecordFile then end with a service-unavailable error.
 */
internal class QuabezoVoicePrintService(
    private val session: QuabezoSession,
    private val voicePrintService: VoicePrintService? = VoicePrintServices.current(),
) {

    /**
     * Expected order is IDLE, STARTING, RECORDING, STOPPING, UPLOADING and back to IDLE; failures,
     * cancel and close jump straight to IDLE.
     */
    enum class State {
        IDLE,
        STARTING,
        RECORDING,
        STOPPING,
        UPLOADING,
    }

    private var state: State = State.IDLE
    /**
     * Set by stop and read then cleared on each ending path before it is invoked, so a later path
     * finds it null and reports nothing.
     */
    private var callback: QNCallback<VoicePrintRecordingResult>? = null

    // Bumped by start and cancel so that late start responses are ignored.
    private var requestSeq: Int = 0
    private val wavConverter = QuabezoVoicePrintWavConverter()
    /**
     * A single thread runs conversions and uploads one at a time, in the order they are submitted.
     */
    private val uploadExecutor = Executors.newSingleThreadExecutor(::newUploadThread)

    /**
     * Only allowed from IDLE; any other state gets a busy error without sending anything to the
     * device.
     */
    fun start(callback: Callback<Unit>) {
        if (state != State.IDLE) {
            callback.onException(ERROR_BUSY, MESSAGE_BUSY)
            return
        }
        state = State.STARTING
        // Captured so the reply handlers can tell whether a cancel or a newer start happened
        // meanwhile.
        val seq = ++requestSeq
        sendAction(ACTION_START, object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                // Example: start takes seq 1, then cancel raises requestSeq to 2 before the device
                // replies; 1 != 2, so the late reply is dropped and the caller's callback is never
                // invoked.
                if (seq != requestSeq || state != State.STARTING) return
                state = State.RECORDING
                callback.onSuccess(Unit)
            }

            override fun onException(code: String, msg: String) {
                if (seq != requestSeq || state != State.STARTING) return
                if (state == State.UPLOADING) {
                    voicePrintService?.cancelUpload()
                }
                this@QuabezoVoicePrintService.callback = null
                state = State.IDLE
                callback.onException(code, msg)
            }
        })
    }

    /**
     * Requires RECORDING and an available service; otherwise an error is reported and state stays
     * unchanged.
     */
    fun stop(callback: QNCallback<VoicePrintRecordingResult>) {
        if (state != State.RECORDING) {
            ErrorReporter.reportError(
                ERROR_INVALID_STATE,
                MESSAGE_NOT_RECORDING,
                MESSAGE_NOT_RECORDING,
                callback,
            )
            return
        }
        val service = voicePrintService
        if (service == null) {
            ErrorReporter.reportError(
                ERROR_SERVICE_MISSING,
                MESSAGE_SERVICE_MISSING,
                MESSAGE_SERVICE_MISSING,
                callback,
            )
            return
        }
        // Set before sending so that handleRecordFile accepts the device's file report that
        // follows the stop.
        state = State.STOPPING
        this.callback = callback
        sendAction(ACTION_STOP, object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                // Wait for the device to report recordFile with the local OGG path.
            }

            // A failed stop command ends the session: the stored callback is read, cleared and
            // given the device's error.
            override fun onException(code: String, msg: String) {
                val qnCallback = this@QuabezoVoicePrintService.callback
                if (state == State.UPLOADING) {
                    service.cancelUpload()
                }
                this@QuabezoVoicePrintService.callback = null
                state = State.IDLE
                if (qnCallback != null) {
                    ErrorReporter.reportError(code, msg, msg, qnCallback)
                }
            }
        })
    }

    /**
     * Passes start or stop straight to the device, without checking or changing state or the
     * stored callback.
     */
    fun operate(action: String, callback: Callback<Unit>) {
        if (action != ACTION_START && action != ACTION_STOP) {
            callback.onException(
                ERROR_INVALID_ACTION,
                MESSAGE_INVALID_ACTION,
            )
            return
        }
        sendAction(action, callback)
    }

    /**
     * Returns true when the message was consumed here, and false for empty text, invalid JSON, a
     * missing body or a report that is not handled here.
     */
    fun handleRecordFile(body: String?): Boolean {
        if (body.isNullOrEmpty()) return false
        val root = try {
            JSONObject(body)
        } catch (error: JSONException) {
            return false
        }
        val recordBody = root.optJSONObject(KEY_BODY) ?: return false
        // A report is refused only when its source differs and no stop is pending, so in STOPPING
        // any source is taken and a matching source is taken in every state.
        if (recordBody.optString(KEY_SOURCE) != SOURCE_DEVICE_VOICE_PRINT && state != State.STOPPING) {
            return false
        }
        // A matching report that arrives in IDLE is consumed but otherwise ignored.
        if (state == State.IDLE) return true
        val oggPath = recordBody.optString(KEY_OGG_PATH)
        // optString gives an empty string when the key is missing, so a missing path also ends the
        // session with an invalid-file error.
        if (oggPath.isBlank()) {
            val qnCallback = callback
            if (state == State.UPLOADING) {
                voicePrintService?.cancelUpload()
            }
            callback = null
            state = State.IDLE
            if (qnCallback != null) {
                ErrorReporter.reportError(
                    ERROR_INVALID_FILE,
                    MESSAGE_FILE_PATH_EMPTY,
                    MESSAGE_FILE_PATH_EMPTY,
                    qnCallback,
                )
            }
            return true
        }
        // The device reports seconds: 12 becomes 12000 ms, and a negative or missing value becomes
        // 0.
        val duration = recordBody.optLong(KEY_DURATION).coerceAtLeast(0) * MILLISECONDS_PER_SECOND
        // Set before registerRecording so that cancel and close know an upload may be running and
        // cancel it.
        state = State.UPLOADING
        val service = voicePrintService
        if (service == null) {
            val qnCallback = callback
            voicePrintService?.cancelUpload()
            callback = null
            state = State.IDLE
            if (qnCallback != null) {
                ErrorReporter.reportError(
                    ERROR_SERVICE_MISSING,
                    MESSAGE_SERVICE_MISSING,
                    MESSAGE_SERVICE_MISSING,
                    qnCallback,
                )
            }
            return true
        }
        // The trailing lambda is called by the service when it needs media, and it must answer
        // through mediaCallback with a media id or a failure.
        service.registerRecording(
            duration,
            "A1",
            object : QNCallback<VoicePrintRecordingResult> {
                override fun onSuccess(result: VoicePrintRecordingResult) {
                    // Both outcomes clear the stored callback and return to IDLE before notifying
                    // the caller.
                    val qnCallback = this@QuabezoVoicePrintService.callback
                    this@QuabezoVoicePrintService.callback = null
                    state = State.IDLE
                    qnCallback?.onSuccess(result)
                }

                override fun onException(error: QNError) {
                    val qnCallback = this@QuabezoVoicePrintService.callback
                    this@QuabezoVoicePrintService.callback = null
                    state = State.IDLE
                    qnCallback?.onException(error)
                }
            },
        ) { mediaCallback ->
            uploadExecutor.execute {
                val context = checkNotNull(QwenNoteMinutes.context())
                // A random name under a cache subdirectory keeps concurrent or repeated uploads
                // from overwriting one another.
                val wav = File(context.cacheDir, "voiceprint-upload/${UUID.randomUUID()}.wav")
                try {
                    // A false result means no usable WAV; the partial file is deleted and the
                    // failure is reported to the service.
                    if (!wavConverter.convert(oggPath, wav)) {
                        wav.delete()
                        mediaCallback.onFailure(
                            "qwennote_voiceprint_convert_failed",
                            "failed to convert A1 voiceprint to WAV",
                        )
                        return@execute
                    }
                    // The WAV file is deleted in both upload outcomes before the service is
                    // notified.
                    LiteRPC.getInstance().uploadFile(
                        "qwennote_voiceprint",
                        LiteRpcFileUploadInfo(wav.absolutePath, UUID.randomUUID().toString(), "wav"),
                        object : LiteRpcFileUploadCallback {
                            override fun onSuccess(mediaId: String) {
                                wav.delete()
                                mediaCallback.onSuccess(mediaId)
                            }

                            override fun onFailure(code: String, message: String) {
                                wav.delete()
                                mediaCallback.onFailure(code, message)
                            }
                        },
                    )
                } catch (error: IOException) {
                    // Covers I/O errors thrown while converting or starting the upload; a null
                    // message is reported as an empty string.
                    wav.delete()
                    mediaCallback.onFailure(
                        "qwennote_voiceprint_convert_failed",
                        error.message.orEmpty(),
                    )
                }
            }
        }
        return true
    }

    /**
     * From IDLE it succeeds at once without contacting the device; otherwise the pending result
     * callback is dropped without being notified.
     */
    fun cancel(callback: Callback<Unit>) {
        if (state == State.IDLE) {
            callback.onSuccess(Unit)
            return
        }
        // Invalidates any start reply still in flight, as checked in start's handlers.
        requestSeq += 1
        this.callback = null
        if (state == State.UPLOADING) {
            voicePrintService?.cancelUpload()
        }
        state = State.IDLE
        // The stop command's outcome is reported only through the caller's callback, since state
        // is already IDLE.
        sendAction(ACTION_STOP, callback)
    }

    /**
     * shutdown stops new submissions but lets queued conversions and uploads finish.
     */
    fun close() {
        uploadExecutor.shutdown()
        if (state == State.IDLE) return
        val qnCallback = callback
        if (state == State.UPLOADING) {
            voicePrintService?.cancelUpload()
        }
        callback = null
        state = State.IDLE
        // A caller still waiting for a result gets a session-closed error.
        if (qnCallback != null) {
            ErrorReporter.reportError(
                ERROR_SESSION_CLOSED,
                MESSAGE_SESSION_CLOSED,
                MESSAGE_SESSION_CLOSED,
                qnCallback,
            )
        }
    }

    /**
     * Fails at once with code "2" when the protocol is not connected. Otherwise it sends the
     * voiceprint command with the action and type, and the reply's JSON content is discarded.
     */
    private fun sendAction(action: String, completion: Callback<Unit>) {
        if (!session.protocolConnected) {
            completion.onException(
                ERROR_NOT_CONNECTED,
                MESSAGE_NOT_CONNECTED,
            )
            return
        }
        val body = JSONObject()
            .put(KEY_ACTION, action)
            .put(KEY_TYPE, TYPE_VOICE_PRINT)
        session.sendCommand(DtIotQuabezoCmd.AUDIO_VOICEPRINT_OPT.cmd, body, object : Callback<JSONObject> {
            override fun onSuccess(t: JSONObject) {
                completion.onSuccess(Unit)
            }

            override fun onException(code: String, msg: String) {
                completion.onException(code, msg)
            }
        })
    }

    private companion object {
        const val ACTION_START = "start"
        const val ACTION_STOP = "stop"
        const val TYPE_VOICE_PRINT = "voice_print"
        const val KEY_ACTION = "action"
        const val KEY_BODY = "body"
        const val KEY_TYPE = "type"
        const val KEY_SOURCE = "source"
        const val KEY_OGG_PATH = "oggPath"
        const val KEY_DURATION = "duration"
        const val MILLISECONDS_PER_SECOND = 1_000L
        const val SOURCE_DEVICE_VOICE_PRINT = "device_voiceprint"
        const val ERROR_NOT_CONNECTED = "2"
        const val ERROR_BUSY = "voiceprint_busy"
        const val ERROR_INVALID_STATE = "voiceprint_invalid_state"
        const val ERROR_INVALID_ACTION = "voiceprint_invalid_action"
        const val ERROR_INVALID_FILE = "voiceprint_invalid_file"
        const val ERROR_SERVICE_MISSING = "voiceprint_service_unavailable"
        const val ERROR_SESSION_CLOSED = "voiceprint_session_closed"
        const val MESSAGE_NOT_CONNECTED = "device not connected"
        const val MESSAGE_BUSY = "voiceprint recording is busy"
        const val MESSAGE_NOT_RECORDING = "voiceprint recording is not active"
        const val MESSAGE_INVALID_ACTION = "voiceprint action must be start or stop"
        const val MESSAGE_FILE_PATH_EMPTY = "voiceprint ogg path is empty"
        const val MESSAGE_SERVICE_MISSING = "voiceprint service is unavailable"
        const val MESSAGE_SESSION_CLOSED = "quabezo session closed during voiceprint recording"

        /**
         * Daemon threads do not keep the process alive at exit.
         */
        fun newUploadThread(runnable: Runnable): Thread {
            return Thread(runnable, "quabezo-voiceprint-upload").apply {
                isDaemon = true
            }
        }
    }
}
