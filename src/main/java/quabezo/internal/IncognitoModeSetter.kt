/*
 * Adapts QuabezoRecordService.setIncognitoMode to a (Boolean, Callback) function, so the setter can
 * be passed around as a value.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.record.QuabezoRecordService
import com.obtaren.qwnote.iot.callback.Callback

internal class IncognitoModeSetter(
    private val service: QuabezoRecordService
) : (Boolean, Callback<Unit>) -> Unit {
    override fun invoke(enabled: Boolean, cb: Callback<Unit>) = service.setIncognitoMode(enabled, cb)
}
