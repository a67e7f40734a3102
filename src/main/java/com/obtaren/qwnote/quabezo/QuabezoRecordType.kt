/*
 * Enumerates the two record kinds, MINUTES and OFFLINE_AUDIO_MEMO.
 */
package com.obtaren.qwnote.quabezo

enum class QuabezoRecordType {
    MINUTES,
    OFFLINE_AUDIO_MEMO,
}
