/*
 * Commits one successful automatic rename into the matching store and then asks the service for
 * the next match, so renames run one at a time in list order. It changes the tracked task inside a
 * snapshot and commits the whole root back.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.paas.detail.model.MinutesParagraph

import java.io.IOException

internal class RenameCommitAction(
    private val service: MinutesSpeakerLabelServiceImpl,
    private val taskUuid: String,
    private val recognitionBatchId: String,
    private val pendingKey: Pair<String, String>,
    private val match: VoicePrintResolvedMatch,
    private val index: Int,
    private val matches: List<VoicePrintResolvedMatch>,
    private val failed: Boolean,
    private val paragraphs: List<MinutesParagraph>
) : () -> Unit {
    override fun invoke() {
        val root = service.matchingStore.snapshot()
        val task = root.getJSONObject("trackedTasks").optJSONObject(taskUuid)
        // A missing task or a changed batch id means these matches are stale, so the pending key
        // is released and the chain ends without writing to storage.
        if (task?.optString("recognitionBatchId") != recognitionBatchId) {
            service.startedRenames.remove(pendingKey)
        } else {
            service.voicePrintService.recordReferenceUsage(match.referenceKey, taskUuid)
            val renamedSpeakers = task.getJSONArray("renamedSpeakers")
            if (!service.stringList(renamedSpeakers).contains(match.speaker)) renamedSpeakers.put(match.speaker)
            // Only the last match of a chain with no failure marks the task recognitionPending.
            // With three matches, that is index 2 with failed false.
            if (index == matches.lastIndex && !failed) task.put("recognitionPending", true)
            try {
                service.matchingStore.commit(root)
            } catch (error: IOException) {
                service.startedRenames.remove(pendingKey)
                service.storageError(error)
                return
            }
            QNTrace.i("Quabezo", "MinutesSpeakerLabel", "automatic rename completed task=$taskUuid speaker=${match.speaker}")
            service.submitAutomaticRenames(taskUuid, recognitionBatchId, matches, paragraphs, index + 1, failed)
        }
    }
}
