/*
 * Turns the two Base64 JSON blobs from createUploadVideo into an OssUploadTarget. Both blobs are
 * decoded, the object location is read from the address and the temporary credentials from the
 * auth, and the expiry is brought to epoch milliseconds. A missing required key throws
 * JSONException from getString or getLong, which the gateway reports as an authorization failure.
 */
@file:JvmName("RpcOfflineMinutesGatewayKt")

package com.obtaren.qwnote.paas.offline

import android.util.Base64
import android.util.Base64InputStream
import com.obtaren.qwnote.rpc.upload.OssUploadTarget
import java.io.ByteArrayInputStream
import java.nio.charset.StandardCharsets
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

internal fun parseOssUploadTarget(uploadAddress: String, uploadAuth: String): OssUploadTarget {
    val address = decodeBase64Json(uploadAddress)
    val auth = decodeBase64Json(uploadAuth)
    // The expiry is resolved in epoch seconds and multiplied by 1000. Region is optional, and a
    // blank value becomes null.
    return OssUploadTarget(
        endpoint = address.getString("Endpoint"),
        bucket = address.getString("Bucket"),
        objectName = address.getString("FileName"),
        accessKeyId = auth.getString("AccessKeyId"),
        accessKeySecret = auth.getString("AccessKeySecret"),
        securityToken = auth.getString("SecurityToken"),
        expiresAtMs = resolveOssExpirationEpochSeconds(
            expireUtcTime = auth.optString("ExpireUTCTime"),
            expiration = auth.getLong("Expiration")
        ) * 1000L,
        region = address.optString("Region").takeIf { it.isNotBlank() }
    )
}

// Decodes a Base64 encoded UTF-8 JSON object.
private fun decodeBase64Json(value: String): JSONObject {
    // Base64InputStream decodes while the text is read, so the JSON string is the decoded UTF-8
    // text.
    val json = ByteArrayInputStream(value.toByteArray(StandardCharsets.UTF_8)).use { input ->
        Base64InputStream(input, Base64.DEFAULT).bufferedReader(StandardCharsets.UTF_8).use { reader ->
            reader.readText()
        }
    }
    return JSONObject(json)
}

// A non-empty UTC time wins; otherwise an expiration not after now is taken as seconds from now.
fun resolveOssExpirationEpochSeconds(
    expireUtcTime: String,
    expiration: Long,
    nowEpochSeconds: Long = System.currentTimeMillis() / 1000L
): Long {
    // The pattern is strict UTC with a literal Z, and parse throws ParseException on text that
    // does not match.
    if (expireUtcTime.isNotEmpty()) {
        val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
            isLenient = false
        }
        return (dateFormat.parse(expireUtcTime)
            ?: throw ParseException("OSS expiration is empty", 0)).time / 1000L
    }
    // With now = 1,700,000,000, an expiration of 3600 gives 1,700,003,600, while 1,700,005,000 is
    // returned unchanged. A value equal to now counts as relative.
    return if (expiration > nowEpochSeconds) expiration else expiration + nowEpochSeconds
}
