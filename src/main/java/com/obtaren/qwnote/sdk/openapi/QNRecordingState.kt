/*
 * Three recording states; enum constants compare by identity and keep fixed ordinals.
 */
package com.obtaren.qwnote.sdk.openapi

enum class QNRecordingState {
    IDLE,
    RECORDING,
    PAUSED,
}
