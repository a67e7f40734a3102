/*
 * Tests DeviceSettingCache snapshot rules for one scope. A value put while a query is in flight
 * overrides that query's late response. fallback returns cached values only when every requested
 * key is present. clear invalidates queries begun before it, so their results are neither served
 * nor stored.
 */
package com.obtaren.qwnote.quabezo.a1

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DeviceSettingCacheTest {
    private val scope = DeviceSettingCacheScope(-1, "active", "42")
    private fun key(name: String) = DeviceSettingCacheKey(-1, "active", "42", name)

    @Test
    fun pushDuringQueryWinsOverTheLateResponse() {
        val cache = DeviceSettingCache()
        val query = cache.beginQuery(scope, listOf("enable_incognito_mode", "storage_type"))
        cache.put(key("enable_incognito_mode"), "1")

        // The pushed "1" beats the response's "0", while storage_type, never pushed, takes the
        // response value.
        val result = cache.completeQuery(query, mapOf("enable_incognito_mode" to "0", "storage_type" to "cloud"))

        assertEquals(mapOf("enable_incognito_mode" to "1", "storage_type" to "cloud"), result)
    }

    @Test
    fun fallbackNeedsEveryKeyAndClearInvalidatesOlderSnapshots() {
        val cache = DeviceSettingCache()
        cache.completeQuery(cache.beginQuery(scope, listOf("a")), mapOf("a" to "1"))

        assertEquals(mapOf("a" to "1"), cache.fallback(cache.beginQuery(scope, listOf("a"))))
        // b was never cached, so fallback returns null even though a is present.
        assertNull(cache.fallback(cache.beginQuery(scope, listOf("a", "b"))))

        val beforeClear = cache.beginQuery(scope, listOf("a"))
        cache.clear()
        assertNull(cache.fallback(beforeClear))
        // Completing the stale query after clear must not refill the cache, so the next fallback
        // is still null.
        cache.completeQuery(beforeClear, mapOf("a" to "2"))
        assertNull(cache.fallback(cache.beginQuery(scope, listOf("a"))))
    }
}
