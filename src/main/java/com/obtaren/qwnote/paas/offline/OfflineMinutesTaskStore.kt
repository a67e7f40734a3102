/*
 * Persists tasks: load all, save one, remove by taskId; writes return Boolean.
 */
package com.obtaren.qwnote.paas.offline

interface OfflineMinutesTaskStore {
    fun loadAll(): List<OfflineMinutesTask>
    fun save(task: OfflineMinutesTask): Boolean
    fun remove(taskId: String): Boolean
}
