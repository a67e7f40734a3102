/*
 * Keeps a JSON state document on disk through Android's AtomicFile and holds the last committed
 * version in memory. The constructor loads the file, or a default state when neither the file nor
 * its backup exists, and then may rewrite it once. Every change goes through commit, which
 * validates, writes, syncs and reads back before replacing the in-memory state; snapshot returns
 * copies, so callers never edit that state directly.
 */
package com.obtaren.qwnote.paas.voiceprint

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import org.json.JSONObject

/**
 * With referenceLibrary set, only the references section is required and legacy migration runs;
 * otherwise all six sections must be present.
 */
class VoicePrintMatchingStore(
    private val file: File,
    private val referenceLibrary: Boolean = false,
) {
    private val atomicFile = AtomicFile(file)
    /**
     * This runs before the init block, so init sees the loaded state; a missing or malformed
     * section throws from the constructor.
     */
    private var current: JSONObject = load()

    init {
        if (!referenceLibrary && current.has("renameAttempts")) {
            // The removal is written through commit, so the key is gone from disk after the first
            // construction.
            commit(current.copy().apply { remove("renameAttempts") })
        }
        if (referenceLibrary) {
            val migrated = current.migrateLegacy()
            if (migrated.toString() != current.toString()) {
                // Without a file, the migrated state stays in memory only: the default
                // schemaVersion 1 state becomes schemaVersion 3 with empty references, and nothing
                // is written until a later commit.
                if (file.exists()) commit(migrated) else current = migrated
            }
        }
    }

    private fun load(): JSONObject {
        // The backup is checked as well because AtomicFile.openRead restores a backup left by an
        // interrupted write.
        if (!file.exists() && !File("${file.path}$BACKUP_SUFFIX").exists()) return emptyState()
        return atomicFile.openRead().use { input ->
            val text = InputStreamReader(input, Charsets.UTF_8).readText()
            JSONObject(text).also {
                // These calls only validate: getJSONObject throws JSONException when a section is
                // missing or is not an object.
                it.getJSONObject(KEY_REFERENCES)
                if (!referenceLibrary) {
                    it.getJSONObject(KEY_TRACKED_TASKS)
                    it.getJSONObject(KEY_PENDING_ACKS)
                    it.getJSONObject(KEY_RECEIPTS)
                    it.getJSONObject(KEY_TOMBSTONES)
                    it.getJSONObject(KEY_RECOVERY_WAKEUPS)
                }
            }
        }
    }

    @Synchronized
    fun commit(next: JSONObject) {
        val candidate = next.copy().apply {
            // The copy is validated like load does, before anything touches the disk.
            getJSONObject(KEY_REFERENCES)
            if (!referenceLibrary) {
                getJSONObject(KEY_TRACKED_TASKS)
                getJSONObject(KEY_PENDING_ACKS)
                getJSONObject(KEY_RECEIPTS)
                getJSONObject(KEY_TOMBSTONES)
                getJSONObject(KEY_RECOVERY_WAKEUPS)
            }
        }
        file.parentFile?.let { directory ->
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IOException("Cannot create voiceprint state directory")
            }
        }
        val bytes = candidate.toString().toByteArray(Charsets.UTF_8)
        val output = atomicFile.startWrite()
        try {
            output.write(bytes)
            output.flush()
            output.fd.sync()
            atomicFile.finishWrite(output)
        } catch (error: IOException) {
            // failWrite discards the partial write so the previous file stays in place, and the
            // error is rethrown.
            atomicFile.failWrite(output)
            throw error
        }
        // Read the file back and make sure it holds exactly what was written.
        val verified = atomicFile.openRead().use { it.readBytes() }
        if (!verified.contentEquals(bytes)) {
            throw IOException("Voiceprint state verification failed")
        }
        // current changes only after the write and the read-back both succeed, so a thrown error
        // leaves snapshot returning the prior state.
        current = candidate
    }

    @Synchronized
    fun snapshot(): JSONObject = current.copy()

    private companion object {
        const val KEY_REFERENCES = "references"
        const val KEY_TRACKED_TASKS = "trackedTasks"
        const val KEY_PENDING_ACKS = "pendingAcks"
        const val KEY_RECEIPTS = "receipts"
        const val KEY_TOMBSTONES = "tombstones"
        const val KEY_RECOVERY_WAKEUPS = "recoveryWakeups"
        const val BACKUP_SUFFIX = ".bak"

        fun emptyState(): JSONObject = JSONObject()
            .put("schemaVersion", 1)
            .put(KEY_REFERENCES, JSONObject())
            .put(KEY_TRACKED_TASKS, JSONObject())
            .put(KEY_PENDING_ACKS, JSONObject())
            .put(KEY_RECEIPTS, JSONObject())
            .put(KEY_TOMBSTONES, JSONObject())
            .put(KEY_RECOVERY_WAKEUPS, JSONObject())
            .put("labelRecoveryPending", false)

        // Makes a deep copy by serialising and reparsing, so the result shares no nested objects
        // with the source.
        fun JSONObject.copy(): JSONObject = JSONObject(toString())

        // Keeps only the label fields of each reference; enrollment entries carry no nickname.
        fun JSONObject.migrateLegacy(): JSONObject {
            // optInt yields 0 when schemaVersion is absent, so unversioned documents are migrated.
            if (optInt("schemaVersion") >= 3) return copy()
            val references = JSONObject()
            val legacyReferences = getJSONObject(KEY_REFERENCES)
            val keys = legacyReferences.keys()
            while (keys.hasNext()) {
                val labelKey = keys.next()
                val legacy = legacyReferences.getJSONObject(labelKey)
                val migrated = JSONObject()
                    .put("labeledUid", legacy.opt("labeledUid") ?: JSONObject.NULL)
                    .put("isCustom", legacy.optBoolean("isCustom"))
                if (!labelKey.startsWith("ENROLL:")) {
                    migrated.put("labeledNick", legacy.opt("labeledNick") ?: JSONObject.NULL)
                }
                references.put(labelKey, migrated)
            }
            // Every other top-level key is dropped, e.g. {"ENROLL:a": {labeledUid:"u",
            // labeledNick:"n", isCustom:true}} becomes {"ENROLL:a": {labeledUid:"u",
            // isCustom:true}}.
            return JSONObject()
                .put("schemaVersion", 3)
                .put(KEY_REFERENCES, references)
        }
    }
}
