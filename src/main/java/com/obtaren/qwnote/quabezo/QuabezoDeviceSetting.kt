/*
 * Holds the string keys for device settings and the codes stored under the storage-type key.
 * enabledStorageType maps account type 1 to the organization code and every other value to
 * personal, so it never returns the disabled code. isAutoMinutesSetting tells whether a key is one
 * of the four keys that govern automatic minutes, storage type included.
 */
package com.obtaren.qwnote.quabezo

object QuabezoDeviceSetting {
    const val STORAGE_TYPE: String = "storage_type"
    const val INCOGNITO_MODE: String = "enable_incognito_mode"
    const val VOICE_KEY_CUSTOMIZATION: String = "voice_button_function_mode"
    const val OBTAIN_GEO_LOCATION: String = "enable_record_location"
    const val AUTO_GENERATE_MINUTES: String = "auto_generate_minutes"

    const val AUTO_GENERATE_MINUTES_DURATION: String = "auto_generate_minutes_duration"
    const val AUTO_GENERATE_MINUTES_DURATION_LIMIT: String = "auto_generate_minutes_duration_limit"
    const val FILE_ENCRYPT_SECRET: String = "file_encrypt_secret"

    const val STORAGE_TYPE_PERSONAL: String = "0"
    const val STORAGE_TYPE_ORGANIZATION: String = "1"
    const val STORAGE_TYPE_DISABLED: String = "-1"

    internal val AUTO_MINUTES_KEYS: List<String> = listOf(
        STORAGE_TYPE,
        AUTO_GENERATE_MINUTES,
        AUTO_GENERATE_MINUTES_DURATION,
        AUTO_GENERATE_MINUTES_DURATION_LIMIT,
    )

    fun enabledStorageType(accountType: Int): String {
        return if (accountType == 1) {
            STORAGE_TYPE_ORGANIZATION
        } else {
            STORAGE_TYPE_PERSONAL
        }
    }

    /**
     * The match is exact and case-sensitive, so a key with a different case gives false.
     */
    internal fun isAutoMinutesSetting(settingKey: String): Boolean {
        return settingKey in AUTO_MINUTES_KEYS
    }
}
