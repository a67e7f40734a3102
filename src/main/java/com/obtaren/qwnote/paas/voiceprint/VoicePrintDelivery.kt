/*
 * Receives speaker voiceprint embeddings for one account, from pushed events and from pulled query
 * results, and saves their vectors with voicePrintService. It also keeps a JSON matching state of
 * labeled references and a store of which minutes used each reference. Most work goes through
 * submitTask onto one worker thread and also runs under a lock on voicePrintService, so pushes,
 * gateway callbacks, label edits and forgetDeletedReferences never interleave their
 * read-modify-commit of the matching state. Each accepted embedding is validated, saved as a
 * vector, recorded as a reference with a stable numeric record ID, and then confirmed to the
 * gateway, with inFlightKeys stopping a second confirmation until the first reply arrives. Every
 * label read first passes through loadMigratedState, which upgrades older state layouts.
 */
package com.obtaren.qwnote.paas.voiceprint

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.voiceprint.idl.SelfVoicePrintClearedModel
import com.obtaren.qwnote.paas.voiceprint.idl.SelfVoicePrintEmbedding
import com.obtaren.qwnote.paas.voiceprint.idl.SelfVoicePrintItemModel
import com.obtaren.qwnote.paas.voiceprint.idl.VoicePrintLabelEmbedding
import com.obtaren.qwnote.paas.voiceprint.idl.VoicePrintLabelItemModel
import com.obtaren.qwnote.paas.voiceprint.idl.toEmbedding
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Creates three stores in stateFile's directory and one daemon worker thread named after
 * accountId; close stops that thread and closes the usage store.
 */
internal class VoicePrintDelivery(
    private val accountId: String,
    stateFile: File,
    private val embeddingGateway: VoicePrintEmbeddingGateway,
    private val voicePrintService: VoicePrintServiceImpl,
    private val profileProvider: () -> VoicePrintAccountProfile?,
    private val onReferencesSaved: () -> Unit
) {
    /**
     * Self enrollment progress (voicePrintId, pending, saved) lives in its own file beside
     * stateFile, apart from the matching state.
     */
    private val selfStore = SelfVoicePrintStore(File(stateFile.parentFile, "self-voiceprint.json"))
    /**
     * The matching state: a references object keyed by LABEL: or ENROLL: keys, plus top-level
     * counters such as nextLabelId and schemaVersion.
     */
    private val matchingStore = VoicePrintMatchingStore(stateFile, true)
    /**
     * Links minutes to label reference keys, or to a pending identity when no matching label
     * exists yet.
     */
    private val usageStore = VoicePrintUsageStore(File(stateFile.parentFile, "usage.db"))
    /**
     * Confirmation keys with a gateway call still awaiting its reply. Every add and remove runs
     * inside a task on the worker thread, so a plain HashSet is enough.
     */
    private val inFlightKeys = HashSet<String>()
    /**
     * One thread and an unbounded FIFO queue run tasks one at a time, in submission order.
     * DiscardPolicy silently drops any task submitted after shutdown.
     */
    private val executor = ThreadPoolExecutor(
        1,
        1,
        0,
        TimeUnit.MILLISECONDS,
        LinkedBlockingQueue(),
        ThreadFactory { runnable ->
            Thread(runnable, "voiceprint-$accountId").apply { isDaemon = true }
        },
        ThreadPoolExecutor.DiscardPolicy()
    )
    /**
     * voicePrintId of the self query now waiting on the gateway, or null. A result whose id no
     * longer matches this value is ignored.
     */
    private var pendingQueryId: String? = null
    /**
     * Set when querySelfVoicePrint is asked for the same id while that query is running, so
     * exactly one more query runs after it ends.
     */
    private var queryDeferred = false

    /**
     * Dispatches a pushed event by name on the worker thread and reports to callback: success when
     * the payload is accepted, a local error when it is unsupported or invalid, and a storage
     * error on IOException.
     */
    fun receiveEmbedding(event: VoicePrintEmbeddingEvent, callback: QNCallback<Unit>) {
        if (executor.isShutdown) {
            callback.onException(localError("voiceprint service is unavailable"))
            return
        }
        submitTask {
            try {
                val accepted = when (event.eventName) {
                    VOICE_PRINT_EVENT_LABEL ->
                        receiveLabelVoicePrint(event.data.orEmpty())
                    VOICE_PRINT_EVENT_SELF_VOICE_PRINT ->
                        receiveSelfVoicePrint(event.data.orEmpty())
                    VOICE_PRINT_EVENT_SELF_VOICE_PRINT_CLEARED ->
                        receiveSelfVoicePrintCleared(event.data.orEmpty())
                    else -> {
                        // The else arm yields no Boolean, so it reports and leaves the task here
                        // instead of reaching the accepted check.
                        callback.onException(localError("unsupported voiceprint event"))
                        return@submitTask
                    }
                }
                if (accepted) {
                    callback.onSuccess(Unit)
                } else {
                    QNTrace.w("Quabezo", TAG,
                        "voiceprint push validation failed event=${event.eventName}")
                    callback.onException(localError("invalid voiceprint push"))
                }
            } catch (exception: JSONException) {
                QNTrace.w("Quabezo", TAG,
                    "voiceprint push JSON parsing failed event=${event.eventName}")
                callback.onException(localError("invalid voiceprint push"))
            } catch (exception: IOException) {
                QNTrace.e("Quabezo", TAG,
                    "voiceprint push processing failed event=${event.eventName} " +
                        "type=${exception::class.java.simpleName}")
                callback.onException(storageError(exception))
            }
        }
    }

    /**
     * Starts a label pull from the worker thread; the results come back through queryLabels.
     */
    fun downloadLabelVoicePrints() {
        submitTask { queryLabels() }
    }

    /**
     * The check runs on the caller's thread. It queries only when selfStore still holds this
     * voicePrintId as pending, so after completeSelfVoicePrint clears pending, later calls do
     * nothing.
     */
    fun querySelfVoicePrint(voicePrintId: String) {
        val pending = selfStore.snapshot()
        if (pending.optString("voicePrintId") != voicePrintId ||
            !pending.optBoolean("pending")
        ) {
            return
        }
        // A second request for the id already in flight is not sent. It is remembered and replayed
        // by resumeSelfVoicePrintQuery once the current reply is handled.
        if (pendingQueryId == voicePrintId) {
            QNTrace.d("Quabezo", TAG,
                "selfVoicePrint pull deferred: query in progress")
            queryDeferred = true
            return
        }
        QNTrace.d("Quabezo", TAG, "selfVoicePrint pull started")
        pendingQueryId = voicePrintId
        queryDeferred = false
        // The gateway replies on its own thread; both callbacks move the work back onto the worker
        // thread before touching any state.
        embeddingGateway.querySelfVoicePrint(
            voicePrintId,
            object : QNCallback<List<SelfVoicePrintEmbedding>> {
                override fun onSuccess(embeddings: List<SelfVoicePrintEmbedding>) {
                    QNTrace.d("Quabezo", TAG,
                        "selfVoicePrint pull succeeded count=${embeddings.size}")
                    submitTask {
                        // If pendingQueryId no longer matches, a newer query took over and this
                        // reply is stale, so nothing is saved.
                        if (pendingQueryId != voicePrintId) {
                            QNTrace.d("Quabezo", TAG,
                                "selfVoicePrint result ignored: query replaced")
                            return@submitTask
                        }
                        pendingQueryId = null
                        saveSelfEmbeddings(voicePrintId, embeddings)
                        // Runs after the save so a deferred request queries again with the store
                        // already updated.
                        resumeSelfVoicePrintQuery(voicePrintId)
                    }
                }

                override fun onException(error: QNError) {
                    QNTrace.w("Quabezo", TAG,
                        "selfVoicePrint pull failed code=${error.code}")
                    submitTask {
                        // On failure only the query's own bookkeeping is cleared; a deferred
                        // request still gets its retry.
                        if (pendingQueryId == voicePrintId) {
                            pendingQueryId = null
                            resumeSelfVoicePrintQuery(voicePrintId)
                        }
                    }
                }
            }
        )
    }

    /**
     * Reports the active label for the same person, or null when there is none. A blank nickname
     * is raised as an IOException, which deliverWithStorageError turns into a storage error.
     */
    fun checkDuplicateLabel(
        labeledUid: Long?,
        nickname: String,
        callback: QNCallback<VoicePrintLabel?>
    ) {
        val task = {
            if (nickname.isBlank()) {
                throw IOException("Invalid label person")
            }
            activeLabels().firstOrNull { label ->
                samePerson(label, labeledUid, nickname)
            }
        }
        // Checked before submitting because a task submitted after shutdown is discarded, and its
        // callback would never be called.
        if (executor.isShutdown) {
            callback.onException(QNError(ERROR_LOCAL, "voiceprint service is unavailable"))
        } else {
            submitTask(deliverWithStorageError(callback, task))
        }
    }

    /**
     * Renames a label record, merging it into another record when one already holds the same
     * person. Example: editing record 3 to the custom nickname of record 5 rewrites the references
     * of both records to recordId 5 and returns merged=true.
     */
    fun updateLabel(
        recordId: Long,
        labeledUid: Long?,
        nickname: String,
        callback: QNCallback<VoicePrintLabelUpdate>
    ) {
        val task = {
            if (nickname.isBlank()) {
                throw IOException("Invalid label person")
            }
            val labels = activeLabels()
            if (labels.none { it.recordId == recordId }) {
                throw IOException("Local label record not found")
            }
            val mergeTo = labels.firstOrNull { label ->
                label.recordId != recordId && samePerson(label, labeledUid, nickname)
            }
            val targetRecordId = mergeTo?.recordId ?: recordId
            val state = loadMigratedState()
            val references = state.getJSONObject(KEY_REFERENCES)
            references.keyList().filter { it.startsWith("LABEL:") }.forEach { key ->
                val reference = references.getJSONObject(key)
                // Only references of the edited record or of the merge target are rewritten; with
                // no merge target both ids equal recordId.
                val referenceRecordId = reference.optLong("recordId")
                if (referenceRecordId != recordId && referenceRecordId != targetRecordId) return@forEach
                // locallyEdited makes saveLabelEmbeddings keep these person fields when the server
                // later sends the same label again.
                reference.put("recordId", targetRecordId)
                    .put("labeledUid", labeledUid ?: JSONObject.NULL)
                    .put("labeledNick", nickname)
                    .put("isCustom", labeledUid == null)
                    .put("locallyEdited", true)
            }
            matchingStore.commit(state)
            VoicePrintLabelUpdate(merged = mergeTo != null)
        }
        if (executor.isShutdown) {
            callback.onException(QNError(ERROR_LOCAL, "voiceprint service is unavailable"))
        } else {
            submitTask(deliverWithStorageError(callback, task))
        }
    }

    /**
     * Reads the snapshot directly on the caller's thread and returns null for an unknown key.
     */
    fun getPerson(key: String): VoicePrintPerson? {
        val reference = matchingStore.snapshot().getJSONObject(KEY_REFERENCES)
            .optJSONObject(key) ?: return null
        // For the account's own enrollment the nickname comes from the current profile, not from
        // the stored reference, which never holds labeledNick.
        val isSelf = key == selfReferenceKey()
        val selfNickname = if (isSelf) profileProvider()?.nickname else null
        val fallbackNickname = if (reference.isNull("labeledNick")) {
            null
        } else {
            reference.optString("labeledNick")
        }
        val nickname = if (isSelf) selfNickname else fallbackNickname
        // isNull keeps a stored JSON null as Kotlin null instead of letting optString turn it into
        // text.
        val uid = if (reference.isNull("labeledUid")) null else reference.optString("labeledUid")
        return VoicePrintPerson(
            uid = uid,
            nickname = nickname,
            isCustom = reference.optBoolean("isCustom")
        )
    }

    /**
     * Collects every LABEL reference that shares the record ID and asks voicePrintService to
     * delete them all, since a merged record can own several keys.
     */
    fun deleteLabel(recordId: Long, callback: QNCallback<Unit>) {
        val task = {
            val references = loadMigratedState().getJSONObject(KEY_REFERENCES)
            val keys = references.keyList().filter { key ->
                key.startsWith("LABEL:") &&
                    references.getJSONObject(key).optLong("recordId") == recordId
            }.toSet()
            if (recordId <= 0L || keys.isEmpty()) {
                throw IOException("Local label record not found")
            }
            voicePrintService.deleteLabelReferences(keys)
            Unit
        }
        if (executor.isShutdown) {
            callback.onException(QNError(ERROR_LOCAL, "voiceprint service is unavailable"))
        } else {
            submitTask(deliverWithStorageError(callback, task))
        }
    }

    /**
     * Pages through active labels ordered by recordId. Example with 25 labels and pageSize 10:
     * page 2 has start 10, holds 10 items and reports more pages (20 < 25); page 3 holds 5 items
     * and reports none; page 4 has start 30 and is empty.
     */
    fun getLabels(
        pageNo: Int,
        pageSize: Int,
        callback: QNCallback<VoicePrintLabelPage>
    ) {
        val task = {
            if (pageNo <= 0 || pageSize <= 0) {
                throw IOException("Invalid label pagination")
            }
            val labels = activeLabels().sortedBy { it.recordId }
            val start = (pageNo.toLong() - 1L) * pageSize.toLong()
            val pageLabels = if (start >= labels.size.toLong()) {
                emptyList()
            } else {
                labels.drop(start.toInt()).take(pageSize)
            }
            VoicePrintLabelPage(labels.size, start + pageLabels.size < labels.size, pageLabels)
        }
        if (executor.isShutdown) {
            callback.onException(QNError(ERROR_LOCAL, "voiceprint service is unavailable"))
        } else {
            submitTask(deliverWithStorageError(callback, task))
        }
    }

    /**
     * Reads selfStore on the worker thread and resumes the self query when an enrollment is still
     * pending.
     */
    fun downloadSelfVoicePrint() {
        submitTask {
            val pending = selfStore.snapshot()
            QNTrace.d("Quabezo", TAG,
                "selfVoicePrint download pending=${pending.optBoolean("pending")}")
            if (pending.optBoolean("pending")) {
                querySelfVoicePrint(pending.getString("voicePrintId"))
            }
        }
    }

    fun clearSelfVoicePrint() {
        selfStore.clear()
    }

    /**
     * Usage is recorded only for a LABEL key that both voicePrintService and the matching state
     * still hold.
     */
    fun recordReferenceUsage(key: String, minutesUuid: String) {
        submitTask {
            if (minutesUuid.isNotBlank() && key.startsWith("LABEL:") &&
                voicePrintService.hasReference(key) && loadMigratedState()
                    .getJSONObject(KEY_REFERENCES).has(key)
            ) {
                usageStore.record(key, minutesUuid)
            }
        }
    }

    /**
     * Finds a saved label whose identity matches the person's, using the same UID: or CUSTOM:
     * format as usageIdentity.
     */
    fun recordLabelUsage(person: VoicePrintPerson, minutesUuid: String) {
        submitTask {
            if (minutesUuid.isNotBlank()) {
                val identity = usageIdentity(person.uid, person.nickname, person.isCustom)
                    ?: return@submitTask
                val references = loadMigratedState().getJSONObject(KEY_REFERENCES)
                val labelKey = references.keyList().firstOrNull { key ->
                    key.startsWith("LABEL:") && voicePrintService.hasReference(key) &&
                        usageIdentity(references.getJSONObject(key)) == identity
                }
                // With no matching label yet, usage is kept under a pending owner for the
                // identity; saveLabelEmbeddings calls attachPending with that identity and the new
                // key once such a label is saved.
                usageStore.record(labelKey ?: VoicePrintUsageStore.pendingOwner(identity), minutesUuid)
            }
        }
    }

    /**
     * Can run on any thread: it takes the same voicePrintService lock as the worker tasks, so it
     * never overlaps one of them.
     */
    fun forgetDeletedReferences(clearPendingCounts: Boolean = false) {
        synchronized(voicePrintService) {
            val state = loadMigratedState()
            val references = state.getJSONObject(KEY_REFERENCES)
            // A reference counts as deleted once voicePrintService can no longer receive its key,
            // which covers both LABEL and ENROLL keys.
            val deleted = references.keyList().filterNot(voicePrintService::canReceive)
            val pendingIdentities = deleted.mapNotNull {
                usageIdentity(references.getJSONObject(it))
            }
            // Usage rows go with the deleted keys and their identities; every row is cleared when
            // clearPendingCounts is true.
            usageStore.delete(
                keys = deleted,
                identities = pendingIdentities,
                all = clearPendingCounts
            )
            deleted.forEach { key ->
                references.remove(key)
            }
            // Comparing serialized text skips a commit when nothing was removed and no migration
            // changed the state.
            if (state.toString() != matchingStore.snapshot().toString()) {
                matchingStore.commit(state)
            }
        }
    }

    /**
     * shutdownNow drops queued tasks, and runSerialized skips any task that starts after shutdown,
     * so no task touches the usage store once it is closed.
     */
    fun close() {
        executor.shutdownNow()
        usageStore.close()
    }

    /**
     * The account's own reference key. Only one ENROLL: reference is ever kept, and it is keyed by
     * account, not by request.
     */
    private fun selfReferenceKey(): String {
        return "ENROLL:$accountId"
    }

    private fun localError(message: String): QNError {
        return QNError(ERROR_LOCAL, message)
    }

    private fun storageError(exception: IOException): QNError {
        return QNError(ERROR_STORAGE, exception.message.orEmpty())
    }

    // Runs the task and reports its result, or a storage error, to the callback.
    private fun <T> deliverWithStorageError(callback: QNCallback<T>, task: () -> T): () -> Unit = {
        try {
            callback.onSuccess(task())
        } catch (exception: IOException) {
            callback.onException(storageError(exception))
        }
    }

    /**
     * Takes the first embedding that answers this request with a READY ENROLL vector, saves it
     * once, and then asks the gateway to confirm receipt.
     */
    private fun saveSelfEmbeddings(
        voicePrintId: String,
        embeddings: List<SelfVoicePrintEmbedding>
    ) {
        val embedding = embeddings.firstOrNull { embedding ->
            embedding.requestId == voicePrintId &&
                embedding.operation == OPERATION_SELF_VOICE_PRINT &&
                embedding.status == STATUS_READY &&
                embedding.version.isNotBlank() &&
                isUsableEmbeddingVector(embedding.dimension, embedding.vector)
        }
        if (embedding == null) {
            QNTrace.d("Quabezo", TAG,
                "selfVoicePrint result skipped: no matching valid READY vector count=${embeddings.size}")
            return
        }
        // Runs inside selfStore.update for this voicePrintId, so the saved flag is written
        // together with the outcome.
        selfStore.update(voicePrintId) { pending ->
            val reference = createSelfVoicePrintReference()
            val referenceKey = selfReferenceKey()
            // A repeat delivery that matches what is already stored skips the vector save and the
            // notification, but still goes on to confirm.
            if (pending.optBoolean("saved") && isReferenceSaved(
                    key = referenceKey,
                    reference = reference,
                    version = embedding.version,
                    dimension = embedding.dimension,
                    vector = embedding.vector
                )
            ) {
                QNTrace.d("Quabezo", TAG,
                    "selfVoicePrint already saved; confirmation pending")
            } else {
                voicePrintService.saveSelfVoicePrint(
                    VoicePrintVector(
                        key = referenceKey,
                        version = embedding.version,
                        dimension = embedding.dimension,
                        vector = embedding.vector
                    )
                )
                // Any older ENROLL: entries are dropped so that only the current account's
                // reference stays.
                val state = matchingStore.snapshot()
                val references = state.getJSONObject(KEY_REFERENCES)
                references.keyList().filter {
                    it.startsWith("ENROLL:")
                }.forEach { key ->
                    references.remove(key)
                }
                references.put(selfReferenceKey(), reference)
                matchingStore.commit(state)
                QNTrace.i("Quabezo", TAG,
                    "selfVoicePrint persisted; confirmation pending")
                // Called only after the commit, so listeners see the new reference on disk.
                onReferencesSaved.invoke()
            }
            pending.put("saved", true)
        }
        val pending = selfStore.snapshot()
        // Confirmation needs the stored request to still be this id, pending and saved; a cleared
        // or replaced request does not confirm.
        if (pending.optString("voicePrintId") == voicePrintId &&
            pending.optBoolean("pending") && pending.optBoolean("saved")
        ) {
            // Keyed by request id, not account, so each enrollment request is confirmed
            // separately.
            val confirmationKey = "ENROLL:$voicePrintId"
            // add returns false while an earlier confirmation for this key is still waiting, so
            // the gateway is asked only once at a time.
            if (inFlightKeys.add(confirmationKey)) {
                QNTrace.d("Quabezo", TAG,
                    "selfVoicePrint confirmation started")
                embeddingGateway.confirmSelfVoicePrint(voicePrintId, object : QNCallback<Boolean> {
                    override fun onSuccess(confirmed: Boolean) {
                        submitTask {
                            inFlightKeys.remove(confirmationKey)
                            if (confirmed) {
                                QNTrace.i("Quabezo", TAG,
                                    "selfVoicePrint receipt confirmed")
                                // Clearing pending ends the flow: querySelfVoicePrint and
                                // downloadSelfVoicePrint stop querying this request.
                                completeSelfVoicePrint(voicePrintId)
                            } else {
                                QNTrace.w("Quabezo", TAG,
                                    "selfVoicePrint confirmation not accepted; will retry after next pull")
                            }
                        }
                    }

                    override fun onException(error: QNError) {
                        QNTrace.w("Quabezo", TAG,
                            "selfVoicePrint confirmation failed code=${error.code}" +
                                "; will retry after next pull")
                        // Removing the key lets the next pull or push start a new confirmation.
                        submitTask { inFlightKeys.remove(confirmationKey) }
                    }
                })
            }
        }
    }

    /**
     * Marks the request as no longer pending. A storage failure is only logged, so the request
     * stays pending and is confirmed again after a later pull.
     */
    private fun completeSelfVoicePrint(voicePrintId: String) {
        try {
            selfStore.update(voicePrintId) { it.put("pending", false) }
        } catch (exception: IOException) {
            QNTrace.e("Quabezo", TAG,
                "selfVoicePrint confirmation persistence failed type=" +
                    exception::class.java.simpleName)
        }
    }

    /**
     * The self reference records the account id as a non-custom uid and has no labeledNick.
     */
    private fun createSelfVoicePrintReference(): JSONObject {
        return JSONObject()
            .put("labeledUid", accountId)
            .put("isCustom", false)
    }

    /**
     * Replays a deferred query at most once per completed query; the flag is cleared before the
     * call so the replay can set it again.
     */
    private fun resumeSelfVoicePrintQuery(voicePrintId: String) {
        if (!queryDeferred) return
        queryDeferred = false
        querySelfVoicePrint(voicePrintId)
    }

    /**
     * A push is accepted only when it is a non-expired ENROLL embedding with a request id, a
     * version and a usable vector. Returning false makes receiveEmbedding report an invalid push.
     */
    private fun receiveSelfVoicePrint(json: String): Boolean {
        val payload = JSON.parseObject(json, SelfVoicePrintItemModel::class.java)
        val embedding = payload?.toEmbedding(STATUS_READY)
        if (embedding == null ||
            embedding.requestId.isBlank() ||
            embedding.operation != OPERATION_SELF_VOICE_PRINT ||
            embedding.version.isBlank() ||
            !isUsableEmbeddingVector(embedding.dimension, embedding.vector) ||
            embedding.expiresAtMs <= System.currentTimeMillis()
        ) {
            return false
        }
        // Registered first because saveSelfEmbeddings confirms only when the stored voicePrintId
        // equals this request id and is still pending.
        selfStore.accept(embedding.requestId)
        saveSelfEmbeddings(embedding.requestId, listOf(embedding))
        QNTrace.i("Quabezo", TAG, "selfVoicePrint push saved")
        return true
    }

    /**
     * Any non-null list without blank ids is accepted, including an empty one, and it always
     * removes this account's enrollment vector.
     */
    private fun receiveSelfVoicePrintCleared(json: String): Boolean {
        val payload = JSON.parseObject(json, SelfVoicePrintClearedModel::class.java)
        val requestIds = payload?.requestIds
        if (requestIds == null || requestIds.any { it.isNullOrBlank() }) {
            return false
        }
        voicePrintService.delete("ENROLL:$accountId")
        QNTrace.i("Quabezo", TAG,
            "selfVoicePrint clear push applied requestCount=${requestIds.size}")
        return true
    }

    /**
     * A push must be a non-expired LABEL embedding with a label key, a request id, a version and a
     * usable vector.
     */
    private fun receiveLabelVoicePrint(json: String): Boolean {
        val payload = JSON.parseObject(json, VoicePrintLabelItemModel::class.java)
        val embedding = payload?.toEmbedding(STATUS_READY)
        if (payload?.operation != "LABEL" ||
            embedding == null ||
            embedding.labelKey.isBlank() || embedding.requestId.isBlank() ||
            embedding.version.isBlank() ||
            !isUsableEmbeddingVector(embedding.dimension, embedding.vector) ||
            embedding.expiresAtMs <= System.currentTimeMillis()
        ) {
            return false
        }
        // A push for a deleted reference still returns true, so the sender is told it was handled,
        // but nothing is stored or confirmed.
        if (!voicePrintService.canReceive("LABEL:${embedding.labelKey}")) {
            QNTrace.d("Quabezo", TAG,
                "label push ignored: reference deleted")
            return true
        }
        saveLabelEmbeddings(listOf(embedding))
        QNTrace.i("Quabezo", TAG, "label push saved")
        return true
    }

    /**
     * Runs on the worker thread; the gateway reply is moved back onto it before saving, and a
     * failed pull is only logged, with no retry here.
     */
    private fun queryLabels() {
        QNTrace.d("Quabezo", TAG, "label pull started")
        embeddingGateway.queryLabels(object : QNCallback<List<VoicePrintLabelEmbedding>> {
            override fun onSuccess(embeddings: List<VoicePrintLabelEmbedding>) {
                QNTrace.d("Quabezo", TAG,
                    "label pull succeeded count=${embeddings.size}")
                submitTask { saveLabelEmbeddings(embeddings) }
            }

            override fun onException(error: QNError) {
                QNTrace.w("Quabezo", TAG,
                    "label pull failed code=${error.code}")
            }
        })
    }

    /**
     * Splits the ready embeddings into those already stored, which only need confirming, and those
     * that must be saved first.
     */
    private fun saveLabelEmbeddings(embeddings: List<VoicePrintLabelEmbedding>) {
        val readyEmbeddings = selectReadyLabels(embeddings)
        val acknowledgments = mutableListOf<VoicePrintLabelEmbedding>()
        val embeddingsToSave = mutableListOf<VoicePrintLabelEmbedding>()
        readyEmbeddings.forEach { embedding ->
            val key = "LABEL:${embedding.labelKey}"
            val reference = JSONObject()
                .put("labeledUid", embedding.labeledUid ?: JSONObject.NULL)
                .put("labeledNick", embedding.labeledNick ?: JSONObject.NULL)
                .put("isCustom", embedding.isCustom)
            // A locally edited label whose person fields differ from the server's fails this check
            // and is saved again below, where its edited fields are kept.
            if (isReferenceSaved(
                    key = key,
                    reference = reference,
                    version = embedding.version,
                    dimension = embedding.dimension,
                    vector = embedding.vector
                )
            ) {
                acknowledgments.add(embedding)
            } else {
                embeddingsToSave.add(embedding)
            }
        }
        QNTrace.d("Quabezo", TAG,
            "label results selected total=${embeddings.size} ready=${readyEmbeddings.size} " +
                "alreadySaved=${acknowledgments.size} toSave=${embeddingsToSave.size}")
        acknowledgments.forEach { embedding ->
            val labelKey = embedding.labelKey
            val requestId = embedding.requestId
            val confirmationKey = "LABEL:$labelKey:$requestId"
            // Skips keys whose earlier confirmation is still waiting for a reply.
            if (!inFlightKeys.add(confirmationKey)) return@forEach
            QNTrace.d("Quabezo", TAG, "label confirmation started")
            embeddingGateway.confirmLabel(labelKey, requestId, object : QNCallback<Boolean> {
                override fun onSuccess(confirmed: Boolean) {
                    submitTask {
                        inFlightKeys.remove(confirmationKey)
                        if (confirmed) {
                            QNTrace.i("Quabezo", TAG,
                                "label receipt confirmed")
                        } else {
                            QNTrace.w("Quabezo", TAG,
                                "label confirmation not accepted; will retry after next pull")
                        }
                    }
                }

                override fun onException(error: QNError) {
                    QNTrace.w("Quabezo", TAG,
                        "label confirmation failed code=${error.code}" +
                            "; will retry after next pull")
                    submitTask { inFlightKeys.remove(confirmationKey) }
                }
            })
        }
        // Loaded before the early return, so a pending migration is applied even when every
        // embedding was already stored.
        val state = loadMigratedState()
        if (embeddingsToSave.isEmpty()) return
        // saveReceived returns the keys it accepted; only those get references and confirmations.
        val accepted = voicePrintService.saveReceived(
            embeddingsToSave.map { embedding ->
                VoicePrintVector(
                    key = "LABEL:${embedding.labelKey}",
                    version = embedding.version,
                    dimension = embedding.dimension,
                    vector = embedding.vector
                )
            }
        )
        val embeddingsToConfirm = embeddingsToSave.filter { embedding ->
            "LABEL:${embedding.labelKey}" in accepted
        }
        if (embeddingsToConfirm.isEmpty()) {
            QNTrace.d("Quabezo", TAG,
                "label persistence skipped: no references accepted count=${embeddingsToSave.size}")
            return
        }
        val references = state.getJSONObject(KEY_REFERENCES)
        embeddingsToConfirm.forEach { embedding ->
            val referenceKey = "LABEL:${embedding.labelKey}"
            val existing = references.optJSONObject(referenceKey)
            // A locally edited reference keeps its own person fields; otherwise the server's
            // fields replace the stored ones.
            val reference = if (existing?.optBoolean("locallyEdited") == true) {
                existing
            } else {
                JSONObject()
                    .put("labeledUid", embedding.labeledUid ?: JSONObject.NULL)
                    .put("labeledNick", embedding.labeledNick ?: JSONObject.NULL)
                    .put("isCustom", embedding.isCustom)
            }
            // An existing reference keeps its record ID. A new one takes nextLabelId: with
            // nextLabelId 7, two new labels get 7 and 8 and the counter becomes 9.
            val recordId = if (existing != null) {
                existing.optLong("recordId")
            } else {
                val nextLabelRecordId = state.optLong("nextLabelId", 1L)
                // Record IDs must stay below JavaScript's largest safe integer.
                if (nextLabelRecordId <= 0L || nextLabelRecordId >= 9007199254740991L) {
                    // Throwing here skips the commit below, so the stored references stay
                    // unchanged and runSerialized logs the failure.
                    throw IOException("Local label IDs exhausted")
                }
                state.put("nextLabelId", nextLabelRecordId + 1L)
                nextLabelRecordId
            }
            reference.put("recordId", recordId)
            // Moves any usage recorded under this identity's pending owner onto the new label key.
            val identity = usageIdentity(reference)
            if (identity != null) {
                usageStore.attachPending(identity, referenceKey)
            }
            references.put(referenceKey, reference)
        }
        // One commit covers all references and the advanced counter.
        matchingStore.commit(state)
        QNTrace.i("Quabezo", TAG,
            "labels persisted count=${embeddingsToConfirm.size}; confirmation pending")
        onReferencesSaved.invoke()
        // Receipts are confirmed only after the references are committed and listeners have been
        // notified.
        embeddingsToConfirm.forEach { embedding ->
            val labelKey = embedding.labelKey
            val requestId = embedding.requestId
            val confirmationKey = "LABEL:$labelKey:$requestId"
            if (!inFlightKeys.add(confirmationKey)) return@forEach
            QNTrace.d("Quabezo", TAG, "label confirmation started")
            embeddingGateway.confirmLabel(labelKey, requestId, object : QNCallback<Boolean> {
                override fun onSuccess(confirmed: Boolean) {
                    submitTask {
                        inFlightKeys.remove(confirmationKey)
                        if (confirmed) {
                            QNTrace.i("Quabezo", TAG,
                                "label receipt confirmed")
                        } else {
                            QNTrace.w("Quabezo", TAG,
                                "label confirmation not accepted; will retry after next pull")
                        }
                    }
                }

                override fun onException(error: QNError) {
                    QNTrace.w("Quabezo", TAG,
                        "label confirmation failed code=${error.code}" +
                            "; will retry after next pull")
                    submitTask { inFlightKeys.remove(confirmationKey) }
                }
            })
        }
    }

    /**
     * True only when the stored reference has the same person fields and voicePrintService already
     * holds this exact vector under the key.
     */
    private fun isReferenceSaved(
        key: String,
        reference: JSONObject,
        version: String,
        dimension: Int,
        vector: List<Double>
    ): Boolean {
        val saved = matchingStore.snapshot().getJSONObject(KEY_REFERENCES).optJSONObject(key)
            ?: return false
        // opt returns the same JSONObject.NULL for stored nulls on both sides, so two null uids or
        // nicknames compare as equal.
        return saved.opt("labeledUid") == reference.opt("labeledUid") &&
            saved.opt("labeledNick") == reference.opt("labeledNick") &&
            saved.optBoolean("isCustom") == reference.optBoolean("isCustom") &&
            voicePrintService.containsReceivedVector(key, version, dimension, vector)
    }

    /**
     * Every task runs through runSerialized on the single worker thread.
     */
    private fun submitTask(task: () -> Unit) {
        executor.execute { runSerialized(this, task) }
    }

    // Brings the stored state up to schema version 4, committing only when something changed.
    private fun loadMigratedState(): JSONObject {
        val state = matchingStore.snapshot()
        val references = state.getJSONObject(KEY_REFERENCES)
        // Any version below 4 counts as changed, so an old state is stamped and committed even
        // when no field needs removing.
        var changed = state.optInt("schemaVersion") < 4
        if (state.has("pendingLabelCounts")) {
            state.remove("pendingLabelCounts")
            changed = true
        }
        references.keyList().filter { it.startsWith("LABEL:") }
            .forEach { key ->
                val reference = references.getJSONObject(key)
                if (reference.has("refMinutesCnt")) {
                    reference.remove("refMinutesCnt")
                    changed = true
                }
            }
        // Keys are sorted so that missing record IDs are numbered the same way every time: LABEL:a
        // gets 1 and LABEL:b gets 2 when nextLabelId starts unset.
        references.keyList().filter { it.startsWith("LABEL:") }
            .sorted().forEach { key ->
                val reference = references.getJSONObject(key)
                if (!reference.has("recordId")) {
                    val nextLabelId = state.optLong("nextLabelId", 1L)
                    if (nextLabelId <= 0L || nextLabelId >= 9007199254740991L) {
                        throw IOException("Local label IDs exhausted")
                    }
                    state.put("nextLabelId", nextLabelId + 1L)
                    reference.put("recordId", nextLabelId)
                    changed = true
                }
            }
        // Legacy usage data may sit at the top level or inside any reference, of either key kind.
        val hasLegacy = state.has("pendingLabelMinutes") || references.keyList().any {
            references.getJSONObject(it).has("refMinutesUuids")
        }
        if (hasLegacy) {
            // The usage store imports the legacy fields before they are stripped, and then the
            // state is committed at version 4.
            usageStore.importLegacy(state)
            references.keyList().forEach { key -> references.getJSONObject(key).remove("refMinutesUuids") }
            state.remove("pendingLabelMinutes")
            state.put("schemaVersion", 4)
            matchingStore.commit(state)
        } else if (changed) {
            state.put("schemaVersion", 4)
            matchingStore.commit(state)
        }
        return state
    }

    /**
     * Builds one label per record ID from the LABEL keys voicePrintService still holds. Keys
     * merged into one record share a group and their usage is counted together.
     */
    private fun activeLabels(): List<VoicePrintLabel> {
        val references = loadMigratedState().getJSONObject(KEY_REFERENCES)
        return references.keyList()
            .filter { it.startsWith("LABEL:") && voicePrintService.hasReference(it) }
            .groupBy { references.getJSONObject(it).getLong("recordId") }
            .map { (recordId, keys) ->
                val first = references.getJSONObject(keys.first())
                val isCustom = first.optBoolean("isCustom")
                VoicePrintLabel(
                    recordId = recordId,
                    labeledUid = if (isCustom) {
                        null
                    } else {
                        // A non-custom label must hold a uid that parses as a Long; otherwise the
                        // whole listing fails with a storage error.
                        first.optString("labeledUid").toLongOrNull()
                            ?: throw IOException("Local label uid is invalid")
                    },
                    labeledNick = first.optString("labeledNick")
                        .takeIf { !first.isNull("labeledNick") }
                        .orEmpty()
                        .takeIf { it.isNotBlank() }
                        ?: throw IOException("Local label nickname is missing"),
                    isCustom = isCustom,
                    refMinutesCnt = usageStore.count(keys)
                )
            }
    }

    /**
     * Custom labels match by exact nickname; uid labels match by uid alone, whatever their
     * nickname.
     */
    private fun samePerson(item: VoicePrintLabel, labeledUid: Long?, nickname: String): Boolean {
        return if (labeledUid == null) {
            item.isCustom && item.labeledNick == nickname
        } else {
            !item.isCustom && item.labeledUid == labeledUid
        }
    }

    companion object {
        private const val TAG = "VoicePrintDelivery"
        private const val KEY_REFERENCES = "references"
        /**
         * Error codes passed to QNError: ERROR_LOCAL for bad requests or an unavailable service,
         * ERROR_STORAGE for IOException failures.
         */
        private const val ERROR_LOCAL = "-3"
        private const val ERROR_STORAGE = "-6"
        private const val STATUS_READY = "READY"
        private const val OPERATION_SELF_VOICE_PRINT = "ENROLL"

        /**
         * Holding the voicePrintService lock serializes tasks with forgetDeletedReferences. A task
         * that starts after shutdown does nothing, and an IOException is logged so the worker
         * thread keeps running.
         */
        private fun runSerialized(delivery: VoicePrintDelivery, task: () -> Unit) {
            synchronized(delivery.voicePrintService) {
                if (!delivery.executor.isShutdown) {
                    try {
                        task()
                    } catch (exception: IOException) {
                        QNTrace.e("Quabezo", TAG,
                            "voiceprint state access failed type=" +
                                exception::class.java.simpleName)
                    }
                }
            }
        }

        /**
         * Copies the keys into a list, so callers can remove entries from the JSONObject while
         * looping over the result.
         */
        private fun JSONObject.keyList(): MutableList<String> {
            return mutableListOf<String>().also { list ->
                val iterator = keys()
                while (iterator.hasNext()) list.add(iterator.next())
            }
        }

        /**
         * Gives the usage identity of a stored reference: CUSTOM:nickname for custom labels,
         * UID:uid otherwise, or null when that field is null or blank. Example: uid "42" gives
         * UID:42.
         */
        private fun usageIdentity(reference: JSONObject): String? {
            val labeledUid =
                if (reference.isNull("labeledUid")) null else reference.optString("labeledUid")
            val labeledNick =
                if (reference.isNull("labeledNick")) null else reference.optString("labeledNick")
            return if (reference.optBoolean("isCustom")) {
                labeledNick?.takeIf { it.isNotBlank() }?.let { "CUSTOM:$it" }
            } else {
                labeledUid?.takeIf { it.isNotBlank() }?.let { "UID:$it" }
            }
        }

        /**
         * Builds the same identity format from loose fields, so a person from getPerson and a
         * stored reference give equal strings.
         */
        private fun usageIdentity(uid: String?, nickname: String?, custom: Boolean): String? {
            return if (custom) nickname?.takeIf { it.isNotBlank() }?.let { "CUSTOM:$it" } else uid?.takeIf { it.isNotBlank() }?.let { "UID:$it" }
        }
    }
}
