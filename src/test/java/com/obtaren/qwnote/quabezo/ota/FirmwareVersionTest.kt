package com.obtaren.qwnote.quabezo.ota

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FirmwareVersionTest {
    @Test
    fun partsCompareAsNumbersAfterPrefixAndSuffixAreDropped() {
        assertTrue(isNewerFirmwareVersion("1.6.9", "V1.6.80-beta"))
        assertFalse(isNewerFirmwareVersion("1.6.80", "1.6.9"))
        assertFalse(isNewerFirmwareVersion("1.2", "1.2.0"))
        assertTrue(isNewerFirmwareVersion("1.2", "1.2.1"))
    }

    @Test
    fun unparseableVersionsNeverCountAsNewer() {
        assertFalse(isNewerFirmwareVersion("", "2.0.0"))
        assertFalse(isNewerFirmwareVersion("1.0.0", "2.x"))
    }
}
