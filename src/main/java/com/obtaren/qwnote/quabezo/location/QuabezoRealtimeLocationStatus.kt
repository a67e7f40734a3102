/*
 * Stages of realtime location: hidden, checking, permission handling, locating, then available or
 * unavailable.
 */
package com.obtaren.qwnote.quabezo.location

/**
 * 实时定位的状态。
 */
internal enum class QuabezoRealtimeLocationStatus {
    HIDDEN,
    CHECKING,
    PERMISSION_REQUIRED,
    REQUESTING_PERMISSION,
    LOCATING,
    AVAILABLE,
    UNAVAILABLE,
}
