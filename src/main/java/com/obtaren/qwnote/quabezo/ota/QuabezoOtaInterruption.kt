/*
 * Names the work an update would interrupt: recording, file sync, or both.
 */
package com.obtaren.qwnote.quabezo.ota

enum class QuabezoOtaInterruption {
    RECORDING,
    FILE_SYNC,
    RECORDING_AND_FILE_SYNC,
}
