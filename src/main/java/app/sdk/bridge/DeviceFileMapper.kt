/*
 * Converts device file entries into QNDeviceFile values, building ids from the session's file
 * partition and turning the second-based fid and duration into milliseconds.
 */
package app.sdk.bridge

import com.obtaren.qwnote.quabezo.QuabezoDeviceFile
import com.obtaren.qwnote.quabezo.file.QuabezoFilePartition
import com.obtaren.qwnote.sdk.impl.QwenNoteDeviceMappings
import com.obtaren.qwnote.sdk.impl.QwenNoteDeviceSessionImpl
import com.obtaren.qwnote.sdk.openapi.QNDeviceFile
import com.obtaren.qwnote.sdk.openapi.QNRecordType

internal class DeviceFileMapper(
    private val session: QwenNoteDeviceSessionImpl,
) : (List<QuabezoDeviceFile>) -> List<QNDeviceFile> {
    override fun invoke(entries: List<QuabezoDeviceFile>): List<QNDeviceFile> {
        // The partition is read once per call and shared by every entry; DEFAULT is used when the
        // service reports none.
        val partition = session.fileService.partition() ?: QuabezoFilePartition.DEFAULT
        return entries.map { raw ->
            val fileId = QwenNoteDeviceMappings.fileId(
                partition,
                raw.fid,
            )
            // Values above Long.MAX_VALUE / 1000 would overflow when converted to milliseconds.
            val fid = raw.fid
            // A fid of 5 gives a start of 5000 ms, while a zero, negative or too-large fid yields
            // null.
            val startTimeMs = if (fid <= 0 || fid > 9223372036854775L) {
                null
            } else {
                fid * 1000
            }
            val durationSec = raw.durationSec
            // An out-of-range duration maps to 0 rather than null; 90 seconds becomes 90000.
            val durationMs = if (durationSec < 0 || durationSec > 9223372036854775L) {
                0L
            } else {
                durationSec * 1000
            }
            QNDeviceFile(
                fid = fileId,
                createdAtMs = startTimeMs,
                durationMs = durationMs,
                sizeBytes = null,
                recordType = QNRecordType.RECORDING,
            )
        }
    }
}
