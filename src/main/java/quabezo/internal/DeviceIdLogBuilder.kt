/*
 * Appends the session's serial number and then the given suffix to a log line.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoSessionImpl

object DeviceIdLogBuilder {
    fun appendDeviceId(session: QuabezoSessionImpl, builder: StringBuilder, suffix: String): StringBuilder =
        builder.append(session.sn).append(suffix)
}
