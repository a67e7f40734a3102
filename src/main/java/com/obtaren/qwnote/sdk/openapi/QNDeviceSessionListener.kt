/*
 * Callers subclass this to receive session events. Every method is open and has an empty body, so
 * a subclass overrides only the events it needs. The only method that returns a value,
 * onWifiManualConnectionRequired, returns false unless it is overridden.
 */
package com.obtaren.qwnote.sdk.openapi

/** Receives state changes from the connected device session. */
open class QNDeviceSessionListener {
    open fun onFileSyncStarted(fid: String, index: Int, total: Int, transferMode: QNTransferMode) {}

    open fun onFileSyncProgress(
        fid: String,
        index: Int,
        total: Int,
        percent: Int,
        speedBytesPerSecond: Long,
        transferMode: QNTransferMode,
    ) {}

    open fun onFileSyncCompleted(
        index: Int,
        total: Int,
        file: QNDeviceFile,
        transferMode: QNTransferMode,
    ) {}

    open fun onFileSyncFailed(
        fid: String,
        index: Int,
        total: Int,
        code: String,
        message: String,
        transferMode: QNTransferMode,
    ) {}

    /**
     * This overload lacks fid, index, total and transferMode, so overriding only the per-file
     * variant does not catch these calls.
     */
    open fun onFileSyncFailed(
        code: String,
        message: String,
    ) {}

    /**
     * successCount can be lower than total when some files fail.
     */
    open fun onFileSyncAllCompleted(successCount: Int, total: Int) {}

    open fun onRecordingStatusChanged(status: QNRecordingStatus) {}

    open fun onOneShotIncognitoModeChanged(enabled: Boolean) {}

    open fun onDefaultIncognitoModeChanged(enabled: Boolean) {}

    open fun onAutoTranscriptionChanged(enabled: Boolean) {}

    open fun onWifiConnected() {}

    /**
     * The Boolean answer goes back to the caller; the default false is returned whenever this
     * method is not overridden.
     */
    open fun onWifiManualConnectionRequired(ssid: String, password: String): Boolean = false

    open fun onOtaStarted() {}

    open fun onOtaCompleted() {}

    open fun onOtaFailed(code: String, message: String) {}

    open fun onClosed() {}
}
