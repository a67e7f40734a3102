/*
 * Forwards the callback to the same refreshDevicePropertiesAfterProtocolConnected method as
 * ProtocolConnectedRefreshRef, so the two behave identically.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoImpl
import com.obtaren.qwnote.iot.callback.Callback

internal class DevicePropertiesRefreshRef(
    private val quabezo: QuabezoImpl
) : (Callback<Unit>) -> Unit {
    override fun invoke(cb: Callback<Unit>) = quabezo::refreshDevicePropertiesAfterProtocolConnected.invoke(cb)
}
