/*
 * Reads an account's local files from the repository, keeps only those marked synced whose file on
 * disk has a nonzero length, sorts them, and delivers the list to the callback within the same
 * call. The sort chains comparators that each defer to the one they wrap: newest createdAtMs
 * first, then deviceId ascending, then fid descending. A path that does not exist reports length 0
 * through java.io.File, so that entry is dropped. An empty result is still delivered through
 * onSuccess.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoLocalMinutesFile
import com.obtaren.qwnote.iot.callback.Callback
import java.io.File

/**
 * 返回已同步且文件非空的本地文件，按创建时间倒序、设备 ID 升序、fid 倒序排列。
 */
internal class SyncedLocalFilesQuery(
    private val deviceId: String?,
) : (QuabezoLocalFileRepository, Callback<List<QuabezoLocalMinutesFile>>) -> Unit {
    override fun invoke(
        repository: QuabezoLocalFileRepository,
        callback: Callback<List<QuabezoLocalMinutesFile>>,
    ) {
        // The innermost comparator decides first, so two files both created at 1000 on devices "a"
        // and "b" come out with "a" first, and two such files on the same device come out with fid
        // 7 before fid 3.
        val localFiles = repository.localFiles(deviceId)
            .filter { localFile -> localFile.hasSynced && File(localFile.path).length() > 0L }
            .sortedWith(
                ThenByFidDescendingComparator(
                    ThenByDeviceIdComparator(
                        CreatedAtDescendingComparator(),
                    ),
                ),
            )
        callback.onSuccess(localFiles)
    }
}

private class CreatedAtDescendingComparator : Comparator<QuabezoLocalMinutesFile> {
    override fun compare(
        left: QuabezoLocalMinutesFile,
        right: QuabezoLocalMinutesFile,
    ): Int = compareValues(right.createdAtMs, left.createdAtMs)
}

private class ThenByDeviceIdComparator(
    private val primary: Comparator<QuabezoLocalMinutesFile>,
) : Comparator<QuabezoLocalMinutesFile> {
    override fun compare(
        left: QuabezoLocalMinutesFile,
        right: QuabezoLocalMinutesFile,
    ): Int {
        val primaryResult = primary.compare(left, right)
        return if (primaryResult != 0) {
            primaryResult
        } else {
            // This is reached only when creation times are equal, and it orders by deviceId
            // ascending.
            compareValues(left.deviceId, right.deviceId)
        }
    }
}

private class ThenByFidDescendingComparator(
    private val primary: Comparator<QuabezoLocalMinutesFile>,
) : Comparator<QuabezoLocalMinutesFile> {
    override fun compare(
        left: QuabezoLocalMinutesFile,
        right: QuabezoLocalMinutesFile,
    ): Int {
        val primaryResult = primary.compare(left, right)
        return if (primaryResult != 0) {
            primaryResult
        } else {
            // Passing right before left gives descending fid, reached only when time and device
            // both tie.
            compareValues(right.fid, left.fid)
        }
    }
}
