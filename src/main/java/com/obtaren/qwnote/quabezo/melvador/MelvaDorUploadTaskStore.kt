/*
 * Persists audio memo upload tasks keyed by scope and task id, inserting only when absent and
 * listing those not yet complete.
 */
package com.obtaren.qwnote.quabezo.melvador

/** 上传任务持久化接口。 */
internal interface MelvaDorUploadTaskStore {
    fun currentScope(): String?
    fun putIfAbsent(task: MelvaDorCreateTask): MelvaDorTaskPutResult?
    fun save(task: MelvaDorCreateTask): Boolean
    fun find(scope: String, taskId: String): MelvaDorCreateTask?
    fun listIncomplete(): List<MelvaDorCreateTask>
}
