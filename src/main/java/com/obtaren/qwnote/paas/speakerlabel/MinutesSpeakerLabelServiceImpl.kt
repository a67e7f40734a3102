/*
 * Drives automatic speaker labeling for minutes tasks by matching speaker embeddings against saved
 * voiceprint references and renaming transcript paragraphs to the matched people. Embeddings come
 * either by pull (querySpeakers) or by push events; pushes are stored as wakeups and merged into
 * the next pull. A result is persisted, its speakers are acknowledged to the embedding gateway,
 * the paragraphs are renamed one speaker at a time, and recognition is then confirmed. All
 * progress lives in one JSON document read with snapshot and written with commit, so recover can
 * resume unfinished acknowledgements and queries. Every state access, including network callbacks,
 * is moved onto one worker thread, which also owns the in-memory in-flight sets.
 */
package com.obtaren.qwnote.paas.speakerlabel

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.detail.data.MinutesDetailGateway
import com.obtaren.qwnote.paas.detail.model.MinutesDetail
import com.obtaren.qwnote.paas.detail.model.MinutesParagraph
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesBatchUpdateParagraphNickNameRequestModel
import com.obtaren.qwnote.paas.detail.rpc.model.MinutesBatchUpdateParagraphNickNameResponseModel
import com.obtaren.qwnote.paas.detail.rpc.model.ParagraphID
import com.obtaren.qwnote.paas.voiceprint.VoicePrintEmbeddingEvent
import com.obtaren.qwnote.paas.voiceprint.VoicePrintEmbeddingGateway
import com.obtaren.qwnote.paas.voiceprint.VoicePrintMatchingStore
import com.obtaren.qwnote.paas.voiceprint.VoicePrintPerson
import com.obtaren.qwnote.paas.voiceprint.VoicePrintPushDispatcher
import com.obtaren.qwnote.paas.voiceprint.VoicePrintService
import com.obtaren.qwnote.paas.voiceprint.idl.PortalSpeakerEmbedding
import com.obtaren.qwnote.paas.voiceprint.idl.PortalSpeakerEmbeddings
import com.obtaren.qwnote.paas.voiceprint.idl.SpeakerEmbeddingPushModel
import com.obtaren.qwnote.paas.voiceprint.isOwnedEmbeddingWakeup
import com.obtaren.qwnote.paas.voiceprint.isUsableEmbeddingVector
import com.obtaren.qwnote.rpc.LiteSubscription
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * One instance serves one account; the account id only names the worker thread, while the state
 * file and gateways are supplied by the caller.
 */
internal class MinutesSpeakerLabelServiceImpl(
    private val accountId: String,
    stateFile: File,
    private val embeddingGateway: VoicePrintEmbeddingGateway,
    internal val voicePrintService: VoicePrintService,
    detailGatewayProvider: () -> MinutesDetailGateway = GatewayFactory,
) : MinutesSpeakerLabelService {
    // Holds four top-level objects (tracked tasks, recovery wakeups, pending acknowledgements,
    // receipts). Every method takes a fresh snapshot, edits it and commits the whole root, and
    // reads them with getJSONObject, which throws if one is absent.
    internal val matchingStore = VoicePrintMatchingStore(stateFile)
    // A single worker with an unbounded queue runs tasks in submission order. After close,
    // shutdownNow makes every later execute a rejection, and DiscardPolicy drops it silently, so
    // gateway callbacks arriving after close never reach their callers.
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(),
        { runnable -> Thread(runnable, "speaker-label-$accountId").also { it.isDaemon = true } },
        ThreadPoolExecutor.DiscardPolicy(),
    )
    // Resolved on first use, so building this service does not touch the detail gateway.
    private val detailGateway: Lazy<MinutesDetailGateway> = lazy(detailGatewayProvider)
    // Task and batch pairs whose rename chain is running; an entry is removed whenever the chain
    // stops, so a later result can start it again.
    internal val startedRenames = HashSet<Pair<String, String>>()
    // Tasks with a speaker pull in flight, mapped to the callers waiting for its result; the entry
    // is removed when those callers are notified.
    private val speakerQueries = HashMap<String, MutableList<QNCallback<VoicePrintMatchResult>>>()
    // Tasks that asked for another pull while one was in flight; the in-flight result is then
    // dropped and a fresh pull started.
    private val pendingSpeakerQueries = HashSet<String>()
    // Receipt keys whose speaker confirmation call is in flight, so recovery does not send the
    // same one twice.
    internal val confirmingSpeakers = HashSet<String>()
    // Task and batch pairs whose recognition confirmation call is in flight.
    internal val confirmedRecognitions = HashSet<Pair<String, String>>()
    // Newly saved references can change matches, so each save schedules a full recovery pass on
    // the worker.
    private val referencesSavedSubscription: LiteSubscription =
        voicePrintService.addReferencesSavedListener { submit { recoverOnWorker() } }
    // Push events are filtered by name in receiveEmbedding before any worker work is queued.
    private val pushSubscription: LiteSubscription =
        VoicePrintPushDispatcher.subscribe(setOf(EVENT_SPEAKER), ::receiveEmbedding)

    // Answers through the callback once, on the worker thread, except for a blank uuid, which
    // fails at once on the calling thread.
    override fun autoLabel(detail: MinutesDetail, callback: QNCallback<VoicePrintMatchResult>?) {
        val taskUuid = detail.portalTaskModel.uuid.orEmpty().trim()
        if (taskUuid.isBlank()) {
            callback?.onException(localError("taskUuid is empty"))
            return
        }
        val recognized = detail.portalTaskModel.voicePrintRecognized
        val separateStatus = detail.portalTaskModel.separateStatus
        QNTrace.i("Quabezo", TAG, "automatic labeling started task=$taskUuid separateStatus=$separateStatus recognized=$recognized")
        // The tracked-task entry is created and its separation flag written before any pull, so a
        // later recovery pass knows about this task even if the pull never finishes.
        submit {
            val root = matchingStore.snapshot()
            val tasks = root.getJSONObject(KEY_TRACKED_TASKS)
            val state = tasks.optJSONObject(taskUuid) ?: JSONObject().also { tasks.put(taskUuid, it) }
            // Any status other than SEPARATE_SUCCESS marks the task as waiting; recovery then
            // skips it and a pull result returns an empty plan.
            state.put("awaitingSeparation", separateStatus != SEPARATE_SUCCESS)
            try {
                matchingStore.commit(root)
            } catch (e: IOException) {
                callback?.onException(storageError(e))
                return@submit
            }
            // When the detail already reports recognition, no pull is made: the task is marked
            // with detailVoicePrintRecognized, which makes later pull results skip matching, and
            // the caller gets a result with no batch and no matches.
            if (recognized == true) {
                val error = markVoicePrintRecognized(taskUuid, detailRecognized = true)
                if (error != null) callback?.onException(error)
                else callback?.onSuccess(VoicePrintMatchResult(taskUuid, null, emptyMap()))
                return@submit
            }
            querySpeakers(taskUuid, callback)
        }
    }

    internal fun receiveEmbedding(event: VoicePrintEmbeddingEvent, callback: QNCallback<Unit>) {
        // Unknown event names are rejected before touching the worker queue.
        if (event.eventName !in KNOWN_EVENTS) {
            callback.onException(localError("unsupported voiceprint event"))
            return
        }
        submit { receiveEmbeddingOnWorker(event, callback) }
    }

    // An event for a task this store does not track is acknowledged as handled rather than failed,
    // so the sender does not retry it.
    private fun receiveEmbeddingOnWorker(event: VoicePrintEmbeddingEvent, callback: QNCallback<Unit>) {
        val root = matchingStore.snapshot()
        val tasks = root.getJSONObject(KEY_TRACKED_TASKS)
        val taskKeys = ArrayList<String>(tasks.length()).apply { tasks.keys().forEach { add(it) } }
        if (!isOwnedEmbeddingWakeup(event, false, taskKeys.toSet())) {
            QNTrace.d("Quabezo", TAG, "speaker notification ignored: untracked task=${event.taskUuid}")
            callback.onSuccess(Unit)
            return
        }
        val model = parsePushModel(event.data)
        if (model == null) {
            callback.onException(localError("invalid speaker embedding push"))
            return
        }
        val taskUuid = event.taskUuid ?: ""
        // The key is a JSON array of task, batch and speaker, so a second push for the same
        // speaker in the same batch overwrites the first instead of adding another wakeup. For
        // example, task t1, batch b1, speaker S1 gives ["t1","b1","S1"].
        val wakeupKey = JSONArray(listOf(taskUuid, model.recognitionBatchId, model.speaker)).toString()
        root.getJSONObject(KEY_RECOVERY_WAKEUPS).put(
            wakeupKey,
            JSONObject().put("eventName", event.eventName).put("taskUuid", taskUuid)
                .put("data", JSONObject(JSON.toJSONString(model))),
        )
        // These three flags make the task eligible for recovery and let the next pull result run
        // matching: the separation wait ends and a detail-level recognized flag no longer
        // short-circuits it.
        tasks.getJSONObject(taskUuid).put("embeddingRecoveryPending", true)
        tasks.getJSONObject(taskUuid).put("awaitingSeparation", false)
        tasks.getJSONObject(taskUuid).remove("detailVoicePrintRecognized")
        try {
            matchingStore.commit(root)
        } catch (e: IOException) {
            callback.onException(storageError(e))
            return
        }
        QNTrace.i("Quabezo", TAG, "speaker push saved task=$taskUuid batch=${model.recognitionBatchId}")
        // The push is acknowledged only after it is committed; the pull that follows has no caller
        // and only updates state and starts renames.
        callback.onSuccess(Unit)
        querySpeakers(taskUuid, null)
    }

    // Runs in two phases: it first resends stored speaker acknowledgements, then re-pulls every
    // task that is not waiting for separation and is either unrecognized or still marked
    // embeddingRecoveryPending.
    internal fun recoverOnWorker() {
        val root = matchingStore.snapshot()
        val pendingAcks = root.getJSONObject(KEY_PENDING_ACKS)
        QNTrace.d(
            "Quabezo",
            TAG,
            "recovery started tasks=${root.getJSONObject(KEY_TRACKED_TASKS).length()} acknowledgements=${pendingAcks.length()}",
        )
        ArrayList<String>(pendingAcks.length()).apply { pendingAcks.keys().forEach { add(it) } }.forEach { receiptKey ->
            val pending = pendingAcks.optJSONObject(receiptKey) ?: return@forEach
            // Only SPEAKERS entries are resent; entries of any other type stay in the store
            // untouched.
            if (pending.optString("type") == OPERATION_SPEAKERS) {
                val taskUuid = pending.optString("taskUuid")
                val recognitionBatchId = pending.optString("recognitionBatchId")
                val speakers = pending.optJSONArray("speakers")?.let { stringList(it) }.orEmpty()
                confirmSpeakers(receiptKey, taskUuid, recognitionBatchId, speakers)
            }
        }
        val tasks = root.getJSONObject(KEY_TRACKED_TASKS)
        ArrayList<String>(tasks.length()).apply { tasks.keys().forEach { add(it) } }
            .filter { taskUuid ->
                val state = root.getJSONObject(KEY_TRACKED_TASKS).optJSONObject(taskUuid)
                // A recognized task is still re-pulled while embeddingRecoveryPending is true,
                // which querySpeakers sets before each pull and markVoicePrintRecognized clears.
                state != null && !state.optBoolean("awaitingSeparation") &&
                    (!state.optBoolean("voicePrintRecognized") || state.optBoolean("embeddingRecoveryPending"))
            }
            .forEach { taskUuid -> querySpeakers(taskUuid, null) }
    }

    // An empty speaker list or a receipt already in flight returns without a call. The gateway
    // result is handled on the worker; on failure the pending entry stays stored and the next
    // recovery pass resends it.
    private fun confirmSpeakers(receiptKey: String, taskUuid: String, recognitionBatchId: String, speakers: List<String>) {
        if (speakers.isEmpty() || !confirmingSpeakers.add(receiptKey)) return
        embeddingGateway.confirmSpeakers(taskUuid, recognitionBatchId, speakers, ConfirmSpeakersCallback(this, receiptKey, taskUuid, speakers))
    }

    // Moves the entry from pending to receipts, so handleSpeakerResults will not queue the same
    // speaker set again for this task and batch.
    internal fun completeConfirmation(receiptKey: String) {
        val root = matchingStore.snapshot()
        root.getJSONObject(KEY_PENDING_ACKS).remove(receiptKey)
        root.getJSONObject(KEY_RECEIPTS).put(receiptKey, true)
        try {
            matchingStore.commit(root)
        } catch (e: IOException) {
            // The acknowledgement stays pending in the stored state.
        }
    }

    // Returns true when the finished pull must be ignored because a newer request arrived
    // meanwhile. Its waiting callers move onto the restarted pull; if the restart could not even
    // commit its state, no pull is in flight and they fail instead.
    internal fun resumeSpeakerQuery(taskUuid: String): Boolean {
        if (!pendingSpeakerQueries.remove(taskUuid)) return false
        val callbacks = speakerQueries.remove(taskUuid).orEmpty()
        querySpeakers(taskUuid, null)
        val restarted = speakerQueries[taskUuid]
        if (restarted != null) {
            restarted.addAll(callbacks)
        } else {
            callbacks.forEach { it.onException(localError("cannot persist speaker recovery")) }
        }
        return true
    }

    // Runs only for the pull that is still current. Its outcome goes to every caller waiting in
    // speakerQueries, and on the matching path it also starts acknowledgement, renames or
    // recognition confirmation.
    internal fun handleSpeakerResults(taskUuid: String, embeddings: PortalSpeakerEmbeddings) {
        val root = matchingStore.snapshot()
        val state = root.getJSONObject(KEY_TRACKED_TASKS).optJSONObject(taskUuid)
        val batchRecognized = state != null &&
            state.optString("recognitionBatchId") == embeddings.recognitionBatchId &&
            state.optBoolean("voicePrintRecognized")
        // Matching is skipped when the server says recognized, when this same batch was already
        // recognized locally, or when the detail reported recognition; the task is then marked
        // recognized and callers get the batch id with no matches.
        if (embeddings.voicePrintRecognized || batchRecognized ||
            (state != null && state.optBoolean("detailVoicePrintRecognized"))
        ) {
            QNTrace.i("Quabezo", TAG, "automatic labeling skipped: already processed task=$taskUuid")
            val error = markVoicePrintRecognized(taskUuid, detailRecognized = false)
            notifyQueryCallbacks(
                taskUuid,
                if (error == null) VoicePrintMatchResult(taskUuid, embeddings.recognitionBatchId, emptyMap()) else null,
                error,
            )
            return
        }
        // A task still waiting for separation gets an empty plan with no batch, and nothing is
        // written.
        if (state != null && state.optBoolean("awaitingSeparation")) {
            notifyQueryCallbacks(taskUuid, VoicePrintMatchResult(taskUuid, null, emptyMap()), null)
            return
        }
        if (embeddings.recognitionBatchId.isBlank()) {
            notifyQueryCallbacks(taskUuid, null, localError("recognitionBatchId is empty"))
            return
        }
        // Embeddings that arrived by push for this batch are merged with the pulled ones.
        val wakeups = root.getJSONObject(KEY_RECOVERY_WAKEUPS)
        val pushed = ArrayList<String>(wakeups.length()).apply { wakeups.keys().forEach { add(it) } }
            .mapNotNull { wakeups.optJSONObject(it) }
            .filter { it.optString("taskUuid") == taskUuid }
            .mapNotNull { parsePushModel(it.optJSONObject("data")?.toString()) }
            .filter { it.recognitionBatchId == embeddings.recognitionBatchId }
            .map { model ->
                PortalSpeakerEmbedding(
                    model.speaker ?: "",
                    model.version ?: "",
                    model.dimension ?: 0,
                    model.vector.orEmpty().filterNotNull(),
                    model.expiresAtMs ?: 0L,
                )
            }
        // Pulled entries with a blank speaker, blank version or unusable vector are dropped;
        // pushed ones were already checked by parsePushModel.
        val pulled = embeddings.speakerList.filter {
            it.speaker.isNotBlank() && it.version.isNotBlank() && isUsableEmbeddingVector(it.dimension, it.vector)
        }
        val merged = PortalSpeakerEmbeddings(
            embeddings.recognitionBatchId,
            embeddings.voicePrintRecognized,
            (pulled + pushed).associateBy { it.speaker }.values.toList(),
        )
        val validSpeakers = merged.speakerList
        val matches = resolveVoicePrintMatches(mergeSpeakerEmbeddings(merged, state), voicePrintService)
        QNTrace.i(
            "Quabezo",
            TAG,
            "matching completed task=$taskUuid pulled=${embeddings.speakerList.size} pushed=${pushed.size} valid=${validSpeakers.size} matched=${matches.size}",
        )
        // The stored task entry is replaced with the one built from this batch, and its push
        // wakeups are consumed, both in the same commit.
        root.getJSONObject(KEY_TRACKED_TASKS).put(taskUuid, buildTrackedSpeakerTask(merged, state))
        removeWakeupsForTask(taskUuid, root)
        // One receipt per task, batch and sorted speaker set.
        val receiptKey = "$OPERATION_SPEAKERS:$taskUuid:${embeddings.recognitionBatchId}:" +
            JSONArray(validSpeakers.map { it.speaker }.distinct().sorted())
        val receiptDone = root.getJSONObject(KEY_RECEIPTS).optBoolean(receiptKey)
        if (validSpeakers.isNotEmpty() && !receiptDone) {
            // The acknowledgement is written as pending in the same commit as the result, so if
            // the confirmation call below is lost, recovery still finds and resends it.
            root.getJSONObject(KEY_PENDING_ACKS).put(
                receiptKey,
                JSONObject().put("type", OPERATION_SPEAKERS).put("taskUuid", taskUuid)
                    .put("recognitionBatchId", embeddings.recognitionBatchId)
                    .put("speakers", JSONArray(validSpeakers.map { it.speaker })),
            )
        }
        try {
            matchingStore.commit(root)
        } catch (e: IOException) {
            notifyQueryCallbacks(taskUuid, null, storageError(e))
            return
        }
        // Confirmation is sent only after the commit succeeds; on a failed commit the method
        // returns early and neither acknowledges nor renames.
        if (validSpeakers.isNotEmpty() && !receiptDone) {
            confirmSpeakers(receiptKey, taskUuid, embeddings.recognitionBatchId, validSpeakers.map { it.speaker })
        }
        notifyQueryCallbacks(
            taskUuid,
            VoicePrintMatchResult(taskUuid, embeddings.recognitionBatchId, matches.associate { it.speaker to it.referenceKey }),
            null,
        )
        val recognitionBatchId = embeddings.recognitionBatchId
        // Re-read after the commit to see the entry built above; getJSONObject cannot miss here
        // because that entry was just written.
        val trackedState = matchingStore.snapshot().getJSONObject(KEY_TRACKED_TASKS).getJSONObject(taskUuid)
        // A batch whose renames already finished but whose confirmation did not succeed only
        // retries confirmation; otherwise renames start for matches not yet recorded in
        // renamedSpeakers.
        if (trackedState.optBoolean("recognitionPending")) {
            confirmAutomaticLabeling(taskUuid, recognitionBatchId)
        } else {
            val renamedSpeakers = trackedState.optJSONArray("renamedSpeakers")?.let { stringList(it) }.orEmpty()
            startAutomaticRenames(taskUuid, recognitionBatchId, matches.filter { it.speaker !in renamedSpeakers })
        }
    }

    // The paragraphs are loaded once for all matches; a load failure clears the pair so a later
    // result can start again.
    private fun startAutomaticRenames(taskUuid: String, recognitionBatchId: String, matches: List<VoicePrintResolvedMatch>) {
        val pendingKey = taskUuid to recognitionBatchId
        if (matches.isEmpty() || !startedRenames.add(pendingKey)) return
        loadAutomaticParagraphs(taskUuid, null, 0L, HashSet(), ArrayList(), object : QNCallback<List<MinutesParagraph>> {
            override fun onSuccess(value: List<MinutesParagraph>) {
                submitAutomaticRenames(taskUuid, recognitionBatchId, matches, value, 0, false)
            }

            override fun onException(error: QNError) {
                startedRenames.remove(pendingKey)
                QNTrace.w("Quabezo", TAG, "automatic rename paragraphs failed task=$taskUuid code=${error.code}")
            }
        })
    }

    // Pages through the transcript with the page's next cursor, collecting into one list. It stops
    // on the last page and fails on a missing or repeated cursor. The result is delivered on the
    // worker.
    internal fun loadAutomaticParagraphs(
        taskUuid: String,
        cursor: Long?,
        offset: Long,
        seenCursors: MutableSet<Long>,
        paragraphs: MutableList<MinutesParagraph>,
        callback: QNCallback<List<MinutesParagraph>>,
    ) {
        detailGateway.value.loadTranscript(
            taskUuid,
            cursor,
            offset,
            callback = LoadParagraphsCallback(this, paragraphs, callback, seenCursors, offset, taskUuid),
        )
    }

    // Sends the confirmation only for the batch still tracked, when the task is unrecognized, not
    // waiting for separation and marked recognitionPending. A rejected or failed call leaves
    // recognitionPending set, so the next result for that batch retries.
    private fun confirmAutomaticLabeling(taskUuid: String, recognitionBatchId: String) {
        val state = matchingStore.snapshot().getJSONObject(KEY_TRACKED_TASKS).optJSONObject(taskUuid) ?: return
        if (recognitionBatchId.isBlank() || state.optString("recognitionBatchId") != recognitionBatchId ||
            state.optBoolean("voicePrintRecognized") || state.optBoolean("awaitingSeparation")
        ) {
            return
        }
        if (!state.optBoolean("recognitionPending")) return
        val pendingKey = taskUuid to recognitionBatchId
        // Blocks a second call for the same task and batch while one is in flight; the pair is
        // cleared when the answer arrives.
        if (!confirmedRecognitions.add(pendingKey)) return
        QNTrace.i("Quabezo", TAG, "automatic labeling confirmation started task=$taskUuid batch=$recognitionBatchId")
        embeddingGateway.confirmRecognition(taskUuid, recognitionBatchId, object : QNCallback<Boolean> {
            override fun onSuccess(value: Boolean) {
                submit {
                    confirmedRecognitions.remove(pendingKey)
                    if (value) {
                        markVoicePrintRecognized(taskUuid, detailRecognized = false)
                    } else {
                        QNTrace.w("Quabezo", TAG, "automatic labeling confirmation rejected task=$taskUuid batch=$recognitionBatchId")
                    }
                }
            }

            override fun onException(error: QNError) {
                submit {
                    confirmedRecognitions.remove(pendingKey)
                    QNTrace.w("Quabezo", TAG, "automatic labeling confirmation failed task=$taskUuid code=${error.code}")
                }
            }
        })
    }

    // Untracked tasks are left alone and return null. Otherwise it clears the task's push wakeups
    // and recovery flag so recovery stops re-pulling it, and reports a commit failure as a
    // returned error rather than a throw.
    internal fun markVoicePrintRecognized(taskUuid: String, detailRecognized: Boolean): QNError? {
        val root = matchingStore.snapshot()
        val state = root.getJSONObject(KEY_TRACKED_TASKS).optJSONObject(taskUuid) ?: return null
        state.put("voicePrintRecognized", true)
        if (detailRecognized) state.put("detailVoicePrintRecognized", true)
        state.put("embeddingRecoveryPending", false)
        removeWakeupsForTask(taskUuid, root)
        return try {
            matchingStore.commit(root)
            null
        } catch (e: IOException) {
            storageError(e)
        }
    }

    // While a pull for the task is in flight, a new request only adds its callback and flags a
    // restart, so at most one pull per task is ever outstanding.
    internal fun querySpeakers(taskUuid: String, callback: QNCallback<VoicePrintMatchResult>?) {
        val queued = speakerQueries[taskUuid]
        if (queued != null) {
            if (callback != null) queued.add(callback)
            pendingSpeakerQueries.add(taskUuid)
            QNTrace.d("Quabezo", TAG, "speaker pull coalesced task=$taskUuid")
            return
        }
        val root = matchingStore.snapshot()
        val tasks = root.getJSONObject(KEY_TRACKED_TASKS)
        val state = tasks.optJSONObject(taskUuid) ?: JSONObject().also { tasks.put(taskUuid, it) }
        // Setting this flag before the network call means recovery after a restart re-pulls the
        // task if the answer is never processed.
        state.put("embeddingRecoveryPending", true)
        try {
            matchingStore.commit(root)
        } catch (e: IOException) {
            callback?.onException(storageError(e))
            return
        }
        // Registered only after the commit succeeds; a failed commit reports to this caller and
        // leaves no in-flight entry.
        speakerQueries[taskUuid] = ArrayList<QNCallback<VoicePrintMatchResult>>().apply { if (callback != null) add(callback) }
        QNTrace.d("Quabezo", TAG, "speaker pull started task=$taskUuid")
        embeddingGateway.querySpeakers(taskUuid, object : QNCallback<PortalSpeakerEmbeddings> {
            override fun onException(error: QNError) {
                submit { if (!resumeSpeakerQuery(taskUuid)) notifyQueryCallbacks(taskUuid, null, error) }
            }

            override fun onSuccess(value: PortalSpeakerEmbeddings) {
                submit { if (!resumeSpeakerQuery(taskUuid)) handleSpeakerResults(taskUuid, value) }
            }
        })
    }

    // A request counts as a voiceprint label only when needVoicePrintLabel is true and qwenExt is
    // present; anything else goes straight to the gateway with the caller's callback.
    override fun manualLabel(request: MinutesBatchUpdateParagraphNickNameRequestModel, callback: QNCallback<MinutesBatchUpdateParagraphNickNameResponseModel>) {
        val taskUuid = request.taskUuid.orEmpty()
        val person = request.qwenExt?.takeIf { request.needVoicePrintLabel == true }?.let {
            VoicePrintPerson(it.labeledUid, it.labeledNick, it.isCustom)
        }
        if (person == null) {
            detailGateway.value.batchUpdateParagraphNickName(request, callback)
            return
        }
        detailGateway.value.batchUpdateParagraphNickName(request, object : QNCallback<MinutesBatchUpdateParagraphNickNameResponseModel> {
            override fun onSuccess(value: MinutesBatchUpdateParagraphNickNameResponseModel) {
                submit {
                    QNTrace.d("Quabezo", TAG, "manual label completed task=$taskUuid")
                    callback.onSuccess(value)
                }
            }

            // Failures are passed on directly on the gateway's thread, while successes are
            // delivered from the worker.
            override fun onException(error: QNError) {
                callback.onException(error)
            }
        })
    }

    // Renames one match per call and recurses with the next index from the gateway callback, so
    // renames run strictly one after another. embeddingSideEffectsDisabled, once true, stays true
    // for the rest of the chain.
    internal fun submitAutomaticRenames(
        taskUuid: String,
        recognitionBatchId: String,
        resolvedMatches: List<VoicePrintResolvedMatch>,
        paragraphs: List<MinutesParagraph>,
        renameIndex: Int,
        embeddingSideEffectsDisabled: Boolean,
    ) {
        val pendingKey = taskUuid to recognitionBatchId
        val root = matchingStore.snapshot()
        val state = root.getJSONObject(KEY_TRACKED_TASKS).optJSONObject(taskUuid)
        // The chain stops as soon as the task is gone, has moved to another batch, is recognized
        // or is waiting for separation again.
        if (state == null || state.optString("recognitionBatchId") != recognitionBatchId ||
            state.optBoolean("voicePrintRecognized") || state.optBoolean("awaitingSeparation")
        ) {
            startedRenames.remove(pendingKey)
            return
        }
        if (renameIndex == resolvedMatches.size) {
            startedRenames.remove(pendingKey)
            // Recognition is confirmed only when every rename went through.
            if (!embeddingSideEffectsDisabled && state.getJSONArray("renamedSpeakers").length() > 0) {
                state.put("recognitionPending", true)
                try {
                    matchingStore.commit(root)
                } catch (e: IOException) {
                    // Called only for its log line; the chain ends without confirming.
                    storageError(e)
                    return
                }
                confirmAutomaticLabeling(taskUuid, recognitionBatchId)
            }
            return
        }
        val match = resolvedMatches[renameIndex]
        if (!voicePrintService.hasReference(match.referenceKey)) {
            submitAutomaticRenames(taskUuid, recognitionBatchId, resolvedMatches, paragraphs, renameIndex + 1, embeddingSideEffectsDisabled)
            return
        }
        val request = MinutesBatchUpdateParagraphNickNameRequestModel().apply {
            this.taskUuid = taskUuid
            paragraphIDList = paragraphs.mapNotNull { paragraph ->
                val item = paragraph.originModel ?: return@mapNotNull null
                // A paragraph is taken when its trimmed original speaker equals the matched
                // speaker and it has a uuid or a startTime to address it.
                if (item.originalSpeakerId?.trim() != match.speaker || item.uuid == null && item.startTime == null) return@mapNotNull null
                ParagraphID().apply {
                    paragraphId = item.uuid
                    startTime = item.startTime
                }
            }
            // Custom people are sent with a fixed uid instead of labeledUid.
            uid = if (match.isCustom) "-2" else match.labeledUid
            nickName = match.labeledNick
            globalChange = "true"
            needVoicePrintLabel = false
        }
        // With no paragraph for this speaker, nothing is sent and confirmation is disabled for the
        // batch.
        if (request.paragraphIDList.isEmpty()) {
            submitAutomaticRenames(taskUuid, recognitionBatchId, resolvedMatches, paragraphs, renameIndex + 1, embeddingSideEffectsDisabled = true)
            return
        }
        QNTrace.i("Quabezo", TAG, "automatic rename started task=$taskUuid speaker=${match.speaker}")
        detailGateway.value.batchUpdateParagraphNickName(
            request,
            object : QNCallback<MinutesBatchUpdateParagraphNickNameResponseModel> {
                override fun onSuccess(value: MinutesBatchUpdateParagraphNickNameResponseModel) {
                    submit {
                        // State is re-read because it may have changed while the rename was in
                        // flight; the next recursive call rechecks batch and flags.
                        val current = matchingStore.snapshot()
                        val currentState = current.getJSONObject(KEY_TRACKED_TASKS).optJSONObject(taskUuid)
                        if (currentState == null) {
                            startedRenames.remove(pendingKey)
                            return@submit
                        }
                        val renamed = currentState.optJSONArray("renamedSpeakers")
                            ?: JSONArray().also { currentState.put("renamedSpeakers", it) }
                        // Recording the speaker lets a later result for this task skip it when
                        // renames are restarted.
                        renamed.put(match.speaker)
                        try {
                            matchingStore.commit(current)
                        } catch (e: IOException) {
                            storageError(e)
                            startedRenames.remove(pendingKey)
                            return@submit
                        }
                        submitAutomaticRenames(taskUuid, recognitionBatchId, resolvedMatches, paragraphs, renameIndex + 1, embeddingSideEffectsDisabled)
                    }
                }

                // One failed speaker does not stop the chain; the remaining matches are still
                // tried, but confirmation is disabled.
                override fun onException(error: QNError) {
                    submit {
                        QNTrace.w("Quabezo", TAG, "automatic rename failed task=$taskUuid speaker=${match.speaker} code=${error.code}")
                        submitAutomaticRenames(taskUuid, recognitionBatchId, resolvedMatches, paragraphs, renameIndex + 1, embeddingSideEffectsDisabled = true)
                    }
                }
            },
        )
    }

    // Removing the entry ends the in-flight pull, so the next querySpeakers starts a fresh one.
    // With neither a value nor an error, callers get a generic local error.
    internal fun notifyQueryCallbacks(taskUuid: String, value: VoicePrintMatchResult?, error: QNError?) {
        if (error != null) {
            QNTrace.w("Quabezo", TAG, "automatic labeling failed task=$taskUuid code=${error.code}")
        } else {
            QNTrace.d("Quabezo", TAG, "automatic labeling plan ready task=$taskUuid")
        }
        speakerQueries.remove(taskUuid).orEmpty().forEach { callback ->
            if (value != null) callback.onSuccess(value) else callback.onException(error ?: localError("speaker query failed"))
        }
    }

    // Edits the given root only; the caller must commit it.
    private fun removeWakeupsForTask(taskUuid: String, root: JSONObject) {
        val wakeups = root.getJSONObject(KEY_RECOVERY_WAKEUPS)
        ArrayList<String>(wakeups.length()).apply { wakeups.keys().forEach { add(it) } }
            .filter { key -> wakeups.optJSONObject(key)?.optString("taskUuid") == taskUuid }
            .forEach { key -> wakeups.remove(key) }
    }

    // Returns the parsed model itself, or null for blank text, malformed JSON, a missing batch,
    // speaker, version or dimension, a null vector or element, or a vector that fails
    // isUsableEmbeddingVector. The embedding is built only to run that last check.
    private fun parsePushModel(json: String?): SpeakerEmbeddingPushModel? {
        if (json == null || json.isBlank()) return null
        val model = try {
            JSON.parseObject(json, SpeakerEmbeddingPushModel::class.java) ?: return null
        } catch (e: JSONException) {
            return null
        }
        if (model.recognitionBatchId.isNullOrBlank() || model.speaker.isNullOrBlank() ||
            model.version.isNullOrBlank() || model.dimension == null
        ) {
            return null
        }
        val vector = model.vector ?: return null
        if (vector.any { it == null }) return null
        val embedding = PortalSpeakerEmbedding(
            model.speaker ?: "",
            model.version ?: "",
            model.dimension ?: 0,
            model.vector.orEmpty().filterNotNull(),
            model.expiresAtMs ?: 0L,
        )
        return model.takeIf {
            embedding.speaker.isNotBlank() && embedding.version.isNotBlank() &&
                isUsableEmbeddingVector(embedding.dimension, embedding.vector)
        }
    }

    // Entries that read as blank are dropped, so the result can be shorter than the array.
    internal fun stringList(array: JSONArray): List<String> =
        (0 until array.length()).mapNotNull { index -> array.optString(index).takeIf { it.isNotBlank() } }

    internal fun localError(message: String): QNError {
        QNTrace.w("Quabezo", TAG, message)
        return QNError(ERROR_LOCAL, message)
    }

    // Only the exception's class name is logged; its message goes into the returned error.
    internal fun storageError(error: IOException): QNError {
        QNTrace.e("Quabezo", TAG, "state persistence failed type=${error::class.java.simpleName}")
        return QNError(ERROR_STORAGE, error.message.orEmpty())
    }

    // Unsubscribes first so no new recovery or push work is queued, then interrupts the worker and
    // discards queued tasks.
    override fun close() {
        referencesSavedSubscription.unsubscribe()
        pushSubscription.unsubscribe()
        executor.shutdownNow()
        QNTrace.i("Quabezo", TAG, "close completed")
    }

    // Queued like every other task, so it runs after work already submitted.
    override fun recover() = submit { recoverOnWorker() }

    // All state changes run on the single worker thread.
    internal fun submit(value: () -> Unit) = executor.execute { value() }

    private companion object {
        private const val TAG = "MinutesSpeakerLabel"
        private const val ERROR_LOCAL = "-3"
        private const val ERROR_STORAGE = "-6"
        /**
         * Maps task uuid to that task's state flags, batch id and renamed speakers.
         */
        private const val KEY_TRACKED_TASKS = "trackedTasks"
        /**
         * Maps the task, batch and speaker key to a stored push event awaiting the next pull.
         */
        private const val KEY_RECOVERY_WAKEUPS = "recoveryWakeups"
        /**
         * Speaker acknowledgements committed but not yet confirmed by the gateway, keyed by
         * receipt key.
         */
        private const val KEY_PENDING_ACKS = "pendingAcks"
        /**
         * Receipt keys whose acknowledgement succeeded, so the same speaker set is not queued
         * again.
         */
        private const val KEY_RECEIPTS = "receipts"
        private const val SEPARATE_SUCCESS = 3
        private const val OPERATION_SPEAKERS = "SPEAKERS"
        private const val EVENT_SPEAKER = "minutes_speaker_embedding_extracted"
        private val KNOWN_EVENTS = setOf(EVENT_SPEAKER)
    }
}
