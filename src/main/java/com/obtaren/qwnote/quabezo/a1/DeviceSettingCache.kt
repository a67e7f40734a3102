/*
 * Caches device setting values per account and device scope behind one lock, so stale network
 * responses cannot overwrite newer data. A caller takes a snapshot with beginQuery before a
 * request, then passes the response to completeQuery, or calls fallback if the request fails.
 * Per-key versions let a put made in between win over the response. The generation counter, raised
 * by clear, stops snapshots taken before a clear from writing.
 */
package com.obtaren.qwnote.quabezo.a1

class DeviceSettingCache {
    data class QuerySnapshot(
        val scope: DeviceSettingCacheScope,
        val settingKeys: List<String>?,
        val versions: Map<String, Long>,
        val generation: Long,
    ) {
        /**
         * 指定了 settingKeys 时按其 normalize，
         * settingKeys 为 null 时，返回的是原始数据
         */
        fun normalizeResponse(responseValues: Map<String, String>): Map<String, String?> {
            // Keys absent from the response map to null, e.g. keys [a, b] with response {a=1} give
            // {a=1, b=null}.
            val requestedKeys = this.settingKeys ?: return responseValues
            return requestedKeys.associateWith { key -> responseValues[key] }
        }
    }

    private val lock = Any()
    private val values = HashMap<DeviceSettingCacheKey, String?>()
    private val versions = HashMap<DeviceSettingCacheKey, Long>()
    private var generation = 0L

    fun beginQuery(
        scope: DeviceSettingCacheScope,
        settingKeys: List<String>?,
    ): QuerySnapshot = synchronized(lock) {
        // Null means the query covers every key currently cached for this scope.
        val requestedKeys = settingKeys?.distinct()

        val querySettingKeys = requestedKeys
            ?: values.keys.filter { it.scope() == scope }.map { it.settingKey }

        // Records each key's version at snapshot time; keys never written get INITIAL_VERSION.
        QuerySnapshot(
            scope = scope,
            settingKeys = requestedKeys,
            versions = querySettingKeys.associateWith { key ->
                versions[DeviceSettingCacheKey(scope.accountType, scope.accountId, scope.deviceId, key)]
                    ?: INITIAL_VERSION
            },
            generation = generation,
        )
    }

    fun completeQuery(
        query: QuerySnapshot,
        responseValues: Map<String, String>,
    ): Map<String, String?> = synchronized(lock) {
        // The cache was cleared after the snapshot, so the response is returned without being
        // stored.
        if (query.generation != generation) {
            return query.normalizeResponse(responseValues)
        }

        // Whole-scope queries update both the keys known at snapshot time and the keys new in the
        // response; keys missing from the response become null.
        val settingKeysToUpdate = query.settingKeys
            ?: (query.versions.keys + responseValues.keys).distinct()
        settingKeysToUpdate.forEach { key ->
            val cacheKey = DeviceSettingCacheKey(
                query.scope.accountType,
                query.scope.accountId,
                query.scope.deviceId,
                key
            )
            val queryVersion = query.versions[key] ?: INITIAL_VERSION
            // A snapshot at version 1 followed by a put that raised it to 2 drops the older
            // response value.
            if ((versions[cacheKey] ?: INITIAL_VERSION) != queryVersion) {
                return@forEach
            }
            versions[cacheKey] = queryVersion + 1
            values[cacheKey] = responseValues[key]
        }

        // The result is read back from the cache, so skipped keys report the newer cached value.
        return (query.settingKeys ?: values.keys
            .filter { it.scope() == query.scope }
            .map { it.settingKey }).associateWith { key ->
            values[DeviceSettingCacheKey(query.scope.accountType, query.scope.accountId, query.scope.deviceId, key)]
        }
    }

    fun fallback(
        query: QuerySnapshot,
    ): Map<String, String?>? = synchronized(lock) {
        if (query.generation != generation) return null

        val requestedKeys = query.settingKeys
        if (requestedKeys != null) {
            val cacheKeys = requestedKeys.map {
                DeviceSettingCacheKey(query.scope.accountType, query.scope.accountId, query.scope.deviceId, it)
            }
            // A key cached with a null value counts as present; a key never cached fails the whole
            // lookup.
            if (cacheKeys.any { it !in values }) return null
            return requestedKeys.associateWith { key ->
                values[DeviceSettingCacheKey(query.scope.accountType, query.scope.accountId, query.scope.deviceId, key)]
            }
        }

        // Returns null when the scope has no entries.
        return values
            .filterKeys { it.scope() == query.scope }
            .mapKeys { it.key.settingKey }
            .takeIf { it.isNotEmpty() }
    }

    fun clear(): Unit = synchronized(lock) {
        // Invalidates every outstanding snapshot.
        generation++
        values.clear()
        versions.clear()
    }

    fun put(
        key: DeviceSettingCacheKey,
        value: String?,
    ): Unit = synchronized(lock) {
                // Raising the version makes in-flight queries skip this key.
                versions[key] = (versions[key] ?: INITIAL_VERSION) + 1
                values[key] = value
            }

    private companion object {
        const val INITIAL_VERSION = 0L
    }
}
