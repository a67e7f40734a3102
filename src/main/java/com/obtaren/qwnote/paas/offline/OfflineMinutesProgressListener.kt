/*
 * Callback interface that receives a task together with its integer progress value.
 */
package com.obtaren.qwnote.paas.offline

interface OfflineMinutesProgressListener {
    fun onProgressChanged(task: OfflineMinutesTask, progress: Int)
}
