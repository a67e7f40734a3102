/*
 * Helpers for the upload service: an authorization expiry check with a 30-second margin, the error
 * codes that trigger a retry with fresh credentials, sidecar object naming and discovery, and
 * stage tracking events.
 */
@file:JvmName("QuabezoFileUploadServiceKt")

package com.obtaren.qwnote.quabezo.file

import com.alibaba.qwen.minicore.usertrack.QNUserTrack
import app.trace2.SidecarFile
import java.io.File

/**
 * With now at 1000 s, an expiry of 1030 counts as expired and 1031 does not.
 */
internal fun QuabezoOssUploadAuthorization.isExpired(): Boolean =
    expirationEpochSeconds <= System.currentTimeMillis() / 1_000L + 30L

/**
 * The first code must match exactly. The others match regardless of case.
 */
internal fun String.isCredentialFailure(): Boolean =
    this == "oss_upload_invalid_auth" ||
        equals("SecurityTokenExpired", ignoreCase = true) ||
        equals("ExpiredToken", ignoreCase = true) ||
        equals("InvalidAccessKeyId", ignoreCase = true) ||
        equals("SignatureDoesNotMatch", ignoreCase = true) ||
        equals("RequestTimeTooSkewed", ignoreCase = true)

/**
 * A name without a dot keeps its whole text, so "abc" becomes "abc.doa" and "a.b.wav" becomes
 * "a.b.doa".
 */
internal fun String.withExtension(extension: String): String =
    substringBeforeLast('.', this) + ".$extension"

/**
 * doa comes first, then rmk. The rmk file sits beside the main file with the same base name, so
 * "/x/rec.wav" looks for "/x/rec.rmk".
 */
internal fun sidecarFiles(entry: QuabezoFileEntry): List<SidecarFile> {
    val result = ArrayList<SidecarFile>(2)
    val doa = File(entry.doaPath)
    if (doa.isFile) {
        result += SidecarFile(doa, "doa", "application/octet-stream", "doaObjectName")
    }
    val main = File(entry.filePath)
    val rmk = File(main.parentFile, "${main.nameWithoutExtension}.rmk")
    if (rmk.isFile) {
        result += SidecarFile(rmk, "rmk", "application/octet-stream", "rmkObjectName")
    }
    return result
}

fun QuabezoFileEntry.trackCloudStage(
    stage: String,
    success: Boolean,
    errorCode: String = "",
    errorMessage: String = "",
) {
    // isSuccess is sent as "1" or "0". Error fields default to empty strings on success.
    QNUserTrack.customEvent(
        "QwenNote",
        "aihardware_a1_$stage",
        mapOf(
            "deviceId" to deviceId,
            "fid" to fid.toString(),
            "fileId" to fileId,
            "isSuccess" to if (success) "1" else "0",
            "errorCode" to errorCode,
            "reason" to errorMessage,
        ),
    )
}
