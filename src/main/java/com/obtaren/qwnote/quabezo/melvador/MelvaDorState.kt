/*
 * Lifecycle of one voice segment: recording, finishing, then ended.
 */
package com.obtaren.qwnote.quabezo.melvador

/**
 * 内部语音段状态。
 *
 * - [RECORDING]：录音中。
 * - [FINISHING]：语音段正在结束。
 * - [ENDED]：语音段已结束。
 */
enum class MelvaDorState {
    RECORDING,
    FINISHING,
    ENDED
}
