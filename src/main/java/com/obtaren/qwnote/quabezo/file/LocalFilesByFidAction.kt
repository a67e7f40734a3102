/*
 * Reads the local files of the current session's device and returns them keyed by fid, as a
 * no-argument function.
 */
package com.obtaren.qwnote.quabezo.file

import com.obtaren.qwnote.quabezo.QuabezoFileIdentity
import com.obtaren.qwnote.quabezo.QuabezoLocalMinutesFile

/**
 * 读取当前设备的本地文件并按 FID 建立索引。
 */
internal class LocalFilesByFidAction(
    private val deviceService: QuabezoDeviceFileService,
    private val fileService: QuabezoFileServiceImpl,
) : () -> Map<Long, QuabezoLocalMinutesFile> {
    /**
     * When several files share one fid, associateBy keeps the last one.
     */
    override fun invoke(): Map<Long, QuabezoLocalMinutesFile> =
        fileService.localFiles(deviceService.session.deviceId).associateBy { it.fid }
}
