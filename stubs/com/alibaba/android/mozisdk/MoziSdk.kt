// Stand-in for the Mozi conference SDK: a conference is the cloud stand-in's (in this process), whose task is
// minutes of the signed-in account, and there is no media server; the microphone is not captured, external PCM is
// written to the conference (and recorded to the session's file), and the AI interpreter offers no language.
package com.alibaba.android.mozisdk

import android.content.Context
import com.alibaba.android.mozisdk.bean.AccountService
import com.alibaba.android.mozisdk.conf.AudioController
import com.alibaba.android.mozisdk.conf.AudioDeviceCtl
import com.alibaba.android.mozisdk.conf.ConfPreset
import com.alibaba.android.mozisdk.conf.IConfSession
import com.alibaba.android.mozisdk.conf.McsClient
import com.alibaba.android.mozisdk.conf.service.aiinterpreter.AiInterpreterService
import com.alibaba.android.mozisdk.mozi.client.audiocontrol.AudioOutputChannel
import com.alibaba.android.mozisdk.mozi.idl.models.aiinterpreter.AiInterpreterLanguage
import com.alibaba.android.mozisdk.request.JoinConfRequest
import com.alibaba.android.mozisdk.utils.DDCallback
import com.alibaba.android.mozisdk.utils.DDFailure
import demo.cloud.CloudServer
import java.io.File
import java.io.FileOutputStream
import owt.base.GrayConfigProvider

object MoziSdk {
    @Volatile
    var accountService: AccountService? = null
        private set

    @Volatile
    var grayConfigProvider: GrayConfigProvider? = null
        private set

    fun init(context: Context, accountService: AccountService, grayConfigProvider: GrayConfigProvider) {
        this.accountService = accountService
        this.grayConfigProvider = grayConfigProvider
    }

    fun createConf(title: String, preset: ConfPreset, callback: DDCallback<IConfSession>) {
        val accountId = accountService?.getUid().orEmpty()
        if (accountId.isBlank()) return callback.onFail(DDFailure("not_logged_in", "no account to create the conference for"))
        callback.onSuccess(LocalConfSession(CloudServer.shared().openConference(accountId, title)))
    }

    fun joinConf(request: JoinConfRequest, callback: DDCallback<IConfSession>) {
        if (request.confId.isBlank() || request.token.isBlank()) {
            callback.onFail(DDFailure("invalid_access", "conference id or token is empty"))
            return
        }
        val session = CloudServer.shared().conference(request.confId, request.token)?.let(::LocalConfSession)
        if (session?.join() != true) return callback.onFail(DDFailure("conf_not_found", "conference ${request.confId} is not running"))
        callback.onSuccess(session)
    }
}

private class LocalConfSession(private val conference: CloudServer.Conference) : IConfSession {
    override val confId: String get() = conference.confId
    override val taskId: Long get() = conference.taskId
    override val taskUuid: String get() = conference.task.taskUuid
    private var joined = false
    private var closed = false
    private var micMuted = false
    private var recordFile: File? = null
    private var recordStream: FileOutputStream? = null

    override val audioDeviceCtl: AudioDeviceCtl = object : AudioDeviceCtl {
        override fun muteRender(muted: Boolean) = Unit
        override fun setRemoteAudioSourceMuted(ssrc: Int, muted: Boolean) = Unit
    }

    override val mcsClient: McsClient = object : McsClient {
        override val audioController: AudioController = object : AudioController {
            override fun createAudioOutputChannel(sampleRate: Int, channels: Int, bitsPerSample: Int) =
                AudioOutputChannel(sampleRate, channels, bitsPerSample)
        }

        override fun findStreamIdBySsrc(ssrc: Int): String? = null
    }

    override val aiInterpreterService: AiInterpreterService = object : AiInterpreterService {
        override fun querySupportLanguages(callback: DDCallback<List<AiInterpreterLanguage>>) {
            callback.onSuccess(emptyList())
        }

        override fun subscribeInterpreting(request: AiInterpreterService.InterpreterRequest, callback: DDCallback<Any>) {
            callback.onFail(DDFailure("interpreter_unavailable", "no interpreter language"))
        }

        override fun unsubscribeInterpreting() = Unit

        override fun getTargetStreamId(lang: String, voiceId: String): String = ""
    }

    @Synchronized
    override fun joinInternal(callback: DDCallback<Any>) {
        if (!join()) {
            callback.onFail(DDFailure("conf_closed", "conference is closed"))
            return
        }
        callback.onSuccess(confId)
    }

    /** Joins the conference once; false once this session or the conference has closed. */
    @Synchronized
    fun join(): Boolean {
        if (!joined && !closed) joined = conference.join()
        return joined
    }

    override fun close(callback: DDCallback<Any>) {
        destroy()
        callback.onSuccess(confId)
    }

    @Synchronized
    override fun destroy() {
        if (joined) conference.leave()
        closed = true
        joined = false
        stopRecordFile()
    }

    override fun enableAudioPlay(enabled: Boolean) = Unit

    @Synchronized
    override fun setMicMuted(muted: Boolean) {
        micMuted = muted
    }

    @Synchronized
    override fun writeExternalAudio(data: ByteArray, sampleRate: Int, channels: Int): Boolean {
        if (!joined || closed) return false
        if (!micMuted) {
            recordStream?.write(data)
            conference.write(data, sampleRate, channels)
        }
        return true
    }

    @Synchronized
    override fun startRecordFile(file: File): Boolean {
        if (closed) return false
        file.parentFile?.mkdirs()
        recordStream = FileOutputStream(file)
        recordFile = file
        return true
    }

    @Synchronized
    override fun stopRecordFile(): File? {
        recordStream?.close()
        recordStream = null
        return recordFile.also { recordFile = null }
    }
}
