/*
 * Keeps per-device connection block flags in a private SharedPreferences file, keyed by account,
 * phone and device. Only blocked entries are stored.
 */
package com.obtaren.qwnote.quabezo

import android.content.Context
import com.obtaren.qwnote.base.api.AccountStorageScope

internal class SharedPreferencesDeviceConnectionBlockStore(context: Context) :
    DeviceConnectionBlockStore {
  private val preferences =
      context.applicationContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)

  override fun isBlocked(key: DeviceConnectionBlockKey): Boolean {
    return preferences.getBoolean(buildKey(key), false)
  }

  override fun setBlocked(key: DeviceConnectionBlockKey, blocked: Boolean) {
    preferences.edit().apply {
      val preferenceKey = buildKey(key)
      // Unblocking removes the entry instead of writing false. isBlocked then falls back to its
      // false default, and unblocked keys do not pile up.
      if (blocked) putBoolean(preferenceKey, true) else remove(preferenceKey)
      apply()
    }
  }

  private companion object {
    const val PREFERENCE_NAME = "dingminutes_device_connection_block"

    /**
     * Account type and id are joined before scoping, and the phone id is scoped on its own. The
     * raw deviceId sits between the two scoped parts.
     */
    private fun buildKey(key: DeviceConnectionBlockKey): String {
      val scopePart = AccountStorageScope.key("${key.accountType}:${key.accountId}")
      val phonePart = AccountStorageScope.key(key.phoneDeviceId)
      return "$scopePart:${key.deviceId}:$phonePart"
    }
  }
}
