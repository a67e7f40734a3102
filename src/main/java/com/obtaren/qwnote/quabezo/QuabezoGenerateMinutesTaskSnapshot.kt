/*
 * Snapshot of one file's minutes-task state, with optional error details.
 */
package com.obtaren.qwnote.quabezo

data class QuabezoGenerateMinutesTaskSnapshot(
    val file: QuabezoFileIdentity,
    val state: QuabezoGenerateMinutesTaskState,
    val errorCode: String = "",
    val errorMessage: String = ""
)
