/*
 * Converts a device language to the public language type, copying its six fields in order.
 */
package com.obtaren.qwnote.quabezo.realtime

import com.obtaren.qwnote.paas.record.RealtimeTranslationLanguage

internal fun QuabezoRealtimeLanguage.toPublicLanguage(): RealtimeTranslationLanguage =
    RealtimeTranslationLanguage(key, name, nativeName, tips, matchId, commerceAvailable)
