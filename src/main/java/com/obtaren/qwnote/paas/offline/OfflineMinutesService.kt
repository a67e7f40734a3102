/*
 * Defines the client-facing API for offline minutes: submit requests singly or as a batch, look
 * up, retry or cancel tasks by id, and register listeners for state and progress changes.
 */
package com.obtaren.qwnote.paas.offline

interface OfflineMinutesService {
    fun submit(request: OfflineMinutesRequest): OfflineMinutesTask
    fun submitAll(requests: List<OfflineMinutesRequest>): OfflineMinutesBatchResult
    /**
     * retry and cancel give back a Boolean instead of a task.
     */
    fun retry(taskId: String): Boolean
    fun cancel(taskId: String): Boolean
    /**
     * The result is nullable, so a lookup may find no task.
     */
    fun task(taskId: String): OfflineMinutesTask?
    fun tasks(): List<OfflineMinutesTask>
    fun addStateListener(listener: OfflineMinutesStateListener)
    fun removeStateListener(listener: OfflineMinutesStateListener)
    fun addProgressListener(listener: OfflineMinutesProgressListener)
    fun removeProgressListener(listener: OfflineMinutesProgressListener)
    fun close()
}
