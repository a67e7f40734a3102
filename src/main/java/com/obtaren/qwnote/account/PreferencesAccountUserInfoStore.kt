/*
 * Stores one region code per account in the private preferences file qn_user_info under "region_"
 * plus the id; a null id yields key "region_null". Writing a null code removes the entry, and the
 * write is applied asynchronously.
 */
package com.obtaren.qwnote.account

import android.content.Context
import androidx.core.content.edit

internal class PreferencesAccountUserInfoStore(
    context: Context,
) : AccountUserInfoStore {

    private val preferences = context.applicationContext.getSharedPreferences(
        "qn_user_info",
        Context.MODE_PRIVATE,
    )

    override fun readRegionCode(accountId: String?): String? =
        preferences.getString("region_$accountId", null)

    override fun writeRegionCode(accountId: String?, regionCode: String?) {
        preferences.edit {
            putString("region_$accountId", regionCode)
        }
    }
}
