/*
 * Pairs an audio source integer with its audioSourceSwitch integer as one immutable value.
 */
package com.obtaren.qwnote.quabezo

data class AudioSourceInfo(
    val audioSource: Int,
    val audioSourceSwitch: Int,
)
