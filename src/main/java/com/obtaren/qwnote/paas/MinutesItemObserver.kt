/*
 * Single-method listener given the task uuid of a changed minutes item.
 */
package com.obtaren.qwnote.paas

/**
 * 纪要条目数据变更通知。
 */
fun interface MinutesItemObserver {
    fun onMinutesItemUpdated(taskUuid: String)
}
