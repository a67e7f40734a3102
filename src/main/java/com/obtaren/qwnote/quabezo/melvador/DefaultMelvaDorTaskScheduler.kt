/*
 * Runs audio memo tasks on a single shared daemon thread, either immediately or after a delay.
 * Tasks therefore never run concurrently, and the thread does not keep the process alive.
 */
package com.obtaren.qwnote.quabezo.melvador

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

object DefaultMelvaDorTaskScheduler : MelvaDorTaskScheduler {

    private val executor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "audio-memo-create").apply {
            isDaemon = true
        }
    }

    override fun execute(task: Runnable) {
        executor.execute(task)
    }

    override fun schedule(delayMs: Long, task: Runnable) {
        // Negative delays are clamped to zero, so such tasks run as soon as the thread is free.
        executor.schedule(task, delayMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)
    }
}
