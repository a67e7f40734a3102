/*
 * Reads the session's protocolConnected value on every call, not once at construction.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoSessionImpl

internal class ProtocolConnectedGetter(
    private val session: QuabezoSessionImpl
) : () -> Any? {
    override fun invoke(): Any? = session.protocolConnected
}
