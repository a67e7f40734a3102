/*
 * Main-thread dispatch and refresh detection helpers for MinutesUpdateSyncHandler.
 */
@file:JvmName("MinutesUpdateSyncHandlerKt")

package com.obtaren.qwnote.paas.home.sync

import android.os.Handler
import android.os.Looper

/**
 * 在主线程执行 action；当前已在主线程时直接执行。
 */
internal fun dispatchOnMainThread(action: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        action()
    } else {
        // Posted work runs later, so the caller returns before action executes.
        Handler(Looper.getMainLooper()).post { action() }
    }
}

/**
 * 判断本批分离状态中是否包含妙记列表刷新。
 */
fun List<SeparateStatusEvent?>?.containsMinutesListRefresh(): Boolean {
    // A null list or a null entry counts as no refresh.
    return this?.any { it?.nameSpace == "RefreshMinutesList" } == true
}
