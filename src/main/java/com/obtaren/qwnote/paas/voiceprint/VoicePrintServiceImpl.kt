/*
 * Keeps an on-disk map of voiceprint embedding vectors and serves local comparison against it,
 * while passing label, registration and download work to the registration service and to the
 * delivery helper. References are read once at construction; every later change goes through
 * writeReferences, which writes atomically, reads the bytes back and only then swaps the in-memory
 * map, deleted-key set and blockUnknown flag. Deleted keys and blockUnknown decide which pushed
 * embeddings may be stored again, so deletions survive later pushes. Mutating and reading members
 * lock on the instance, and start() must run before push and connection events lead to downloads.
 */
package com.obtaren.qwnote.paas.voiceprint

import android.util.AtomicFile
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.api.QNTrace
import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.voiceprint.idl.MoziVoicePrintAppI
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.LiteRpcConnectionState
import com.obtaren.qwnote.rpc.LiteSubscription
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadCallback
import com.obtaren.qwnote.rpc.upload.LiteRpcFileUploadInfo
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The two function parameters with defaults carry the connection-READY subscription and the
 * current-state check, so start() can use them in that order.
 */
internal class VoicePrintServiceImpl(
    private val file: File,
    accountId: String,
    embeddingGateway: VoicePrintEmbeddingGateway,
    profileProvider: () -> VoicePrintAccountProfile,
    private val localMatchingEnabled: Boolean = QNRuntime.environment.isOverseas,
    private val subscribeConnectionReady: (() -> Unit) -> LiteSubscription = { callback ->
        LiteRPC.getInstance().addConnectionStateListener {
            // Only the READY state calls back; other state changes are ignored.
            if (it == LiteRpcConnectionState.READY) callback()
        }
    },
    private val connectionReady: () -> Boolean = {
        LiteRPC.getInstance().connectionState() == LiteRpcConnectionState.READY
    },
) : VoicePrintService {

    // Subscription and registration fields are read and replaced under the instance lock by start,
    // close, cancelUpload and withRegistrationService.
    private var pushSubscription: LiteSubscription? = null
    private var connectionStateSubscription: LiteSubscription? = null
    private var registration: VoicePrintRegistrationService? = null
    // The saved-listener lambda reads referencesSavedListeners only when delivery calls it, so the
    // property declared below is set by then.
    private val delivery = VoicePrintDelivery(
        accountId,
        File(file.parentFile, "delivery.json"),
        embeddingGateway,
        this,
        profileProvider,
        { referencesSavedListeners.forEach { it() } },
    )
    // Copy-on-write lets listeners be added, removed or cleared while another thread runs the
    // listener loop without a lock.
    private val referencesSavedListeners = CopyOnWriteArrayList<() -> Unit>()
    private val storage = AtomicFile(file)
    private var blockUnknown = false
    private var deletedKeys = emptySet<String>()
    // Runs after the declarations above because loadReferences may assign deletedKeys and
    // blockUnknown.
    private var references = loadReferences()

    init {
        QNTrace.i("Quabezo", TAG, "initialized references=${references.size} localMatching=$localMatchingEnabled")
    }

    private fun loadReferences(): Map<String, VoicePrintVector> {
        // AtomicFile may restore from the .bak file, so either file counts as stored data; with
        // neither, the map starts empty.
        if (!file.exists() && !File(file.path + ".bak").exists()) return emptyMap()
        val loaded = JSONObject(storage.openRead().use { it.reader().readText() })
        // Schema 2 wraps references with deletedKeys and blockUnknown; any other content is read
        // as a flat key-to-vector object with both left at their defaults.
        val referencesMap = if (loaded.optInt("schemaVersion") == 2) {
            val deletedArray = loaded.getJSONArray("deletedKeys")
            deletedKeys = (0 until deletedArray.length()).map { deletedArray.getString(it) }.toSet()
            blockUnknown = loaded.getBoolean("blockUnknown")
            loaded.getJSONObject("references")
        } else {
            loaded
        }
        return referencesMap.keys()
            .asSequence()
            .associate { key ->
                val value = referencesMap.getJSONObject(key)
                val array = value.getJSONArray("vector")
                val parsed = VoicePrintVector(
                    key = key,
                    version = value.getString("version"),
                    dimension = value.getInt("dimension"),
                    vector = (0 until array.length()).map { index -> array.getDouble(index) },
                )
                // One bad entry fails the whole load with IOException rather than skipping it, so
                // the constructor throws.
                if (key.isBlank() || parsed.version.isBlank() ||
                    !isUsableEmbeddingVector(parsed.dimension, parsed.vector)
                ) {
                    throw IOException("Invalid stored voiceprint vector")
                }
                key to parsed
            }
    }

    override fun compare(query: VoicePrintVector): List<VoicePrintMatch> {
        // The lock keeps references stable while it is copied into a list for the matcher.
        synchronized(this) {
            // The order of matches is the matcher's; each key is then paired with the person
            // delivery knows for it, which may be null.
            val matches = VoicePrintCosineMatcher.compare(query, references.values.toList())
                .map {
                    VoicePrintMatch(
                        key = it.key,
                        similarity = it.similarity,
                        person = delivery.getPerson(it.key),
                    )
                }
            QNTrace.d(
                "Quabezo",
                TAG,
                "comparison completed references=${references.size} matches=${matches.size} " +
                    "query=${query.key}",
            )
            matches.forEachIndexed { index, match ->
                QNTrace.d(
                    "Quabezo",
                    TAG,
                    "comparison candidate query=${query.key} rank=${index + 1} " +
                        "reference=${match.key} similarity=${match.similarity} " +
                        "uid=${match.person?.uid} nickname=${match.person?.nickname} " +
                        "isCustom=${match.person?.isCustom}",
                )
            }
            return matches
        }
    }

    override fun uploadWav(path: String, durationMs: Long, callback: QNCallback<VoicePrintRecordingResult>) {
        QNTrace.i("Quabezo", TAG, "upload started format=wav durationMs=$durationMs")
        // Passes false for deleteAfterUpload, so the caller's wav file is kept after upload.
        withRegistrationService(callback) {
            it.register(durationMs, "App", callback) { uploadCallback ->
                uploadFile(File(path), false, uploadCallback)
            }
        }
    }

    override fun registerRecording(
        durationMs: Long,
        platform: String,
        callback: QNCallback<VoicePrintRecordingResult>,
        uploadMedia: (LiteRpcFileUploadCallback) -> Unit,
    ) {
        // Like uploadWav, but the caller supplies the upload step and platform name.
        withRegistrationService(callback) {
            it.register(durationMs, platform, callback, uploadMedia)
        }
    }

    override fun cancelUpload() {
        synchronized(this) {
            QNTrace.i("Quabezo", TAG, "upload cancellation requested active=${registration?.isUploading == true}")
            // Dropping the reference lets the next registration start even if an upload was in
            // progress.
            registration?.cancel()
            registration = null
        }
    }

    override fun getLabels(pageNo: Int, pageSize: Int, callback: QNCallback<VoicePrintLabelPage>) =
        delivery.getLabels(pageNo, pageSize, callback)

    override fun checkDuplicateLabel(uid: Long?, nickname: String, callback: QNCallback<VoicePrintLabel?>) =
        delivery.checkDuplicateLabel(uid, nickname, callback)

    override fun updateLabel(
        recordId: Long,
        uid: Long?,
        nickname: String,
        callback: QNCallback<VoicePrintLabelUpdate>,
    ) = delivery.updateLabel(recordId, uid, nickname, callback)

    override fun deleteLabel(recordId: Long, callback: QNCallback<Unit>) =
        delivery.deleteLabel(recordId, callback)

    override fun save(voicePrints: List<VoicePrintVector>) {
        synchronized(this) {
            saveReferences(voicePrints)
        }
    }

    // The returned subscription removes only this listener; adding the same lambda twice needs two
    // removals.
    override fun addReferencesSavedListener(listener: () -> Unit): LiteSubscription {
        referencesSavedListeners += listener
        return LiteSubscription { referencesSavedListeners -= listener }
    }

    private fun saveReferences(vectors: List<VoicePrintVector>) {
        // An empty batch writes nothing and leaves the saved state as it is.
        if (vectors.isEmpty()) return
        // Builds the new map on a copy so nothing changes if a vector is rejected or the write
        // fails.
        val nextReferences = LinkedHashMap(references)
        vectors.forEach { vector ->
            if (vector.key.isBlank() ||
                vector.version.isBlank() ||
                !isUsableEmbeddingVector(vector.dimension, vector.vector)
            ) {
                QNTrace.e("Quabezo", TAG, "reference save rejected: invalid vector version/dimension/values")
                // The whole batch is checked before writing, so one invalid vector saves none of
                // the others.
                throw IOException("Invalid voiceprint vector")
            }
            // Copies the vector list so later changes to the caller's list do not reach the stored
            // reference.
            nextReferences[vector.key] = VoicePrintVector(
                vector.key,
                vector.version,
                vector.dimension,
                vector.vector.toList(),
            )
        }
        // Saved keys leave deletedKeys, so canReceive accepts them again on later pushes.
        writeReferences(nextReferences, deletedKeys - vectors.map { it.key }.toSet(), blockUnknown)
        // references.size is read after writeReferences swapped in the new map, so it is the
        // stored total.
        QNTrace.i("Quabezo", TAG, "references saved inputCount=${vectors.size} totalCount=${references.size}")
    }

    override fun hasReference(key: String) = synchronized(this) { references.containsKey(key) }

    override fun delete(key: String) {
        synchronized(this) {
            if (key.isBlank()) throw IOException("Voiceprint key is empty")
            QNTrace.i("Quabezo", TAG, "reference deletion started")
            // Deleting any ENROLL: key also clears the self voiceprint held by delivery.
            if (key.startsWith("ENROLL:")) delivery.clearSelfVoicePrint()
            // Example: deleting ENROLL:a with references {ENROLL:a, ENROLL:b, x} removes both
            // ENROLL: keys, adds them to deletedKeys and leaves {x}.
            val removedKeys = if (key.startsWith("ENROLL:")) {
                (references.keys.filterTo(mutableSetOf()) { it.startsWith("ENROLL:") }) + key
            } else {
                setOf(key)
            }
            writeReferences(references - removedKeys, deletedKeys + removedKeys, blockUnknown)
            // Called after the write so delivery forgets references that are now gone from disk.
            delivery.forgetDeletedReferences()
            QNTrace.i("Quabezo", TAG, "reference deletion completed remaining=${references.size}")
        }
    }

    override fun clear() {
        synchronized(this) {
            QNTrace.i("Quabezo", TAG, "reference clear started count=${references.size}")
            delivery.clearSelfVoicePrint()
            // Empties both map and deleted set and sets blockUnknown, so after this canReceive
            // rejects every pushed key until save() stores it again.
            writeReferences(emptyMap(), emptySet(), blockUnknown = true)
            delivery.forgetDeletedReferences(true)
            QNTrace.i("Quabezo", TAG, "reference clear completed")
        }
    }

    override fun downloadSelfVoicePrint() {
        // Download, usage and push handling are turned off when local matching is disabled.
        if (!localMatchingEnabled) return
        delivery.downloadSelfVoicePrint()
    }

    override fun recordReferenceUsage(key: String, minutesUuid: String) {
        if (!localMatchingEnabled) return
        delivery.recordReferenceUsage(key, minutesUuid)
    }

    override fun recordLabelUsage(person: VoicePrintPerson, minutesUuid: String) {
        if (!localMatchingEnabled) return
        delivery.recordLabelUsage(person, minutesUuid)
    }

    override fun start() {
        synchronized(this) {
            // A non-null push subscription means start already ran, so repeat calls do nothing.
            if (!localMatchingEnabled || pushSubscription != null) return
            pushSubscription = VoicePrintPushDispatcher.subscribe(
                setOf(
                    VOICE_PRINT_EVENT_SELF_VOICE_PRINT,
                    VOICE_PRINT_EVENT_LABEL,
                    VOICE_PRINT_EVENT_SELF_VOICE_PRINT_CLEARED,
                ),
            ) { notification, callback ->
                QNTrace.d("Quabezo", TAG, "embedding received event=${notification.eventName}")
                // Each embedding push goes to delivery along with its reply callback.
                delivery.receiveEmbedding(notification, callback)
            }
            // Subscribing before reading the current state means a READY change between the two
            // still triggers a download; both paths may run.
            connectionStateSubscription = subscribeConnectionReady {
                downloadSelfVoicePrint()
                downloadLabelVoicePrints()
            }
            val ready = connectionReady()
            QNTrace.i("Quabezo", TAG, "start completed connectionReady=$ready")
            if (ready) {
                downloadSelfVoicePrint()
                downloadLabelVoicePrints()
            }
        }
    }

    override fun downloadLabelVoicePrints() {
        if (!localMatchingEnabled) return
        delivery.downloadLabelVoicePrints()
    }

    override fun close() {
        synchronized(this) {
            // Stops any registration, both subscriptions and delivery, then drops listeners so
            // none fire after close.
            registration?.cancel()
            registration = null
            pushSubscription?.unsubscribe()
            pushSubscription = null
            connectionStateSubscription?.unsubscribe()
            connectionStateSubscription = null
            delivery.close()
            referencesSavedListeners.clear()
            QNTrace.i("Quabezo", TAG, "close completed")
        }
    }

    private fun uploadFile(audio: File, deleteAfterUpload: Boolean, callback: LiteRpcFileUploadCallback) {
        LiteRPC.getInstance().uploadFile(
            "qwennote_voiceprint",
            LiteRpcFileUploadInfo(audio.absolutePath, UUID.randomUUID().toString(), "wav"),
            object : LiteRpcFileUploadCallback {
                override fun onSuccess(mediaId: String) {
                    // The audio file is deleted on both success and failure only when the caller
                    // asked for it.
                    if (deleteAfterUpload) audio.delete()
                    QNTrace.i("Quabezo", TAG, "media upload completed")
                    callback.onSuccess(mediaId)
                }

                override fun onFailure(code: String, message: String) {
                    if (deleteAfterUpload) audio.delete()
                    QNTrace.w("Quabezo", TAG, "media upload failed code=$code")
                    callback.onFailure(code, message)
                }
            },
        )
    }

    private fun withRegistrationService(
        callback: QNCallback<VoicePrintRecordingResult>,
        action: (VoicePrintRegistrationService) -> Unit,
    ) {
        synchronized(this) {
            // A busy registration is reported through callback.onException instead of being
            // thrown, and the running upload continues.
            if (registration?.isUploading == true) {
                QNTrace.w("Quabezo", TAG, "upload rejected: registration busy")
                callback.onException(
                    QNError("voiceprint_registration_busy", "voiceprint registration is busy", "voiceprint registration is busy"),
                )
                return
            }
            // A registration that is not uploading is replaced by a new service on each call.
            registration = VoicePrintRegistrationService(
                LiteRPC.getInstance().getService(MoziVoicePrintAppI::class.java),
                createVoicePrintPollScheduler(),
            )
            // The action runs while the lock is held, so cancelUpload and close wait until
            // registration has started.
            action(registration!!)
        }
    }

    // The parameters share the field names, so the assignments at the end use this. to set the
    // fields.
    private fun writeReferences(
        references: Map<String, VoicePrintVector>,
        deletedKeys: Set<String>,
        blockUnknown: Boolean,
    ) {
        try {
            // Creates the parent directory if needed; a file with no parent skips this step.
            file.parentFile?.let { parent ->
                if (!parent.isDirectory && !parent.mkdirs()) {
                    throw IOException("Cannot create voiceprint reference directory")
                }
            }
            val referencesJson = JSONObject()
            references.forEach { (key, vector) ->
                referencesJson.put(
                    key,
                    JSONObject()
                        .put("version", vector.version)
                        .put("dimension", vector.dimension)
                        .put("vector", JSONArray(vector.vector)),
                )
            }
            val bytes = JSONObject()
                .put("schemaVersion", 2)
                .put("references", referencesJson)
                .put("deletedKeys", JSONArray(deletedKeys.toList()))
                .put("blockUnknown", blockUnknown)
                .toString()
                .toByteArray(Charsets.UTF_8)
            val output = storage.startWrite()
            try {
                output.write(bytes)
                output.flush()
                // Syncing the descriptor before finishWrite pushes the bytes to disk before the
                // backup is dropped.
                output.fd.sync()
                storage.finishWrite(output)
            } catch (error: IOException) {
                // failWrite discards the partial file and leaves the old contents readable.
                storage.failWrite(output)
                throw error
            }
            // Reads the committed file back; if it differs from the bytes written, it throws
            // before the in-memory state changes.
            if (!storage.openRead().use { it.readBytes() }.contentEquals(bytes)) {
                throw IOException("Voiceprint reference verification failed")
            }
            // Reached only after a verified write, so the fields always match what is on disk.
            this.references = references
            this.deletedKeys = deletedKeys
            this.blockUnknown = blockUnknown
        } catch (error: IOException) {
            QNTrace.e("Quabezo", TAG, "reference persistence failed type=${error.javaClass.simpleName}")
            throw error
        }
    }

    internal fun saveReceived(voicePrints: List<VoicePrintVector>) = synchronized(this) {
        // Returns the keys actually saved; if none pass canReceive, saveReferences returns early
        // and nothing is written.
        voicePrints.filter { canReceive(it.key) }.also { saveReferences(it) }.mapTo(mutableSetOf()) { it.key }
    }

    internal fun deleteLabelReferences(keys: Set<String>) = synchronized(this) {
        // Keys deleted here are recorded in deletedKeys so later pushes for them are refused.
        writeReferences(references - keys, deletedKeys + keys, blockUnknown)
        delivery.forgetDeletedReferences()
    }

    internal fun canReceive(key: String) = synchronized(this) {
        // Example: with blockUnknown true and references {x}, only x is accepted; a key in
        // deletedKeys is refused either way.
        key !in deletedKeys && (!blockUnknown || references.containsKey(key))
    }

    internal fun containsReceivedVector(key: String, version: String, dimension: Int, vector: List<Double>) =
        synchronized(this) {
            // A key that is not stored gives false straight away.
            val current = references[key] ?: return@synchronized false
            // Vectors are compared exactly, element by element, so any difference in a double
            // counts as a change.
            canReceive(key) && current.version == version && current.dimension == dimension &&
                current.vector == vector
        }

    internal fun saveSelfVoicePrint(voicePrint: VoicePrintVector) {
        synchronized(this) {
            // Unlike saveReferences, a blank key is not rejected here.
            if (!isUsableEmbeddingVector(voicePrint.dimension, voicePrint.vector) || voicePrint.version.isBlank()) {
                throw IOException("Invalid self voiceprint vector")
            }
            // Drops every ENROLL:-prefixed entry, then adds the given vector and removes its key
            // from deletedKeys.
            val next = references.filterKeys { !it.startsWith("ENROLL:") }
            writeReferences(next + (voicePrint.key to voicePrint), deletedKeys - voicePrint.key, blockUnknown)
        }
    }

    private companion object {
        const val TAG = "VoicePrintService"
    }
}
