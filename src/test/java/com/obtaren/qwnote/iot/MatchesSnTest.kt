/*
 * Checks matchesSn: a full scanned serial matches a device serial that is its suffix, ignoring
 * case and in either argument order, while an empty side never matches.
 */
package com.obtaren.qwnote.iot

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MatchesSnTest {
    @Test
    fun scannedFullSnMatchesTheDeviceSnSuffixIgnoringCaseEitherWay() {
        assertTrue(matchesSn("QWHUIYIC1E24DE2", "c1e24de2"))
        assertTrue(matchesSn("C1E24DE2", "QWHUIYIC1E24DE2"))
        assertFalse(matchesSn("QWHUIYIC1E24DE2", "C1E24DE3"))
        assertFalse(matchesSn("", "C1E24DE2"))
        assertFalse(matchesSn("C1E24DE2", ""))
    }
}
