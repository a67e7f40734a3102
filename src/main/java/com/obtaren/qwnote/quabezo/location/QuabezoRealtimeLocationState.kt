package com.obtaren.qwnote.quabezo.location

/**
 * 实时位置状态及对应的位置快照。
 */
internal data class QuabezoRealtimeLocationState(
    val status: QuabezoRealtimeLocationStatus = QuabezoRealtimeLocationStatus.HIDDEN,
    val location: QuabezoLocation? = null,
)
