/*
 * Remembers the last selected device for the active account in SharedPreferences and caches it in
 * memory after the first read. activateAccount switches the account and drops the cache, and get
 * loads lazily using double-checked locking on the volatile loaded flag. set and clear update the
 * cache and storage together under the same lock. The first load for an account also moves older
 * per-device keys into the current layout.
 */
package com.obtaren.qwnote.quabezo

import android.content.Context

class SharedPreferencesLastSelectedDeviceStorage(context: Context) : LastSelectedDeviceStorage {
  private val preferences =
    context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

  /**
   * Empty means no account is active, so nothing is read or written under a scope.
   */
  @Volatile private var accountId = ""
  @Volatile private var loaded = false
  @Volatile private var cachedDevice: LastSelectedDevice? = null

  @Synchronized
  override fun activateAccount(accountId: String) {
    // Activating the same account again keeps the cache and avoids a reload.
    if (this.accountId == accountId) return
    this.accountId = accountId
    cachedDevice = null
    loaded = false
  }

  override fun get(): LastSelectedDevice? {
    // This is the lock-free fast path. Because the fields are volatile, a load finished on another
    // thread is visible here.
    if (loaded) return cachedDevice
    synchronized(this) {
      if (!loaded) {
        cachedDevice = loadDevice()
        loaded = true
      }
      return cachedDevice
    }
  }

  @Synchronized
  override fun set(device: LastSelectedDevice) {
    val scope = accountId.takeIf { it.isNotEmpty() } ?: return
    get()
    cachedDevice = device
    loaded = true
    preferences.edit()
      .putString(KEY_DEVICE_ID_PREFIX + scope, device.deviceId)
      .putLong(KEY_SELECTED_AT_PREFIX + scope, device.selectedAtMillis)
      .apply()
  }

  @Synchronized
  override fun clear() {
    get()
    // With no account, only the cache is cleared. loaded stays true, so get returns null without
    // reading storage.
    val scope = accountId.takeIf { it.isNotEmpty() }
    cachedDevice = null
    loaded = true
    if (scope != null) {
      preferences.edit()
        .remove(KEY_DEVICE_ID_PREFIX + scope)
        .remove(KEY_SELECTED_AT_PREFIX + scope)
        .apply()
    }
  }

  private fun loadDevice(): LastSelectedDevice? {
    val scope = accountId.takeIf { it.isNotEmpty() } ?: return null
    val legacySelectedKey = "selected_devices_" + scope
    // Migrates the older per-device selection data and removes its keys.
    if (preferences.contains(legacySelectedKey)) {
      val devices = preferences.getStringSet(legacySelectedKey, emptySet()) ?: emptySet()
      val legacyLastDeviceId = preferences.getString(KEY_DEVICE_ID_PREFIX + scope, null)
      val cleanupEditor = preferences.edit().remove(legacySelectedKey)
      if (!legacyLastDeviceId.isNullOrEmpty()) {
        val scopedSelectedAtKey = KEY_SELECTED_AT_PREFIX + scope
        // The old per-device timestamp is copied only when no positive scoped timestamp exists.
        // For example, a scoped value of 0 and an old value of 1700 give selected_at 1700.
        if (preferences.getLong(scopedSelectedAtKey, 0L) <= 0L) {
          val legacyDeviceSelectedAt =
            preferences.getLong("device_selected_at_" + scope + "_" + legacyLastDeviceId, 0L)
          if (legacyDeviceSelectedAt > 0L) {
            cleanupEditor.putLong(scopedSelectedAtKey, legacyDeviceSelectedAt)
          }
        }
      }
      // Removes every old per-device timestamp named in the set, in the same editor that removes
      // the set itself.
      devices.forEach { deviceId ->
        cleanupEditor.remove("device_selected_at_" + scope + "_" + deviceId)
      }
      cleanupEditor.apply()
    }
    val lastDeviceId = preferences.getString(KEY_DEVICE_ID_PREFIX + scope, null)
    if (!lastDeviceId.isNullOrEmpty()) {
      // A negative stored time is read as 0.
      val selectedAt = preferences.getLong(KEY_SELECTED_AT_PREFIX + scope, 0L).coerceAtLeast(0L)
      return LastSelectedDevice(
        deviceId = lastDeviceId,
        selectedAtMillis = selectedAt,
      )
    }
    return null
  }

  private companion object {
    const val PREF_NAME = "ding_minutes_last_selected_device"
    const val KEY_DEVICE_ID_PREFIX = "device_id_"
    const val KEY_SELECTED_AT_PREFIX = "selected_at_"
  }
}
