/*
 * Applies a translation setting on the session after the backend accepts it, then tells the
 * caller; on failure it only forwards the error.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.base.utils.QNCallback
import com.obtaren.qwnote.base.utils.QNError
import com.obtaren.qwnote.paas.record.RealtimeMinutesSettingCallback
import com.obtaren.qwnote.paas.record.RealtimeTranslationConfig
import com.obtaren.qwnote.paas.record.RealtimeTranslationMode

/**
 * 翻译更新回调
 *
 * 翻译设置更新成功后记录翻译配置与默认翻译模式，并同步语音播报状态；失败时通知调用方。
 */
internal class TranslationUpdateCallback(
    private val config: RealtimeTranslationConfig,
    private val targetLanguages: List<String>,
    private val session: Quabezo4GBoundRealtimeMinutesSession,
    private val callback: RealtimeMinutesSettingCallback,
) : QNCallback<Unit> {
    override fun onSuccess(value: Unit) {
        // The stored config takes the target languages passed in, replacing whatever list the
        // given config held.
        val updatedConfig = config.copy(targetLanguages = targetLanguages)
        session._translationConfig = updatedConfig
        // defaultTranslationMode only ever holds a non-OFF mode, so switching to OFF keeps the
        // last active mode for later.
        if (updatedConfig.mode != RealtimeTranslationMode.OFF) {
            session.lastTranslationMode = updatedConfig.mode
        }
        // OFF always turns voice broadcast off; otherwise a broadcast request still pending is
        // re-applied with the new config.
        if (updatedConfig.mode == RealtimeTranslationMode.OFF) {
            session.setVoiceBroadcastState(
                false,
                updatedConfig,
                Quabezo4GBoundRealtimeMinutesSession.EMPTY_SETTING_CALLBACK,
                false,
            )
        } else if (session.voiceBroadcastPending) {
            session.setVoiceBroadcastState(
                true,
                updatedConfig,
                Quabezo4GBoundRealtimeMinutesSession.EMPTY_SETTING_CALLBACK,
                true,
            )
        }
        callback.onSuccess()
    }

    override fun onException(error: QNError) {
        callback.onFailure(error)
    }
}
