package com.obtaren.qwnote.quabezo.melvador

/** 上传任务写入的结果。 */
internal data class MelvaDorTaskPutResult(
    val task: MelvaDorCreateTask,
    val inserted: Boolean
)
