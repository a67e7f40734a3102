/*
 * Runs upload jobs one at a time, in FIFO order, on a single daemon executor thread. Each job's
 * key stays reserved from enqueue until its completion callback runs, so duplicate keys are
 * refused. New jobs are also refused once pending plus running jobs reach the limit.
 */
package com.obtaren.qwnote.quabezo.file

import java.util.ArrayDeque
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

internal class QuabezoFileUploadQueue(
    private val executor: Executor = Executors.newSingleThreadExecutor(::newDaemonThread),
    private val maxQueueSize: Int = MAX_QUEUE_SIZE,
) {
    /**
     * Returns false for a key already queued or running, or when the queue is full. With a limit
     * of 100, 99 pending jobs plus one running job refuse the next. onAccepted runs under the
     * lock.
     */
    fun enqueue(key: String, onAccepted: () -> Unit = {}, start: (onComplete: () -> Unit) -> Unit): Boolean {
        synchronized(lock) {
            if (!pendingKeys.add(key)) return false
            val activeCount = pendingWorks.size + if (currentWork == null) 0 else 1
            if (activeCount >= maxQueueSize) {
                pendingKeys.remove(key)
                return false
            }
            pendingWorks.addLast(UploadWork(key, start))
            onAccepted()
        }
        executor.execute { startNext() }
        return true
    }

    fun clearPending() {
        synchronized(lock) {
            pendingWorks.forEach { pendingKeys.remove(it.key) }
            pendingWorks.clear()
        }
    }

    private fun startNext() {
        // Does nothing while a job is running; the next job starts when the running one completes.
        val work = synchronized(lock) {
            if (currentWork != null || pendingWorks.isEmpty()) return
            pendingWorks.removeFirst()
                .also { currentWork = it }
        }
        val completed = AtomicBoolean(false)
        work.start {
            // Only the first call of onComplete counts; later calls are ignored.
            if (completed.compareAndSet(false, true)) {
                executor.execute {
                    synchronized(lock) {
                        if (currentWork !== work) return@execute
                        currentWork = null
                        pendingKeys.remove(work.key)
                    }
                    startNext()
                }
            }
        }
    }

    private val lock = Any()
    private val pendingWorks = ArrayDeque<UploadWork>()
    private val pendingKeys = HashSet<String>()
    private var currentWork: UploadWork? = null

    private class UploadWork(
        val key: String,
        val start: (onComplete: () -> Unit) -> Unit,
    )

    private companion object {
        const val MAX_QUEUE_SIZE = 100

        fun newDaemonThread(runnable: Runnable): Thread =
            Thread(runnable, "quabezo-file-upload-queue").apply { isDaemon = true }
    }
}
