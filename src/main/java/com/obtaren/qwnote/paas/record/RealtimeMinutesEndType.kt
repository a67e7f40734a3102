/*
 * Lists how a realtime minutes session ended: normally, by failure, or by cancellation.
 */
package com.obtaren.qwnote.paas.record

enum class RealtimeMinutesEndType {
    NORMAL,
    FAILED,
    CANCELED,
}
