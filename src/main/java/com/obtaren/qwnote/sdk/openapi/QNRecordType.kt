/*
 * Closed set of three record kinds, in ordinal order RECORDING, AUDIO_MEMO, UNKNOWN.
 */
package com.obtaren.qwnote.sdk.openapi

enum class QNRecordType {
    RECORDING, // 录音
    AUDIO_MEMO,
    UNKNOWN;
}
