/*
 * Stores bound-device JSON as a single string per account in private app-wide SharedPreferences;
 * read returns null when nothing is stored.
 */
package quabezo.internal

import android.content.Context
import com.obtaren.qwnote.quabezo.BoundDevicePersistence

class SharedPrefsBoundDevicePersistence(
    context: Context,
    accountId: String
) : BoundDevicePersistence {
    private val prefs = context.getApplicationContext().getSharedPreferences("ding_minutes_bound_device_storage", Context.MODE_PRIVATE)
    /**
     * An empty accountId maps to bound_devices_anonymous, so all such callers share one entry.
     */
    private val storageKey = "bound_devices_" + if (accountId.length == 0) "anonymous" else accountId

    override fun read(): String? = prefs.getString(storageKey, null)

    override fun write(json: String?) {
        val editor = prefs.edit()
        // Null removes the entry; apply writes asynchronously.
        if (json == null) {
            editor.remove(storageKey)
        } else {
            editor.putString(storageKey, json)
        }
        editor.apply()
    }
}
