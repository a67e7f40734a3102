/*
 * Lists the two audio output modes, DEFAULT and DUAL_TRACK.
 */
package com.obtaren.qwnote.paas.record

enum class AudioOutputMode {
    DEFAULT,
    DUAL_TRACK,
}
