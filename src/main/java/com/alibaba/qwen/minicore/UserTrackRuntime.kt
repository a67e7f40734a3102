/*
 * Starts TBS statistics through Doraemon's STATISTICS artifact and forwards user logins to it.
 * QwenMiniCore calls it only in the main process and only after Doraemon init.
 */
package com.alibaba.qwen.minicore

import android.app.Application
import com.alibaba.android.dingtalkbase.utils.UserTrackTools
import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.statistics.Statistics
import com.ut.mini.extend.UTExtendSwitch

internal object UserTrackRuntime {
    fun initialize(application: Application, config: QwenMiniCoreConfig) {
        // Both static UTExtendSwitch flags are set before initTBS runs.
        UTExtendSwitch.bCloseUploadOnBackground = true
        UTExtendSwitch.bDetectIpv6 = false
        UserTrackTools.setAppkey(config.mtlAppKey)
        // This is a hard cast, so a missing STATISTICS artifact makes initialize throw.
        val statistics = Doraemon.getArtifact("STATISTICS") as Statistics
        statistics.initTBS(
            application,
            config.mtlChannelId,
            Doraemon.getRunningMode(),
            config.mtlAppKey,
            config.mtlAppKey,
        )
    }

    /**
     * This uses a safe cast, so a missing artifact turns login into a no-op.
     */
    fun onUserLogin(uid: String) {
        (Doraemon.getArtifact("STATISTICS") as? Statistics)?.userLogin(uid)
    }
}
