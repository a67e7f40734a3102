/*
 * Keeps boolean switch values in SharedPreferences, falling back to the caller's default when a
 * key is unset.
 */
package app.prefs

import android.content.SharedPreferences
import com.obtaren.qwnote.framework.QNSwitchConfigStore

/**
 * 基于 SharedPreferences 的 SwitchConfig 持久化层。
 */
class PreferenceSwitchStore(private val preferences: SharedPreferences) : QNSwitchConfigStore {

    override fun getBoolean(key: String, defaultValue: Boolean): Boolean {
        return preferences.getBoolean(key, defaultValue)
    }

    override fun putBoolean(key: String, value: Boolean) {
        // apply() saves in the background and reports no failure.
        preferences.edit().putBoolean(key, value).apply()
    }

}
