/*
 * Persists the two client config URLs in a private SharedPreferences file and rebuilds a
 * GetClientConfigRsp from them on load.
 */
package com.obtaren.qwnote.framework.clientconfig

import android.content.Context
import com.obtaren.qwnote.framework.clientconfig.idl.GetClientConfigRsp

class SharedPreferencesClientConfigStore(context: Context) : ClientConfigStore {
    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    override fun load(): GetClientConfigRsp? {
        // The flag separates "never saved", which returns null, from a saved config whose URLs are
        // themselves null.
        if (!preferences.getBoolean(KEY_HAS_CONFIG, false)) return null
        return GetClientConfigRsp().apply {
            taobaoBuyUrl = preferences.getString(KEY_TAOBAO_BUY_URL, null)
            vocUrl = preferences.getString(KEY_VOC_URL, null)
        }
    }

    /**
     * The flag and both URLs go in one edit; apply updates memory at once and writes to disk
     * asynchronously.
     */
    override fun save(config: GetClientConfigRsp) {
        preferences.edit()
            .putBoolean(KEY_HAS_CONFIG, true)
            .putString(KEY_TAOBAO_BUY_URL, config.taobaoBuyUrl)
            .putString(KEY_VOC_URL, config.vocUrl)
            .apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "qwennote_client_config"
        const val KEY_HAS_CONFIG = "has_config"
        const val KEY_TAOBAO_BUY_URL = "taobao_buy_url"
        const val KEY_VOC_URL = "voc_url"
    }
}
