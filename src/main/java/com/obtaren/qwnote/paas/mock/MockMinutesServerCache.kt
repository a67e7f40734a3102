/*
 * Keeps the mock server's task records in a properties file under the root directory, and every
 * public call holds one shared lock while it reads or rewrites that file. A read parses the
 * indexed record keys and skips incomplete entries. It then fills in the duration, size and path
 * from each record's audio file and sorts the records newest first. A write rebuilds the whole
 * file in a temp file and swaps it in, keeping the previous file as a backup while the swap runs.
 * A null read means the file could not be loaded, and the mutating calls then return false without
 * writing.
 */
package com.obtaren.qwnote.paas.mock

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.Properties

/**
 * Small app-private file store used by the local mock server.
 */
internal class MockMinutesServerCache(
    private val rootDir: File,
) {
    private val serverDir = File(rootDir, DIRECTORY)
    private val propertiesFile = File(serverDir, FILE_NAME)
    /**
     * Reads fall back to this file when the main file is missing, which covers the moment in
     * writeToDisk after the main file has been renamed away.
     */
    private val backupFile = File(serverDir, BACKUP_FILE_NAME)

    fun records(): List<MockMinutesServerRecord>? = synchronized(FILE_LOCK) {
        readFromDisk()
    }

    /**
     * Replaces any record with the same taskUuid but keeps the stored createdAtMs, so updates
     * never reorder a task. For example, stored 100 and new 500 saves 100.
     */
    fun upsert(record: MockMinutesServerRecord): Boolean = synchronized(FILE_LOCK) {
        // Records read here are already enriched, so the rewrite also saves the file-derived size,
        // duration and absolute path of every other record.
        val existing = readFromDisk() ?: return@synchronized false
        val preserved = existing.firstOrNull { current -> current.taskUuid == record.taskUuid }
        val updated = existing
            .filterNot { current -> current.taskUuid == record.taskUuid }
            .plus(record.copy(createdAtMs = preserved?.createdAtMs ?: record.createdAtMs))
        writeToDisk(updated)
    }

    fun findByTaskUuid(taskUuid: String): MockMinutesServerRecord? = synchronized(FILE_LOCK) {
        readFromDisk()?.firstOrNull { record -> record.taskUuid == taskUuid }
    }

    fun findByServerTaskId(serverTaskId: String): MockMinutesServerRecord? = synchronized(FILE_LOCK) {
        readFromDisk()?.firstOrNull { record -> record.serverTaskId == serverTaskId }
    }

    /**
     * An unknown taskUuid still rewrites the unchanged list, and the result is true whenever that
     * write succeeds.
     */
    fun remove(taskUuid: String): Boolean = synchronized(FILE_LOCK) {
        val records = readFromDisk() ?: return@synchronized false
        writeToDisk(records.filterNot { record -> record.taskUuid == taskUuid })
    }

    /**
     * Returns an empty list when neither file exists, and null only when loading throws
     * IOException.
     */
    private fun readFromDisk(): List<MockMinutesServerRecord>? {
        val source =
            when {
                propertiesFile.isFile -> propertiesFile
                backupFile.isFile -> backupFile
                else -> return emptyList()
            }
        val properties = Properties()
        return try {
            FileInputStream(source).use { input -> properties.load(input) }
            // A missing or non-numeric count reads as 0, and a negative count is clamped to 0.
            // Index slots that fail to parse are dropped rather than ending the loop.
            val count = (properties.getProperty(KEY_COUNT)?.toIntOrNull() ?: 0).coerceAtLeast(0)
            (0 until count).mapNotNull { index ->
                parseRecord(properties, index)?.let { parsed -> enrichFromFile(parsed) }
            }.sortedByDescending { it.createdAtMs }
        } catch (_: IOException) {
            null
        }
    }

    private fun parseRecord(properties: Properties, index: Int): MockMinutesServerRecord? {
        val prefix = "$KEY_RECORD_PREFIX$index."
        val taskId = properties.getProperty(prefix + KEY_TASK_ID)?.toLongOrNull() ?: return null
        val taskUuid = properties.getProperty(prefix + KEY_TASK_UUID).orEmpty()
        val serverTaskId = properties.getProperty(prefix + KEY_SERVER_TASK_ID).orEmpty()
        // Entries without a positive taskId, a taskUuid and a serverTaskId are unusable for
        // lookups, so they are skipped. The other fields default to empty or 0.
        if (taskId <= 0L || taskUuid.isBlank() || serverTaskId.isBlank()) {
            return null
        }
        return MockMinutesServerRecord(
            taskId = taskId,
            taskUuid = taskUuid,
            serverTaskId = serverTaskId,
            fileId = properties.getProperty(prefix + KEY_FILE_ID).orEmpty(),
            sourceId = properties.getProperty(prefix + KEY_SOURCE_ID).orEmpty().ifEmpty { SOURCE_HARDWARE },
            title = properties.getProperty(prefix + KEY_TITLE).orEmpty(),
            deviceId = properties.getProperty(prefix + KEY_DEVICE_ID).orEmpty(),
            fid = properties.getProperty(prefix + KEY_FID)?.toLongOrNull() ?: 0L,
            durationMs = properties.getProperty(prefix + KEY_DURATION)?.toLongOrNull() ?: 0L,
            sizeBytes = properties.getProperty(prefix + KEY_SIZE)?.toLongOrNull() ?: 0L,
            createdAtMs = properties.getProperty(prefix + KEY_CREATED_AT)?.toLongOrNull() ?: 0L,
            serverLocalUrl = properties.getProperty(prefix + KEY_SERVER_LOCAL_URL).orEmpty(),
        )
    }

    private fun writeToDisk(records: List<MockMinutesServerRecord>): Boolean {
        // Creating the directory is the only setup, and failing to create it fails the write.
        if (!serverDir.exists() && !serverDir.mkdirs()) {
            return false
        }
        val properties = Properties().apply {
            setProperty(KEY_COUNT, records.size.toString())
            // Indices are reassigned from 0 in newest-first order, so removed records leave no
            // gaps and record.count always equals the list size.
            records.sortedByDescending { it.createdAtMs }.forEachIndexed { index, record ->
                val prefix = "$KEY_RECORD_PREFIX$index."
                setProperty(prefix + KEY_TASK_ID, record.taskId.toString())
                setProperty(prefix + KEY_TASK_UUID, record.taskUuid)
                setProperty(prefix + KEY_SERVER_TASK_ID, record.serverTaskId)
                setProperty(prefix + KEY_FILE_ID, record.fileId)
                setProperty(prefix + KEY_SOURCE_ID, record.sourceId)
                setProperty(prefix + KEY_TITLE, record.title)
                setProperty(prefix + KEY_DEVICE_ID, record.deviceId)
                setProperty(prefix + KEY_FID, record.fid.toString())
                setProperty(prefix + KEY_DURATION, record.durationMs.toString())
                setProperty(prefix + KEY_SIZE, record.sizeBytes.toString())
                setProperty(prefix + KEY_CREATED_AT, record.createdAtMs.toString())
                setProperty(prefix + KEY_SERVER_LOCAL_URL, record.serverLocalUrl)
            }
        }
        val tempFile = File(serverDir, TEMP_FILE_NAME)
        try {
            FileOutputStream(tempFile, false).use { output ->
                properties.store(output, null)
                // Forces the bytes to storage before any rename, so the file that gets published
                // is complete.
                output.fd.sync()
            }

            // Publish via the temp file; the previous file is kept as backup until the new one is in place.
            if (backupFile.exists() && !backupFile.delete()) {
                return false
            }
            // The order is to clear the stale backup, move the current file to backup, and then
            // rename the temp file into place.
            if (propertiesFile.exists() && !propertiesFile.renameTo(backupFile)) {
                return false
            }
            val published = tempFile.renameTo(propertiesFile)
            // On success the backup is dropped. On failure it is renamed back, so the main file
            // again holds the last good data.
            if (published) {
                backupFile.delete()
            } else {
                backupFile.renameTo(propertiesFile)
            }
            return published
        } catch (_: IOException) {
            return false
        } finally {
            // Removes the temp file whenever it was not renamed, including after an exception.
            tempFile.takeIf { it.exists() }?.delete()
        }
    }

    /**
     * Prefers serverLocalUrl when it names an existing file and otherwise uses the upload file for
     * fileId. When neither exists the record comes back unchanged. The size always comes from the
     * file, and the stored duration is kept when the reader returns 0 or less.
     */
    private fun enrichFromFile(record: MockMinutesServerRecord): MockMinutesServerRecord {
        val source = record.serverLocalUrl
            .takeIf { it.isNotBlank() }
            ?.let(::File)
            ?.takeIf { it.isFile }
            ?: audioFile(record.fileId).takeIf { it.isFile }
            ?: return record
        val durationMs = MockAudioDurationReader.readDurationMs(source)
        return record.copy(
            durationMs = durationMs.takeIf { it > 0L } ?: record.durationMs,
            sizeBytes = source.length(),
            serverLocalUrl = source.absolutePath,
        )
    }

    /**
     * Builds the path rootDir/offline_minutes/mock_uploads/<fileId>.ogg without checking whether
     * it exists.
     */
    fun audioFile(fileId: String): File = File(rootDir, "$UPLOAD_DIRECTORY/$fileId.ogg")

    private companion object {
        // The lock lives in the companion object, so every instance shares it and calls from
        // separate caches on the same directory also run one at a time.
        val FILE_LOCK = Any()
        const val DIRECTORY = "offline_minutes/mock_server"
        const val UPLOAD_DIRECTORY = "offline_minutes/mock_uploads"
        const val FILE_NAME = "minutes.properties"
        const val BACKUP_FILE_NAME = "$FILE_NAME.bak"
        const val TEMP_FILE_NAME = "$FILE_NAME.tmp"
        const val KEY_COUNT = "record.count"
        const val KEY_RECORD_PREFIX = "record."
        const val KEY_TASK_ID = "taskId"
        const val KEY_TASK_UUID = "taskUuid"
        const val KEY_SERVER_TASK_ID = "serverTaskId"
        const val KEY_FILE_ID = "fileId"
        const val KEY_SOURCE_ID = "sourceId"
        const val KEY_TITLE = "title"
        const val KEY_DEVICE_ID = "deviceId"
        const val KEY_FID = "fid"
        const val KEY_DURATION = "durationMs"
        const val KEY_SIZE = "sizeBytes"
        const val KEY_CREATED_AT = "createdAtMs"
        const val KEY_SERVER_LOCAL_URL = "serverLocalUrl"
        const val SOURCE_HARDWARE = "dd_hardware"
    }
}
