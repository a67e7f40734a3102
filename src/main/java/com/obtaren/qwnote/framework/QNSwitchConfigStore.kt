/*
 * Boolean key-value storage behind QNSwitchConfigs, where a missing key yields the caller's
 * default.
 */
package com.obtaren.qwnote.framework

interface QNSwitchConfigStore {
    fun getBoolean(key: String, defaultValue: Boolean): Boolean
    fun putBoolean(key: String, value: Boolean)
}
