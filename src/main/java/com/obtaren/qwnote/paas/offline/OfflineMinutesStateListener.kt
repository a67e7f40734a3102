/*
 * Callback interface notified with a task and each state it enters.
 */
package com.obtaren.qwnote.paas.offline

interface OfflineMinutesStateListener {
    fun onStateEntered(task: OfflineMinutesTask, state: OfflineMinutesState)
}
