/*
 * Tears down a disconnected session. It detaches the auto-minutes file sync listener, notifies the
 * OTA coordinator, can report the bound device, releases IotManager resources by sn, and clears
 * the active session if it was this one.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoImpl
import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.iot.IotManager
import kotlin.jvm.internal.Ref

internal class SessionDisconnectHandler(
    private val quabezo: QuabezoImpl,
    private val reportEnabled: Ref.BooleanRef
) : (QuabezoSessionImpl) -> Unit {
    override fun invoke(session: QuabezoSessionImpl) {
        session.removeFileSyncEventListener(quabezo.autoMinutesService)
        quabezo.otaCoordinator.onDeviceDisconnected(session.deviceId)
        // The shared BooleanRef is read at call time, so later changes to the flag still apply. No
        // report is sent when no bound device matches the session.
        if (this.reportEnabled.element) {
            quabezo.findBoundDeviceForSession(session)?.let { boundDevice ->
                quabezo.deviceConnectionCoordinator.reportDisconnected(boundDevice)
            }
        }
        IotManager.release(session.sn)
        // Identity check, so a newer active session is left alone.
        if (quabezo.activeSession === session) {
            quabezo.activeSession = null
            quabezo.notifyActiveSessionChanged(null)
        }
    }
}
