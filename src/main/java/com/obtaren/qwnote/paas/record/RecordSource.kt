/*
 * Where audio is captured from: the local microphone or QUABEZO_A1.
 */
package com.obtaren.qwnote.paas.record

/**
 * 录音来源
 */
enum class RecordSource {
    /** 本地麦克风 */
    LOCAL_MIC,

    QUABEZO_A1
}
