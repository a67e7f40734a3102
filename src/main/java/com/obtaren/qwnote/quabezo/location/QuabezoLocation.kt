package com.obtaren.qwnote.quabezo.location

/**
 * Quabezo 最终可显示的位置事实。
 */
internal data class QuabezoLocation(
    val title: String,
    val description: String,
    val longitude: String,
    val latitude: String,
) {
    /**
     * 有 POI 时优先显示台可识别的地名，否则回退到完整地址。
     */
    val displayName: String
        get() = title.ifBlank { description }

    /**
     * 展示名称非空且经纬度均为有限数值时才可用。
     */
    internal val isValid: Boolean
        get() = displayName.isNotBlank() &&
            longitude.toDoubleOrNull()?.let { value -> value.isFinite() } == true &&
            latitude.toDoubleOrNull()?.let { value -> value.isFinite() } == true
}
