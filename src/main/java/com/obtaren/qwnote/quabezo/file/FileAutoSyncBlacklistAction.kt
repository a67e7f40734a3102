/*
 * Supplies, as a no-argument function, the auto-sync blacklist FIDs for the current session's
 * device.
 */
package com.obtaren.qwnote.quabezo.file

/**
 * 读取当前设备的自动同步黑名单。
 */
internal class FileAutoSyncBlacklistAction(
    private val deviceService: QuabezoDeviceFileService,
    private val fileService: QuabezoFileServiceImpl,
) : () -> Set<Long> {
    override fun invoke(): Set<Long> = fileService.autoSyncBlacklistFids(
        deviceService.session.deviceId,
    )
}
