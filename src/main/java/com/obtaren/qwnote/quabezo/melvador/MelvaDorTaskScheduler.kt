/*
 * Runs tasks now or after a delay in milliseconds.
 */
package com.obtaren.qwnote.quabezo.melvador

internal interface MelvaDorTaskScheduler {
    fun execute(task: Runnable)
    fun schedule(delayMs: Long, task: Runnable)
}
