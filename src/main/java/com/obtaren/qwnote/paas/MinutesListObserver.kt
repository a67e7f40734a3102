/*
 * Listens for list changes; by default a deletion is reported as a plain list update.
 */
package com.obtaren.qwnote.paas

/**
 * 纪要列表数据变更通知。
 */
interface MinutesListObserver {
    fun onMinutesListUpdated()

    /** 有纪要被删除时调用，携带被删除项的 uuid 集合 */
    fun onMinutesDeleted(uuids: Set<String>) {
        onMinutesListUpdated()
    }
}
