/*
 * Caches a shown name in private SharedPreferences under a key built from the current account and
 * device ids. The providers are called on every read, write and clear, so the key follows
 * whichever account is current. With a null context, or a blank account or device id, read returns
 * an empty string and write and clear do nothing.
 */
package com.obtaren.qwnote.quabezo

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesQuabezoUserNameCache(
  context: Context?,
  private val accountIdProvider: () -> String,
  private val deviceIdProvider: () -> String,
) : QuabezoUserNameCache {
  private val preferences: SharedPreferences? =
    context?.applicationContext?.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

  override fun read(): String {
    val key = buildShownNameKey() ?: return ""
    return preferences?.getString(key, "") ?: ""
  }

  override fun clear() {
    val key = buildShownNameKey() ?: return
    preferences?.edit()?.remove(key)?.apply()
  }

  override fun write(name: String) {
    val key = buildShownNameKey() ?: return
    preferences?.edit()?.putString(key, name)?.apply()
  }

  private fun buildShownNameKey(): String? {
    // Blank ids give no key. For example, account a1 and device d9 give shown_name_a1_d9.
    val accountId = accountIdProvider().takeIf { it.isNotBlank() } ?: return null
    val deviceId = deviceIdProvider().takeIf { it.isNotBlank() } ?: return null
    return KEY_PREFIX + accountId + "_" + deviceId
  }

  private companion object {
    const val PREF_NAME = "qwen_note_quabezo_user_name_transfer"
    const val KEY_PREFIX = "shown_name_"
  }
}
