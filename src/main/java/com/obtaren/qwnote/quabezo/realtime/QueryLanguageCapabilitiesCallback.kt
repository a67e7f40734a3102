/*
 * Receives the result of a language capabilities query for a realtime minutes session. On success
 * it stores the capabilities and re-resolves the current translation config. On both success and
 * failure it marks the query ready and then asks the session to configure the realtime task, so a
 * failed query never blocks task setup.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils

internal class QueryLanguageCapabilitiesCallback(
    private val session: QuabezoRealtimeMinutesSession,
) : QNCallback<QuabezoRealtimeLanguageCapabilities> {
    override fun onSuccess(value: QuabezoRealtimeLanguageCapabilities) {
        // Assigned before the re-resolve below so that step works against the new value.
        session.languageCapabilities = value
        // Re-resolve the current translation config against the reported capabilities
        session.translationConfig = session.resolveTranslationConfig(session.translationConfig)
        // Set before configureRealtimeTaskIfReady so that call sees this query as finished.
        session.languageCapabilitiesReady = true
        QuabezoTraceUtils.i(
            "QuabezoRealtimeMinutes",
            "[queryLanguageCapabilities] success default=${value.defaultSourceLanguage} " +
                "sources=${value.sourceLanguages.map { it.key }} targets=${value.targetLanguages.map { it.key }} " +
                "bidirectional=${value.bidirectionalLanguages.map { it.key }}",
        )
        QuabezoRealtimeMinutesSession.configureRealtimeTaskIfReady(session)
    }

    override fun onException(error: QNError) {
        // The query is considered finished even on failure so task configuration can proceed
        session.languageCapabilitiesReady = true
        QuabezoTraceUtils.i(
            "QuabezoRealtimeMinutes",
            "[queryLanguageCapabilities] failed code=${error.code} msg=${error.reason}",
        )
        QuabezoRealtimeMinutesSession.configureRealtimeTaskIfReady(session)
    }
}
