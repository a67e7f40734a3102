/*
 * Receives loaded broadcast languages, or a failure code with message.
 */
package com.obtaren.qwnote.paas.record

interface RealtimeVoiceBroadcastOptionsCallback {
    fun onSuccess(languages: List<RealtimeVoiceBroadcastLanguage>)

    fun onFailure(code: String, message: String)
}
