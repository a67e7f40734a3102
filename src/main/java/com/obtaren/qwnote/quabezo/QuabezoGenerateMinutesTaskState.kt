/*
 * Stages of a minutes-generation task; SUCCEEDED and FAILED are its outcomes.
 */
package com.obtaren.qwnote.quabezo

enum class QuabezoGenerateMinutesTaskState {
    PREPARING,
    SYNCING,
    UPLOADING,
    SUBMITTING,
    GENERATING,
    SUCCEEDED,
    FAILED
}
