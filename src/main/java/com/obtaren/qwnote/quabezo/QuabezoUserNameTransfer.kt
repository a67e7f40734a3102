/*
 * Sends the app nickname to the device as a rendered image when the device reports idle, and
 * records it once the device confirms the transfer. onDeviceIdle checks the device type, the
 * firmware, a non-blank nickname, and whether the server or local cache already holds that name.
 * It then claims the single pendingName slot under lock, renders the image and starts the file
 * send; any failure up to the send releases the slot. handleTransferResult later takes the slot
 * whatever the outcome, and on success writes the cache and updates the server name.
 */
package com.obtaren.qwnote.quabezo

import com.android.dingersdk.nativeInterface.QuabezoAudioTools
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONException
import org.json.JSONObject

/**
 * A negative return from sendFile counts as failure to start the transfer.
 */
internal class QuabezoUserNameTransfer(
    private val deviceTypeProvider: () -> QuabezoDeviceType?,
    private val nicknameProvider: () -> String?,
    private val serverShownNameProvider: () -> String?,
    private val cache: QuabezoUserNameCache,
    private val updateServerShownName: (String, Callback<Unit>) -> Unit,
    private val imageRenderer: (String) -> QuabezoUserNameImage? = QuabezoUserNameImageRenderer::render,
    private val sendFile: (String) -> Int = QuabezoAudioTools::StartSendFile
) {
    companion object {
        /** 支持名称传输的最低固件版本（主.次.修订）。 */
        private val MIN_SUPPORTED_FIRMWARE_VERSION = intArrayOf(1, 6, 80)

        /**
         * Strips one leading V and v and drops everything from the first '-'. It then needs
         * exactly three dot-separated integers, compared left to right. For example,
         * "V1.6.80-beta" becomes [1,6,80], which is equal, so true; "1.7.0" is true; "1.6" or
         * "1.6.x" is false.
         */
        fun supportsFirmwareVersion(version: String): Boolean {
            val numbers = version
                .removePrefix("V").removePrefix("v")
                .substringBefore('-')
                .split('.')
                .map { it.toIntOrNull() ?: return false }

            if (numbers.size != MIN_SUPPORTED_FIRMWARE_VERSION.size) return false

            for (index in numbers.indices) {
                if (numbers[index] > MIN_SUPPORTED_FIRMWARE_VERSION[index]) return true
                if (numbers[index] < MIN_SUPPORTED_FIRMWARE_VERSION[index]) return false
            }
            return true
        }
    }

    private val lock = Any()
    /**
     * Name whose transfer is in flight; at most one at a time, guarded by lock.
     */
    private var pendingName: String? = null

    /**
     * Clears only when the slot still holds this name, so it never clears a different name claimed
     * later.
     */
    fun clearPendingName(name: String) {
        synchronized(lock) {
            if (pendingName == name) {
                pendingName = null
            }
        }
    }

    fun clearCache() {
        synchronized(lock) {
            pendingName = null
        }
        cache.clear()
    }

    fun handleTransferResult(message: String?) {
        // True only for a non-empty message that parses as a JSON object whose status is
        // "success"; null, empty or malformed input gives false.
        val success = message
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                try {
                    JSONObject(it).optString("status") == "success"
                } catch (error: JSONException) {
                    QuabezoTraceUtils.i("QuabezoUserNameTransfer", "[handleTransferResult] parse failed: ${error.message}")
                    false
                }
            } ?: false

        // The slot is emptied even on failure, so the next idle event can try again.
        val name = synchronized(lock) {
            pendingName.also { pendingName = null }
        }
        // With no pending name, for example a result arriving after clearCache, nothing is
        // written.
        if (!success || name.isNullOrBlank()) return

        // The cache is written before the server call, and a server failure is only logged, so the
        // cached name still stops later idle events from resending.
        cache.write(name)
        updateServerShownName(name, object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                QuabezoTraceUtils.i("QuabezoUserNameTransfer", "[handleTransferResult] shown_name updated")
            }

            override fun onException(code: String, msg: String) {
                QuabezoTraceUtils.i("QuabezoUserNameTransfer", "[handleTransferResult] update failed code=$code msg=$msg")
            }
        })
    }

    fun onDeviceIdle(firmwareVersion: String) {
        val deviceType = deviceTypeProvider()
        // A null device type fails this check too, as does any 4G type.
        if (deviceType?.supportsQuabezoBusiness != true || deviceType.is4G) {
            QuabezoTraceUtils.i("QuabezoUserNameTransfer", "[onDeviceIdle] unsupported device type=$deviceType")
            return
        }
        if (!supportsFirmwareVersion(firmwareVersion)) {
            QuabezoTraceUtils.i("QuabezoUserNameTransfer", "[onDeviceIdle] unsupported firmware=$firmwareVersion type=$deviceType")
            return
        }
        val appName = nicknameProvider().orEmpty()
        if (appName.isBlank()) {
            QuabezoTraceUtils.i("QuabezoUserNameTransfer", "[onDeviceIdle] nickname is empty")
            return
        }
        val serverName = serverShownNameProvider().orEmpty()
        // appName is non-blank here, so an empty server name never counts as a match.
        if (appName == serverName) {
            QuabezoTraceUtils.i("QuabezoUserNameTransfer", "[onDeviceIdle] server shown_name unchanged")
            return
        }
        val cachedName = cache.read()
        if (appName == cachedName) {
            QuabezoTraceUtils.i("QuabezoUserNameTransfer", "[onDeviceIdle] local shown_name unchanged")
            return
        }
        synchronized(lock) {
            // If another transfer is already pending, this call leaves it alone, so overlapping
            // idle events start at most one send.
            if (pendingName != null) return
            pendingName = appName
        }

        val image = imageRenderer(appName)
        if (image == null) {
            clearPendingName(appName)
            QuabezoTraceUtils.i("QuabezoUserNameTransfer", "[onDeviceIdle] image generation failed")
            return
        }
        val params = try {
            JSONObject().apply {
                put("attrs", "image@bmp@usrinfo@192@32@16")
                put("verify_code", image.md5)
                put("filePath", image.path)
                put("offset", 0)
            }.toString()
        } catch (error: JSONException) {
            clearPendingName(appName)
            QuabezoTraceUtils.i("QuabezoUserNameTransfer", "[onDeviceIdle] params failed: ${error.message}")
            return
        }

        val result = sendFile(params)
        // A non-negative result keeps pendingName set until handleTransferResult consumes it.
        if (result < 0) {
            clearPendingName(appName)
            QuabezoTraceUtils.i("QuabezoUserNameTransfer", "[onDeviceIdle] StartSendFile failed result=$result")
        }
    }
}
