/*
 * Receives each change of realtime location state as a new snapshot.
 */
package com.obtaren.qwnote.quabezo.location

/**
 * 实时位置状态变化的监听器。
 */
internal interface QuabezoRealtimeLocationListener {
    fun onLocationStateChanged(state: QuabezoRealtimeLocationState)
}
