/*
 * Scheduler that runs execute tasks synchronously on the calling thread, so nothing is queued or
 * deferred.
 */
package app.melvador

import com.obtaren.qwnote.quabezo.melvador.MelvaDorTaskScheduler

object ImmediateTaskScheduler : MelvaDorTaskScheduler {
    override fun schedule(delayMs: Long, task: Runnable) {
        // Delayed tasks are ignored
    }

    override fun execute(task: Runnable) {
        task.run()
    }
}
