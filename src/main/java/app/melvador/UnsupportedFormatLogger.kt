/*
 * When invoked, fails the ASR engine through failUnsupportedPcm with a message giving the record
 * format's codec, sample rate, channels and bits, separated by slashes.
 */
package app.melvador

import com.obtaren.qwnote.quabezo.melvador.NuiMelvaDorAsrEngine
import com.obtaren.qwnote.quabezo.record.RecordStreamFormat

internal class UnsupportedFormatLogger(
    private val engine: NuiMelvaDorAsrEngine,
    private val format: RecordStreamFormat
) : () -> Unit {
    override fun invoke() {
        engine.failUnsupportedPcm(
            "unsupported A1 PCM format: ${format.codec}/${format.sampleRate}/${format.channels}/${format.bits}"
        )
    }
}
