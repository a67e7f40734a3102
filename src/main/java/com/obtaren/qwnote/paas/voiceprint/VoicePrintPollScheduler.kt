/*
 * Contract for running a task after a delay and cancelling it.
 */
package com.obtaren.qwnote.paas.voiceprint

interface VoicePrintPollScheduler {
    fun schedule(delayMs: Int, task: () -> Unit)
    fun cancel()
}
