// Stand-in for the Mozi conference SDK: a language of the AI interpreter with its voices.
package com.alibaba.android.mozisdk.mozi.idl.models.aiinterpreter

class AiInterpreterLanguage(
    var lang: String? = null,
    var displayName: String? = null,
    var nativeLangName: String? = null,
    var supportVoices: List<AiInterpreterVoice>? = null,
)

class AiInterpreterVoice(
    var voiceId: String? = null,
    var name: String? = null,
    var desc: String? = null,
    var avatarMediaId: String? = null,
    var audioMediaId: String? = null,
    var audioDuration: Long? = null,
)
