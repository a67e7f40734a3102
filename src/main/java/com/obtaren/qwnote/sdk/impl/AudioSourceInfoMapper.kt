/*
 * Copies the audio source and its switch flag into the public QNAudioSourceInfo.
 */
package com.obtaren.qwnote.sdk.impl

import com.obtaren.qwnote.quabezo.AudioSourceInfo
import com.obtaren.qwnote.sdk.openapi.QNAudioSourceInfo

internal object AudioSourceInfoMapper : (AudioSourceInfo) -> QNAudioSourceInfo {
    override fun invoke(info: AudioSourceInfo): QNAudioSourceInfo =
        QNAudioSourceInfo(info.audioSource, info.audioSourceSwitch)
}
