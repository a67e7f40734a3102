/*
 * Runs voice-print poll tasks after a delay on one daemon thread, which never keeps the process
 * alive. pending holds the latest future so cancel can stop it; both methods lock the poller.
 */
package voiceprint

import com.obtaren.qwnote.paas.voiceprint.VoicePrintPollScheduler
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

class VoicePrintPoller : VoicePrintPollScheduler {
    private val executor = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "voiceprint-poll").apply { isDaemon = true }
    }
    private var pending: ScheduledFuture<*>? = null

    @Synchronized
    override fun schedule(delayMs: Int, task: () -> Unit) {
        pending = executor.schedule(task, delayMs.toLong(), TimeUnit.MILLISECONDS)
    }

    @Synchronized
    override fun cancel() {
        // cancel(false) lets a run already under way finish; only a run that has not started is
        // dropped.
        pending?.cancel(false)
        pending = null
    }
}
