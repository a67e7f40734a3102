/*
 * Holds common user, device and app attributes as one value object, and as a data class it gets
 * field-wise equals, hashCode and copy. The var fields (appVersion, timeZone, appId, osVersion,
 * deviceBrand, deviceModel) can be changed after construction, while the rest stay fixed.
 */
package app.holmes

data class HolmesCommonParam(
        val uid: String? = null,
        val deviceId: String? = null,
        val osType: String? = "android",
        val nick: String? = null,
        val isVip: Boolean = false,
        var appVersion: String? = null,
        var timeZone: String? = null,
        val ua: String? = null,
        val clientIp: String? = "@@placeholder_client_ip@@",
        val orgId: String? = null,
        var appId: String? = null,
        val channelId: String? = null,
        var osVersion: String? = null,
        var deviceBrand: String? = null,
        var deviceModel: String? = null,
        val accessType: String? = null,
        val cpuModel: String? = null,
        val carrier: String? = null,
        val screenPixel: String? = null
)
