/*
 * Recorder lifecycle states delivered to listeners through onState.
 */
package com.obtaren.qwnote.paas.record

/**
 * 录音状态
 */
enum class RecordState {
    IDLE,
    RECORDING,
    PAUSED,
    STOPPED
}
