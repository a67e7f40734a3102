// Stand-in for the Mozi conference SDK: one conference as the host app drives it.
package com.alibaba.android.mozisdk.conf

import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.alibaba.android.mozisdk.mozi.client.audiocontrol.AudioOutputChannel
import com.alibaba.android.mozisdk.utils.DDCallback
import java.io.File

interface IConfSession {
    val confId: String
    val taskId: Long
    val taskUuid: String
    val audioDeviceCtl: AudioDeviceCtl?
    val mcsClient: McsClient?
    val aiInterpreterService: AiInterpreterService?

    fun joinInternal(callback: DDCallback<Any>)
    fun close(callback: DDCallback<Any>)
    fun destroy()
    fun enableAudioPlay(enabled: Boolean)
    fun setMicMuted(muted: Boolean)
    fun writeExternalAudio(data: ByteArray, sampleRate: Int, channels: Int): Boolean
    fun startRecordFile(file: File): Boolean
    fun stopRecordFile(): File?
}

interface AudioDeviceCtl {
    fun muteRender(muted: Boolean)
    fun setRemoteAudioSourceMuted(ssrc: Int, muted: Boolean)
}

interface McsClient {
    val audioController: AudioController?
    fun findStreamIdBySsrc(ssrc: Int): String?
}

interface AudioController {
    fun createAudioOutputChannel(sampleRate: Int, channels: Int, bitsPerSample: Int): AudioOutputChannel?
}

class ConfPreset {
    var cameraOpen: Boolean = false
    var micOpen: Boolean = true
}

enum class ConfType { AudioConf, VideoConf }
