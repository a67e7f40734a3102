/*
 * Adapts a QuabezoSession to the QuabezoOtaDevice interface so OTA code can query connection, sync
 * and recording state and drive an upgrade through one object. Nearly every member forwards
 * straight to the session, so results and callbacks come from the session unchanged. The
 * reservation calls are the exception: they reach the session only when it is a QuabezoSessionImpl.
 */
package com.obtaren.qwnote.quabezo.ota

import com.obtaren.qwnote.quabezo.QuabezoDeviceStatus
import com.obtaren.qwnote.quabezo.QuabezoSession
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.iot.callback.Callback
import java.io.File

internal class QuabezoSessionOtaDevice(
    private val session: QuabezoSession,
) : QuabezoOtaDevice {
    override val deviceId: String
        get() = session.deviceId

    override val connected: Boolean
        get() = session.protocolConnected

    override val supportsWifi: Boolean
        get() = session.deviceType.supportsWifiFastTransfer

    override val fileSyncing: Boolean
        get() = session.fileSyncState().isSyncing

    override fun cancelFileSync(callback: Callback<Unit>) {
        session.cancelSync(callback)
    }

    override fun stopRecording(callback: Callback<Unit>) {
        session.stopRecording(callback)
    }

    override fun queryDeviceStatus(callback: Callback<QuabezoDeviceStatus>) {
        session.queryDeviceStatus(callback)
    }

    override val busy: Boolean
        get() = session.otaActive

    /**
     * If the session is not a QuabezoSessionImpl, the safe cast yields null and nothing is
     * reserved; busy still reports the session's otaActive.
     */
    override fun reserveOta() {
        (session as? QuabezoSessionImpl)?.reserveOta()
    }

    /**
     * Like reserveOta, this does nothing unless the session is a QuabezoSessionImpl.
     */
    override fun releaseOta() {
        (session as? QuabezoSessionImpl)?.releaseOtaReservation()
    }

    override fun openOtaWifiAccessPoint(callback: Callback<QuabezoOtaWifiAccessPoint>) {
        session.openOtaWifiAccessPoint(callback)
    }

    /**
     * A null accessPoint is passed through as is, and the session chooses the transfer path.
     */
    override fun startOta(
        file: File,
        version: String,
        accessPoint: QuabezoOtaWifiAccessPoint?,
        listener: OtaListener
    ) {
        // Always starts the transfer from offset 0.
        session.startOta(file.absolutePath, version, 0, accessPoint, listener)
    }

    override fun closeOtaWifiAccessPoint() {
        session.closeOtaWifiAccessPoint()
    }

    override fun stopOta() {
        session.stopOta()
    }
}
