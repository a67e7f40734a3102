/*
 * Gets, sets or clears the last selected device; activateAccount takes a nullable account id.
 */
package com.obtaren.qwnote.quabezo

interface LastSelectedDeviceStorage {
    fun activateAccount(accountId: String)
    fun get(): LastSelectedDevice?
    fun set(device: LastSelectedDevice)
    fun clear()
}
