/*
 * Keeps offline minutes tasks in an insertion-ordered map keyed by taskId. The map is loaded once
 * at construction, and the whole map is rewritten to disk after every save or remove. Every public
 * call holds one lock, so map changes and file writes never interleave. Each write goes to a
 * temporary file that is renamed over the main file. Reading falls back to the backup when the
 * main file is absent.
 */
package com.obtaren.qwnote.paas.offline

import com.obtaren.qwnote.base.api.AccountStorageScope
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.LinkedHashMap

/**
 * Local task persistence for offline minutes.
 *
 * Tasks are kept in memory and written as a JSON array to an account-scoped
 * file, with a backup copy kept while the file is replaced.
 */
class FileOfflineMinutesTaskStore(
    rootDir: File,
    accountId: String,
) : OfflineMinutesTaskStore {
    private val lock = Any()
    /**
     * Tasks live under the directory that AccountStorageScope returns for this account, so each
     * account has its own task file.
     */
    private val storageDir = File(AccountStorageScope.directory(rootDir, accountId), DIRECTORY)
    private val tasksFile = File(storageDir, FILE_NAME)
    private val backupFile = File(storageDir, BACKUP_FILE_NAME)
    /**
     * Insertion order is kept, and saving an existing taskId replaces the entry without moving it,
     * so loadAll returns tasks in the order they were first saved.
     */
    private val tasks = LinkedHashMap<String, OfflineMinutesTask>()

    init {
        // If the file holds two entries with the same taskId, the later one wins.
        readTasks().forEach { task -> tasks[task.taskId] = task }
    }

    override fun loadAll(): List<OfflineMinutesTask> = synchronized(lock) {
        tasks.values.toList()
    }

    /**
     * The map is updated before the write, so loadAll already includes the task even when this
     * returns false, and the next successful write persists it.
     */
    override fun save(task: OfflineMinutesTask): Boolean = synchronized(lock) {
        tasks[task.taskId] = task
        writeTasks()
    }

    /**
     * Removing an unknown taskId still rewrites the file, and the result of that write is
     * returned.
     */
    override fun remove(taskId: String): Boolean = synchronized(lock) {
        tasks.remove(taskId)
        writeTasks()
    }

    private fun readTasks(): List<OfflineMinutesTask> {
        // The main file is preferred; the backup remains on disk only when a write stopped after
        // moving the main file aside and before finishing.
        val source = when {
            tasksFile.isFile -> tasksFile
            backupFile.isFile -> backupFile
            else -> return emptyList()
        }
        if (!source.isFile) return emptyList()
        return try {
            // The whole file is parsed at once, so a read failure or malformed JSON yields an
            // empty list and the store starts empty.
            val array = JSONArray(source.readText(Charsets.UTF_8))
            buildList(array.length()) {
                for (index in 0 until array.length()) {
                    // Entries that are not objects, or that parseTask rejects, are skipped while
                    // the rest are still loaded.
                    val taskJson = array.optJSONObject(index) ?: continue
                    parseTask(taskJson)?.let { add(it) }
                }
            }
        } catch (e: IOException) {
            emptyList()
        } catch (e: JSONException) {
            emptyList()
        }
    }

    private fun writeTasks(): Boolean {
        // The directory is created on first write, and the write reports false if it cannot be
        // created.
        if (!storageDir.exists() && !storageDir.mkdirs()) return false
        val array = JSONArray()
        tasks.values.forEach { task ->
            array.put(JSONObject()
                .put("taskId", task.taskId)
                .put("request", JSONObject()
                    .put("requestId", task.request.requestId)
                    .put("deviceId", task.request.deviceId)
                    .put("fid", task.request.fid)
                    .put("audioPath", task.request.audioPath)
                    .put("durationMs", task.request.durationMs)
                    .put("expectedSizeBytes", task.request.expectedSizeBytes)
                    .put("expectedChecksum", task.request.expectedChecksum)
                    .put("options", JSONObject()
                        .put("sourceLanguage", task.request.options.sourceLanguage)
                        .put("templateId", task.request.options.templateId)
                        .put("attributes", JSONObject().apply {
                            // Attributes are copied key by key into a nested object; parseTask
                            // reads them back as strings.
                            task.request.options.attributes.forEach { (key, value) -> put(key, value) }
                        })))
                .put("state", task.state.name)
                .put("stage", task.stage.name)
                .put("progress", task.progress)
                .put("checksum", task.checksum)
                .put("actualSizeBytes", task.actualSizeBytes)
                .put("fileId", task.fileId)
                .put("serverTaskId", task.serverTaskId)
                .put("minutesId", task.minutesId)
                .put("resultUrl", task.resultUrl)
                .put("retryCount", task.retryCount)
                .put("errorCode", task.errorCode)
                .put("errorMessage", task.errorMessage)
                .put("createdAt", task.createdAt)
                .put("updatedAt", task.updatedAt))
        }

        // The temporary file sits beside the target so the following renames stay within one
        // directory.
        val temporaryFile = File(storageDir, "$FILE_NAME.tmp")
        return try {
            temporaryFile.writeText(array.toString(), Charsets.UTF_8)
            // Keep the previous committed file as a backup until the new file is in place.
            if (backupFile.exists() && !backupFile.delete()) return false
            // The current file becomes the backup, so some complete copy exists at every step of
            // the swap.
            if (tasksFile.exists() && !tasksFile.renameTo(backupFile)) return false
            // Once the new file is in place, the backup is no longer needed.
            if (temporaryFile.renameTo(tasksFile)) {
                backupFile.delete()
                true
            } else {
                // Promotion failed; restore the last good bytes before reporting.
                backupFile.renameTo(tasksFile)
                false
            }
        } catch (e: IOException) {
            false
        } finally {
            // This removes a temporary file left behind by a failed rename or an exception; after
            // a successful rename it no longer exists.
            if (temporaryFile.exists() && temporaryFile != tasksFile) temporaryFile.delete()
        }
    }

    /**
     * Returns null when taskId is empty or the request cannot be rebuilt. The request needs a
     * non-empty audioPath and either a requestId or both a deviceId and a positive fid. For
     * example, requestId "", deviceId "d1" and fid 0 is rejected, while fid 5 is accepted.
     */
    private fun parseTask(json: JSONObject): OfflineMinutesTask? {
        val taskId = json.optString("taskId")
        val requestJson = json.optJSONObject("request")
        val request = requestJson?.let {
            val requestId = it.optString("requestId")
            val deviceId = it.optString("deviceId")
            val fid = it.optLong("fid", 0L)
            val audioPath = it.optString("audioPath")
            if ((requestId.isEmpty() && (deviceId.isEmpty() || fid <= 0L)) || audioPath.isEmpty()) {
                return@let null
            }
            val optionsJson = it.optJSONObject("options")
            val options = if (optionsJson == null) {
                OfflineMinutesOptions()
            } else {
                val attributes = LinkedHashMap<String, String>()
                optionsJson.optJSONObject("attributes")?.let { attributesJson ->
                    val keys = attributesJson.keys()
                    // keys() is checked null-safely before iterating.
                    while (keys?.hasNext() == true) {
                        val key = keys.next()
                        attributes[key] = attributesJson.optString(key)
                    }
                }
                OfflineMinutesOptions(
                    sourceLanguage = optionsJson.optString("sourceLanguage"),
                    templateId = optionsJson.optString("templateId"),
                    attributes = attributes
                )
            }
            OfflineMinutesRequest(
                audioPath = audioPath,
                requestId = requestId,
                deviceId = deviceId,
                fid = fid,
                durationMs = it.optLong("durationMs", 0L),
                expectedSizeBytes = it.optLong("expectedSizeBytes", 0L),
                expectedChecksum = it.optString("expectedChecksum"),
                options = options
            )
        } ?: return null

        if (taskId.isEmpty()) return null
        return OfflineMinutesTask(
            taskId = taskId,
            request = request,
            state = OfflineMinutesState.values()
                .firstOrNull { it.name == json.optString("state") }
                ?: OfflineMinutesState.PENDING,
            stage = OfflineMinutesStage.values()
                .firstOrNull { it.name == json.optString("stage") }
                ?: OfflineMinutesStage.NONE,
            progress = json.optInt("progress", 0),
            checksum = json.optString("checksum"),
            actualSizeBytes = json.optLong("actualSizeBytes", 0L),
            fileId = json.optString("fileId"),
            serverTaskId = json.optString("serverTaskId"),
            minutesId = json.optString("minutesId"),
            resultUrl = json.optString("resultUrl"),
            retryCount = json.optInt("retryCount", 0),
            errorCode = json.optString("errorCode"),
            errorMessage = json.optString("errorMessage"),
            createdAt = json.optLong("createdAt", System.currentTimeMillis()),
            updatedAt = json.optLong("updatedAt", System.currentTimeMillis())
        )
    }

    private companion object {
        const val DIRECTORY = "offline_minutes"
        const val FILE_NAME = "tasks.json"
        const val BACKUP_FILE_NAME = "tasks.json.bak"
    }
}
