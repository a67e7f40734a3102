/*
 * Refreshes device settings for the captured session's deviceId through its settingService,
 * passing the callback through unchanged.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoSessionImpl
import com.obtaren.qwnote.iot.callback.Callback

internal class DeviceSettingsRefreshLambda(
    private val session: QuabezoSessionImpl
) : (Callback<Map<String, String>>) -> Unit {
    override fun invoke(cb: Callback<Map<String, String>>) {
        session.settingService.refreshDeviceSettings(session.deviceId, cb)
    }
}
