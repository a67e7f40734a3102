/*
 * Decides whether a media row is a new screenshot. The row must not have been seen before, must be
 * created between the start of observation and now, must be at most MAX_AGE_MS old, and its path
 * or name must hold a screenshot keyword. Accepted URIs are remembered, so repeated change
 * notifications report each image once.
 */
package com.obtaren.qwnote.base.utils

import java.util.LinkedHashSet

internal class ScreenShotMediaFilter(
    private val startedAtMillis: Long,
) {
    private val rememberedUris = LinkedHashSet<String>()

    fun accept(
        uri: String,
        name: String,
        path: String,
        dateAddedSeconds: Long,
        dateTakenMillis: Long,
        nowMillis: Long,
    ): Boolean {
        if (uri in rememberedUris) {
            return false
        }
        val createdAt = if (dateTakenMillis > 0L) {
            dateTakenMillis
        } else {
            dateAddedSeconds * 1000L
        }
        // DATE_ADDED has only second precision, so the start is truncated to whole seconds when
        // DATE_TAKEN is missing. For example, a start of 12345 ms becomes 12000, so an image added
        // in second 12 is not rejected.
        val beforeStart = if (dateTakenMillis > 0L) {
            startedAtMillis
        } else {
            startedAtMillis / 1000L * 1000L
        }
        if (createdAt < beforeStart ||
            createdAt > nowMillis ||
            nowMillis - createdAt > MAX_AGE_MS
        ) {
            return false
        }

        // Removing underscores, hyphens and spaces lets forms such as Screen_Shot or
        // screen-capture match the keywords.
        val normalizedPath = "$path/$name"
            .lowercase()
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "")
        if ("screenshot" in normalizedPath ||
            "screencapture" in normalizedPath ||
            "截屏" in normalizedPath ||
            "截图" in normalizedPath
        ) {
            remember(uri)
            return true
        }
        return false
    }

    fun remember(uri: String) {
        rememberedUris += uri
        // LinkedHashSet keeps insertion order, so the oldest URI is evicted once more than 256 are
        // held.
        if (rememberedUris.size > 256) {
            rememberedUris.remove(rememberedUris.first())
        }
    }

    companion object {
        const val MAX_AGE_MS: Long = 10_000L
    }
}
