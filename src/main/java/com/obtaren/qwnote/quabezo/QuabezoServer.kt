/*
 * Defines the callback-based contract between the app and its backend for device binding, cloud
 * recording file records, file sync, file groups, device settings, OTA and device connection
 * state. Every method returns its result through the Callback's onSuccess or onException rather
 * than a return value. Only some methods are abstract. Every other method has a default body that
 * either succeeds at once with a neutral value or fails with a fixed error code, so an
 * implementation overrides only what its backend supports. A few defaults call other members, so
 * overriding one of those other members also changes the methods that call it.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.file.QuabezoFileEntry
import com.obtaren.qwnote.quabezo.file.QuabezoFilePartition
import com.obtaren.qwnote.quabezo.file.QuabezoFileUploadRequest
import com.obtaren.qwnote.quabezo.file.QuabezoFileUploadStorage
import com.obtaren.qwnote.quabezo.file.QuabezoOssUploadAuthorization
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.iot.callback.Callback

/**
 * 后端接口（IoT 后端来源）。
 *
 * 10s 小车特有接口称“同款接口”。
 */
interface QuabezoServer {
    /**
     * IoT：查询空间内当前 APP 所有绑定状态为有效的设备集合。
     *
     * 10s：不提供此接口。
     */
    fun queryBoundDeviceList(callback: Callback<List<BoundDevice>>)

    /**
     * OpenDevice：上报设备和 APP 的绑定状态。
     */
    fun reportDeviceBindStatus(
        bindTargetType: Int,
        bindTargetId: String,
        deviceId: String,
        devServId: Int,
        bindStatus: Int,
        callback: Callback<Unit>,
    )

    /**
     * IoT：手机与设备解绑；需要同时更新本地缓存。
     */
    fun unbindV3(accountType: String, accountId: String, sn: String, deviceId: String, devServId: Int, callback: Callback<Unit>)

    /**
     * IoT：查询设备是否启用端云在线录音派生文件描述。
     */
    fun queryDeviceCloudStorageEnabled(deviceId: String, callback: Callback<Boolean>) {
        // The default calls back synchronously with false, before the method returns, so callers
        // treat cloud storage as disabled unless an implementation overrides this.
        callback.onSuccess(false)
    }

    /**
     * IoT：由设备或 APP 创建端云在线录音派生文件描述。
     */
    fun createCloudFile(entry: QuabezoFileEntry, cloudStorageEnabled: Boolean, callback: Callback<FileDTO>)

    /**
     * IoT：更新端云在线录音派生文件描述。
     */
    fun updateCloudFile(entry: QuabezoFileEntry, callback: Callback<FileDTO>)

    /**
     * By default, assetObjectNames and storage are ignored and only entry is forwarded to
     * updateCloudFile with the same callback, so the returned FileDTO comes from that call.
     */
    fun updateCloudFileAssets(
        entry: QuabezoFileEntry,
        assetObjectNames: Map<String, String>,
        storage: QuabezoFileUploadStorage,
        callback: Callback<FileDTO>,
    ) {
        updateCloudFile(entry, callback)
    }

    /**
     * IoT：查询端云在线录音派生文件描述列表（分页）。
     */
    fun loadCloudFileHistory(
        device: BoundDevice?,
        cursor: Long?,
        excludeDeviceIds: List<Long>,
        excludeMinutes: Boolean,
        accountType: Int? = null,
        accountId: String? = null,
        pageSize: Int = 100,
        callback: Callback<QuabezoCloudFileDTOPage>,
    ) {
        // The default always fails with this code and never reads the cursor, the exclusion lists
        // or pageSize (default 100), so history paging yields nothing until overridden.
        callback.onException("quabezo_cloud_history_not_supported", "cloud file history is not supported")
    }

    /**
     * 10s 同款接口：查询端云在线录音派生文件描述。
     */
    fun queryCloudFile(fileId: String, accountType: Int, accountId: String, callback: Callback<FileDTO>) {
        // Unsupported defaults each fail with a distinct code string, which lets callers tell "not
        // supported" apart from a failure reported by an overriding implementation.
        callback.onException("quabezo_cloud_file_query_not_supported", "cloud file query is not supported")
    }

    /**
     * 10s 同款接口：查询端云在线录音派生文件下载信息。
     */
    fun queryCloudFileDownloadInfo(fileId: String, format: String, accountType: Int? = null, accountId: String? = null, callback: Callback<QuabezoCloudMinutesFileDownloadInfo>) {
        // This fails even when accountType and accountId are given, because the default never
        // reads its arguments.
        callback.onException("quabezo_file_download_not_supported", "cloud file download is not supported")
    }

    /**
     * 10s 同款接口：创建端云录音音频/纪要生成任务。
     */
    fun createGenerateMinutesTask(request: QuabezoGenerateMinutesRequest, callback: Callback<QuabezoGenerateMinutesResult>)

    /**
     * 同款接口：创建文件上传 OSS 临时凭证。
     */
    fun createOssFileUploadTask(request: QuabezoFileUploadRequest, callback: Callback<QuabezoOssUploadAuthorization>) {
        // Callers asking for upload credentials get this error instead of an authorization, so no
        // upload can start on an implementation that does not override this.
        callback.onException("quabezo_oss_upload_not_supported", "A1 OSS upload task is not supported")
    }

    /**
     * Has no success default; the request is not inspected and the call always fails with the code
     * below.
     */
    fun queryGenerateMinutesConfig(request: QuabezoGenerateMinutesConfigRequest, callback: Callback<QuabezoGenerateMinutesConfig>) {
        callback.onException("quabezo_generate_minutes_config_not_supported", "generate minutes config is not supported")
    }

    /**
     * 10s 专属接口：查询设备云端录音连接状态。
     */
    fun queryDeviceConnections(device: BoundDevice, callback: Callback<List<QuabezoDeviceConnection>>) {
        // This succeeds with an empty list rather than failing, so callers see "no connections"
        // instead of an error.
        callback.onSuccess(emptyList())
    }

    /**
     * 10s 专属接口：手机通知设备进入/断开云端录音连接。
     */
    fun requestDeviceConnection(device: BoundDevice, appDeviceName: String, callback: Callback<Unit>) {
        // This reports success without sending anything; appDeviceName is discarded.
        callback.onSuccess(Unit)
    }

    /**
     * 10s 专属接口：手机通知服务器连接状态。
     */
    fun updateDeviceConnection(device: BoundDevice, appDeviceId: String, appDeviceName: String, state: Int, callback: Callback<Unit>) {
        // This reports success for any state value, so callers cannot detect through this default
        // that the server was never told.
        callback.onSuccess(Unit)
    }

    /**
     * IoT：按设备创建文件云同步任务；必须同步存储 syncUuid。
     */
    fun createFileSyncTask(deviceId: String, syncUuid: String, files: List<QuabezoDeviceFile>, callback: Callback<QuabezoFileSyncServerTask>) {
        // Without an override, no task is created and the syncUuid passed in is not stored
        // anywhere by this default.
        callback.onException("quabezo_file_sync_task_not_supported", "file sync task is not supported")
    }

    /**
     * IoT：按设备查询端云文件列表。
     */
    fun listCloudFiles(deviceId: String, callback: Callback<List<FileDTO>>)

    /**
     * 文件基线校验成功后，本地更新 LastSyncFID 并上报服务器。
     */
    fun updateLastSyncFid(deviceId: String, fid: Long, callback: Callback<Unit>) {
        // This succeeds without sending the fid, and the partitioned overload inherits this when
        // it gets the DEFAULT partition.
        callback.onSuccess(Unit)
    }

    /**
     * IoT：按设备标记文件云同步任务完成。
     */
    fun finishFileSyncTask(device: BoundDevice, taskId: String, syncUuid: String, callback: Callback<Unit>) {
        // This marks completion as successful without any call, regardless of taskId or syncUuid.
        callback.onSuccess(Unit)
    }

    /**
     * 按分区更新 LastSyncFID；仅支持默认分区。
     */
    fun updateLastSyncFid(deviceId: String, fid: Long, partition: QuabezoFilePartition, callback: Callback<Unit>) {
        // Only the DEFAULT enum value passes. For example, DEFAULT with fid 42 goes to the
        // three-argument overload, while any other partition fails and the fid is not recorded.
        if (partition == QuabezoFilePartition.DEFAULT) {
            // The same callback is passed on, so whatever an overriding three-argument overload
            // reports reaches this caller unchanged.
            updateLastSyncFid(deviceId, fid, callback)
        } else {
            // The error code here names the partition problem, not the backend, so callers can
            // tell it apart from a failure inside the delegated call.
            callback.onException("unsupported_file_partition", "partition sync cursor is not supported")
        }
    }

    /**
     * IoT：查询当前 APP 在空间内更新、删除过的端云在线录音派生文件描述列表。
     */
    fun listCloudFileNews(device: BoundDevice, syncFileVersion: String, callback: Callback<QuabezoCloudFileDTOPage>) {
        // Incremental change listing fails by default, so callers must fall back to other listings
        // or treat the list of changes as unavailable.
        callback.onException("quabezo_cloud_news_not_supported", "cloud file news is not supported")
    }

    /**
     * IoT：批量删除端云在线录音派生文件描述；10s 同款接口可用于单文件删除。
     */
    fun deleteCloudFiles(fileIds: List<String>, state: Int, accountType: Int? = null, accountId: String? = null, callback: Callback<List<FileDTO>>) {
        // Batch delete fails by default, while the single-file deleteCloudFile is abstract, so
        // every implementation at least supplies single deletes.
        callback.onException("quabezo_delete_files_not_supported", "batch cloud file delete is not supported")
    }

    /**
     * 10s 同款接口：删除端云在线录音派生文件描述。
     */
    fun deleteCloudFile(fileId: String, state: Int, accountType: Int? = null, accountId: String? = null, callback: Callback<FileDTO>)

    /**
     * IoT：批量恢复端云在线录音派生文件描述；10s 同款接口可用于单文件恢复。
     */
    fun recoverCloudFiles(fileIds: List<String>, accountType: Int? = null, accountId: String? = null, callback: Callback<List<FileDTO>>) {
        // This mirrors batch delete: batch recovery fails unless overridden, while single-file
        // recoverCloudFile must always be implemented.
        callback.onException("quabezo_recover_files_not_supported", "batch cloud file recovery is not supported")
    }

    /**
     * 10s 同款接口：恢复端云在线录音派生文件描述。
     */
    fun recoverCloudFile(fileId: String, accountType: Int? = null, accountId: String? = null, callback: Callback<FileDTO>)

    /**
     * IoT：批量移组端云在线录音派生文件描述。
     */
    fun updateCloudFileGroup(fileIds: List<String>, groupId: Long, accountType: Int? = null, accountId: String? = null, callback: Callback<Int>) {
        // All five folder operations share this one error code, so the code alone does not show
        // which folder call failed.
        callback.onException("quabezo_file_group_not_supported", "cloud file group is not supported")
    }

    /**
     * IoT：查询设备端端云在线录音派生文件夹列表。
     */
    fun listCloudFileGroups(deviceId: Long?, callback: Callback<QuabezoCloudMinutesFileGroupList>) {
        callback.onException("quabezo_file_group_not_supported", "cloud file group is not supported")
    }

    /**
     * IoT：新建端云在线录音派生文件夹，返回存储 ID。
     */
    fun createCloudFileGroup(groupName: String, parentGroupId: Long, deviceId: Long?, keywords: List<String>, syncKnowledgeConfig: QuabezoKnowledgeSyncConfig?, callback: Callback<QuabezoCloudMinutesFileGroup>) {
        callback.onException("quabezo_file_group_not_supported", "cloud file group is not supported")
    }

    /**
     * IoT：更新端云在线录音文件夹信息；knowledgeConfig 为 null 时不更新归纳规则。
     */
    fun updateCloudFileGroup(deviceId: String, groupId: Long, groupName: String, parentGroupId: Long, keywords: List<String>, syncKnowledgeConfig: QuabezoKnowledgeSyncConfig?, callback: Callback<Unit>) {
        callback.onException("quabezo_file_group_not_supported", "cloud file group is not supported")
    }

    /**
     * IoT：删除设备端端云在线录音派生文件夹，支持批量。
     */
    fun deleteCloudFileGroups(deviceId: String, groupIds: List<Long>, callback: Callback<List<QuabezoCloudMinutesFileGroup>>) {
        callback.onException("quabezo_file_group_not_supported", "cloud file group is not supported")
    }

    /**
     * IoT：按 key 查询设备侧设置；默认每个 key 的值为 null。
     */
    fun queryDeviceSettings(deviceId: String, settingKeys: List<String>, callback: Callback<Map<String, String>>) {
        // associateWith maps each requested key to null. For example, keys ["a", "b"] give
        // {a=null, b=null}, a repeated key collapses to one entry, and an empty list gives an
        // empty map.
        @Suppress("UNCHECKED_CAST")
        callback.onSuccess(settingKeys.associateWith<String, String?> { null } as Map<String, String>)
    }

    /**
     * IoT：查询当前设备的全部设备侧设置。
     */
    fun queryAllDeviceSettings(deviceId: String, callback: Callback<Map<String, String>>) {
        // Unlike queryDeviceSettings, the values here are non-null, so an absent setting is simply
        // missing from the map.
        callback.onSuccess(emptyMap())
    }

    /**
     * 从设备侧设置 file_encrypt_secret 读取文件加密密钥。
     */
    fun queryFileEncryptionSecret(deviceId: String, accountType: Int, accountId: String, callback: Callback<String>) {
        // The secret is read through queryDeviceSettings with a single key, so overriding only
        // that method is enough to supply it. accountType and accountId are not passed on.
        queryDeviceSettings(deviceId, listOf(QuabezoDeviceSetting.FILE_ENCRYPT_SECRET), object : Callback<Map<String, String>> {
            // Failures are forwarded with their code and message unchanged.
            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }

            override fun onSuccess(t: Map<String, String>) {
                // The lookup yields null both when the key is absent and when its value is null.
                // With the default queryDeviceSettings, the result is always null.
                callback.onSuccess(t[QuabezoDeviceSetting.FILE_ENCRYPT_SECRET])
            }
        })
    }

    /**
     * IoT：查询设备的启用无痕模式状态。
     */
    fun queryDeviceIncognitoMode(deviceId: String, callback: Callback<Boolean>) {
        // Null, rather than false, leaves the incognito state unknown to the caller.
        callback.onSuccess(null)
    }

    /**
     * IoT：开启或禁用设备无痕模式。
     */
    fun updateDeviceIncognitoMode(deviceId: String, enabled: Boolean, callback: Callback<Unit>) {
        // This reports success without changing anything; the enabled flag is ignored.
        callback.onSuccess(Unit)
    }

    /**
     * IoT：获取产品配置。
     */
    fun getProductConfig(devServId: Int, callback: Callback<QuabezoProductConfig>) {
        // The callback type allows a null config, but this default never reaches onSuccess.
        callback.onException("quabezo_product_config_not_supported", "product config is not supported")
    }

    /**
     * IoT：设置或更新单项设备侧设置。
     */
    fun updateDeviceSetting(deviceId: String, settingKey: String, settingValue: String, callback: Callback<Unit>) {
        // Succeeds without storing the key or value, so a later queryDeviceSettings default still
        // returns null for it.
        callback.onSuccess(Unit)
    }

    /**
     * IoT：记录设备最近活跃时间。
     */
    fun updateLastActiveTime(deviceId: String, callback: Callback<Unit>) {
        // Succeeds immediately; the deviceId is not sent anywhere.
        callback.onSuccess(Unit)
    }

    /**
     * IoT：更新设备的固件版本，调用成功后需要更新缓存。
     */
    fun updateFirmwareVersion(deviceId: String, version: String, callback: Callback<Unit>) {
        // Because this default succeeds, callers that refresh their cache after success will store
        // a version the backend never received.
        callback.onSuccess(Unit)
    }

    /**
     * 查询当前绑定设备最新 OTA 固件版本。
     */
    fun queryLatestFirmwareVersion(device: BoundDevice, currentVersion: String, callback: Callback<String?>) {
        // Both OTA queries share this code, so callers can handle "version lookup unsupported" in
        // one place.
        callback.onException("quabezo_ota_query_not_supported", "OTA version query is not supported")
    }

    /**
     * 查询设备是否存在可升级 OTA 固件版本。
     */
    fun queryFirmwareUpgradeAvailable(device: BoundDevice, currentVersion: String, callback: Callback<Boolean>) {
        callback.onException("quabezo_ota_query_not_supported", "OTA version query is not supported")
    }

    /**
     * 获取当前绑定设备最新 OTA 固件升级包。
     */
    fun createOtaUpgradeTask(deviceId: String, forceUpgrade: Boolean, version: String, callback: Callback<QuabezoOtaUpgradePackage>) {
        // The upgrade package is never produced by default; forceUpgrade and version are not read.
        callback.onException("quabezo_ota_task_not_supported", "OTA upgrade task is not supported")
    }

    /**
     * IoT：更新端侧设备昵称，调用成功后需要更新缓存。
     */
    fun updateShownName(deviceId: String, shownName: String, callback: Callback<Unit>) {
        // Same pattern as updateFirmwareVersion: success without a call, after which callers may
        // update their cached nickname.
        callback.onSuccess(Unit)
    }

    /**
     * IoT：BLE 连接前验证并激活设备；服务端成功后才允许手机进入 BLE 绑定流程。
     */
    fun bindAndActive(
        corpId: String,
        sn: String,
        activeInfoCipher: String,
        mac: String,
        devServId: Int,
        callback: Callback<BindAndActiveResult>,
    )

    /**
     * IoT：更新设备端录音状态以供 APP 展示状态。
     */
    fun updateRecordDeviceStatus(deviceId: String, status: QuabezoRecordDeviceStatus, recordingStartTimeSeconds: Long?, callback: Callback<Unit>) {
        // Status and recordingStartTimeSeconds, including a null start time, are ignored and
        // success is reported.
        callback.onSuccess(Unit)
    }
}
