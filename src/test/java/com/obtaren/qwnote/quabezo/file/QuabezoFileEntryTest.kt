/*
 * Checks two QuabezoFileEntry conversions. cachedRealtimeRecord reuses a local recording only when
 * fid, file size and duration agree with the device file. toManagedFile derives the upload status
 * from uploadStatus together with whether the cloud identifiers are set.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.QuabezoManagedMinutesFileUploadStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class QuabezoFileEntryTest {
    /**
     * Defaults give fid 5, an empty path and size, and a 60-second duration matching the device
     * file below.
     */
    private fun entry(path: String = "", size: Long = 0L, durationMs: Long = 60_000L) = QuabezoFileEntry(
        fid = 5L, deviceId = "d1", fileName = "a", filePath = path, createTime = 1L,
        durationMs = durationMs, fileSize = size, md5 = "", isSyncRecord = 1,
    )

    @Test
    fun cachedRealtimeRecordIsReusedOnlyWithinTwoSecondsAndAtItsSize() {
        val audio = File.createTempFile("rec", ".ogg").apply { writeBytes(ByteArray(10)); deleteOnExit() }
        val device = QuabezoDeviceFile(fid = 5L, durationSec = 60L, hasSynced = false)
        // The device reports 60 s: 61_500 ms is 1.5 s off and accepted, 62_500 ms is 2.5 s off and
        // refused, a recorded size of 11 against 10 bytes on disk is refused, and fid 6 is
        // refused.
        assertNotNull(entry(audio.path, 10L, 61_500L).cachedRealtimeRecord(device))
        assertNull(entry(audio.path, 10L, 62_500L).cachedRealtimeRecord(device))
        assertNull(entry(audio.path, 11L).cachedRealtimeRecord(device))
        assertNull(entry(audio.path, 10L).cachedRealtimeRecord(device.copy(fid = 6L)))
    }

    @Test
    fun managedUploadStatusPrefersResolvedCloudAudio() {
        // uploadStatus 3 gives COMPLETED only with fileId and dentryUuid set; without them it
        // gives FAILED, and the default entry is PENDING.
        assertEquals(
            QuabezoManagedMinutesFileUploadStatus.COMPLETED,
            entry().copy(fileId = "f", dentryUuid = "u", uploadStatus = 3).toManagedFile().uploadStatus,
        )
        assertEquals(QuabezoManagedMinutesFileUploadStatus.FAILED, entry().copy(uploadStatus = 3).toManagedFile().uploadStatus)
        assertEquals(QuabezoManagedMinutesFileUploadStatus.PENDING, entry().toManagedFile().uploadStatus)
    }
}
