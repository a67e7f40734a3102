/*
 * Fans out every device event it receives (scan, bind, connect, file transcription submit) to each
 * registered QNDeviceListener. Listeners are kept in a copy-on-write set managed through add,
 * remove and contains. Each event copies the current set on the calling thread, then hands
 * delivery to dispatchDeviceCallback, which runs it on the main thread.
 */
package com.obtaren.qwnote.sdk.impl

import com.obtaren.qwnote.sdk.openapi.QNBoundDevice
import com.obtaren.qwnote.sdk.openapi.QNDeviceListener
import com.obtaren.qwnote.sdk.openapi.QNDeviceType
import com.obtaren.qwnote.sdk.openapi.QNScannedDevice
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Being a QNDeviceListener itself, one instance can stand in for the whole set of registered
 * listeners.
 */
internal class DeviceEventCallbacks : QNDeviceListener() {

    /**
     * Copy-on-write lets add and remove run on any thread while a snapshot is being taken, without
     * a ConcurrentModificationException, and set semantics keep each listener at most once by
     * equals.
     */
    private val listeners = CopyOnWriteArraySet<QNDeviceListener>()

    override fun onBoundDevicesChanged(devices: List<QNBoundDevice>) {
        dispatchToListeners { it.onBoundDevicesChanged(devices) }
    }

    override fun onDeviceBindCompleted(sn: String, type: QNDeviceType) {
        dispatchToListeners { it.onDeviceBindCompleted(sn, type) }
    }

    override fun onDeviceBindFailed(sn: String, type: QNDeviceType, code: String, message: String) {
        dispatchToListeners { it.onDeviceBindFailed(sn, type, code, message) }
    }

    override fun onDeviceBindStarted(sn: String, type: QNDeviceType) {
        dispatchToListeners { it.onDeviceBindStarted(sn, type) }
    }

    /**
     * A null deviceId is forwarded unchanged, so listeners must handle it.
     */
    override fun onDeviceConnectFailed(deviceId: String?, code: String, message: String) {
        dispatchToListeners { it.onDeviceConnectFailed(deviceId, code, message) }
    }

    override fun onDeviceConnected(deviceId: String?) {
        dispatchToListeners { it.onDeviceConnected(deviceId) }
    }

    override fun onDeviceConnecting(deviceId: String?) {
        dispatchToListeners { it.onDeviceConnecting(deviceId) }
    }

    override fun onDeviceDisconnected(deviceId: String?) {
        dispatchToListeners { it.onDeviceDisconnected(deviceId) }
    }

    override fun onDeviceScanFailed(code: String, message: String) {
        dispatchToListeners { it.onDeviceScanFailed(code, message) }
    }

    override fun onDeviceScanResultsChanged(devices: List<QNScannedDevice>) {
        dispatchToListeners { it.onDeviceScanResultsChanged(devices) }
    }

    override fun onDeviceScanStarted() {
        dispatchToListeners { it.onDeviceScanStarted() }
    }

    override fun onDeviceScanStopped() {
        dispatchToListeners { it.onDeviceScanStopped() }
    }

    override fun onFileTranscriptionSubmitFailed(deviceId: String, fid: String) {
        dispatchToListeners { it.onFileTranscriptionSubmitFailed(deviceId, fid) }
    }

    override fun onFileTranscriptionSubmitted(deviceId: String, fid: String) {
        dispatchToListeners { it.onFileTranscriptionSubmitted(deviceId, fid) }
    }

    override fun onFileTranscriptionSubmitting(deviceId: String, fid: String) {
        dispatchToListeners { it.onFileTranscriptionSubmitting(deviceId, fid) }
    }

    /**
     * Returns false and keeps a single entry when an equal listener is already registered.
     */
    fun add(callback: QNDeviceListener): Boolean = listeners.add(callback)

    /**
     * Removing a listener that was never added does nothing.
     */
    fun remove(callback: QNDeviceListener) {
        listeners.remove(callback)
    }

    fun contains(callback: QNDeviceListener): Boolean = listeners.contains(callback)

    // Snapshot the listeners now, then deliver the event on the main thread.
    private inline fun dispatchToListeners(crossinline block: (QNDeviceListener) -> Unit) {
        // Copied before any thread hop, so a listener removed after this point but before a posted
        // delivery runs still gets this event.
        val callbacks = listeners.toList()
        dispatchDeviceCallback {
            // If one listener throws, the exception propagates and the listeners after it in the
            // snapshot miss this event.
            callbacks.forEach { listener -> block(listener) }
        }
    }
}
