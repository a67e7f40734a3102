/*
 * Persists one JSON object holding voicePrintId, pending and saved through an AtomicFile, so
 * readers see either the old or the new contents, never a half-written file. Construction first
 * migrates older state: it gathers enrollment request ids from delivery.json and
 * accepted-enrollments.json beside the file. It keeps an id only when there is exactly one and
 * references.json does not block it. Every public method takes a lock shared by all instances for
 * the same absolute path, then reads, modifies and writes, so calls in one process never
 * interleave.
 */
package com.obtaren.qwnote.paas.voiceprint

import android.util.AtomicFile
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Stores the self voiceprint state (voicePrintId/pending/saved) and migrates legacy
 * enrollment files when it is created.
 */
class SelfVoicePrintStore(private val file: File) {
    /**
     * AtomicFile keeps a .bak beside the file during writes, and the existence checks below test
     * that name too, so an interrupted write still counts as stored state.
     */
    private val atomicFile = AtomicFile(file)
    /**
     * Looked up by absolute path so two stores built on the same file serialize against each
     * other.
     */
    private val lock: Any = locks.getOrPut(file.absolutePath) { Any() }

    init {
        // Migration holds the same lock as every other method, so another store on this path
        // cannot read or write while legacy data is being carried over.
        synchronized(lock) {
            migrateLegacyFiles()
        }
    }

    private fun readState(): JSONObject {
        // With no file and no backup nothing was ever stored, and the empty object reads as having
        // no voicePrintId.
        if (!file.exists() && !File(file.path + ".bak").exists()) return JSONObject()
        return try {
            // Malformed JSON is rethrown as IOException, so callers handle one failure type for
            // unreadable state.
            atomicFile.openRead().use { JSONObject(it.reader(Charsets.UTF_8).readText()) }
        } catch (e: JSONException) {
            throw IOException("Self voiceprint state is invalid", e)
        }
    }

    private fun writeState(state: JSONObject) {
        // A null parent makes the first check false, so directory creation is skipped.
        if (file.parentFile?.isDirectory == false && !file.parentFile!!.mkdirs()) {
            throw IOException("Cannot create self voiceprint directory")
        }
        val stream = atomicFile.startWrite()
        try {
            stream.write(state.toString().toByteArray(Charsets.UTF_8))
            stream.flush()
            // Syncs before finishWrite so the bytes are on disk before the new contents replace
            // the old ones.
            stream.fd.sync()
            atomicFile.finishWrite(stream)
        } catch (e: IOException) {
            // failWrite drops the partial output and keeps the previously committed state before
            // the error is rethrown.
            atomicFile.failWrite(stream)
            throw e
        }
    }

    fun accept(id: String) {
        synchronized(lock) {
            val current = readState()
            // The same id keeps the stored flags: stored {a, pending false, saved true} stays
            // unchanged on accept("a"), while accept("b") resets to b, pending true, saved false.
            val next = if (current.optString("voicePrintId") == id) {
                current
            } else {
                JSONObject()
                    .put("voicePrintId", id)
                    .put("pending", true)
                    .put("saved", false)
            }
            // The identity check skips the disk write when nothing changed.
            if (next !== current) writeState(next)
        }
    }

    private fun migrateLegacyFiles() {
        val legacyAccepted = File(file.parentFile, "accepted-enrollments.json")
        val deliveryFile = File(file.parentFile, "delivery.json")
        // Existing state means migration already ran or new state was written, so only the
        // leftover legacy file is removed.
        if (file.exists() || File(file.path + ".bak").exists()) {
            if (legacyAccepted.exists() || File(legacyAccepted.path + ".bak").exists()) {
                AtomicFile(legacyAccepted).delete()
            }
            return
        }
        // A linked set drops duplicates, so an id found in several sources counts once.
        val requestIds = linkedSetOf<String>()
        if (deliveryFile.exists() || File(deliveryFile.path + ".bak").exists()) {
            val delivery = AtomicFile(deliveryFile).openRead()
                .use { JSONObject(it.reader(Charsets.UTF_8).readText()) }
            val pendingEnrollments = delivery.optJSONObject("pendingEnrollments")
            pendingEnrollments?.keys()?.forEach { requestIds.add(it) }
            val pendingAcks = delivery.optJSONObject("pendingAcks")
            if (pendingAcks != null) {
                val keys = pendingAcks.keys()
                while (keys.hasNext()) {
                    val ack = pendingAcks.getJSONObject(keys.next())
                    val requestId = ack.optString("requestId")
                    // Acks of other types or with a blank requestId are ignored.
                    if (ack.optString("type") == "ENROLL" && requestId.isNotBlank()) requestIds.add(requestId)
                }
            }
        }
        if (legacyAccepted.exists() || File(legacyAccepted.path + ".bak").exists()) {
            val legacy = AtomicFile(legacyAccepted).openRead()
                .use { JSONObject(it.reader(Charsets.UTF_8).readText()) }
            val keys = legacy.keys()
            while (keys.hasNext()) requestIds.add(keys.next())
        }
        // When no ids are found nothing is written, so this whole gathering runs again on the next
        // construction.
        if (requestIds.isEmpty()) return

        val referenceFile = File(file.parentFile, "references.json")
        val reference = if (referenceFile.exists() || File(referenceFile.path + ".bak").exists()) {
            AtomicFile(referenceFile).openRead().use {
                JSONObject(it.reader(Charsets.UTF_8).readText())
            }
        } else JSONObject()
        val deletedKeys = reference.optJSONArray("deletedKeys")
        // Any deleted key with the ENROLL: prefix blocks the carry-over.
        val blockedByLegacyDelete = deletedKeys != null && (0 until deletedKeys.length()).any {
            deletedKeys.optString(it).startsWith("ENROLL:")
        }
        // Example: ids {r1} with no blocks give r1 as pending, while {r1, r2} give an empty
        // object.
        val migrated = if (
            !reference.optBoolean("blockUnknown") &&
            !blockedByLegacyDelete &&
            requestIds.size == 1
        ) {
            // Only a single unambiguous legacy request id is carried over, as pending.
            JSONObject()
                .put("voicePrintId", requestIds.single())
                .put("pending", true)
                .put("saved", false)
        } else {
            JSONObject()
        }
        // Even an empty object creates the state file, so later constructions take the early
        // return. The legacy accepted file is deleted only after this write succeeds.
        writeState(migrated)
        AtomicFile(legacyAccepted).delete()
    }

    fun clear() {
        // Writes an empty object instead of deleting the file, so the file still exists and
        // migration cannot refill it from legacy files.
        synchronized(lock) { writeState(JSONObject()) }
    }

    fun snapshot(): JSONObject {
        // Each call parses a fresh object, so changes the caller makes to it are not saved.
        return synchronized(lock) { readState() }
    }

    /**
     * Applies [action] to the stored state and persists it, only if the state belongs to [id].
     */
    fun update(id: String, action: (JSONObject) -> Unit) {
        synchronized(lock) {
            val current = readState()
            // A mismatched or missing id returns without calling action or writing. This return
            // exits update itself.
            if (current.optString("voicePrintId") != id) return
            action(current)
            // action edits current in place, and that same object is written back.
            writeState(current)
        }
    }

    companion object {
        /**
         * Entries are added per path and never removed.
         */
        private val locks = ConcurrentHashMap<String, Any>()
    }
}
