/*
 * Carries the list of tasks created when several requests are submitted together.
 */
package com.obtaren.qwnote.paas.offline

data class OfflineMinutesBatchResult(
    val tasks: List<OfflineMinutesTask>
)
