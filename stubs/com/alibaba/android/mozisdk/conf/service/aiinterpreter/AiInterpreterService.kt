// Stand-in for the Mozi conference SDK: the AI interpreter that speaks translations into a conference.
package com.alibaba.android.mozisdk.conf.service.aiinterpreter

import com.alibaba.android.mozisdk.mozi.idl.models.aiinterpreter.AiInterpreterLanguage
import com.alibaba.android.mozisdk.utils.DDCallback

interface AiInterpreterService {
    class InterpreterChannel(val lang: String, val voiceId: String)

    class InterpreterRequest(
        val channels: List<InterpreterChannel>,
        val scene: String,
        val autoTts: Boolean,
        val sourceLanguage: String,
    )

    fun querySupportLanguages(callback: DDCallback<List<AiInterpreterLanguage>>)
    fun subscribeInterpreting(request: InterpreterRequest, callback: DDCallback<Any>)
    fun unsubscribeInterpreting()
    fun getTargetStreamId(lang: String, voiceId: String): String
}
