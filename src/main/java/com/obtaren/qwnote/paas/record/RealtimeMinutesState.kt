/*
 * Lifecycle phases of a session; pausing is tracked separately by isPaused, not as a state.
 */
package com.obtaren.qwnote.paas.record

enum class RealtimeMinutesState {
    IDLE,
    CREATING,
    RUNNING,
    ENDED
}
