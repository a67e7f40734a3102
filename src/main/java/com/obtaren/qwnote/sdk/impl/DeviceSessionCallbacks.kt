/*
 * Fans out device session events to any number of registered listeners, while acting itself as the
 * single QNDeviceSessionListener that the session calls. Callers register and unregister through
 * add, remove, clear and contains, which share one copy-on-write set, so the set can change while
 * events are being delivered. Every event except the Wi-Fi prompt is sent through dispatch to the
 * device callback dispatcher. The Wi-Fi prompt is answered on the calling thread because its
 * Boolean result must be returned to the caller.
 */
package com.obtaren.qwnote.sdk.impl

import com.obtaren.qwnote.sdk.openapi.QNDeviceFile
import com.obtaren.qwnote.sdk.openapi.QNDeviceSessionListener
import com.obtaren.qwnote.sdk.openapi.QNRecordingStatus
import com.obtaren.qwnote.sdk.openapi.QNTransferMode
import java.util.concurrent.CopyOnWriteArraySet

internal class DeviceSessionCallbacks : QNDeviceSessionListener() {

    /**
     * A set keeps each listener registered at most once, as judged by equals, and copy-on-write
     * iteration never throws ConcurrentModificationException when the set changes during a loop.
     */
    private val listeners = CopyOnWriteArraySet<QNDeviceSessionListener>()

    /**
     * Returns false if the listener is already registered, so adding the same one twice has no
     * effect.
     */
    fun add(callback: QNDeviceSessionListener): Boolean = listeners.add(callback)

    fun remove(callback: QNDeviceSessionListener) {
        listeners.remove(callback)
    }

    fun clear() {
        listeners.clear()
    }

    fun contains(callback: QNDeviceSessionListener): Boolean = listeners.contains(callback)

    override fun onClosed() {
        dispatch { it.onClosed() }
    }

    override fun onFileSyncStarted(fid: String, index: Int, total: Int, transferMode: QNTransferMode) {
        dispatch {
            it.onFileSyncStarted(fid, index, total, transferMode)
        }
    }

    /**
     * The arguments are passed on unchanged, and this class never drops or throttles a progress
     * event.
     */
    override fun onFileSyncProgress(
        fid: String,
        index: Int,
        total: Int,
        percent: Int,
        speedBytesPerSecond: Long,
        transferMode: QNTransferMode,
    ) {
        dispatch {
            it.onFileSyncProgress(fid, index, total, percent, speedBytesPerSecond, transferMode)
        }
    }

    override fun onFileSyncCompleted(index: Int, total: Int, file: QNDeviceFile, transferMode: QNTransferMode) {
        dispatch {
            it.onFileSyncCompleted(index, total, file, transferMode)
        }
    }

    override fun onFileSyncFailed(fid: String, index: Int, total: Int, code: String, message: String, transferMode: QNTransferMode) {
        dispatch {
            it.onFileSyncFailed(fid, index, total, code, message, transferMode)
        }
    }

    override fun onFileSyncFailed(code: String, message: String) {
        dispatch {
            it.onFileSyncFailed(code, message)
        }
    }

    override fun onFileSyncAllCompleted(successCount: Int, total: Int) {
        dispatch {
            it.onFileSyncAllCompleted(successCount, total)
        }
    }

    override fun onDefaultIncognitoModeChanged(enabled: Boolean) {
        dispatch {
            it.onDefaultIncognitoModeChanged(enabled)
        }
    }

    override fun onOneShotIncognitoModeChanged(enabled: Boolean) {
        dispatch {
            it.onOneShotIncognitoModeChanged(enabled)
        }
    }

    override fun onAutoTranscriptionChanged(enabled: Boolean) {
        dispatch {
            it.onAutoTranscriptionChanged(enabled)
        }
    }

    override fun onRecordingStatusChanged(status: QNRecordingStatus) {
        dispatch {
            it.onRecordingStatusChanged(status)
        }
    }

    override fun onOtaStarted() {
        dispatch {
            it.onOtaStarted()
        }
    }

    override fun onOtaCompleted() {
        dispatch {
            it.onOtaCompleted()
        }
    }

    override fun onOtaFailed(code: String, message: String) {
        dispatch {
            it.onOtaFailed(code, message)
        }
    }

    // Asks every listener synchronously; handled if any of them returns true.
    override fun onWifiManualConnectionRequired(ssid: String, password: String): Boolean {
        // The listener call comes before `|| handled`, so every listener is asked even after one
        // returns true. For example, answers false, true, false fold to true, and all three
        // listeners run. With no listeners the result is false.
        return listeners.fold(false) { handled, listener ->
            listener.onWifiManualConnectionRequired(ssid, password) || handled
        }
    }

    override fun onWifiConnected() {
        dispatch {
            it.onWifiConnected()
        }
    }

    // Snapshots the listeners and hands the notification to the device callback dispatcher.
    private fun dispatch(block: (QNDeviceSessionListener) -> Unit) {
        // The snapshot is taken now, but delivery happens later. A listener removed after this
        // point still gets the event, and one added after this point does not.
        val current = listeners.toList()
        dispatchDeviceCallback {
            current.forEach(block)
        }
    }
}
