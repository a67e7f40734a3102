/*
 * Releases IotManager's resources for a session, keyed by the session's sn value.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.iot.IotManager

internal object SessionReleaser : (QuabezoSessionImpl) -> Unit {
    override fun invoke(session: QuabezoSessionImpl) {
        IotManager.release(session.sn)
    }
}
