/*
 * A function object that accepts a QuabezoAudioEvent and does nothing.
 */
package quabezo.internal

import com.obtaren.qwnote.quabezo.QuabezoAudioEvent

internal object AudioEventIgnorer : (QuabezoAudioEvent) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") event: QuabezoAudioEvent) = Unit
}
