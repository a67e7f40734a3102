// Stand-in for the OWT RTC base library: gray switches the host app may override.
package owt.base

import owt.base.utils.GrayField

interface GrayConfigProvider {
    fun getBoolean(key: String?, platform: GrayField.Platform?, defaultValue: Boolean): Boolean
    fun getBoolean(field: GrayField): Boolean
    fun getString(key: String?, platform: GrayField.Platform?, defaultValue: String?): String?
}

class OwtSessionConfig {
    enum class GrayKey(val key: String) {
        COMPAT_OKHTTP_UPGRADE_260929("compat_okhttp_upgrade_260929"),
        OPT_FLASH_BLUETOOTH_ADAPT("opt_flash_bluetooth_adapt"),
    }
}
