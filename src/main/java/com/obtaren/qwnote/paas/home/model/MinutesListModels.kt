/*
 * Maps a task's raw businessType and status codes to a single MinutesListStatus, then derives list
 * flags from it. minutesListStatus resolves transcription first and only checks
 * summaryExtractStatus once transcription counts as completed. The private transcriptionStage
 * repeats the same status rules as numeric stage codes, which isMinutesTranscribing and
 * isMinutesTranscriptionFailed use as a second check. applyMinutesTranscriptionCompleted writes a
 * status back onto the model, so later calls to these functions read the new value.
 */
package com.obtaren.qwnote.paas.home.model

import com.obtaren.qwnote.paas.detail.rpc.model.PortalTaskModel

fun PortalTaskModel.minutesListStatus(): MinutesListStatus {
    val business = businessType ?: -1
    val taskStatus = status ?: 0
    // Branch order matters: status 15 wins over any business type, so business 2 with status 15 is
    // CREATED, not TRANSCRIBING. Business 2 with status 13 gives TRANSCRIPTION_FAILED.
    val transcriptionStatus = when {
        taskStatus == 15 -> MinutesListStatus.CREATED
        business == 0 || business == 1 ->
            if (taskStatus != 0) MinutesListStatus.TRANSCRIPTION_COMPLETED else MinutesListStatus.RECORDING
        business == 2 -> when (taskStatus) {
            13 -> MinutesListStatus.TRANSCRIPTION_FAILED
            14 -> MinutesListStatus.TRANSCRIPTION_COMPLETED
            else -> MinutesListStatus.TRANSCRIBING
        }
        taskStatus == 5 ||
            taskStatus == 6 ||
            taskStatus in 10..12 ||
            taskStatus in 20..24 ->
            MinutesListStatus.TRANSCRIBING
        taskStatus == 13 || taskStatus == 25 ->
            MinutesListStatus.TRANSCRIPTION_FAILED
        business == 5 && taskStatus in 0..2 -> MinutesListStatus.RECORDING
        else -> MinutesListStatus.TRANSCRIPTION_COMPLETED
    }
    // Example: business 0, status 3 becomes TRANSCRIPTION_COMPLETED. A summaryExtractStatus of 2
    // then makes it SUMMARY_COMPLETED, and a null value keeps TRANSCRIPTION_COMPLETED.
    if (!transcriptionStatus.isTranscriptionCompleted) return transcriptionStatus
    return when (summaryExtractStatus) {
        0,
        1 ->
            MinutesListStatus.SUMMARY_GENERATING
        2 -> MinutesListStatus.SUMMARY_COMPLETED
        3 -> MinutesListStatus.SUMMARY_FAILED
        else -> MinutesListStatus.TRANSCRIPTION_COMPLETED
    }
}

fun PortalTaskModel.isMinutesNotGenerated(): Boolean = minutesListStatus().isNotGenerated

fun PortalTaskModel.isMinutesTranscriptionCompleted(): Boolean =
    minutesListStatus().isTranscriptionCompleted

fun PortalTaskModel.isMinutesTranscriptionFailed(): Boolean =
    minutesListStatus() == MinutesListStatus.TRANSCRIPTION_FAILED ||
        transcriptionStage() == 3

fun PortalTaskModel.isMinutesTranscribing(): Boolean = when (minutesListStatus()) {
    MinutesListStatus.TRANSCRIBING -> true
    MinutesListStatus.TRANSCRIPTION_FAILED,
    MinutesListStatus.TRANSCRIPTION_COMPLETED,
    MinutesListStatus.SUMMARY_GENERATING,
    MinutesListStatus.SUMMARY_COMPLETED,
    MinutesListStatus.SUMMARY_FAILED -> false
    else -> {
        // Only RECORDING or CREATED reach this branch. Example: business 0, status 0 is RECORDING
        // with stage 1, so the result is true.
        val stage = transcriptionStage()
        when {
            stage == 0 || stage == 3 -> false
            businessType == 5 && stage == 2 -> false
            else -> businessType != 5 && stage != 4
        }
    }
}

// Stage codes: 0 not started, 1 recording, 2 transcribing, 3 failed, 4 completed.
private fun PortalTaskModel.transcriptionStage(): Int {
    // Unlike minutesListStatus, a null businessType counts as 0 here. A null businessType with
    // status 5 is therefore stage 4, not 2.
    val business = businessType ?: 0
    val taskStatus = status ?: 0
    return when {
        business == 0 || business == 1 ->
            when {
                taskStatus != 0 -> 4
                else -> 1
            }
        business == 2 -> when (taskStatus) {
            13 -> 3
            14 -> 4
            15 -> 0
            else -> 2
        }
        taskStatus == 5 ||
            taskStatus == 6 ||
            taskStatus in 10..12 ||
            taskStatus in 20..24 ->
            2
        taskStatus == 13 || taskStatus == 25 ->
            3
        business == 5 && taskStatus in 0..2 -> 1
        else -> 4
    }
}

/**
 * For business 0, 1, 2 or 5, the new status maps back to TRANSCRIPTION_COMPLETED before the
 * summary checks run.
 */
fun PortalTaskModel.applyMinutesTranscriptionCompleted() {
    status = if (businessType == 2 || businessType == 5) {
        14
    } else {
        1
    }
}
