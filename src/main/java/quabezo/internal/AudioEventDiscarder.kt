/*
 * A function object that receives a QuabezoAudioEvent and drops it with no effect.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoAudioEvent

internal object AudioEventDiscarder : (QuabezoAudioEvent) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") event: QuabezoAudioEvent) = Unit
}
