/*
 * Helpers for binding checks and for matching device ids and serials that may appear in hex or
 * decimal form.
 */
package com.obtaren.qwnote.quabezo

object QuabezoIds {
    /**
     * 设备未绑定时 devId 的占位值。
     * 判断是否已绑定请用 [isBound]（区分 null / 空串 / UNBOUND_DEV_ID）。
     */
    const val UNBOUND_DEV_ID = "00000000"

    /**
     * 是否已绑定设备：[devId] 非空且不是 [UNBOUND_DEV_ID] 占位值。
     */
    fun isBound(devId: String?): Boolean = !devId.isNullOrEmpty() && devId != UNBOUND_DEV_ID

    /**
     * Empty ids never match; otherwise it tries case-insensitive equality, then hex-to-decimal
     * conversion.
     */
    fun matches(advertisedDeviceId: String, boundDeviceId: String): Boolean {
        if (advertisedDeviceId.isEmpty() || boundDeviceId.isEmpty()) return false
        if (advertisedDeviceId.equals(boundDeviceId, ignoreCase = true)) return true

        // For example, advertised "1A" parses as hex 26 and matches a bound id stored as "26".
        val advertisedDecimal = advertisedDeviceId.toLongOrNull(radix = 16)?.toString()
        if (advertisedDecimal == boundDeviceId) return true

        // "0A" and "a" match here because both parse to 10; ids that are not hex or overflow Long
        // give null and never match this way.
        val boundDecimal = boundDeviceId.toLongOrNull(radix = 16)?.toString()
        return advertisedDecimal != null && advertisedDecimal == boundDecimal
    }

    /**
     * Defers to the iot package's serial comparison.
     */
    fun matchesSn(firstSn: String, secondSn: String): Boolean =
        com.obtaren.qwnote.iot.matchesSn(firstSn, secondSn)
}
