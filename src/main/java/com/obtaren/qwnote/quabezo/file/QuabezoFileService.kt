/*
 * Declares how callers query local file entries, create cloud files, generate minutes and upload
 * recordings. Every operation reports through a Callback except updateCloudFile, which returns the
 * updated entry directly. Callers reach the implementation through impl and never construct it.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.base.api.QNServiceRegistry
import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoUploadRequest
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback

interface QuabezoFileService {
    companion object {
        /**
         * The getter asks QNServiceRegistry on every access, so nothing is cached here.
         */
        @JvmStatic
        val impl: QuabezoFileService
            get() = QNServiceRegistry.get(QuabezoFileService::class.java)
    }

    fun queryNotCreatedFileEntries(callback: Callback<List<QuabezoFileEntry>>)

    fun queryNotGeneratedEntries(
        requestGenerated: Boolean,
        deviceId: String? = null,
        callback: Callback<List<QuabezoFileEntry>>
    )

    fun queryNotUploadedEntries(
        cloudStorageRequired: Boolean,
        deviceId: String? = null,
        callback: Callback<List<QuabezoFileEntry>>
    )

    fun queryLocalFileEntry(
        file: QuabezoFileIdentity,
        callback: Callback<QuabezoFileEntry?>
    )

    /**
     * The callback gets a nullable entry, so callers must handle a null result.
     */
    fun createCloudFile(
        entry: QuabezoFileEntry,
        cloudStorageEnabled: Boolean,
        callback: Callback<QuabezoFileEntry?>
    )

    fun generateMinutes(
        request: QuabezoGenerateMinutesRequest,
        cloudStorageEnabled: Boolean,
        isAutoGenerate: Boolean,
        callback: Callback<QuabezoGenerateMinutesResult>
    )

    fun uploadFile(
        request: QuabezoUploadRequest,
        callback: Callback<QuabezoManagedMinutesFile>
    )

    /**
     * Runs synchronously and returns the updated entry instead of taking a callback.
     */
    fun updateCloudFile(
        deviceId: String,
        fid: Long,
        fileDTO: FileDTO
    ): QuabezoFileEntry
}
