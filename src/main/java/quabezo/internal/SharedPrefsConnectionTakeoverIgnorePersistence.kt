/*
 * Keeps one integer ignored-day value per account in a private SharedPreferences file, under a key
 * scoped by AccountStorageScope with an ":ignored_day" suffix.
 */
package quabezo.internal

import android.content.Context
import com.obtaren.qwnote.base.api.AccountStorageScope
import com.obtaren.qwnote.quabezo.ConnectionTakeoverIgnorePersistence

class SharedPrefsConnectionTakeoverIgnorePersistence(
    context: Context
) : ConnectionTakeoverIgnorePersistence {
    private val prefs = context.getApplicationContext().getSharedPreferences("dingminutes_connection_takeover", Context.MODE_PRIVATE)

    override fun readIgnoredDay(accountId: String): Int? {
        val accountKey = AccountStorageScope.key(accountId) + ":ignored_day"
        // The key is checked first because getInt needs a default. Without the check, an absent
        // value would read as 0 instead of null.
        return if (this.prefs.contains(accountKey)) {
            this.prefs.getInt(accountKey, 0)
        } else {
            null
        }
    }

    override fun writeIgnoredDay(accountId: String, day: Int) {
        // Uses the same scoped key as readIgnoredDay, so a later write replaces the earlier day.
        this.prefs.edit().putInt(AccountStorageScope.key(accountId) + ":ignored_day", day).apply()
    }
}
