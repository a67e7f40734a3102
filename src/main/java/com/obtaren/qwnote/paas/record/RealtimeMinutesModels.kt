/*
 * Prepares a per-account file for realtime audio and derives a stable positive id and file name
 * from the session id.
 */
package com.obtaren.qwnote.paas.record

import com.obtaren.qwnote.base.api.AccountStorageScope
import java.io.File
import java.nio.charset.StandardCharsets
import java.util.UUID

internal fun prepareRealtimeAudioFile(
    filesDir: File,
    accountId: String,
    sessionId: String,
    extension: String,
): Pair<Long, File>? {
    val accountDirectory = AccountStorageScope.directory(filesDir, accountId)
    val audioDirectory = File(accountDirectory, "realtime_audio")
    if (!audioDirectory.exists() && !audioDirectory.mkdirs()) return null
    if (!audioDirectory.isDirectory) return null
    // A name-based UUID gives the same file name and id every time the same session id is passed
    // in.
    val uuid = UUID.nameUUIDFromBytes(sessionId.toByteArray(StandardCharsets.UTF_8))
    // Masking with Long.MAX_VALUE clears the sign bit; on return a zero result becomes 1, so the
    // id is always positive.
    val audioFid = (uuid.mostSignificantBits xor uuid.leastSignificantBits) and Long.MAX_VALUE
    val file = File(audioDirectory, "$uuid.$extension")
    // Any existing file for this session is removed; null is returned if that deletion fails.
    if (file.exists() && !file.delete()) return null
    return (audioFid.takeIf { it > 0L } ?: 1L) to file
}
