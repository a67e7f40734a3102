/*
 * Adapts setVoiceKeyCustomization to an (Int, Callback) function; the Int, named rate here, is
 * passed through unchanged.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.record.QuabezoRecordService
import com.obtaren.qwnote.iot.callback.Callback

internal class VoiceKeyCustomizationSetter(
    private val service: QuabezoRecordService
) : (Int, Callback<Unit>) -> Unit {
    override fun invoke(value: Int, cb: Callback<Unit>) = service.setVoiceKeyCustomization(value, cb)
}
