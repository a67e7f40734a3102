/*
 * Caller-facing settings that toInitOptions turns into framework init options. The mode, channel
 * and artifact are fixed, and the account is marked external.
 */
package com.obtaren.qwnote.sdk.openapi

import com.obtaren.qwnote.base.api.QNDeploymentConfig
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.framework.QwenNoteFramework

data class QwenNoteClientConfig @JvmOverloads constructor(
    val appKey: String,
    val appDeviceId: String,
    val verifySslHostname: Boolean = true,
    val supportRealtimeTranscription: Boolean = true,
    val supportMelvaDorAsr: Boolean = true,
) {
    /**
     * appKey becomes lwpAppKey, and verifySslHostname goes into the deployment config.
     */
    internal fun toInitOptions(): QwenNoteFramework.InitOptions =
        QwenNoteFramework.InitOptions(
            runningMode = QNRuntime.RunningMode.RELEASE,
            channelId = QNRuntime.DEFAULT_CHANNEL_ID,
            lwpAppKey = appKey,
            deviceId = appDeviceId,
            artifact = QNRuntime.Artifact.QWEN_NOTE_SDK,
            externalAccount = true,
            deploymentConfig = QNDeploymentConfig(verifySslHostname = verifySslHostname),
        )
}
