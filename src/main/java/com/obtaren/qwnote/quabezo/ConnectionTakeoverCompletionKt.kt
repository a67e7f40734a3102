/*
 * Only the AUTO trigger saves an ignore choice, and only AUTO connects skip the takeover check
 * while that ignore is active.
 */
@file:JvmName("ConnectionTakeoverCompletionKt")

package com.obtaren.qwnote.quabezo

internal fun shouldPersistConnectionTakeoverIgnore(trigger: QuabezoConnectTrigger): Boolean {
    return trigger == QuabezoConnectTrigger.AUTO
}

internal fun isConnectionTakeoverCheckIgnored(
    trigger: QuabezoConnectTrigger,
    automaticIgnoreActive: Boolean,
): Boolean {
    return trigger == QuabezoConnectTrigger.AUTO && automaticIgnoreActive
}
