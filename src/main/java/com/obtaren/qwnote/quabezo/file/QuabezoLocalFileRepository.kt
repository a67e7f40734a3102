/*
 * Keeps one account's Quabezo device recordings on disk and their metadata rows in QuabezoFileStore,
 * adding file-system checks and file handling on top of the store's own queries and state updates.
 * Queue-style listings drop rows whose audio is also tracked by QuabezoMelvaDorFileStore, and most
 * also drop rows whose audio file is gone. The delete methods remove the audio file and its .doa
 * and .rmk siblings, then either remove the row or keep it with cleared paths. The save methods
 * build QuabezoFileEntry rows for synced, merged and clipped audio, read size and MD5 from disk,
 * and upsert them.
 */
package com.obtaren.qwnote.quabezo.file

import android.content.Context
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.api.AccountStorageScope
import com.obtaren.qwnote.device.sdk.bundle.R
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.QuabezoFilePage
import com.obtaren.qwnote.quabezo.QuabezoFileQuery
import com.obtaren.qwnote.quabezo.QuabezoIds
import com.obtaren.qwnote.quabezo.QuabezoLocalMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoSyncedFile
import com.obtaren.qwnote.quabezo.melvador.QuabezoMelvaDorFileStore
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.quabezo.utils.QuabezoDigest
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * accountId is read once at construction, so every store, directory and row this instance touches
 * belongs to that account even if the current account changes later.
 */
class QuabezoLocalFileRepository(
    private val context: Context,
    private val accountId: String = AccountService.getInstance().currentAccountId(),
) {
    private val fileStore = QuabezoFileStore(context, accountId)
    private val melvaDorFileStore = QuabezoMelvaDorFileStore(context, accountId)

    /**
     * Creates the three audio directories up front so later writes, such as the copy in
     * saveClippedRecord, have a parent directory; a failed mkdirs is only logged.
     */
    init {
        ensureDir(recordAudioDir(context, accountId))
        ensureDir(realVoiceDir(context, accountId))
        ensureDir(wifiAudioDir(context, accountId))
    }

    fun filePage(query: QuabezoFileQuery): QuabezoFilePage {
        return fileStore.listPage(query)
    }

    fun fileEntry(fileId: String): QuabezoFileEntry? {
        return fileStore.findByFileId(fileId)
    }

    fun fileEntry(deviceId: String, fid: Long): QuabezoFileEntry? {
        return fileStore.findByDeviceFid(deviceId, fid)
    }

    fun fileEntryByTaskUuid(taskUuid: String): QuabezoFileEntry? {
        return fileStore.findByTaskUuid(taskUuid)
    }

    fun fileEntryByMinutesId(minutesId: String): QuabezoFileEntry? {
        return fileStore.findByMinutesId(minutesId)
    }

    fun applyMinutesResult(
        deviceId: String,
        fid: Long,
        minutesId: String,
        minutesUrl: String,
    ) {
        fileStore.updateMinutesResult(deviceId, fid, minutesId, minutesUrl)
    }

    fun applyMinutesStatus(deviceId: String, fid: Long, status: Int) {
        fileStore.updateMinutesStatus(deviceId, fid, status)
    }

    fun cleanRedDot(deviceId: String, fid: Long) {
        fileStore.cleanRedDot(deviceId, fid)
    }

    fun autoSyncBlacklistFids(deviceId: String): Set<Long> {
        return fileStore.autoSyncBlacklistFids(deviceId)
    }

    /**
     * Callers that omit partition share the DEFAULT partition's sync cursor with each other.
     */
    fun lastSyncFid(
        deviceId: String,
        partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT,
    ): Long {
        return fileStore.lastSyncFid(deviceId, partition)
    }

    fun pendingSyncFids(
        deviceId: String,
        partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT,
    ): List<Long> {
        return fileStore.pendingSyncFids(deviceId, partition)
    }

    fun updateLastSyncFid(
        deviceId: String,
        fid: Long,
        partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT,
    ) {
        fileStore.updateLastSyncFid(deviceId, fid, partition)
    }

    fun updatePendingSyncFids(
        deviceId: String,
        fids: List<Long>,
        partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT,
    ) {
        fileStore.updatePendingSyncFids(deviceId, fids, partition)
    }

    fun removePendingSyncFid(
        deviceId: String,
        fid: Long,
        partition: QuabezoFilePartition = QuabezoFilePartition.DEFAULT,
    ) {
        fileStore.removePendingSyncFid(deviceId, fid, partition)
    }

    /**
     * Only rows whose filePath is still a regular file and that the audio-memo store does not
     * claim are returned.
     */
    fun notCreatedFileEntries(): List<QuabezoFileEntry> {
        return fileStore.listNotCreatedFileEntries()
            .filter { File(it.filePath).isFile }
            .filter { melvaDorFileStore.contains(it.deviceId, it.fid, it.filePath).not() }
    }

    /**
     * Rows from the store query are checked again with matchesNotUploadedQuery against the same
     * flag, then kept only if the audio file exists and is not an audio memo.
     */
    fun notUploadedEntries(cloudStorageRequired: Boolean, deviceId: String? = null): List<QuabezoFileEntry> {
        return fileStore.listNotUploadedEntries(cloudStorageRequired, deviceId)
            .filter { it.matchesNotUploadedQuery(cloudStorageRequired) }
            .filter { File(it.filePath).isFile }
            .filter { melvaDorFileStore.contains(it.deviceId, it.fid, it.filePath).not() }
    }

    /**
     * Unlike the other queues, there is no file-existence check here, so rows whose audio was
     * already deleted can still be returned.
     */
    fun notGeneratedEntries(requestGenerated: Boolean, deviceId: String? = null): List<QuabezoFileEntry> {
        return fileStore.listNotGeneratedEntries(requestGenerated, deviceId)
            .filter { it.matchesNotGeneratedQuery(requestGenerated) }
            .filter { melvaDorFileStore.contains(it.deviceId, it.fid, it.filePath).not() }
    }

    fun updateGroupId(deviceId: String, fid: Long, groupId: Long) {
        fileStore.updateGroupId(deviceId, fid, groupId)
    }

    fun pendingIncognitoCleanupEntries(deviceId: String): List<QuabezoFileEntry> {
        return fileStore.list(deviceId).filter { it.requiresIncognitoCleanup() }
    }

    /**
     * Re-reads the row after setting isIncognito to 2 so the caller gets the stored state; null
     * when no row exists for deviceId and fid.
     */
    fun markIncognitoAudioDeleted(deviceId: String, fid: Long): QuabezoFileEntry? {
        fileStore.updateIncognitoStatus(deviceId, fid, status = QuabezoFileEntry.INCOGNITO_DELETED)
        return fileStore.findByDeviceFid(deviceId, fid)
    }

    fun markDeviceUnbound(deviceId: String) {
        fileStore.markDeviceUnbound(deviceId)
    }

    fun markCloudStorageRequired(deviceId: String, fid: Long) {
        fileStore.markCloudStorageRequired(deviceId, fid)
    }

    fun markGenerateMinutesRequired(deviceId: String, fid: Long) {
        fileStore.markGenerateMinutesRequired(deviceId, fid)
    }

    fun markUploadStarted(deviceId: String, fid: Long) {
        fileStore.markUploadStarted(deviceId, fid)
    }

    fun markUploadCompleted(deviceId: String, fid: Long) {
        fileStore.markUploadCompleted(deviceId, fid)
    }

    fun markUploadFailed(deviceId: String, fid: Long) {
        fileStore.markUploadFailed(deviceId, fid)
    }

    fun clearMinutesResult(deviceId: String, fid: Long) {
        fileStore.clearMinutesResult(deviceId, fid)
    }

    fun markRecycle(deviceId: String, fid: Long, inRecycleBin: Boolean) {
        fileStore.markRecycle(deviceId, fid, inRecycleBin)
    }

    /**
     * The index row is removed only when at least one file was actually deleted; if no file
     * existed, the row stays and false is returned.
     */
    fun deleteLocalFile(deviceId: String, fid: Long): Boolean {
        val deleted = deleteAudioFiles(fid, deviceId)
        if (deleted) {
            fileStore.remove(deviceId, fid)
        }
        QuabezoTraceUtils.i(TAG, "[deleteLocalFile] deviceId=$deviceId fid=$fid deleted=$deleted")
        return deleted
    }

    /**
     * Keeps the row as a record: paths, size and MD5 are cleared and updateTime is stamped, even
     * when deleteAudioFiles found nothing to delete.
     */
    fun deleteIncognitoLocalAudio(deviceId: String, fid: Long): QuabezoFileEntry? {
        val entry = fileStore.findByDeviceFid(deviceId, fid) ?: return null
        deleteAudioFiles(fid, deviceId)
        val updated = entry.copy(
            filePath = "",
            fileSize = 0L,
            md5 = "",
            doaPath = "",
            updateTime = System.currentTimeMillis(),
        )
        fileStore.upsert(updated)
        QuabezoTraceUtils.i(TAG, "[deleteIncognitoLocalAudio] deviceId=$deviceId fid=$fid")
        return updated
    }

    /**
     * Returns true when there is no row. Paths are tried in the order .doa, .rmk, audio, and the
     * linked set drops repeats. Missing files count as success. The first failed delete returns
     * false before the row's path is cleared, so a retry sees the same paths.
     */
    fun deleteLocalAudio(deviceId: String, fid: Long): Boolean {
        val entry = fileStore.findByDeviceFid(deviceId, fid) ?: return true
        val paths = linkedSetOf<String>()
        entry.doaPath.takeIf { it.isNotBlank() }?.let { paths += it }
        if (entry.filePath.isNotBlank()) {
            val audioFile = File(entry.filePath)
            paths += File(audioFile.parentFile, "${audioFile.nameWithoutExtension}.rmk").path
            paths += audioFile.path
        }
        for (path in paths) {
            val file = File(path)
            if (file.exists() && !file.delete()) {
                return false
            }
        }
        fileStore.updateFilePathByIdentity(deviceId, fid, "", 0L)
        return true
    }

    /**
     * Differs from deleteLocalAudio: false when there is no row, and only a failed delete of the
     * main audio aborts; the .doa and .rmk deletes are best effort and their results are ignored.
     */
    fun deleteAudioOnly(deviceId: String, fid: Long): Boolean {
        val entry = fileStore.findByDeviceFid(deviceId, fid) ?: return false
        val audioFile = File(entry.filePath)
        if (audioFile.exists() && !audioFile.delete()) {
            return false
        }
        File(entry.doaPath).takeIf { it.exists() }?.delete()
        File(audioFile.parentFile, "${audioFile.nameWithoutExtension}.rmk").takeIf { it.exists() }?.delete()
        fileStore.updateFilePathByIdentity(deviceId, fid, "", 0L)
        return true
    }

    fun addToAutoSyncBlacklist(deviceId: String, fid: Long) {
        fileStore.addToAutoSyncBlacklist(deviceId, fid)
    }

    /**
     * Collects every filePath and doaPath indexed for this fid on the device, plus fixed-name
     * files in the record and Wi‑Fi directories. It returns true if any existing file was deleted,
     * so one success hides other failures. Note that fid comes before deviceId here.
     */
    fun deleteAudioFiles(fid: Long, deviceId: String): Boolean {
        val files = mutableListOf<File>()

        fileStore.list(deviceId)
            .filter { it.fid == fid }
            .forEach { indexed ->
                if (indexed.filePath.isNotEmpty()) {
                    files += File(indexed.filePath)
                }
                if (indexed.doaPath.isNotEmpty()) {
                    files += File(indexed.doaPath)
                }
            }

        // These names are tried even when no row exists. For fid 1700000000 they are
        // 1700000000.ogg, 00001700000000.ogg and 00001700000000.opus; %014d zero-pads to 14
        // digits.
        files += File(recordAudioDir(), "$fid.ogg")
        files += File(recordAudioDir(), String.format(Locale.US, "%014d.ogg", fid))
        files += File(wifiAudioDir(), String.format(Locale.US, "%014d.opus", fid))

        // distinctBy avoids deleting the same path twice when an indexed path equals one of the
        // fixed names.
        return files
            .distinctBy { it.absolutePath }
            .fold(false) { deleted, file ->
                if (!file.exists()) {
                    deleted
                } else {
                    file.delete() || deleted
                }
            }
    }

    /**
     * Rows without a regular file are skipped. fileSize falls back to the on-disk length when the
     * stored value is not positive. createTime is stored in seconds and multiplied to
     * milliseconds, so 1700000000 becomes 1700000000000, or null when not positive. isIncognito 1
     * and 2 both count as incognito, and a negative durationMs is clamped to 0.
     */
    fun localFiles(deviceId: String?): List<QuabezoLocalMinutesFile> {
        return fileStore.list(deviceId)
            .filter { File(it.filePath).isFile }
            .map { entry ->
                QuabezoLocalMinutesFile(
                    fid = entry.fid,
                    path = entry.filePath,
                    sizeBytes = entry.fileSize.takeIf { it > 0L } ?: File(entry.filePath).length(),
                    deviceId = entry.deviceId,
                    fileId = entry.fileId,
                    accountType = entry.accountType,
                    accountId = entry.accountId,
                    isEncrypted = entry.isEncrypt == 1,
                    isIncognitoMode = (entry.isIncognito == QuabezoFileEntry.INCOGNITO_PENDING || entry.isIncognito == QuabezoFileEntry.INCOGNITO_DELETED),
                    hasSynced = entry.hasSynced,
                    createdAtMs = entry.createTime.takeIf { it > 0L }?.times(1000L),
                    durationMs = entry.durationMs.coerceAtLeast(0L),
                )
            }
    }

    fun localFids(deviceId: String): Set<Long> {
        return localFiles(deviceId).map { it.fid }.toSet()
    }

    /**
     * A row whose sync is unfinished (hasSynced false) or whose file is missing yields null, even
     * though the row exists.
     */
    fun localFileEntry(deviceId: String, fid: Long): QuabezoFileEntry? {
        val entry = fileStore.findByDeviceFid(deviceId, fid) ?: return null
        if (!entry.hasSynced || !File(entry.filePath).isFile) {
            return null
        }
        return entry
    }

    /**
     * A blank taskUuid returns before any store lookup. Unlike localFiles, filePath is normalized
     * to an absolute path, and createTimeMs and seconds are left unset.
     */
    fun localFileByTaskUuid(taskUuid: String): QuabezoLocalMinutesFile? {
        if (taskUuid.isBlank()) return null
        val entry = fileStore.findByTaskUuid(taskUuid) ?: return null
        val file = File(entry.filePath)
        if (!file.isFile) return null

        return QuabezoLocalMinutesFile(
            fid = entry.fid,
            path = file.absolutePath,
            sizeBytes = entry.fileSize.takeIf { it > 0L } ?: file.length(),
            deviceId = entry.deviceId,
            fileId = entry.fileId,
            accountType = entry.accountType,
            accountId = entry.accountId,
            isEncrypted = entry.isEncrypt == 1,
            isIncognitoMode = entry.isIncognito == QuabezoFileEntry.INCOGNITO_PENDING || entry.isIncognito == QuabezoFileEntry.INCOGNITO_DELETED,
            hasSynced = entry.hasSynced,
        )
    }

    fun updateLocalFile(entry: QuabezoFileEntry) {
        fileStore.upsert(entry)
    }

    /**
     * Records the absolute path and the current length, which is 0 if the file does not exist yet.
     */
    fun updateFilePath(fileId: String, file: File) {
        fileStore.updateFilePath(fileId, file.absolutePath, file.length())
    }

    /**
     * If the cloud state leaves isIncognito at 2, the local audio is wiped too. The returned entry
     * is the one from before that wipe, so its filePath may already be stale.
     */
    fun updateCloudFile(deviceId: String, fid: Long, fileDTO: FileDTO): QuabezoFileEntry? {
        val entry = fileStore.updateCloudFile(deviceId, fid, fileDTO)
        if (entry != null && entry.isIncognito == QuabezoFileEntry.INCOGNITO_DELETED) {
            deleteIncognitoLocalAudio(deviceId, fid)
        }
        return entry
    }

    // 按 deviceId/fid 匹配本地记录并应用云端状态，返回已处理的 [FileDTO]。
    fun updateCloudFiles(files: List<FileDTO>): List<FileDTO> {
        // DTOs are skipped when deviceId is missing or not positive, when the "fid" attribute is
        // missing, not numeric or not positive, or when no local row matches; only processed DTOs
        // are returned.
        return files.mapNotNull { fileDTO ->
            val deviceId = fileDTO.deviceId?.takeIf { it > 0L }?.toString() ?: return@mapNotNull null
            val fid = fileDTO.attributes?.get(ATTRIBUTE_FID)?.toLongOrNull()?.takeIf { it > 0L }
                ?: return@mapNotNull null
            fileStore.findByDeviceFid(deviceId, fid) ?: return@mapNotNull null

            if (fileDTO.state == QuabezoCloudMinutesFile.STATE_DELETED) {
                deleteLocalFile(deviceId, fid)
                // Explicit removal is needed because deleteLocalFile keeps the row when no file
                // existed on disk.
                fileStore.remove(deviceId, fid)
            } else {
                // A null from updateCloudFile drops this DTO from the result.
                updateCloudFile(deviceId, fid, fileDTO) ?: return@mapNotNull null
            }
            fileDTO
        }
    }

    fun wifiAudioDir(): File {
        return wifiAudioDir(context, accountId)
    }

    fun recordAudioDir(): File {
        return recordAudioDir(context, accountId)
    }

    fun realVoiceDir(): File {
        return realVoiceDir(context, accountId)
    }

    fun saveSyncedFile(
        deviceId: String,
        record: QuabezoSyncedFile,
        isRealtimeStream: Boolean = false,
        hasSynced: Boolean = true,
    ): QuabezoFileEntry {
        val existingEntry = fileStore.findByDeviceFid(deviceId, record.fid)
        if (!hasSynced && existingEntry != null && existingEntry.hasSynced) {
            // 已同步完成的记录不被未完成的同步覆盖。
            return existingEntry
        }

        val audioFile = File(record.audioPath)
        // The bound device supplies accountType and accountId, which are used only when a new row
        // is built; with no match they fall back to -1 and empty.
        val device = BoundDeviceStorage.devices().find {
            QuabezoIds.matches(deviceId, it.devId)
        }
        // A new row takes its title from QuabezoRecordTitleStore, or else formats fid as epoch
        // seconds in local time, e.g. "2023-11-14 22:13:20" plus a localized suffix for fid
        // 1700000000 in UTC.
        val baseEntry = existingEntry ?: run {
            val storedTitle = QuabezoRecordTitleStore.title(deviceId, record.fid)
            val fallbackFileName = storedTitle ?: run {
                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                "${formatter.format(Date(record.fid * 1000L))} ${context.getString(R.string.qwennote_quabezo_recording_file_name)}"
            }
            QuabezoFileEntry(
                fid = record.fid,
                deviceId = deviceId,

                fileName = fallbackFileName,
                filePath = audioFile.absolutePath,

                createTime = record.fid,
                durationMs = record.durationMs,

                fileSize = 0L,
                md5 = "",

                accountType = device?.accountType ?: -1,
                accountId = device?.accountId.orEmpty(),
            )
        }

        // Size and MD5 are re-read from disk on every save, and become 0 and empty when the audio
        // file is missing. doaPath is the sibling with a .doa extension, for example /d/123.ogg →
        // /d/123.doa, set only if it exists. Once isSyncRecord is 1 it stays 1.
        val updated = baseEntry.copy(
            filePath = audioFile.absolutePath,
            durationMs = record.durationMs,
            fileSize = if (audioFile.isFile) audioFile.length() else 0L,
            md5 = if (audioFile.isFile) QuabezoDigest.md5OrEmpty(audioFile) else "",
            doaPath = File(
                audioFile.parentFile,
                "${audioFile.nameWithoutExtension}.doa",
            ).takeIf { it.isFile }?.absolutePath ?: "",
            isEncrypt = record.isEncrypt,
            isIncognito = record.isIncognito,
            isSyncRecord = if (isRealtimeStream || existingEntry?.isSyncRecord == QuabezoFileEntry.SYNC_RECORD_REALTIME) QuabezoFileEntry.SYNC_RECORD_REALTIME else QuabezoFileEntry.SYNC_RECORD_NORMAL,
            hasSynced = hasSynced,
        )
        fileStore.upsert(updated)
        return updated
    }

    fun saveMergedRecord(
        deviceId: String,
        file: File,
        durationMs: Long,
    ): QuabezoFileEntry {
        // fid is the current epoch second, with no probing for an existing row, unlike
        // saveClippedRecord.
        val fid = System.currentTimeMillis() / 1000L
        val device = BoundDeviceStorage.devices().find {
            QuabezoIds.matches(deviceId, it.devId)
        }
        // The isMergedFile attribute is the string "true", and isSyncRecord -1 sets merged rows
        // apart from device syncs, which get 0 or 1.
        val entry = QuabezoFileEntry(
            fid = fid,
            deviceId = deviceId,

            fileName = file.name,
            filePath = file.absolutePath,

            createTime = fid,
            durationMs = durationMs,
            QuabezoFileEntry.FILE_STATUS_NORMAL,

            fileDTO = JSONObject()
                .put("attributes", JSONObject().put("isMergedFile", "true"))
                .toString(),
            fileSize = file.length(),
            md5 = QuabezoDigest.md5OrEmpty(file),
            accountType = device?.accountType ?: -1,
            accountId = device?.accountId.orEmpty(),
            isEncrypt = 0,
            isIncognito = QuabezoFileEntry.INCOGNITO_NORMAL,
            isSyncRecord = QuabezoFileEntry.FIELD_UNKNOWN,
        )
        fileStore.upsert(entry)
        return entry
    }

    fun saveClippedRecord(
        origin: QuabezoFileEntry,
        clipOutput: File,
        durationMs: Long,
        smart: Boolean,
    ): QuabezoFileEntry {
        // Starts at the current epoch second and steps forward until neither the target file nor a
        // row for the origin device exists. For example, if 1700000000.ogg exists, fid becomes
        // 1700000001. A blank extension becomes "ogg".
        var fid = System.currentTimeMillis() / 1000L
        var extension = clipOutput.extension.ifBlank { "ogg" }
        var targetFile = File(recordAudioDir(), "$fid.$extension")
        while (targetFile.exists() || fileStore.findByDeviceFid(origin.deviceId, fid) != null) {
            fid += 1L
            extension = clipOutput.extension.ifBlank { "ogg" }
            targetFile = File(recordAudioDir(), "$fid.$extension")
        }
        // copyTo does not overwrite by default, which the probe loop ensures; clipOutput itself is
        // left in place.
        clipOutput.copyTo(targetFile)
        // A blank or invalid origin fileDTO becomes an empty object, so any existing attributes
        // are kept and the clip flags are added as strings.
        val json = try {
            JSONObject(origin.fileDTO.ifBlank { "{}" })
        } catch (e: JSONException) {
            JSONObject()
        }
        val attrs = json.optJSONObject("attributes")
            ?: JSONObject().also { json.put("attributes", it) }
        attrs.put("isClippedFile", "true")
            .put("isSmartClipped", smart.toString())
        // Account, encryption and unbind state are inherited from the origin, but isIncognito is
        // forced to 0 and isSyncRecord to -1 as for merged files.
        val entry = QuabezoFileEntry(
            fid = fid,
            deviceId = origin.deviceId,
            fileName = targetFile.name,
            filePath = targetFile.absolutePath,
            createTime = fid,
            durationMs = durationMs,
            QuabezoFileEntry.FILE_STATUS_NORMAL,
            fileDTO = json.toString(),
            fileSize = targetFile.length(),
            md5 = QuabezoDigest.md5OrEmpty(targetFile),
            accountType = origin.accountType,
            accountId = origin.accountId,
            isEncrypt = origin.isEncrypt,
            belongingDeviceUnbind = origin.belongingDeviceUnbind,
            isIncognito = QuabezoFileEntry.INCOGNITO_NORMAL,
            isSyncRecord = QuabezoFileEntry.FIELD_UNKNOWN,
        )
        fileStore.upsert(entry)
        return entry
    }

    companion object {
        private const val TAG = "QuabezoLocalFileRepository"

        /**
         * Each call rebuilds the path under the account's storage directory and ensures it exists,
         * so callers always get a directory that has been attempted.
         */
        fun realVoiceDir(context: Context, accountId: String = AccountService.getInstance().currentAccountId()): File {
            return File(AccountStorageScope.directory(context.filesDir, accountId), "QuabezoSyncedFile/realVoice").also { ensureDir(it) }
        }

        fun recordAudioDir(context: Context, accountId: String = AccountService.getInstance().currentAccountId()): File {
            return File(AccountStorageScope.directory(context.filesDir, accountId), "QuabezoSyncedFile/recordAudio").also { ensureDir(it) }
        }

        fun wifiAudioDir(context: Context, accountId: String = AccountService.getInstance().currentAccountId()): File {
            return File(AccountStorageScope.directory(context.filesDir, accountId), "QuabezoSyncedFile/wifiAudio").also { ensureDir(it) }
        }

        /**
         * A failed mkdirs is only logged; callers still receive the File and fail later when they
         * write to it.
         */
        private fun ensureDir(dir: File) {
            if (dir.exists()) return
            if (!dir.mkdirs()) {
                QuabezoTraceUtils.i(TAG, "[ensureDir] create failed path=${dir.absolutePath}")
            }
        }
    }
}
