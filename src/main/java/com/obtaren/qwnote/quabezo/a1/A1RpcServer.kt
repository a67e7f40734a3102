/*
 * Maps each upload storage kind to the integer source code used in file updates.
 */
/*
 * Adapts the app's QuabezoServer contract to remote services obtained from LiteRPC. These cover
 * device binding and properties, device settings, device connections, cloud files and file groups,
 * device tasks, and firmware upgrade queries. Nearly every public method follows one path: resolve
 * or check an account identity, reject bad input at once through callback.onException with
 * ERROR_INVALID_REQUEST, build a request model stamped with a request id, then turn the
 * asynchronous reply into a domain value or a Callback failure. Device-scoped identities come from
 * BoundDeviceStorage through resolveIdentity or identityOf, so those calls succeed only after the
 * device is stored locally. The class holds no mutable state of its own.
 */
package com.obtaren.qwnote.quabezo.a1

import com.obtaren.qwnote.quabezo.file.QuabezoFileUploadStorage
import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler
import com.selrovel.idl.service.ResultError
import com.obtaren.qwnote.account.AccountService
import com.obtaren.qwnote.base.utils.DeviceModelUtil
import com.obtaren.qwnote.quabezo.BindAndActiveResult
import com.obtaren.qwnote.quabezo.BoundDevice
import com.obtaren.qwnote.quabezo.BoundDeviceStorage
import com.obtaren.qwnote.quabezo.QuabezoCloudFileDTOPage
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileDownloadInfo
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileGroup
import com.obtaren.qwnote.quabezo.QuabezoCloudMinutesFileGroupList
import com.obtaren.qwnote.quabezo.QuabezoDeviceAvatar
import com.obtaren.qwnote.quabezo.QuabezoConst
import com.obtaren.qwnote.quabezo.QuabezoDeviceConnection
import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoDeviceSetting
import com.obtaren.qwnote.quabezo.QuabezoDeviceSettingChange
import com.obtaren.qwnote.quabezo.QuabezoDeviceType
import com.obtaren.qwnote.quabezo.QuabezoFileSyncServerTask
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesConfig
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesConfigRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesRequest
import com.obtaren.qwnote.quabezo.QuabezoGenerateMinutesResult
import com.obtaren.qwnote.quabezo.QuabezoIds
import com.obtaren.qwnote.quabezo.QuabezoKnowledgeSyncConfig
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFile
import com.obtaren.qwnote.quabezo.QuabezoMinutesTemplate
import com.obtaren.qwnote.quabezo.QuabezoOtaUpgradePackage
import com.obtaren.qwnote.quabezo.QuabezoProductConfig
import com.obtaren.qwnote.quabezo.QuabezoRecordDeviceStatus
import com.obtaren.qwnote.quabezo.QuabezoServer
import com.obtaren.qwnote.quabezo.file.QuabezoFileEntry
import com.obtaren.qwnote.quabezo.file.QuabezoFilePartition
import com.obtaren.qwnote.quabezo.file.QuabezoFileUploadRequest
import com.obtaren.qwnote.quabezo.file.QuabezoOssUploadAuthorization
import com.obtaren.qwnote.quabezo.file.toManagedFile
import com.obtaren.qwnote.quabezo.ota.isNewerFirmwareVersion
import com.obtaren.qwnote.quabezo.ota.idl.DeviceUpgradeIService
import com.obtaren.qwnote.quabezo.ota.idl.QueryDeviceUpgradeVersionRequestModel
import com.obtaren.qwnote.quabezo.ota.idl.QueryDeviceUpgradeVersionResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.client.DeviceIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.client.DeviceMonitorIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.client.OpenDeviceIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.BindAndActiveModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.DeviceConfigModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.DeviceModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.DevicePropertyModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.DeviceUnBindRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.ProductConfigQuery
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.QueryUserBindDevicesRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.QueryUserBindDevicesResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.ReportDeviceBindStatusRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.UpdateDevicePropertiesRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device.models.UpdateDevicePropertiesResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.client.DeviceConnectionIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.QueryDeviceConnectionListRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.RequestDeviceConnectionsRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_connection.models.UpdateDeviceConnectionRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.client.DeviceSettingIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.QueryDeviceSettingRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.SettingDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.UpdateDeviceSettingRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.device_setting.models.UpdateDeviceSettingResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.client.DeviceTaskIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateGenerateMinutesTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateSyncFileTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateSyncFileTaskResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateUpgradeVersionTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateUploadFileTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.CreateUploadFileTaskResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.LocationDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateDeviceTaskRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_device_task.models.UpdateDeviceTaskResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.client.DeviceFileIService
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.BatchUpdateFileToGroupRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.BatchUpdateFileToGroupResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.CreateFileGroupRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.CreateFileGroupResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.CreateFileRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.CreateFileResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeleteFileGroupsRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeleteFileGroupsResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeleteFilesRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.DeleteFilesResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileGroupDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.GenerateMinutesConfigQueryRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.GenerateMinutesConfigQueryResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.ListNewFileListRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.ListNewFileListResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.LoadHistoryFileListRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.LoadHistoryFileListResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.MinutesDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileDownloadInfoRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileDownloadInfoResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileGroupListRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileGroupListResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileListRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.QueryFileResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.RecoverFilesRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.RecoverFilesResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.SyncKnowledgeConfigDTO
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.UpdateFileGroupRequestModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.UpdateFileGroupResultModel
import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.UpdateFileRequestModel
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.connection.ConnectionEnv
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import com.obtaren.qwnote.rpc.LiteRPC
import com.obtaren.qwnote.rpc.RpcHelper
import com.obtaren.qwnote.rpc.upload.OssUploadTarget
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

fun QuabezoFileUploadStorage.toUpdateFileSource(): Int {
    // This when has no else branch, so a new enum constant will not compile until it is mapped
    // here.
    return when (this) {
        QuabezoFileUploadStorage.TEMPORARY_FOR_MINUTES -> 0
        QuabezoFileUploadStorage.CLOUD_STORAGE -> 1
    }
}


class A1RpcServer : QuabezoServer {

    companion object {
        private const val TAG = "A1RpcServer"
        private const val ACCOUNT_TYPE_PERSONAL = 0
        private const val ACCOUNT_TYPE_CORP = 1
        private const val STORAGE_TYPE_NONE = "-1"

        private const val DEVICE_TYPE_A1 = "DingTalk A1"
        private const val DEVICE_NICK_A1 = "DingTalk A1"
        private const val DEV_SERV_ID_A1 = 1383
        private const val DEV_SERV_ID_A1_LITE = 1384
        private const val DEV_SERV_ID_A1_PRO = 1415
        private const val BIND_TARGET_TYPE_PERSONAL = 1
        private const val BIND_TARGET_TYPE_CORP = 0
        private const val DEVICE_CONNECTION_STATUS_INIT = 0
        private const val SOURCE_TYPE_LOCAL = 0
        private const val SOURCE_TYPE_CLOUD = 1
        private const val RMK_DATA_KEY = "data"
        private const val RMK_FILE_EXTENSION = "rmk"
        private const val FIX_NOTE_RELATIVE_TIME_LIST = "fix_common_bugs_260902"
        /**
         * toBoundDevice treats a creation time at or above this value as milliseconds and divides
         * it by MILLISECONDS_PER_SECOND. For example, 1_700_000_000_000 becomes 1_700_000_000,
         * while 1_700_000_000 passes through unchanged because it is below the threshold.
         */
        private const val MILLISECONDS_TIMESTAMP_THRESHOLD = 100_000_000_000L
        private const val MILLISECONDS_PER_SECOND = 1_000L
        /**
         * 500 × 1024 = 512_000 bytes. A .rmk file longer than this is skipped by
         * toCreateFileNoteRelativeTimeList, so createFile is sent without note times.
         */
        private const val MAX_REMARK_FILE_SIZE_BYTES = 500L * 1024
        private const val ATTRIBUTE_FID = "fid"
        private const val ATTRIBUTE_SID = "sid"
        private const val ATTRIBUTE_RMK_OBJECT_NAME = "rmkObjectName"
        private const val ATTRIBUTE_DOA_OBJECT_NAME = "doaObjectName"
        private const val ATTRIBUTE_SYNC_UUID = "syncUUID"
        private const val ATTRIBUTE_INCOGNITO_STATUS = "incognitoStatus"
        private const val ATTRIBUTE_FILE_SIZE = "fileSize"
        /**
         * Page size sent by queryFileList and listNews. loadCloudFileHistory also uses it as the
         * upper bound when clamping a caller's page size.
         */
        private const val FILE_LIST_PAGE_SIZE = 100
        private const val FILE_STATE_NORMAL = 0
        private const val FILE_STATE_RECYCLE = 3
        private const val TASK_STATE_RUNNING = 0
        private const val TASK_STATE_FINISHED = 2
        private const val EXT_INFO_TIMESTAMP = "timestamp"
        /**
         * Marks a setting as owned by a device. updateDeviceSetting always sends it, and
         * applyDeviceSettingPush drops pushes that carry any other non-null belonging type.
         */
        private const val DEVICE_SETTING_BELONGING_TYPE = 2
        private const val DEVICE_PROPERTY_FIRMWARE_VERSION = "firmware_version"
        private const val DEVICE_PROPERTY_SHOWN_NAME = "shown_name"
        private const val DEVICE_PROPERTY_LAST_ACTIVE_TIME = "last_active_time"
        private const val DEVICE_PROPERTY_LAST_SYNC_FID = "last_sync_fid"
        private const val DEVICE_PROPERTY_STATUS = "device_status"
        private const val DEVICE_PROPERTY_RECORDING_START_TIME = "recording_start_time"
        private const val DEVICE_PROPERTY_RECORDING_FID = "recording_fid"
        private const val DEVICE_PROPERTY_BATTERY_PERCENT = "device_battery"
        private const val FILE_DOWNLOAD_STATE_UNKNOWN = -1
        /**
         * ERROR_INVALID_REQUEST is for argument checks that fail before any RPC.
         * ERROR_INVALID_RESPONSE is for replies that lack required data; several handlers write
         * the same text as a string literal instead of using the constant.
         */
        private const val ERROR_INVALID_REQUEST = "quabezo_rpc_invalid_request"
        private const val ERROR_INVALID_RESPONSE = "quabezo_rpc_invalid_response"
        /**
         * Fallback failure code. onRpcFailure uses it when the remote error code is blank, and
         * queryBoundDeviceList and unbindV3 use it for their own failures.
         */
        private const val ERROR_SERVER = "2"
        private const val ERROR_CONNECTION_DENIED = "quabezo_connection_denied"

        // An account type of -1 with a blank account id means "look the identity up from the bound devices".
        private fun resolveIdentity(
            accountType: Int,
            accountId: String?,
            deviceId: String,
        ): DeviceConnectionIdentity? {
            // The device id must parse to a positive Long in every branch, so "abc", "0" and "-5"
            // return null at once. An explicit pair wins when accountType >= 0 and accountId is
            // non-blank; for example (1, "88", "42") yields identity(1, "88", 42) without touching
            // storage.
            val resolvedDeviceId = deviceId.toLongOrNull()?.takeIf { it > 0L } ?: return null
            if (accountType >= 0 && !accountId.isNullOrBlank()) {
                return DeviceConnectionIdentity(
                    accountType = accountType,
                    accountId = accountId,
                    deviceId = resolvedDeviceId,
                )
            }
            // Reached only when the explicit pair is incomplete. Any combination other than
            // accountType -1 with a blank id, such as (0, "") or (-1, "123"), is rejected rather
            // than filled in from storage.
            if (accountType != -1 || !accountId.isNullOrBlank()) {
                return null
            }
            // Takes the first stored device whose devId QuabezoIds.matches the caller's raw string.
            // The identity is then built by identityOf from that device's own fields, so no match,
            // or a match without a usable account, yields null.
            return BoundDeviceStorage.devices()
                .firstOrNull { QuabezoIds.matches(deviceId, it.devId) }
                ?.let(::identityOf)
        }

        /**
         * Builds an identity purely from a stored BoundDevice. A devId of "42" with accountType 0
         * and accountId "7" gives identity(0, "7", 42). A non-numeric or non-positive devId,
         * accountType -1, or a blank accountId gives null; other negative account types are not
         * rejected here.
         */
        private fun identityOf(device: BoundDevice): DeviceConnectionIdentity? {
            val deviceId = device.devId.toLongOrNull()?.takeIf { it > 0L } ?: return null
            if (device.accountType == -1 || device.accountId.isBlank()) {
                return null
            }
            return DeviceConnectionIdentity(
                accountType = device.accountType,
                accountId = device.accountId,
                deviceId = deviceId,
            )
        }

        /**
         * These helpers fetch the service from LiteRPC.getInstance() on every call instead of caching
         * it in a field. Each request therefore uses whatever service LiteRPC provides at the
         * moment it is sent.
         */
        private fun fileService(): DeviceFileIService {
            return LiteRPC.getInstance().getService(DeviceFileIService::class.java)
        }

        private fun monitorService(): DeviceMonitorIService {
            return LiteRPC.getInstance().getService(DeviceMonitorIService::class.java)
        }

        private fun taskService(): DeviceTaskIService {
            return LiteRPC.getInstance().getService(DeviceTaskIService::class.java)
        }

        /**
         * Converts a server group into the domain group, or null when groupId is missing or not
         * positive. Callers use mapNotNull or a null check to drop such groups. Missing names,
         * paths and ids become empty strings or 0L. The knowledge config is copied only when
         * present, and a null syncKnowledge counts as false.
         */
        private fun FileGroupDTO.toQuabezoCloudFileGroup(
            groupFileCount: Int,
        ): QuabezoCloudMinutesFileGroup? {
            val groupId = groupId?.takeIf { it > 0L } ?: return null
            return QuabezoCloudMinutesFileGroup(
                groupId,
                groupName ?: "",
                parentGroupId ?: 0L,
                parentGroupPath ?: "",
                keywords.orEmpty(),
                groupFileCount,
                syncKnowledgeConfigDTO?.let { config ->
                    QuabezoKnowledgeSyncConfig(
                        config.syncKnowledge == true,
                        config.knowledgeId ?: "",
                        config.orgId ?: 0L,
                        config.groupDentryId ?: "",
                        config.knowledgeBaseName ?: "",
                    )
                },
            )
        }

        /**
         * Encodes the managed file's flags as string attributes. Boolean flags appear only when
         * true, nameUpdated and templateId only when non-blank, and incognito status only when >=
         * 0. fid is always written, so a file with every flag off still yields a one-entry map,
         * for example {fid=1700000000}.
         */
        private fun QuabezoManagedMinutesFile.buildFileAttributes(): Map<String, String> {
            val attrs = mutableMapOf<String, String>()
            if (isMergedFile) attrs["isMergedFile"] = "true"
            if (isClippedFile) attrs["isClippedFile"] = "true"
            if (isSmartClipped) attrs["isSmartClipped"] = "true"
            val safeNameUpdated = nameUpdated
            if (!safeNameUpdated.isNullOrBlank()) attrs["nameUpdated"] = safeNameUpdated
            val safeTemplateId = templateId
            if (!safeTemplateId.isNullOrBlank()) attrs["openapi.minutesTemplateId"] = safeTemplateId
            attrs[ATTRIBUTE_FID] = fid.toString()
            if (isIncognito >= 0) attrs[ATTRIBUTE_INCOGNITO_STATUS] = isIncognito.toString()
            return attrs
        }
    }

    /**
     * Account and device triple sent with most device-scoped requests. Every instance built by
     * resolveIdentity or identityOf has a positive deviceId and a non-blank accountId.
     */
    data class DeviceConnectionIdentity(
        val accountType: Int,
        val accountId: String,
        val deviceId: Long,
    )

    /**
     * Moves an existing device task to TASK_STATE_RUNNING under the given identity, stamped with a
     * fresh request id and the current wall-clock time. The outcome goes to
     * MarkOtaUpgradeTaskRunningCallback, not back to any caller.
     */
    internal fun markOtaUpgradeTaskRunning(taskId: String, identity: DeviceConnectionIdentity) {
        val model = UpdateDeviceTaskRequestModel().apply {
            this.taskId = taskId
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.state = TASK_STATE_RUNNING
            this.requestId = RpcHelper.buildRequestId()
            this.timestamp = System.currentTimeMillis()
        }
        taskService().updateDeviceTask(model, MarkOtaUpgradeTaskRunningCallback())
    }

    // Falls back to the server error code and the throwable's message when the error carries blank values.
    fun onRpcFailure(callback: Callback<*>, error: ResultError?, throwable: Throwable?) {
        // Shared failure translation for every RPC handler that wraps code and reason into a
        // ResultError. For example, code "" with reason "" and a throwable whose message is
        // "timeout" reaches the caller as ("2", "timeout"). With no throwable message, the reason
        // becomes an empty string.
        val code = error?.code?.takeIf { it.isNotBlank() } ?: ERROR_SERVER
        val reason = error?.reason?.takeIf { it.isNotBlank() } ?: throwable?.message ?: ""
        callback.onException(code, reason)
    }

    internal fun queryCloudFilesPage(
        identity: DeviceConnectionIdentity,
        cursor: String,
        files: MutableList<FileDTO>,
        callback: Callback<List<FileDTO>>,
    ) {
        // Builds the same request as the first page in listCloudFiles, but for an arbitrary
        // cursor. The page callback receives this server, the identity, the cursor that was asked
        // for and the shared files list, so every page works on one accumulator.
        val model = QueryFileListRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            this.requestId = RpcHelper.buildRequestId()
            this.pageSize = FILE_LIST_PAGE_SIZE
            this.cursor = cursor
        }
        fileService().queryFileList(
            model,
            QueryCloudFilesPageCallback(
                server = this,
                identity = identity,
                lastCursor = cursor,
                accumulator = files,
                callback = callback,
            ),
        )
    }

    /**
     * Rebuilds a server FileDTO from a local entry. Values the local model marks as unknown are
     * sent as null rather than as sentinels: a negative account type or source, a non-positive
     * create time, duration or size, and a negative minutes status. groupId and deviceId strings
     * that do not parse as Long also become null.
     */
    internal fun toFileDTO(entry: QuabezoFileEntry): FileDTO {
        val file = entry.toManagedFile()
        val dto = FileDTO()
        dto.fileId = entry.fileId
        dto.deviceId = entry.deviceId.toLongOrNull()
        dto.fileName = entry.fileName
        dto.groupId = entry.groupId.toLongOrNull()
        dto.dentryUuid = entry.dentryUuid
        dto.spaceId = entry.spaceId
        dto.state = if (entry.inRecycleBin) FILE_STATE_RECYCLE else FILE_STATE_NORMAL
        dto.accountType = entry.accountType.takeIf { it >= 0 }
        dto.accountId = entry.accountId
        dto.keywords = file.fileTags
        dto.source = file.dtoSource.takeIf { it >= 0 }
        dto.attributes = file.buildFileAttributes()
        // Local create times are in seconds and the DTO takes milliseconds. For example,
        // 1_700_000_000 becomes 1_700_000_000_000, and 0 becomes null.
        dto.createTime = entry.createTime.takeIf { it > 0L }?.let { it * MILLISECONDS_PER_SECOND }
        dto.duration = entry.durationMs.takeIf { it > 0L }
        dto.fileSize = entry.fileSize.takeIf { it > 0L }
        dto.md5 = entry.md5
        // A MinutesDTO is always attached, even when the entry has no minutes; its fields then
        // carry whatever the entry holds, with a negative status sent as null.
        dto.minutes = MinutesDTO().apply {
            this.minutesId = entry.minutesId
            this.mobileMinutesUrl = entry.mobileMinutesUrl
            this.state = entry.minutesStatus.takeIf { it >= 0 }
        }
        dto.location = file.location?.let { location ->
            LocationDTO().apply {
                this.title = location.title
                this.desc = location.desc
                this.longitude = location.longitude
                this.latitude = location.latitude
            }
        }
        return dto
    }

    private fun queryDeviceSettingsBatch(
        identity: DeviceConnectionIdentity,
        settingKeys: List<String>?,
        callback: Callback<Map<String, String>>,
    ) {
        // settingKeys may be null. queryAllDeviceSettings passes null, while queryDeviceSettings
        // only ever passes a non-empty normalized list. The batch callback receives the original
        // keys and this server together with the caller's callback.
        val model = QueryDeviceSettingRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            this.settingKeys = settingKeys
            this.requestId = RpcHelper.buildRequestId()
        }
        LiteRPC.getInstance().getService(DeviceSettingIService::class.java)
            .queryDeviceSettings(model, QueryDeviceSettingsBatchCallback(settingKeys, callback, this))
    }

    /**
     * Filters a pushed setting change down to devices bound on this phone. It returns null unless
     * the belongingId parses to a positive Long, the trimmed key is non-empty, a stored device
     * matches, and any belonging type, account type or non-blank account id in the push agrees
     * with that device. Absent push fields are not checked.
     */
    internal fun applyDeviceSettingPush(setting: SettingDTO): QuabezoDeviceSettingChange? {
        val settingKey = setting.settingKey?.trim().orEmpty()
        val deviceId = setting.belongingId?.toLongOrNull()?.takeIf { it > 0L } ?: return null
        if (settingKey.isEmpty()) {
            return null
        }
        // The device id is re-rendered from the parsed Long before lookup. For example, a
        // belongingId of "042" is looked up as "42", and the returned change also carries "42".
        val identity = resolveIdentity(-1, null, deviceId.toString()) ?: return null
        val belongingType = setting.belongingType
        if (belongingType != null && belongingType != DEVICE_SETTING_BELONGING_TYPE) {
            return null
        }
        val accountType = setting.accountType
        if (accountType != null && accountType != identity.accountType) {
            return null
        }
        val accountId = setting.accountId?.takeIf { it.isNotBlank() }
        if (accountId != null && accountId != identity.accountId) {
            return null
        }
        return QuabezoDeviceSettingChange(identity.deviceId.toString(), settingKey)
    }

    /**
     * Activates a device and binds it to the current personal account in one request. The reply is
     * handled by BindAndActiveCallback, which receives the corp id, service id and account id used
     * here.
     */
    override fun bindAndActive(
        corpId: String,
        sn: String,
        activeInfoCipher: String,
        mac: String,
        devServId: Int,
        callback: Callback<BindAndActiveResult>,
    ) {
        // Checked before the hex decoding below, so a non-positive service id fails without any
        // decoding work or RPC.
        if (devServId <= 0) {
            callback.onException(ERROR_INVALID_REQUEST, "activeInfo.dev_serv_id is invalid")
            return
        }
        // Read once and used both as the bind target here and in the callback, so both sides see
        // the same account even if the current account changes while the request is in flight.
        val currentAccountId = AccountService.getInstance().currentAccountId()
        // Hex decoding takes length / 2 bytes, so an odd trailing character is ignored. For
        // example, "0aff" becomes bytes 0x0a and 0xff (-1 as a signed byte). A non-hex character
        // makes digitToInt throw IllegalArgumentException before the request is sent.
        val model = BindAndActiveModel().apply {
            this.corpId = corpId
            this.deviceType = "13"
            // The cipher arrives as a hex string; two characters make one byte.
            this.activeInfo = ByteArray(activeInfoCipher.length / 2) { index ->
                val high = activeInfoCipher[index * 2].digitToInt(16) shl 4
                (activeInfoCipher[index * 2 + 1].digitToInt(16) or high).toByte()
            }
            this.desc = sn
            this.nick = DEVICE_NICK_A1
            this.devServid = devServId
            this.orgid = 0L
            this.deviceMac = mac
            // Binding is always personal and always targets the current account; orgid is fixed at
            // 0 and the admin check is turned off in the request.
            this.bindTargetType = BIND_TARGET_TYPE_PERSONAL
            this.bindTargetId = currentAccountId
            this.noCheckAdmin = true
        }
        LiteRPC.getInstance().getService(DeviceIService::class.java)
            .bindAndActive(model, BindAndActiveCallback(
                corpId = corpId,
                devServId = devServId,
                currentAccountId = currentAccountId,
                callback = callback,
            ))
    }

    /**
     * Registers a locally recorded file on the server. The caller gets the server's FileDTO only
     * when it carries a non-blank fileId.
     */
    override fun createCloudFile(
        entry: QuabezoFileEntry,
        cloudStorageEnabled: Boolean,
        callback: Callback<FileDTO>,
    ) {
        // The entry must already carry an account; unlike the device-scoped calls, nothing is
        // looked up from BoundDeviceStorage here.
        if (entry.accountType < 0 || entry.accountId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        val deviceId = entry.deviceId.toLongOrNull()
        if (deviceId == null || deviceId <= 0L) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 file deviceId is invalid")
            return
        }
        val model = CreateFileRequestModel().apply {
            this.accountType = entry.accountType
            this.accountId = entry.accountId
            this.fileName = entry.fileName
            this.deviceId = deviceId
            this.source = if (cloudStorageEnabled) SOURCE_TYPE_CLOUD else SOURCE_TYPE_LOCAL
            this.md5 = entry.md5
            // Entry times are in seconds and the server takes milliseconds. This path does not
            // zero-check the value, so a createTime of 0 is sent as 0.
            this.createTime = entry.createTime * MILLISECONDS_PER_SECOND
            this.requestId = RpcHelper.buildRequestId()
            // Combines buildFileAttributes with encryption, sid and the entry's own fid and
            // incognito values, as built in toCreateFileAttributes.
            this.attributes = entry.toCreateFileAttributes().toMutableMap()
            this.duration = entry.durationMs
            this.groupId = entry.groupId.toLongOrNull()
            // Note times are sent unless a gray configuration exists and returns false for its
            // key. With no dependency or no gray object, the default of true applies and the .rmk
            // file is read.
            val gray = ConnectionEnv.dep()?.gray
            this.noteRelativeTimeList = if (
                gray == null || gray.getBoolean(FIX_NOTE_RELATIVE_TIME_LIST, true)
            ) {
                entry.toCreateFileNoteRelativeTimeList()
            } else {
                null
            }
        }
        fileService().createFile(model, object : RpcRequestHandler<CreateFileResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: CreateFileResultModel?) {
                val file = result?.file
                // A reply without a file, or with a blank fileId, counts as invalid. That check
                // makes the non-null assertion that follows unable to fail.
                if (file?.fileId.isNullOrBlank()) {
                    callback.onException(ERROR_INVALID_RESPONSE, "createFile response is invalid")
                    return
                }
                callback.onSuccess(file!!)
            }
        })
    }

    /**
     * Creates a group under parentGroupId for the account bound to deviceId. A null deviceId or an
     * unbound device is rejected before the name is checked.
     */
    override fun createCloudFileGroup(
        groupName: String,
        parentGroupId: Long,
        deviceId: Long?,
        keywords: List<String>,
        syncKnowledgeConfig: QuabezoKnowledgeSyncConfig?,
        callback: Callback<QuabezoCloudMinutesFileGroup>,
    ) {
        val identity = deviceId
            ?.let { resolveIdentity(-1, null, it.toString()) }
        if (identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "device account identity is invalid")
            return
        }
        if (groupName.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 file group name is empty")
            return
        }
        val model = CreateFileGroupRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.groupName = groupName
            this.parentGroupId = parentGroupId
            this.requestId = RpcHelper.buildRequestId()
            this.keywords = keywords
            // deviceId is known to be non-null here, because resolveIdentity only ran when it was
            // present.
            this.deviceId = deviceId
            this.syncKnowledgeConfig = syncKnowledgeConfig?.let { config ->
                SyncKnowledgeConfigDTO().apply {
                    this.syncKnowledge = config.syncKnowledge
                    this.knowledgeId = config.knowledgeId
                    this.orgId = config.orgId
                    this.groupDentryId = config.groupDentryId
                    this.knowledgeBaseName = config.knowledgeBaseName
                }
            }
        }
        fileService().createFileGroup(model, object : RpcRequestHandler<CreateFileGroupResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: CreateFileGroupResultModel?) {
                // A newly created group is reported with a file count of 0. A reply whose group
                // lacks a positive id is treated as an invalid response.
                val group = result?.group?.toQuabezoCloudFileGroup(groupFileCount = 0)
                if (group == null) {
                    callback.onException(ERROR_INVALID_RESPONSE, "createFileGroup response is invalid")
                    return
                }
                callback.onSuccess(group)
            }
        })
    }

    /**
     * Opens a server task for syncing the given device files. syncUuid is used as the request id,
     * so the caller's sync run and the server request share one identifier. finishFileSyncTask
     * later needs both that UUID and the returned taskId.
     */
    override fun createFileSyncTask(
        deviceId: String,
        syncUuid: String,
        files: List<QuabezoDeviceFile>,
        callback: Callback<QuabezoFileSyncServerTask>,
    ) {
        val identity = resolveIdentity(-1, null, deviceId)
        if (identity == null || syncUuid.isBlank() || files.isEmpty()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 file sync task identity is invalid")
            return
        }
        // Each file name is the file's fid, read as epoch seconds, formatted with this pattern in
        // the device's default time zone and locale. For example, fid 1_700_000_000 is formatted
        // from Date(1_700_000_000_000).
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val model = CreateSyncFileTaskRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.requestId = syncUuid
            this.deviceId = identity.deviceId
            this.fileNames = files.map { file -> dateFormat.format(Date(file.fid * MILLISECONDS_PER_SECOND)) }
            this.timestamp = System.currentTimeMillis()
            // The durations map is keyed by the same formatted name. Two files with the same fid
            // appear twice in fileNames but collapse to one map entry, and associate keeps the
            // later file's durationSec.
            this.fileDurations = files.associate { file ->
                dateFormat.format(Date(file.fid * MILLISECONDS_PER_SECOND)) to file.durationSec
            }
        }
        taskService().createSyncFileTask(model, object : RpcRequestHandler<CreateSyncFileTaskResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: CreateSyncFileTaskResultModel?) {
                // The task id is read through three optional levels. Any missing level, or a blank
                // id, fails the call as an invalid response rather than returning a task with no
                // id.
                val taskId = result?.syncFileTask?.deviceTask?.taskId.orEmpty()
                if (taskId.isBlank()) {
                    callback.onException(ERROR_INVALID_RESPONSE, "createSyncFileTask response is invalid")
                    return
                }
                callback.onSuccess(QuabezoFileSyncServerTask(syncUuid, taskId))
            }
        })
    }

    /**
     * Requests a firmware upgrade task for a bound device. A blank target version is rejected
     * together with an unknown device.
     */
    override fun createOtaUpgradeTask(
        deviceId: String,
        forceUpgrade: Boolean,
        version: String,
        callback: Callback<QuabezoOtaUpgradePackage>,
    ) {
        val identity = resolveIdentity(-1, null, deviceId)
        if (identity == null || version.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 OTA task identity is invalid")
            return
        }
        val model = CreateUpgradeVersionTaskRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            // This request uses a random UUID as its id rather than RpcHelper.buildRequestId;
            // queryLatestFirmwareVersion does the same.
            this.requestId = UUID.randomUUID().toString()
            this.deviceId = identity.deviceId
            this.forceUpgrade = forceUpgrade
            this.upgradeVersion = version
        }
        // The callback receives this server and the resolved identity, which are the inputs
        // markOtaUpgradeTaskRunning takes.
        taskService().createUpgradeVersionTask(
            model,
            CreateOtaUpgradeTaskCallback(callback, this, identity),
        )
    }

    override fun deleteCloudFileGroups(
        deviceId: String,
        groupIds: List<Long>,
        callback: Callback<List<QuabezoCloudMinutesFileGroup>>,
    ) {
        val identity = resolveIdentity(-1, null, deviceId)
        if (identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "device account identity is invalid")
            return
        }
        // Non-positive ids are dropped and duplicates removed. For example, [5, 0, 5, -1] becomes
        // [5]. When nothing is left, the caller gets an empty list without an RPC.
        val normalizedGroupIds = groupIds.filter { it > 0L }.distinct()
        if (normalizedGroupIds.isEmpty()) {
            callback.onSuccess(emptyList())
            return
        }
        val model = DeleteFileGroupsRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.groupIds = normalizedGroupIds
            this.requestId = RpcHelper.buildRequestId()
        }
        fileService().deleteFileGroups(model, object : RpcRequestHandler<DeleteFileGroupsResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: DeleteFileGroupsResultModel?) {
                // Deleted groups are reported with a file count of 0, and entries without a
                // positive groupId are dropped from the result.
                callback.onSuccess(
                    result?.groupsDeleted.orEmpty().mapNotNull { group ->
                        group.toQuabezoCloudFileGroup(groupFileCount = 0)
                    },
                )
            }
        })
    }

    /**
     * Closes the server task opened by createFileSyncTask. It sets the state to
     * TASK_STATE_FINISHED and echoes the sync UUID as the syncUUID attribute. Any reply, including
     * a null one, counts as success.
     */
    override fun finishFileSyncTask(
        device: BoundDevice,
        taskId: String,
        syncUuid: String,
        callback: Callback<Unit>,
    ) {
        val identity = identityOf(device)
        if (identity == null || taskId.isBlank() || syncUuid.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 file sync task identity is invalid")
            return
        }
        val model = UpdateDeviceTaskRequestModel().apply {
            this.taskId = taskId
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.state = TASK_STATE_FINISHED
            this.requestId = RpcHelper.buildRequestId()
            this.timestamp = System.currentTimeMillis()
            this.attributes = mapOf(ATTRIBUTE_SYNC_UUID to syncUuid)
        }
        taskService().updateDeviceTask(model, object : RpcRequestHandler<UpdateDeviceTaskResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: UpdateDeviceTaskResultModel?) {
                callback.onSuccess(Unit)
            }
        })
    }

    /**
     * Fetches product metadata for a service id without any account identity. Missing string
     * fields become empty strings, and only a null reply is treated as invalid.
     */
    override fun getProductConfig(
        devServId: Int,
        callback: Callback<QuabezoProductConfig>,
    ) {
        val model = ProductConfigQuery().apply {
            this.devServId = devServId
        }
        LiteRPC.getInstance().getService(OpenDeviceIService::class.java)
            .getProductConfig(model, object : RpcRequestHandler<DeviceConfigModel>() {
                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    onRpcFailure(callback, ResultError(code, reason), throwable)
                }

                override fun onLoadSuccess(result: DeviceConfigModel?) {
                    if (result == null) {
                        callback.onException(ERROR_INVALID_RESPONSE, "product config response is invalid")
                        return
                    }
                    callback.onSuccess(
                        QuabezoProductConfig(
                            result.devServId,
                            result.pk.orEmpty(),
                            result.oneDevice,
                            result.ability,
                            result.bindType.orEmpty(),
                            result.connectType.orEmpty(),
                            result.dn.orEmpty(),
                            result.imageUrl.orEmpty(),
                            result.deviceType.orEmpty(),
                            result.productName.orEmpty(),
                            result.ext.orEmpty(),
                            result.bindTargetType,
                            result.productAvator.orEmpty(),
                            result.productExtProps.orEmpty(),
                        ),
                    )
                }
            })
    }

    /**
     * Lists the account's groups together with per-group, total, ungrouped and recycle-bin file
     * counts.
     */
    override fun listCloudFileGroups(
        deviceId: Long?,
        callback: Callback<QuabezoCloudMinutesFileGroupList>,
    ) {
        val identity = deviceId
            ?.let { resolveIdentity(-1, null, it.toString()) }
        if (identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "device account identity is invalid")
            return
        }
        val model = QueryFileGroupListRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.requestId = RpcHelper.buildRequestId()
            // deviceId is non-null here, because a null value already failed the identity check.
            this.deviceId = deviceId
        }
        fileService().queryFileGroupList(model, object : RpcRequestHandler<QueryFileGroupListResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: QueryFileGroupListResultModel?) {
                if (result == null) {
                    callback.onException(ERROR_INVALID_RESPONSE, "queryFileGroupList response is invalid")
                    return
                }
                // Per-group counts are looked up by groupId. A group absent from the count map
                // gets 0, and groups without a positive id are dropped by toQuabezoCloudFileGroup.
                val groupFileCount = result.groupFileCount.orEmpty()
                val groupList = result.groupList.orEmpty().mapNotNull { group ->
                    group.toQuabezoCloudFileGroup(groupFileCount[group.groupId] ?: 0)
                }
                callback.onSuccess(
                    QuabezoCloudMinutesFileGroupList(
                        groupList,
                        result.totalFileCount ?: 0,
                        result.noGroupFileCount ?: 0,
                        result.recycleFileCount ?: 0,
                    ),
                )
            }
        })
    }

    /**
     * Starts the paged listing from cursor "0" with an empty accumulator.
     * QueryCloudFilesPageCallback receives the requested cursor and that list, and
     * queryCloudFilesPage can build any later page with the same identity and list.
     */
    override fun listCloudFiles(
        deviceId: String,
        callback: Callback<List<FileDTO>>,
    ) {
        val identity = resolveIdentity(-1, null, deviceId)
        if (identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "device account identity is invalid")
            return
        }
        val files = mutableListOf<FileDTO>()
        val firstPage = QueryFileListRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            this.requestId = RpcHelper.buildRequestId()
            this.pageSize = FILE_LIST_PAGE_SIZE
            this.cursor = "0"
        }
        fileService().queryFileList(
            firstPage,
            QueryCloudFilesPageCallback(
                server = this,
                identity = identity,
                lastCursor = "0",
                accumulator = files,
                callback = callback,
            ),
        )
    }

    /**
     * Passes null setting keys to the batch query. This is the only path that sends null, because
     * queryDeviceSettings rejects an empty key list.
     */
    override fun queryAllDeviceSettings(
        deviceId: String,
        callback: Callback<Map<String, String>>,
    ) {
        val identity = resolveIdentity(-1, null, deviceId)
        if (identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 device setting identity is invalid")
            return
        }
        queryDeviceSettingsBatch(identity, null, callback)
    }

    /**
     * Lists the phone connections recorded for a bound device. The identity comes from the stored
     * device object, not from a lookup by id.
     */
    override fun queryDeviceConnections(
        device: BoundDevice,
        callback: Callback<List<QuabezoDeviceConnection>>,
    ) {
        val identity = identityOf(device)
        if (identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "device connection identity is invalid: ${device.devId}")
            return
        }
        val model = QueryDeviceConnectionListRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            // Fixed scene value sent with every connection-list query.
            this.scene = "device_setting"
            this.requestId = RpcHelper.buildRequestId()
        }
        LiteRPC.getInstance().getService(DeviceConnectionIService::class.java)
            .queryDeviceConnections(model, QueryDeviceConnectionsCallback(callback))
    }

    /**
     * Queries only the requested keys for a bound device. Keys are normalized before the batch
     * request, and an empty result after normalization fails with ERROR_INVALID_REQUEST instead of
     * widening to all settings.
     */
    override fun queryDeviceSettings(
        deviceId: String,
        settingKeys: List<String>,
        callback: Callback<Map<String, String>>,
    ) {
        val identity = resolveIdentity(-1, null, deviceId)
        if (identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 device setting identity is invalid")
            return
        }
        // Keys are trimmed, blank ones dropped and duplicates removed in first-seen order. For
        // example, [" a", "a", "", "b "] becomes ["a", "b"].
        val keys = settingKeys
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
            .toList()
        if (keys.isEmpty()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 device setting keys are empty")
            return
        }
        queryDeviceSettingsBatch(identity, keys, callback)
    }

    /**
     * Yields the server's upgrade version only when currentVersion.isNewerFirmwareVersion accepts
     * it, and null otherwise. A missing version model is passed to that check as an empty string.
     */
    override fun queryLatestFirmwareVersion(
        device: BoundDevice,
        currentVersion: String,
        callback: Callback<String?>,
    ) {
        val identity = identityOf(device)
        if (identity == null || currentVersion.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "OTA version query identity or current version is invalid")
            return
        }
        val model = QueryDeviceUpgradeVersionRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            this.requestId = UUID.randomUUID().toString()
            this.currentFirmwareVersion = currentVersion
        }
        LiteRPC.getInstance().getService(DeviceUpgradeIService::class.java)
            .queryDeviceUpgradeVersion(model, object : RpcRequestHandler<QueryDeviceUpgradeVersionResultModel>() {
                override fun onException(code: String, reason: String, throwable: Throwable?) {
                    onRpcFailure(callback, ResultError(code, reason), throwable)
                }

                override fun onLoadSuccess(result: QueryDeviceUpgradeVersionResultModel?) {
                    if (result == null) {
                        callback.onException(ERROR_INVALID_RESPONSE, "OTA version query response is invalid")
                        return
                    }
                    // A reply without a firmware version model still succeeds. The empty string is
                    // handed to isNewerFirmwareVersion, and only a null reply fails.
                    val remoteVersion =
                        result.firmwareUpgradeVersionModel?.upgradeVersion.orEmpty()
                    callback.onSuccess(
                        remoteVersion.takeIf {
                            isNewerFirmwareVersion(currentVersion, it)
                        },
                    )
                }
            })
    }

    /**
     * Reports a bind status change for a device without consulting BoundDeviceStorage, so it works
     * for devices not yet stored locally. Only the target id, device id and service id are
     * checked; bindTargetType and bindStatus are sent as given.
     */
    override fun reportDeviceBindStatus(
        bindTargetType: Int,
        bindTargetId: String,
        deviceId: String,
        devServId: Int,
        bindStatus: Int,
        callback: Callback<Unit>,
    ) {
        val resolvedDeviceId = deviceId.toLongOrNull()
        if (
            bindTargetId.isBlank() ||
            resolvedDeviceId == null ||
            resolvedDeviceId <= 0L ||
            devServId <= 0
        ) {
            callback.onException(ERROR_INVALID_REQUEST, "reportDeviceBindStatus identity is invalid")
            return
        }
        val model = ReportDeviceBindStatusRequestModel().apply {
            this.requestId = RpcHelper.buildRequestId()
            this.bindTargetType = bindTargetType
            this.bindTargetId = bindTargetId
            this.deviceId = resolvedDeviceId
            this.devServId = devServId
            this.bindStatus = bindStatus
        }
        LiteRPC.getInstance().getService(DeviceIService::class.java)
            .reportDeviceBindStatus(model, ReportDeviceBindStatusCallback(callback))
    }

    /**
     * Asks the server to connect this phone to a bound device. The identity comes from the stored
     * device object.
     */
    override fun requestDeviceConnection(
        device: BoundDevice,
        appDeviceName: String,
        callback: Callback<Unit>,
    ) {
        val identity = identityOf(device)
        if (identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "device connection identity is invalid: ${device.devId}")
            return
        }
        val model = RequestDeviceConnectionsRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            this.requestId = RpcHelper.buildRequestId()
            // A blank app device name is replaced by the phone's market name from DeviceModelUtil,
            // so the server always receives some name.
            this.appDeviceName = appDeviceName.ifBlank { DeviceModelUtil.getDeviceMarketName() }
        }
        LiteRPC.getInstance().getService(DeviceConnectionIService::class.java)
            .requestDeviceConnections(model, RequestDeviceConnectionCallback(callback))
    }

    /**
     * Unbinds a device using caller-supplied account strings rather than a stored identity. The
     * service id comes first from the argument, then from a stored device matched by serial
     * number, then DEV_SERV_ID_A1.
     */
    override fun unbindV3(
        accountType: String,
        accountId: String,
        sn: String,
        deviceId: String,
        devServId: Int,
        callback: Callback<Unit>,
    ) {
        // accountType arrives as text; "0" parses, while "" or "personal" gives null and the call
        // fails below.
        val accountTypeInt = accountType.toIntOrNull()
        val deviceIdLong = deviceId.toLongOrNull()
        // Without an explicit service id, use the bound device's hex id, falling back to the A1 one.
        val resolvedDevServId = devServId.takeIf { it > 0 }
            ?: BoundDeviceStorage.devices()
                .firstOrNull { QuabezoIds.matchesSn(sn, it.sn) }
                ?.type
                ?.devServId
                ?.toIntOrNull(16)
            ?: DEV_SERV_ID_A1
        // The fallback service id has already been resolved at this point, so a stored-device
        // lookup happens even for requests that are then rejected. Rejections here use
        // ERROR_SERVER, and the message includes the serial number.
        if (
            accountTypeInt == null ||
            accountId.isEmpty() ||
            deviceIdLong == null ||
            deviceIdLong <= 0L
        ) {
            callback.onException(ERROR_SERVER, "unbind device identity is invalid: $sn")
            return
        }
        val model = DeviceUnBindRequestModel().apply {
            this.accountType = accountTypeInt
            this.accountId = accountId
            this.deviceId = deviceIdLong
            this.devServId = resolvedDevServId
            this.requestId = RpcHelper.buildRequestId()
        }
        LiteRPC.getInstance().getService(DeviceIService::class.java)
            .unbindV3(model, UnbindV3Callback(callback))
    }

    /**
     * Renames, moves or re-tags one group and replaces its knowledge-sync config. Any reply,
     * including a null one, counts as success.
     */
    override fun updateCloudFileGroup(
        deviceId: String,
        groupId: Long,
        groupName: String,
        parentGroupId: Long,
        keywords: List<String>,
        syncKnowledgeConfig: QuabezoKnowledgeSyncConfig?,
        callback: Callback<Unit>,
    ) {
        val identity = resolveIdentity(-1, null, deviceId)
        if (identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "device account identity is invalid")
            return
        }
        if (groupId <= 0L || groupName.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 file group update is invalid")
            return
        }
        val model = UpdateFileGroupRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.groupId = groupId
            this.groupName = groupName
            this.parentGroupId = parentGroupId
            this.requestId = RpcHelper.buildRequestId()
            this.keywords = keywords
            // A null config sends no syncKnowledgeConfig at all. A present one is copied field by
            // field, as in createCloudFileGroup.
            this.syncKnowledgeConfig = syncKnowledgeConfig?.let { config ->
                SyncKnowledgeConfigDTO().apply {
                    this.syncKnowledge = config.syncKnowledge
                    this.knowledgeId = config.knowledgeId
                    this.orgId = config.orgId
                    this.groupDentryId = config.groupDentryId
                    this.knowledgeBaseName = config.knowledgeBaseName
                }
            }
        }
        fileService().updateFileGroup(model, object : RpcRequestHandler<UpdateFileGroupResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: UpdateFileGroupResultModel?) {
                callback.onSuccess(Unit)
            }
        })
    }

    /**
     * Changes the recorded state of one phone-to-device connection. appDeviceId must be non-blank,
     * and a blank name falls back to the phone's market name.
     */
    override fun updateDeviceConnection(
        device: BoundDevice,
        appDeviceId: String,
        appDeviceName: String,
        state: Int,
        callback: Callback<Unit>,
    ) {
        val identity = identityOf(device)
        if (identity == null || appDeviceId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "device connection update identity is invalid: ${device.devId}")
            return
        }
        val model = UpdateDeviceConnectionRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            this.appDeviceId = appDeviceId
            this.appDeviceName = appDeviceName.ifBlank { DeviceModelUtil.getDeviceMarketName() }
            this.state = state
            this.requestId = RpcHelper.buildRequestId()
        }
        LiteRPC.getInstance().getService(DeviceConnectionIService::class.java)
            .updateDeviceConnection(model, UpdateDeviceConnectionCallback(callback))
    }

    /**
     * Writes one setting for a bound device. The key is trimmed and must be non-empty, while the
     * value is sent unchanged, so an empty value is allowed.
     */
    override fun updateDeviceSetting(
        deviceId: String,
        settingKey: String,
        settingValue: String,
        callback: Callback<Unit>,
    ) {
        val identity = resolveIdentity(-1, null, deviceId)
        if (identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 device setting identity is invalid")
            return
        }
        val normalizedKey = settingKey.trim()
        if (normalizedKey.isEmpty()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 device setting key is empty")
            return
        }
        val model = UpdateDeviceSettingRequestModel().apply {
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.belongingType = DEVICE_SETTING_BELONGING_TYPE
            // The owner is the numeric device id from the identity, re-rendered as text, paired
            // with DEVICE_SETTING_BELONGING_TYPE. This is the same pair applyDeviceSettingPush
            // expects on pushes.
            this.belongingId = identity.deviceId.toString()
            this.settingKey = normalizedKey
            this.settingValue = settingValue
            this.requestId = RpcHelper.buildRequestId()
        }
        LiteRPC.getInstance().getService(DeviceSettingIService::class.java)
            .updateDeviceSetting(
                model,
                object : RpcRequestHandler<UpdateDeviceSettingResultModel>() {
                    override fun onException(
                        code: String,
                        reason: String,
                        throwable: Throwable?,
                    ) {
                        onRpcFailure(callback, ResultError(code, reason), throwable)
                    }

                    override fun onLoadSuccess(result: UpdateDeviceSettingResultModel?) {
                        if (result == null) {
                            callback.onException(
                                ERROR_INVALID_RESPONSE,
                                "update device setting response is invalid",
                            )
                            return
                        }
                        callback.onSuccess(Unit)
                    }
                },
            )
    }

    /**
     * Stores the firmware version as a device property. The service id is the stored device's own
     * devServId, unlike updateLastSyncFid and updateRecordDeviceStatus, which derive it from the
     * device type.
     */
    override fun updateFirmwareVersion(
        deviceId: String,
        version: String,
        callback: Callback<Unit>,
    ) {
        val device = BoundDeviceStorage.devices().firstOrNull { QuabezoIds.matches(deviceId, it.devId) }
        val identity = resolveIdentity(-1, null, deviceId)
        // The device lookup and resolveIdentity each match deviceId separately, and both must
        // succeed. The service id is taken from the first of these lookups.
        val devServId = device?.devServId
        if (identity == null || devServId == null || version.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "firmware version device identity is invalid")
            return
        }
        val model = UpdateDevicePropertiesRequestModel().apply {
            this.requestId = RpcHelper.buildRequestId()
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            this.devServId = devServId
            this.devicePropertyModels = listOf(
                DevicePropertyModel().apply {
                    this.propertyId = DEVICE_PROPERTY_FIRMWARE_VERSION
                    this.propertyName = version
                },
            )
        }
        monitorService().updateDeviceProperties(model, object : RpcRequestHandler<UpdateDevicePropertiesResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: UpdateDevicePropertiesResultModel?) {
                callback.onSuccess(Unit)
            }
        })
    }

    /**
     * Records now as the device's last active time and logs each outcome through QuabezoTraceUtils.
     * Invalid identities are logged and also reported to the caller.
     */
    override fun updateLastActiveTime(
        deviceId: String,
        callback: Callback<Unit>,
    ) {
        val device = BoundDeviceStorage.devices().firstOrNull { QuabezoIds.matches(deviceId, it.devId) }
        val identity = resolveIdentity(-1, null, deviceId)
        val devServId = device?.devServId
        if (device == null || identity == null || devServId == null) {
            QuabezoTraceUtils.i(TAG, "[updateLastActiveTime] skip: identity invalid deviceId=$deviceId")
            callback.onException(ERROR_INVALID_REQUEST, "last_active_time device identity is invalid")
            return
        }
        val model = UpdateDevicePropertiesRequestModel().apply {
            this.requestId = RpcHelper.buildRequestId()
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            this.devServId = devServId
            this.devicePropertyModels = listOf(
                DevicePropertyModel().apply {
                    this.propertyId = DEVICE_PROPERTY_LAST_ACTIVE_TIME
                    // The value is the phone's current wall-clock time in milliseconds, as decimal
                    // text. toBoundDevice reads this property back as a Long.
                    this.propertyName = System.currentTimeMillis().toString()
                },
            )
        }
        monitorService().updateDeviceProperties(model, object : RpcRequestHandler<UpdateDevicePropertiesResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                QuabezoTraceUtils.i(
                    TAG,
                    "[updateLastActiveTime] failed deviceId=$deviceId code=$code reason=$reason",
                )
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: UpdateDevicePropertiesResultModel?) {
                QuabezoTraceUtils.i(TAG, "[updateLastActiveTime] success deviceId=$deviceId")
                callback.onSuccess(Unit)
            }
        })
    }

    /**
     * Saves the newest synced fid for one file partition as a device property. The property id
     * comes from the partition, so each partition keeps its own cursor.
     */
    override fun updateLastSyncFid(
        deviceId: String,
        fid: Long,
        partition: QuabezoFilePartition,
        callback: Callback<Unit>,
    ) {
        val device = BoundDeviceStorage.devices().firstOrNull { QuabezoIds.matches(deviceId, it.devId) }
        val identity = resolveIdentity(-1, null, deviceId)
        // The partition must belong to the stored device's type, and fid must be positive. For
        // example, a device type whose filePartitions lack RIGHT rejects a RIGHT cursor before any
        // RPC.
        if (
            device == null ||
            identity == null ||
            fid <= 0L ||
            partition !in device.type.filePartitions
        ) {
            callback.onException(ERROR_INVALID_REQUEST, "sync cursor device identity or partition is invalid")
            return
        }
        // The service id is chosen from the device type, not from the stored devServId. A1_4G,
        // OTHER and ALL have no entry and fail with ERROR_INVALID_REQUEST.
        val devServId = when (device.type) {
            QuabezoDeviceType.A1 -> DEV_SERV_ID_A1
            QuabezoDeviceType.A1_LITE -> DEV_SERV_ID_A1_LITE
            QuabezoDeviceType.A1_PRO -> DEV_SERV_ID_A1_PRO
            QuabezoDeviceType.CLEER -> QuabezoConst.DEV_SER_ID_CLEER
            QuabezoDeviceType.GLASSES -> QuabezoConst.DEV_SER_ID_GLASSES
            QuabezoDeviceType.A1_4G,
            QuabezoDeviceType.OTHER,
            QuabezoDeviceType.ALL,
            -> {
                callback.onException(ERROR_INVALID_REQUEST, "sync cursor device type is invalid")
                return
            }
        }
        val model = UpdateDevicePropertiesRequestModel().apply {
            this.requestId = RpcHelper.buildRequestId()
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            this.devServId = devServId
            this.devicePropertyModels = listOf(
                DevicePropertyModel().apply {
                    this.propertyId = partition.propertyId
                    // The fid is stored as decimal text; toBoundDevice reads the default and RIGHT
                    // cursors back and clamps negatives to 0.
                    this.propertyName = fid.toString()
                },
            )
        }
        monitorService().updateDeviceProperties(model, object : RpcRequestHandler<UpdateDevicePropertiesResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: UpdateDevicePropertiesResultModel?) {
                callback.onSuccess(Unit)
            }
        })
    }

    /**
     * Publishes whether a device is recording. For the RECORDING status it also publishes the
     * recording start time in seconds.
     */
    override fun updateRecordDeviceStatus(
        deviceId: String,
        status: QuabezoRecordDeviceStatus,
        recordingStartTimeSeconds: Long?,
        callback: Callback<Unit>,
    ) {
        val device = BoundDeviceStorage.devices().firstOrNull { QuabezoIds.matches(deviceId, it.devId) }
        val identity = resolveIdentity(-1, null, deviceId)
        if (device == null || identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "record device status identity is invalid")
            return
        }
        // A start time of 0 or below counts as absent. RECORDING then fails, while any other
        // status proceeds and ignores the start time.
        val resolvedRecordingStartTime = recordingStartTimeSeconds?.takeIf { it > 0L }
        if (status == QuabezoRecordDeviceStatus.RECORDING && resolvedRecordingStartTime == null) {
            callback.onException(ERROR_INVALID_REQUEST, "recording start time is invalid")
            return
        }
        // Same type-to-service-id mapping as updateLastSyncFid; types without an entry fail before
        // any RPC.
        val devServId = when (device.type) {
            QuabezoDeviceType.A1 -> DEV_SERV_ID_A1
            QuabezoDeviceType.A1_LITE -> DEV_SERV_ID_A1_LITE
            QuabezoDeviceType.A1_PRO -> DEV_SERV_ID_A1_PRO
            QuabezoDeviceType.CLEER -> QuabezoConst.DEV_SER_ID_CLEER
            QuabezoDeviceType.GLASSES -> QuabezoConst.DEV_SER_ID_GLASSES
            QuabezoDeviceType.A1_4G,
            QuabezoDeviceType.OTHER,
            QuabezoDeviceType.ALL,
            -> {
                callback.onException(ERROR_INVALID_REQUEST, "record device status type is invalid")
                return
            }
        }
        val model = UpdateDevicePropertiesRequestModel().apply {
            this.requestId = RpcHelper.buildRequestId()
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            this.devServId = devServId
            this.devicePropertyModels = buildRecordDeviceStatusProperties(
                status = status,
                recordingStartTimeSeconds = resolvedRecordingStartTime,
            )
        }
        monitorService().updateDeviceProperties(model, object : RpcRequestHandler<UpdateDevicePropertiesResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: UpdateDevicePropertiesResultModel?) {
                callback.onSuccess(Unit)
            }
        })
    }

    /**
     * Stores a user-visible device name as the shown_name property. A blank name is rejected, and
     * the service id comes from the stored device, as in updateFirmwareVersion.
     */
    override fun updateShownName(
        deviceId: String,
        shownName: String,
        callback: Callback<Unit>,
    ) {
        val device = BoundDeviceStorage.devices().firstOrNull { QuabezoIds.matches(deviceId, it.devId) }
        val identity = resolveIdentity(-1, null, deviceId)
        val devServId = device?.devServId
        if (identity == null || devServId == null || shownName.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "shown_name device identity is invalid")
            return
        }
        val model = UpdateDevicePropertiesRequestModel().apply {
            this.requestId = RpcHelper.buildRequestId()
            this.accountType = identity.accountType
            this.accountId = identity.accountId
            this.deviceId = identity.deviceId
            this.devServId = devServId
            this.devicePropertyModels = buildShownNameProperties(shownName)
        }
        monitorService().updateDeviceProperties(model, object : RpcRequestHandler<UpdateDevicePropertiesResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: UpdateDevicePropertiesResultModel?) {
                callback.onSuccess(Unit)
            }
        })
    }

    /**
     * Shared body of both public updateCloudFile overloads. storage and assetObjectNames are null
     * for plain metadata updates and non-null after asset uploads. The file's own account and
     * fileId must be present.
     */
    private fun updateCloudFile(
        entry: QuabezoFileEntry,
        storage: QuabezoFileUploadStorage?,
        assetObjectNames: Map<String, String>?,
        callback: Callback<FileDTO>,
    ) {
        if (entry.accountType < 0 || entry.accountId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        if (entry.fileId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 fileId is empty")
            return
        }
        val model = UpdateFileRequestModel().apply {
            this.accountType = entry.accountType
            this.accountId = entry.accountId
            this.fileId = entry.fileId
            this.fileName = entry.fileName
            this.md5 = entry.md5
            this.requestId = RpcHelper.buildRequestId()
            this.groupId = entry.groupId.toLongOrNull()
            // The uploaded assets' object names, keyed by attribute (rmkObjectName, doaObjectName).
            this.attributes = assetObjectNames
            // Blank space and dentry ids are sent as null rather than as empty strings.
            this.spaceId = entry.spaceId.takeIf { it.isNotBlank() }
            this.dentryUuid = entry.dentryUuid.takeIf { it.isNotBlank() }
            // Only the asset-update path supplies storage; otherwise source is null.
            this.source = storage?.toUpdateFileSource()
            this.duration = entry.durationMs
        }
        fileService().updateFile(model, UpdateCloudFileCallback(callback, this, entry))
    }

    /**
     * Always emits the device_status property. The recording start time is appended only for
     * RECORDING with a non-null start. For example, (RECORDING, 1200) gives
     * [device_status=status.propertyValue, recording_start_time="1200"], and any other status
     * gives one entry.
     */
    internal fun buildRecordDeviceStatusProperties(
        status: QuabezoRecordDeviceStatus,
        recordingStartTimeSeconds: Long?,
    ): List<DevicePropertyModel> {
        val properties = mutableListOf<DevicePropertyModel>()
        properties.add(
            DevicePropertyModel().apply {
                this.propertyId = DEVICE_PROPERTY_STATUS
                this.propertyName = status.propertyValue
            },
        )
        if (status == QuabezoRecordDeviceStatus.RECORDING && recordingStartTimeSeconds != null) {
            properties.add(
                DevicePropertyModel().apply {
                    this.propertyId = DEVICE_PROPERTY_RECORDING_START_TIME
                    this.propertyName = recordingStartTimeSeconds.toString()
                },
            )
        }
        return properties
    }

    /**
     * Wraps the name as the single shown_name property; the name is sent without trimming.
     */
    internal fun buildShownNameProperties(shownName: String): List<DevicePropertyModel> {
        return listOf(
            DevicePropertyModel().apply {
                this.propertyId = DEVICE_PROPERTY_SHOWN_NAME
                this.propertyName = shownName
            },
        )
    }

    /**
     * Starts minutes generation for exactly one file, with the options turned into attributes. The
     * reply goes to CreateGenerateMinutesTaskCallback along with the original request.
     */
    override fun createGenerateMinutesTask(
        request: QuabezoGenerateMinutesRequest,
        callback: Callback<QuabezoGenerateMinutesResult>,
    ) {
        if (request.accountType < 0 || request.accountId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        val deviceId = request.deviceId.toLongOrNull()
        if (request.fileId.isBlank() || deviceId == null || deviceId <= 0L) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 generate-minutes identity is invalid")
            return
        }
        val model = CreateGenerateMinutesTaskRequestModel().apply {
            this.accountType = request.accountType
            this.accountId = request.accountId
            this.fileIds = listOf(request.fileId)
            this.requestId = RpcHelper.buildRequestId()
            this.deviceId = deviceId
            this.attributes = request.options.toAttributes()
        }
        taskService().createGenerateMinutesTask(
            model,
            CreateGenerateMinutesTaskCallback(callback, request, this),
        )
    }

    /**
     * Creates an upload task for one file and returns temporary OSS credentials. The request
     * carries the local fid and fileSize as attributes, and the file must already have a server
     * fileId and a positive fid.
     */
    override fun createOssFileUploadTask(
        request: QuabezoFileUploadRequest,
        callback: Callback<QuabezoOssUploadAuthorization>,
    ) {
        val entry = request.entry
        if (entry.accountType < 0 || entry.accountId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        val deviceId = entry.deviceId.toLongOrNull()?.takeIf { it > 0L }
        if (deviceId == null || entry.fid <= 0L || entry.fileId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 OSS upload identity is invalid")
            return
        }
        val model = CreateUploadFileTaskRequestModel().apply {
            this.accountType = entry.accountType
            this.accountId = entry.accountId
            this.deviceId = deviceId
            // A caller-supplied request id is reused, so repeating the same request sends the same
            // id; only a blank one is replaced with a fresh id.
            this.requestId = request.requestId.ifBlank { RpcHelper.buildRequestId() }
            this.fileIds = listOf(entry.fileId)
            this.attributes = request.toCreateUploadFileTaskAttributes()
        }
        taskService().createUploadFileTask(model, object : RpcRequestHandler<CreateUploadFileTaskResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: CreateUploadFileTaskResultModel?) {
                val uploadFileTask = result?.uploadFileTask
                val taskId = uploadFileTask?.deviceTask?.taskId.orEmpty()
                val ossInfo = uploadFileTask?.exclusiveOssUploadInfo
                val objectName = ossInfo?.fileName.orEmpty()
                // Every credential field, the object name and the task id must be non-blank, and
                // the expiration must be positive. Anything less fails as ERROR_INVALID_RESPONSE
                // rather than returning partial credentials.
                if (
                    taskId.isNotBlank() &&
                    objectName.isNotBlank() &&
                    ossInfo != null &&
                    !ossInfo.accessKeyId.isNullOrBlank() &&
                    !ossInfo.accessKeySecret.isNullOrBlank() &&
                    !ossInfo.securityToken.isNullOrBlank() &&
                    !ossInfo.endpoint.isNullOrBlank() &&
                    !ossInfo.bucket.isNullOrBlank() &&
                    (ossInfo.expiration ?: 0L) > 0L
                ) {
                    val bucket = ossInfo.bucket.orEmpty()
                    val target = OssUploadTarget(
                        ossInfo.endpoint.orEmpty(),
                        bucket,
                        objectName,
                        ossInfo.accessKeyId.orEmpty(),
                        ossInfo.accessKeySecret.orEmpty(),
                        ossInfo.securityToken.orEmpty(),
                        ossInfo.expiration ?: 0L,
                        ossInfo.region,
                    )
                    // OssUploadTarget keeps the raw expiration, while the authorization carries it
                    // divided by MILLISECONDS_PER_SECOND. For example, 1_700_000_000_000 is passed
                    // as 1_700_000_000.
                    callback.onSuccess(
                        QuabezoOssUploadAuthorization(
                            taskId,
                            bucket,
                            objectName,
                            target,
                            (ossInfo.expiration ?: 0L) / MILLISECONDS_PER_SECOND,
                        ),
                    )
                    return
                }
                callback.onException(ERROR_INVALID_RESPONSE, "createUploadFileTask OSS response is invalid")
            }
        })
    }

    /**
     * Moves or deletes one file according to the caller's state value, which is sent unchanged.
     * The file's own account is required.
     */
    override fun deleteCloudFile(
        fileId: String,
        state: Int,
        accountType: Int?,
        accountId: String?,
        callback: Callback<FileDTO>,
    ) {
        if (accountType == null || accountType < 0 || accountId.isNullOrBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        if (fileId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 fileId is empty")
            return
        }
        val model = DeleteFilesRequestModel().apply {
            this.accountType = accountType
            this.accountId = accountId
            this.fileIds = listOf(fileId)
            this.requestId = RpcHelper.buildRequestId()
            this.state = state
        }
        fileService().deleteFiles(model, object : RpcRequestHandler<DeleteFilesResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: DeleteFilesResultModel?) {
                // Success requires the reply to list the same fileId. A reply that reports other
                // files or none is treated as invalid, so the caller always gets the DTO for the
                // file it asked about.
                val deleted = result?.filesDeleted.orEmpty().firstOrNull { it.fileId == fileId }
                if (deleted == null) {
                    callback.onException(ERROR_INVALID_RESPONSE, "deleteFiles response is invalid")
                    return
                }
                callback.onSuccess(deleted)
            }
        })
    }

    /**
     * Batch form of deleteCloudFile. Blank and duplicate ids are removed, and an empty list
     * succeeds without an RPC. The reply list is returned as is, without checking that every id
     * came back.
     */
    override fun deleteCloudFiles(
        fileIds: List<String>,
        state: Int,
        accountType: Int?,
        accountId: String?,
        callback: Callback<List<FileDTO>>,
    ) {
        if (accountType == null || accountType < 0 || accountId.isNullOrBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        val normalizedFileIds = fileIds.filter { it.isNotBlank() }.distinct()
        if (normalizedFileIds.isEmpty()) {
            callback.onSuccess(emptyList())
            return
        }
        val model = DeleteFilesRequestModel().apply {
            this.accountType = accountType
            this.accountId = accountId
            this.fileIds = normalizedFileIds
            this.requestId = RpcHelper.buildRequestId()
            this.state = state
        }
        fileService().deleteFiles(model, object : RpcRequestHandler<DeleteFilesResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: DeleteFilesResultModel?) {
                callback.onSuccess(result?.filesDeleted.orEmpty())
            }
        })
    }

    /**
     * Fetches files changed since syncFileVersion for the device's own account. The page's
     * syncFileVersion is the cursor for the next call, and a null hasMore counts as false.
     */
    override fun listCloudFileNews(
        device: BoundDevice,
        syncFileVersion: String,
        callback: Callback<QuabezoCloudFileDTOPage>,
    ) {
        if (device.accountType < 0 || device.accountId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        val deviceId = device.devId.toLongOrNull()?.takeIf { it > 0L }
        if (deviceId == null || syncFileVersion.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 cloud sync identity is invalid")
            return
        }
        val model = ListNewFileListRequestModel().apply {
            this.accountType = device.accountType
            this.accountId = device.accountId
            this.requestId = RpcHelper.buildRequestId()
            this.pageSize = FILE_LIST_PAGE_SIZE
            this.deviceId = deviceId
            this.syncFileVersion = syncFileVersion
        }
        fileService().listNews(model, object : RpcRequestHandler<ListNewFileListResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: ListNewFileListResultModel?) {
                if (result == null) {
                    callback.onException(ERROR_INVALID_RESPONSE, "listNews response is invalid")
                    return
                }
                callback.onSuccess(
                    QuabezoCloudFileDTOPage(
                        result.fileList.orEmpty(),
                        result.syncFileVersion.orEmpty(),
                        result.hasMore == true,
                    ),
                )
            }
        })
    }

    /**
     * Pages through the account's file history, optionally narrowed to one device and excluding
     * other devices or minutes.
     */
    override fun loadCloudFileHistory(
        device: BoundDevice?,
        cursor: Long?,
        excludeDeviceIds: List<Long>,
        excludeMinutes: Boolean,
        accountType: Int?,
        accountId: String?,
        pageSize: Int,
        callback: Callback<QuabezoCloudFileDTOPage>,
    ) {
        // An explicit account (either part given) wins over the device's own account.
        val hasExplicitAccount = accountType != null || accountId != null
        val resolvedAccountType = if (hasExplicitAccount) accountType else device?.accountType
        val resolvedAccountId = if (hasExplicitAccount) accountId else device?.accountId
        // Because either explicit part switches off the device fallback, passing accountType 0
        // with a null accountId is rejected even when the device has a full account.
        if (resolvedAccountType == null || resolvedAccountType < 0 || resolvedAccountId.isNullOrBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        val model = LoadHistoryFileListRequestModel().apply {
            this.accountType = resolvedAccountType
            this.accountId = resolvedAccountId
            this.requestId = RpcHelper.buildRequestId()
            // Caller page sizes are clamped to 1..FILE_LIST_PAGE_SIZE. For example, 0 becomes 1
            // and 250 becomes 100.
            this.pageSize = pageSize.coerceIn(1, FILE_LIST_PAGE_SIZE)
            this.cursor = cursor
            this.deviceId = device?.devId?.toLongOrNull()?.takeIf { it > 0L }
            // An empty exclusion list is sent as null rather than as an empty list.
            this.excludeDeviceId = excludeDeviceIds.takeIf { it.isNotEmpty() }
            this.excludeMinutes = excludeMinutes
        }
        fileService().loadHistory(model, object : RpcRequestHandler<LoadHistoryFileListResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: LoadHistoryFileListResultModel?) {
                if (result == null) {
                    callback.onException(ERROR_INVALID_RESPONSE, "loadHistory response is invalid")
                    return
                }
                callback.onSuccess(
                    QuabezoCloudFileDTOPage(
                        result.fileList.orEmpty(),
                        result.syncFileVersion.orEmpty(),
                        result.hasMore == true,
                        result.nextCursor,
                    ),
                )
            }
        })
    }

    /**
     * Downloads every device bound to the current user and converts each with toBoundDevice.
     * Models without a positive deviceId are silently dropped.
     */
    override fun queryBoundDeviceList(callback: Callback<List<BoundDevice>>) {
        val model = QueryUserBindDevicesRequestModel().apply {
            this.requestId = RpcHelper.buildRequestId()
        }
        monitorService().queryUserBindDevices(model, object : RpcRequestHandler<QueryUserBindDevicesResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                // Failures bypass onRpcFailure. A null code becomes ERROR_SERVER and a null reason
                // falls back to the throwable's message, but blank strings pass through as they
                // are.
                val error = ResultError(code, reason)
                callback.onException(
                    error.code ?: ERROR_SERVER,
                    error.reason ?: throwable?.message ?: "",
                )
            }

            override fun onLoadSuccess(result: QueryUserBindDevicesResultModel?) {
                if (result == null) {
                    callback.onException(ERROR_SERVER, "queryUserBindDevices result is null")
                    return
                }
                callback.onSuccess(result.deviceModel.orEmpty().mapNotNull { it.toBoundDevice() })
            }
        })
    }

    /**
     * Fetches one file by id under an explicit account. A reply whose file lacks a fileId is
     * invalid, which keeps the non-null assertion below from failing.
     */
    override fun queryCloudFile(
        fileId: String,
        accountType: Int,
        accountId: String,
        callback: Callback<FileDTO>,
    ) {
        if (fileId.isBlank() || accountType < 0 || accountId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "query file identity is invalid")
            return
        }
        val model = QueryFileRequestModel().apply {
            this.accountType = accountType
            this.accountId = accountId
            this.fileId = fileId
        }
        fileService().queryFile(model, object : RpcRequestHandler<QueryFileResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: QueryFileResultModel?) {
                val file = result?.file
                if (file?.fileId.isNullOrBlank()) {
                    callback.onException(ERROR_INVALID_RESPONSE, "query file response is invalid")
                    return
                }
                callback.onSuccess(file!!)
            }
        })
    }

    /**
     * Gets a download URL and headers for a file, optionally in a given format. Success requires a
     * non-blank resourceUrl.
     */
    override fun queryCloudFileDownloadInfo(
        fileId: String,
        format: String,
        accountType: Int?,
        accountId: String?,
        callback: Callback<QuabezoCloudMinutesFileDownloadInfo>,
    ) {
        if (accountType == null || accountType < 0 || accountId.isNullOrBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        if (fileId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 fileId is empty")
            return
        }
        val model = QueryFileDownloadInfoRequestModel().apply {
            this.accountType = accountType
            this.accountId = accountId
            this.fileId = fileId
            this.requestId = RpcHelper.buildRequestId()
            // A blank format is sent as null, leaving the format choice to the server.
            this.format = format.takeIf { it.isNotBlank() }
        }
        fileService().queryFileDownloadInfo(model, object : RpcRequestHandler<QueryFileDownloadInfoResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: QueryFileDownloadInfoResultModel?) {
                val downloadInfo = result?.fileDownloadInfoDTO
                val resourceUrl = downloadInfo?.resourceUrl.orEmpty()
                if (downloadInfo != null && resourceUrl.isNotBlank()) {
                    callback.onSuccess(
                        QuabezoCloudMinutesFileDownloadInfo(
                            resourceUrl,
                            downloadInfo.headers.orEmpty(),
                            result.state ?: FILE_DOWNLOAD_STATE_UNKNOWN,
                        ),
                    )
                    return
                }
                callback.onException(ERROR_INVALID_RESPONSE, "queryFileDownloadInfo response is invalid")
            }
        })
    }

    /**
     * Reads the single storage_type setting through queryDeviceSettings. The same identity and key
     * checks therefore apply, and the callback turns the map into a Boolean.
     */
    override fun queryDeviceCloudStorageEnabled(deviceId: String, callback: Callback<Boolean>) {
        queryDeviceSettings(deviceId, listOf(QuabezoDeviceSetting.STORAGE_TYPE), QueryDeviceCloudStorageEnabledCallback(callback))
    }

    /**
     * Reads the single enable_incognito_mode setting; updateDeviceIncognitoMode writes the same
     * key as "1" or "0".
     */
    override fun queryDeviceIncognitoMode(deviceId: String, callback: Callback<Boolean>) {
        queryDeviceSettings(deviceId, listOf("enable_incognito_mode"), QueryDeviceIncognitoModeCallback(callback))
    }

    /**
     * Unlike the other setting reads, this accepts an explicit account. resolveIdentity uses it
     * when accountType >= 0 and accountId is non-blank, and falls back to the stored device only
     * for -1 with a blank id. It calls the batch query directly and skips key normalization.
     */
    override fun queryFileEncryptionSecret(
        deviceId: String,
        accountType: Int,
        accountId: String,
        callback: Callback<String>,
    ) {
        val identity = resolveIdentity(accountType, accountId, deviceId)
        if (identity == null) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 file encryption identity is invalid")
            return
        }
        queryDeviceSettingsBatch(
            identity,
            listOf(QuabezoDeviceSetting.FILE_ENCRYPT_SECRET),
            QueryFileEncryptionSecretCallback(callback),
        )
    }

    /**
     * Reuses queryLatestFirmwareVersion and lets the callback turn its nullable version into a
     * Boolean, so both share the same validation and version comparison.
     */
    override fun queryFirmwareUpgradeAvailable(
        device: BoundDevice,
        currentVersion: String,
        callback: Callback<Boolean>,
    ) {
        queryLatestFirmwareVersion(device, currentVersion, QueryFirmwareUpgradeAvailableCallback(callback))
    }

    /**
     * Fetches the minutes-generation options available for one file: templates, LLM models, source
     * languages and whether speaker diarization is offered.
     */
    override fun queryGenerateMinutesConfig(
        file: QuabezoGenerateMinutesConfigRequest,
        callback: Callback<QuabezoGenerateMinutesConfig>,
    ) {
        if (file.accountType < 0 || file.accountId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        val deviceId = file.deviceId.toLongOrNull()
        if (file.fileId.isBlank() || deviceId == null || deviceId <= 0L) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 generate-minutes config identity is invalid")
            return
        }
        val model = GenerateMinutesConfigQueryRequestModel().apply {
            this.accountType = file.accountType
            this.accountId = file.accountId
            this.fileId = file.fileId
            this.requestId = RpcHelper.buildRequestId()
            this.deviceId = deviceId
        }
        fileService().queryGenerateMinutesConfig(model, object : RpcRequestHandler<GenerateMinutesConfigQueryResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: GenerateMinutesConfigQueryResultModel?) {
                val config = result?.generateMinutesConfig
                if (config == null) {
                    callback.onException(ERROR_INVALID_RESPONSE, "queryGenerateMinutesConfig response is invalid")
                    return
                }
                // Templates without a non-blank id or title are dropped. Other missing text
                // becomes empty and recommendRank is copied as is.
                val templates = config.minutesTemplates.orEmpty().mapNotNull { template ->
                    val templateId = template.templateId?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    val title = template.title?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                    QuabezoMinutesTemplate(
                        templateId,
                        title,
                        template.description.orEmpty(),
                        template.category.orEmpty(),
                        template.iconMediaId.orEmpty(),
                        template.recommendRank,
                    )
                }
                // Blank entries are removed and duplicates collapsed in first-seen order. For
                // example, ["a", "", "a", "b"] becomes ["a", "b"]. A null speakerDiarization
                // counts as false.
                val llmModels = config.llmModels.orEmpty().filter { it.isNotBlank() }.distinct()
                val sourceLanguages = config.sourceLanguages.orEmpty().filter { it.isNotBlank() }.distinct()
                val speakerDiarization = config.speakerDiarization == true
                callback.onSuccess(
                    QuabezoGenerateMinutesConfig(templates, llmModels, sourceLanguages, speakerDiarization),
                )
            }
        })
    }

    /**
     * Restores one file from the recycle bin. As with deleteCloudFile, success requires the reply
     * to echo the requested fileId.
     */
    override fun recoverCloudFile(
        fileId: String,
        accountType: Int?,
        accountId: String?,
        callback: Callback<FileDTO>,
    ) {
        if (accountType == null || accountType < 0 || accountId.isNullOrBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        if (fileId.isBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "A1 fileId is empty")
            return
        }
        val model = RecoverFilesRequestModel().apply {
            this.accountType = accountType
            this.accountId = accountId
            this.fileIds = listOf(fileId)
            this.requestId = RpcHelper.buildRequestId()
        }
        fileService().recoverFiles(model, object : RpcRequestHandler<RecoverFilesResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: RecoverFilesResultModel?) {
                val recovered = result?.filesRecovered.orEmpty().firstOrNull { it.fileId == fileId }
                if (recovered == null) {
                    callback.onException(ERROR_INVALID_RESPONSE, "recoverFiles response is invalid")
                    return
                }
                callback.onSuccess(recovered)
            }
        })
    }

    /**
     * Batch form of recoverCloudFile. Blank and duplicate ids are removed, an empty list succeeds
     * without an RPC, and the reply list is returned unchecked.
     */
    override fun recoverCloudFiles(
        fileIds: List<String>,
        accountType: Int?,
        accountId: String?,
        callback: Callback<List<FileDTO>>,
    ) {
        if (accountType == null || accountType < 0 || accountId.isNullOrBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        val normalizedFileIds = fileIds.filter { it.isNotBlank() }.distinct()
        if (normalizedFileIds.isEmpty()) {
            callback.onSuccess(emptyList())
            return
        }
        val model = RecoverFilesRequestModel().apply {
            this.accountType = accountType
            this.accountId = accountId
            this.fileIds = normalizedFileIds
            this.requestId = RpcHelper.buildRequestId()
        }
        fileService().recoverFiles(model, object : RpcRequestHandler<RecoverFilesResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: RecoverFilesResultModel?) {
                callback.onSuccess(result?.filesRecovered.orEmpty())
            }
        })
    }

    /**
     * Converts a server device model into the locally stored BoundDevice, or null when deviceId is
     * missing or not positive. Missing text fields become empty strings, and numeric properties
     * that are missing or unparsable become 0.
     */
    internal fun DeviceModel.toBoundDevice(): BoundDevice? {
        val serialNumber = sn.orEmpty()
        val validDeviceId = deviceId?.takeIf { it > 0 } ?: return null
        val type = QuabezoDeviceType.fromDevServId(devServId)
        var createTime = gmtCreate ?: 0L
        // Personal binding maps to a personal account, corp binding to a corp account.
        val accountType = when (bindTargetType) {
            BIND_TARGET_TYPE_PERSONAL -> ACCOUNT_TYPE_PERSONAL
            BIND_TARGET_TYPE_CORP -> ACCOUNT_TYPE_CORP
            else -> -1
        }
        // A personal binding takes creatorUid as its account id and a corp binding takes orgId. An
        // unknown bind type yields accountType -1 with an empty id, which identityOf and
        // resolveIdentity later reject.
        val accountId = when (accountType) {
            ACCOUNT_TYPE_PERSONAL -> creatorUid?.toString().orEmpty()
            ACCOUNT_TYPE_CORP -> orgId?.toString().orEmpty()
            else -> ""
        }
        val devId = validDeviceId.toString()
        // The display name falls back from a non-empty deviceNick to a non-empty desc, then to
        // deviceType. For example, nick "", desc "Office" gives "Office".
        val nick = deviceNick?.takeIf { it.isNotEmpty() }
            ?: desc?.takeIf { it.isNotEmpty() }
            ?: deviceType
            ?: ""
        // Creation times in milliseconds are normalized to seconds.
        if (createTime >= MILLISECONDS_TIMESTAMP_THRESHOLD) {
            createTime /= MILLISECONDS_PER_SECOND
        }
        val secret = deviceSecret.orEmpty()
        // Returns the first property with the given id. If the server sends the same property id
        // twice, later entries are ignored.
        fun propertyValue(propertyId: String): String? =
            deviceProperties.orEmpty().firstOrNull { it.propertyId == propertyId }?.propertyName
        // Sync cursors and last active time are clamped to at least 0. For example, "-3" becomes
        // 0, and "abc" or a missing value also becomes 0.
        val lastSyncFid = propertyValue(DEVICE_PROPERTY_LAST_SYNC_FID)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val rightLastSyncFid = propertyValue(QuabezoFilePartition.RIGHT.propertyId)
            ?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val lastActiveTime = propertyValue(DEVICE_PROPERTY_LAST_ACTIVE_TIME)?.toLongOrNull()?.coerceAtLeast(0L) ?: 0L
        val avatarUrl = avatar.orEmpty()
        val productionImageUrl = productionImage.orEmpty()
        val firmwareVersion = propertyValue(DEVICE_PROPERTY_FIRMWARE_VERSION).orEmpty()
        val avatars = deviceAvatars.orEmpty().mapNotNull { model ->
            val avatarType = model.avatarType?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val avatarValue = model.avatar?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            QuabezoDeviceAvatar(avatarType, avatarValue)
        }
        // Battery and recording fid are not clamped, so a negative value from the server is stored
        // as it is.
        val battery = propertyValue(DEVICE_PROPERTY_BATTERY_PERCENT)?.toIntOrNull() ?: 0
        val recordingFid = propertyValue(DEVICE_PROPERTY_RECORDING_FID)?.toLongOrNull() ?: 0L
        val shownName = propertyValue(DEVICE_PROPERTY_SHOWN_NAME).orEmpty()
        return BoundDevice(
            serialNumber,
            devId,
            type,
            nick,
            createTime,
            secret,
            accountType,
            accountId,
            lastSyncFid,
            lastActiveTime,
            avatarUrl,
            productionImageUrl,
            firmwareVersion,
            avatars,
            devServId,
            onlineStatus,
            battery,
            recordingFid,
            shownName,
            rightLastSyncFid,
            hardwareEdition,
        )
    }

    /**
     * Starts from buildFileAttributes and then writes the entry's own fid and incognito status
     * over the values from the managed file. It always adds isEncrypted, "true" only when
     * isEncrypt is exactly 1 and "false" for 0, 2 or any other value, and adds sid only when it is
     * >= 0.
     */
    internal fun QuabezoFileEntry.toCreateFileAttributes(): Map<String, String> {
        val attrs = mutableMapOf<String, String>()
        attrs.putAll(toManagedFile().buildFileAttributes())
        attrs[ATTRIBUTE_FID] = fid.toString()
        attrs["isEncrypted"] = (isEncrypt == 1).toString()
        if (isIncognito >= 0) attrs[ATTRIBUTE_INCOGNITO_STATUS] = isIncognito.toString()
        if (sid >= 0) attrs[ATTRIBUTE_SID] = sid.toString()
        return attrs
    }

    // Reads the note timestamps (seconds) from the ".rmk" file next to the audio file, returned in milliseconds.
    internal fun QuabezoFileEntry.toCreateFileNoteRelativeTimeList(): List<Long>? {
        // No note times are sent if the file path is blank, has no parent directory, or has no
        // companion .rmk file.
        val path = filePath.takeIf { it.isNotBlank() } ?: return null
        val audioFile = File(path)
        val parentDir = audioFile.parentFile ?: return null
        // The companion file shares the audio file's base name. For example, /a/b/rec_001.wav
        // pairs with /a/b/rec_001.rmk.
        val remarkFile = File(parentDir, "${audioFile.nameWithoutExtension}.$RMK_FILE_EXTENSION")
        if (!remarkFile.isFile) {
            return null
        }
        // The size check comes before reading, so an oversized file is never loaded into memory;
        // it is logged and skipped.
        if (remarkFile.length() > MAX_REMARK_FILE_SIZE_BYTES) {
            QuabezoTraceUtils.w(
                TAG,
                "[createFile] discard oversized RMK deviceId=$deviceId fid=$fid size=${remarkFile.length()}",
            )
            return null
        }
        // The try expression returns directly on success. Each catch only produces a log prefix,
        // so read and parse failures both end in the same warning and a null result.
        val failurePrefix = try {
            val data = JSONObject(remarkFile.readText(Charsets.UTF_8)).getJSONArray(RMK_DATA_KEY)
            if (data.length() == 0) {
                return null
            }
            // Each entry under "data" must be numeric, or getLong throws JSONException. For
            // example, {"data":[3,15]} gives [3000, 15000], and an empty array gives null rather
            // than an empty list.
            return List(data.length()) { index -> data.getLong(index) * MILLISECONDS_PER_SECOND }
        } catch (e: IOException) {
            "[createFile] read RMK failed deviceId="
        } catch (e: JSONException) {
            "[createFile] parse RMK failed deviceId="
        }
        QuabezoTraceUtils.w(TAG, "$failurePrefix$deviceId fid=$fid")
        return null
    }

    /**
     * Always sends exactly the local fid and file size, even when either is 0.
     */
    internal fun QuabezoFileUploadRequest.toCreateUploadFileTaskAttributes(): Map<String, String> {
        return mapOf(
            ATTRIBUTE_FID to entry.fid.toString(),
            ATTRIBUTE_FILE_SIZE to entry.fileSize.toString(),
        )
    }

    /**
     * Plain metadata update; with null storage the request carries no source.
     */
    override fun updateCloudFile(entry: QuabezoFileEntry, callback: Callback<FileDTO>) {
        updateCloudFile(entry, null, null, callback)
    }

    /**
     * Asset update; storage sets the request's source through toUpdateFileSource and
     * assetObjectNames its attributes, and the rest of the request matches the plain update.
     */
    override fun updateCloudFileAssets(
        entry: QuabezoFileEntry,
        assetObjectNames: Map<String, String>,
        storage: QuabezoFileUploadStorage,
        callback: Callback<FileDTO>,
    ) {
        updateCloudFile(entry, storage, assetObjectNames, callback)
    }

    /**
     * Moves several files into one group under an explicit account. Blank and duplicate ids are
     * removed, an empty list succeeds with 0 without an RPC, and a missing successCount is
     * reported as 0.
     */
    override fun updateCloudFileGroup(
        fileIds: List<String>,
        groupId: Long,
        accountType: Int?,
        accountId: String?,
        callback: Callback<Int>,
    ) {
        if (accountType == null || accountType < 0 || accountId.isNullOrBlank()) {
            callback.onException(ERROR_INVALID_REQUEST, "file account identity is invalid")
            return
        }
        val normalizedFileIds = fileIds.filter { it.isNotBlank() }.distinct()
        if (normalizedFileIds.isEmpty()) {
            callback.onSuccess(0)
            return
        }
        val model = BatchUpdateFileToGroupRequestModel().apply {
            this.accountType = accountType
            this.accountId = accountId
            this.fileIds = normalizedFileIds
            this.groupId = groupId
            this.requestId = RpcHelper.buildRequestId()
        }
        fileService().batchUpdateFileToGroup(model, object : RpcRequestHandler<BatchUpdateFileToGroupResultModel>() {
            override fun onException(code: String, reason: String, throwable: Throwable?) {
                onRpcFailure(callback, ResultError(code, reason), throwable)
            }

            override fun onLoadSuccess(result: BatchUpdateFileToGroupResultModel?) {
                callback.onSuccess(result?.successCount ?: 0)
            }
        })
    }

    /**
     * Writes enable_incognito_mode as "1" or "0" through updateDeviceSetting, so that method's
     * identity and key checks apply.
     */
    override fun updateDeviceIncognitoMode(deviceId: String, enabled: Boolean, callback: Callback<Unit>) {
        updateDeviceSetting(deviceId, "enable_incognito_mode", if (enabled) "1" else "0", callback)
    }

    /**
     * Convenience form that stores the cursor under QuabezoFilePartition.DEFAULT. It is subject to
     * the same partition check against the device type.
     */
    override fun updateLastSyncFid(deviceId: String, fid: Long, callback: Callback<Unit>) {
        updateLastSyncFid(deviceId, fid, QuabezoFilePartition.DEFAULT, callback)
    }
}
