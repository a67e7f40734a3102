/*
 * Keeps device settings in a DeviceSettingCache, forwards reads and writes to QuabezoServer, and
 * tells registered listeners whenever values enter the cache. Every read first takes a cache
 * snapshot with beginQuery, then calls the server with a callback built by queryWithFallback. That
 * callback either stores the reply through completeQuery or, on error, may answer from the
 * snapshot. Pushed values and confirmed updates go straight into the cache under the shared
 * active-account scope. Only the file-encryption secret is cached under an account the caller
 * gives.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.quabezo.a1.DeviceSettingCache
import com.obtaren.qwnote.quabezo.a1.DeviceSettingCacheKey
import com.obtaren.qwnote.quabezo.a1.DeviceSettingCacheScope
import com.obtaren.qwnote.iot.callback.Callback
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils
import java.util.concurrent.CopyOnWriteArraySet

internal class QuabezoSettingServiceImpl(
    private val server: QuabezoServer,
) : QuabezoSettingService {
    /**
     * Shared by all queries, pushes and updates; clear() empties it.
     */
    private val deviceSettingCache = DeviceSettingCache()

    /**
     * A copy-on-write set, so listeners can be added or removed while a notification loop is
     * iterating, and adding the same listener twice keeps one entry.
     */
    private val listeners = CopyOnWriteArraySet<QuabezoSettingValueListener>()

    /**
     * Caches a server-pushed value, null included, in the active-account scope and tells every
     * listener; nothing is sent back to the server.
     */
    override fun applyPush(deviceId: String, settingKey: String, settingValue: String?) {
        deviceSettingCache.put(
            DeviceSettingCacheKey(
                accountType = -1,
                accountId = ACTIVE_ACCOUNT_CACHE_SCOPE,
                deviceId = deviceId,
                settingKey = settingKey,
            ),
            settingValue,
        )
        // The map has one entry, so each listener gets exactly one call with the pushed key and
        // value.
        mapOf(settingKey to settingValue).forEach { (key, value) ->
            listeners.forEach { listener ->
                listener.onSettingChanged(deviceId, key, value)
            }
        }
    }

    override fun queryDeviceSettings(
        deviceId: String,
        settingKeys: List<String>,
        callback: Callback<Map<String, String>>,
    ) {
        // Trims keys, drops blank ones and removes duplicates, so [" a", "a", " "] becomes ["a"]
        // and the snapshot and the request name each key once.
        val normalizedKeys = settingKeys
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
        // Nothing to read from the cache: ask the server directly.
        if (normalizedKeys.isEmpty()) {
            server.queryDeviceSettings(deviceId, normalizedKeys, callback)
            return
        }
        // Uses the same -1 account type and "active" id as applyPush and updateDeviceSetting, so
        // pushed and updated values land in the scope these reads use.
        val scope = DeviceSettingCacheScope(
            accountType = -1,
            accountId = ACTIVE_ACCOUNT_CACHE_SCOPE,
            deviceId = deviceId,
        )
        val loader: (Callback<Map<String, String>>) -> Unit = { loaderCallback ->
            server.queryDeviceSettings(deviceId, normalizedKeys, loaderCallback)
        }
        // The snapshot is taken before the request is sent and is handed to completeQuery or
        // fallback when the reply arrives.
        val snapshot = deviceSettingCache.beginQuery(scope, normalizedKeys)
        // Fallback is allowed here, so a server error can still end in success with cached values.
        loader(queryWithFallback(snapshot, scope, callback, allowCacheFallback = true))
    }

    /**
     * Delegates with a fixed key list, so it gets the same key clean-up and cache fallback.
     */
    override fun queryAutoMinutesSettings(deviceId: String, callback: Callback<Map<String, String>>) {
        queryDeviceSettings(deviceId, QuabezoDeviceSetting.AUTO_MINUTES_KEYS, callback)
    }

    /**
     * Caches the secret under the caller's account scope rather than the active one;
     * queryWithFallback notifies listeners only when that account id is "active".
     */
    override fun queryFileEncryptionSecret(
        deviceId: String,
        accountType: Int,
        accountId: String,
        callback: Callback<String>,
    ) {
        val scope = DeviceSettingCacheScope(
            accountType = accountType,
            accountId = accountId,
            deviceId = deviceId,
        )
        val settingKeys = listOf(QuabezoDeviceSetting.FILE_ENCRYPT_SECRET)
        // Wraps the server's single-string reply in a one-entry map so the shared cache path can
        // store it.
        val loader: (Callback<Map<String, String>>) -> Unit = { loaderCallback ->
            server.queryFileEncryptionSecret(
                deviceId = deviceId,
                accountType = accountType,
                accountId = accountId,
                callback = object : Callback<String> {
                    override fun onSuccess(t: String?) {
                        @Suppress("UNCHECKED_CAST")
                        loaderCallback.onSuccess(
                            mapOf(QuabezoDeviceSetting.FILE_ENCRYPT_SECRET to t) as Map<String, String>,
                        )
                    }

                    override fun onException(code: String, msg: String) {
                        loaderCallback.onException(code, msg)
                    }
                },
            )
        }
        // Unwraps the map back to the single secret; a missing key yields null.
        val cachedCallback = object : Callback<Map<String, String>> {
            override fun onSuccess(t: Map<String, String>) {
                callback.onSuccess(t[QuabezoDeviceSetting.FILE_ENCRYPT_SECRET])
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        }
        val snapshot = deviceSettingCache.beginQuery(scope, settingKeys)
        loader(queryWithFallback(snapshot, scope, cachedCallback, allowCacheFallback = true))
    }

    /**
     * Succeeds with true only when storage_type is non-blank and not "-1": "2" gives true, while
     * "", "-1" or a missing key give false. Errors pass through unchanged.
     */
    override fun queryCloudStorageEnabled(deviceId: String, callback: Callback<Boolean>) {
        queryDeviceSettings(
            deviceId = deviceId,
            settingKeys = listOf(QuabezoDeviceSetting.STORAGE_TYPE),
            callback = object : Callback<Map<String, String>> {
                override fun onSuccess(t: Map<String, String>) {
                    val storageType = t[QuabezoDeviceSetting.STORAGE_TYPE]
                    callback.onSuccess(!storageType.isNullOrBlank() && storageType != QuabezoDeviceSetting.STORAGE_TYPE_DISABLED)
                }

                override fun onException(code: String, msg: String) {
                    callback.onException(code, msg)
                }
            },
        )
    }

    /**
     * Fetches every setting, passing a null key list to beginQuery. Cache fallback is off, so any
     * server error reaches the caller.
     */
    override fun refreshDeviceSettings(deviceId: String, callback: Callback<Map<String, String>>) {
        val scope = DeviceSettingCacheScope(
            accountType = -1,
            accountId = ACTIVE_ACCOUNT_CACHE_SCOPE,
            deviceId = deviceId,
        )
        val loader: (Callback<Map<String, String>>) -> Unit = { loaderCallback ->
            server.queryAllDeviceSettings(deviceId, loaderCallback)
        }
        val snapshot = deviceSettingCache.beginQuery(scope, null)
        loader(queryWithFallback(snapshot, scope, callback, allowCacheFallback = false))
    }

    override fun updateDeviceSetting(
        deviceId: String,
        settingKey: String,
        settingValue: String,
        callback: Callback<Unit>,
    ) {
        // Only the key is trimmed; the value is sent and cached exactly as given.
        val normalizedKey = settingKey.trim()
        // Cache and listeners change only after the server confirms, so a failed update leaves
        // both untouched.
        server.updateDeviceSetting(deviceId, normalizedKey, settingValue, object : Callback<Unit> {
            override fun onSuccess(t: Unit) {
                deviceSettingCache.put(
                    DeviceSettingCacheKey(
                        accountType = -1,
                        accountId = ACTIVE_ACCOUNT_CACHE_SCOPE,
                        deviceId = deviceId,
                        settingKey = normalizedKey,
                    ),
                    settingValue,
                )
                mapOf(normalizedKey to settingValue).forEach { (key, value) ->
                    listeners.forEach { listener ->
                        listener.onSettingChanged(deviceId, key, value)
                    }
                }
                // The caller is told last, after the cache holds the new value and every listener
                // has run.
                callback.onSuccess(Unit)
            }

            override fun onException(code: String, msg: String) {
                callback.onException(code, msg)
            }
        })
    }

    override fun addListener(listener: QuabezoSettingValueListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: QuabezoSettingValueListener) {
        listeners.remove(listener)
    }

    /**
     * Empties the cache only; registered listeners stay.
     */
    override fun clear() {
        deviceSettingCache.clear()
    }

    private companion object {
        private const val TAG = "QuabezoSettingService"
        /**
         * Account id shared by every active-account scope; queryWithFallback compares against it
         * to decide whether to notify listeners.
         */
        private const val ACTIVE_ACCOUNT_CACHE_SCOPE = "active"
    }

    // Stores loaded values in the cache; on failure, may answer from the cached snapshot instead.
    private fun queryWithFallback(
        snapshot: DeviceSettingCache.QuerySnapshot,
        scope: DeviceSettingCacheScope,
        callback: Callback<Map<String, String>>,
        allowCacheFallback: Boolean,
    ): Callback<Map<String, String>> {
        return object : Callback<Map<String, String>> {
            override fun onSuccess(t: Map<String, String>) {
                // Listeners and the caller receive completeQuery's result, not the raw server map
                // t.
                val newValues = deviceSettingCache.completeQuery(snapshot, t)
                // Only scopes whose account id is "active" notify listeners.
                if (scope.accountId == ACTIVE_ACCOUNT_CACHE_SCOPE) {
                    newValues.forEach { (key, value) ->
                        listeners.forEach { listener ->
                            listener.onSettingChanged(scope.deviceId, key, value)
                        }
                    }
                }
                callback.onSuccess(newValues.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
            }

            override fun onException(code: String, msg: String) {
                // With fallback off, or when fallback returns null, the server error is passed on
                // unchanged.
                val cached = if (allowCacheFallback) deviceSettingCache.fallback(snapshot) else null
                if (cached != null) {
                    QuabezoTraceUtils.i(
                        TAG,
                        "[querySettings] use cache fallback deviceId=${scope.deviceId} keyCount=${cached.size} code=$code",
                    )
                    // Cached values are announced to listeners the same way as freshly loaded
                    // ones.
                    if (scope.accountId == ACTIVE_ACCOUNT_CACHE_SCOPE) {
                        cached.forEach { (key, value) ->
                            listeners.forEach { listener ->
                                listener.onSettingChanged(scope.deviceId, key, value)
                            }
                        }
                    }
                    // The caller sees success with cached data, and the error code only reaches
                    // the trace log.
                    callback.onSuccess(cached.mapNotNull { (k, v) -> v?.let { k to it } }.toMap())
                } else {
                    callback.onException(code, msg)
                }
            }
        }
    }
}
