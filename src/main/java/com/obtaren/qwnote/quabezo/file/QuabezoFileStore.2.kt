/*
 * Merges a cloud FileDTO into an existing local QuabezoFileEntry. Null, empty, blank or
 * non-positive cloud fields fall back to the local values, the whole DTO is stored as the payload,
 * and the time of the merge is recorded. shouldApplyCloudFile decides by update version whether a
 * merge should happen at all, and withPreservedFileRequirements keeps requirement flags set once
 * either entry has them.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models.FileDTO

fun resolveMergedCloudMinutesStatus(currentStatus: Int, incomingStatus: Int): Int {
    // A negative incoming status keeps the current one, including the -1 passed in when the DTO
    // has no minutes; 0 and above replace it, so 0 over 5 gives 0.
    return incomingStatus.takeIf { it >= 0 } ?: currentStatus
}

fun mergeCloudFile(current: QuabezoFileEntry?, fileDTO: FileDTO): QuabezoFileEntry? {
    // With no local entry there is nothing to merge into, so callers get null rather than an entry
    // built from the DTO alone.
    if (current == null) return null
    // Merged before copy because uploadStatus below also depends on it; a blank cloud value keeps
    // the local dentry.
    val mergedDentryUuid = fileDTO.dentryUuid.orEmpty().ifBlank { current.dentryUuid }
    val mergedSpaceId = fileDTO.spaceId.orEmpty().ifBlank { current.spaceId }
    val attributes = fileDTO.attributes.orEmpty()
    // Text fields fall back when empty, and numbers fall back when null or not positive, so a
    // cloud fileSize of 0 keeps the local size. createTime is divided by 1000, so 5000 becomes 5,
    // and groupId is taken whenever it is present.
    return current.copy(
        fileName = fileDTO.fileName.orEmpty().ifEmpty { current.fileName },
        createTime = fileDTO.createTime?.takeIf { it > 0L }?.div(1000L) ?: current.createTime,
        durationMs = fileDTO.duration?.takeIf { it > 0L } ?: current.durationMs,
        fileSize = fileDTO.fileSize?.takeIf { it > 0L } ?: current.fileSize,
        md5 = fileDTO.md5.orEmpty().ifEmpty { current.md5 },
        fileId = fileDTO.fileId.orEmpty().ifEmpty { current.fileId },
        groupId = fileDTO.groupId?.toString() ?: current.groupId,
        dentryUuid = mergedDentryUuid,
        spaceId = mergedSpaceId,
        minutesId = fileDTO.minutes?.minutesId.orEmpty().ifEmpty { current.minutesId },
        mobileMinutesUrl = fileDTO.minutes?.mobileMinutesUrl.orEmpty().ifEmpty { current.mobileMinutesUrl },
        accountType = fileDTO.accountType?.takeIf { it >= 0 } ?: current.accountType,
        accountId = fileDTO.accountId.orEmpty().ifEmpty { current.accountId },
        minutesStatus = resolveMergedCloudMinutesStatus(current.minutesStatus, fileDTO.minutes?.state ?: -1),
        // The cloud encryption flag only fills in a still unknown local value.
        isEncrypt = attributes["isEncrypted"]?.toBooleanStrictOrNull()?.let { if (it) 1 else 0 }?.takeIf { current.isEncrypt < 0 } ?: current.isEncrypt,
        isIncognito = attributes["incognitoStatus"]?.toIntOrNull()?.takeIf { it >= 0 } ?: current.isIncognito,
        // A known cloud dentry means the file is already uploaded.
        uploadStatus = if (mergedDentryUuid.isNotBlank()) 2 else current.uploadStatus,
        payload = toFileDtoJson(fileDTO),
        inRecycleBin = when (fileDTO.state) {
            // Only states 3 and 0 change the recycle-bin flag; any other state, including null,
            // keeps the local flag.
            3 -> true
            0 -> false
            else -> current.inRecycleBin
        },
        cloudSyncedAt = System.currentTimeMillis()
    )
}

fun shouldApplyCloudFile(current: QuabezoFileEntry, incoming: FileDTO): Boolean {
    val currentVersion = current.cloudSyncFileVersion()
    val incomingVersion = incoming.updateTime ?: 0L
    // Applies when either version is unknown (zero or below) or the incoming one is not older.
    // With current 100, incoming 90 is rejected, while incoming 100 or a null updateTime is
    // applied.
    return currentVersion <= 0L || incomingVersion <= 0L || incomingVersion >= currentVersion
}

/**
 * Flags are OR-ed, so a flag set on either the receiver or current stays set; with current null
 * the receiver's flags are kept.
 */
fun QuabezoFileEntry.withPreservedFileRequirements(current: QuabezoFileEntry?): QuabezoFileEntry {
    return copy(
        generateMinutesRequired = generateMinutesRequired || current?.generateMinutesRequired == true,
        cloudStorageRequired = cloudStorageRequired || current?.cloudStorageRequired == true,
        hasSynced = hasSynced || current?.hasSynced == true
    )
}
