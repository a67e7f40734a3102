/*
 * Helpers for the LWP WebSocket channel. They build the registration header map, name the first
 * blank registration field, read an HTTP date header, and decide when a 401 should start recovery
 * of an authenticated connection.
 */
package com.obtaren.qwnote.rpc.websocket

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * A linked map keeps the header order app-key, did, ua, token.
 */
internal fun buildRegHeaders(
    appKey: String,
    deviceId: String,
    userAgent: String,
    token: String
): Map<String, String> = linkedMapOf(
    "app-key" to appKey,
    "did" to deviceId,
    "ua" to userAgent,
    "token" to token
)

internal fun findMissingRegField(
    appKey: String,
    deviceId: String,
    userAgent: String,
    token: String
): String? {
    // Fields are checked in header order and only the first blank one is named; whitespace-only
    // values count as blank.
    return when {
        appKey.isBlank() -> "app-key"
        deviceId.isBlank() -> "did"
        userAgent.isBlank() -> "ua"
        token.isBlank() -> "token"
        else -> null
    }
}

internal fun parseHttpServerTime(value: String): Long? {
    val formatter = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply {
        isLenient = false
        timeZone = TimeZone.getTimeZone("GMT")
    }
    val position = ParsePosition(0)
    val parsed = formatter.parse(value, position) ?: return null
    // Non-lenient parsing plus this index check rejects out-of-range fields and trailing text,
    // returning null instead of a partial result.
    return parsed.time.takeIf { position.index == value.length }
}

/**
 * Recovery is wanted only for a 401 on a socket that is already authenticated and not mid-connect.
 */
internal fun shouldRecoverAuthenticatedConnection(
    responseCode: Int,
    authed: Boolean,
    connecting: Boolean,
    hasSocket: Boolean
): Boolean = responseCode == 401 && authed && !connecting && hasSocket
