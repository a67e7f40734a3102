/*
 * Runs one automatic-labeling step for a task against impl's shared matching store. An unconfirmed
 * run resets the task's tracked entry and persists it. It then either reports an empty result
 * while separation is pending or starts a speaker query. A confirmed run only marks the voice
 * print recognized.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNCallback
import java.io.IOException
import org.json.JSONObject

internal class AutomaticLabelingTask(
    private val confirmed: Boolean?,
    private val impl: MinutesSpeakerLabelServiceImpl,
    private val taskUuid: String,
    private val callback: QNCallback<VoicePrintMatchResult>?,
    private val taskStatus: Int?,
) : () -> Unit {
    override fun invoke() {
        if (confirmed != true) {
            val state = impl.matchingStore.snapshot()
            val tasks = state.getJSONObject("trackedTasks")
            // An untracked task gets a new empty entry registered in the snapshot, so the flags
            // written below always have a place to land.
            val task = tasks.optJSONObject(taskUuid) ?: JSONObject().also { tasks.put(taskUuid, it) }
            task.remove("detailVoicePrintRecognized")
            // Only status 3 clears the wait; a null status also counts as still waiting.
            task.put("awaitingSeparation", taskStatus != 3)
            try {
                impl.matchingStore.commit(state)
            } catch (cause: IOException) {
                callback?.onException(impl.storageError(cause))
                return
            }
            if (taskStatus != 3) {
                QNTrace.d("Quabezo", "MinutesSpeakerLabel", "automatic labeling waiting for separation task=$taskUuid")
                callback?.onSuccess(VoicePrintMatchResult(taskUuid, null, emptyMap()))
            } else {
                impl.querySpeakers(taskUuid, callback)
            }
        } else {
            val error = impl.markVoicePrintRecognized(taskUuid, detailRecognized = true)
            if (error == null) callback?.onSuccess(VoicePrintMatchResult(taskUuid, null, emptyMap())) else callback?.onException(error)
        }
    }
}
