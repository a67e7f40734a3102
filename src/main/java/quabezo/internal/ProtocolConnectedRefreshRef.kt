/*
 * Adapts a QuabezoImpl into a Callback-taking function that forwards the callback to its
 * refreshDevicePropertiesAfterProtocolConnected method.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoImpl
import com.obtaren.qwnote.iot.callback.Callback

internal class ProtocolConnectedRefreshRef(
    private val quabezo: QuabezoImpl
) : (Callback<Unit>) -> Unit {
    override fun invoke(cb: Callback<Unit>) = quabezo::refreshDevicePropertiesAfterProtocolConnected.invoke(cb)
}
