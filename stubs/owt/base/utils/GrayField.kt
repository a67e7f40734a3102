// Stand-in for the OWT RTC base library: a gray switch with its platform and default.
package owt.base.utils

class GrayField(private val key: String, private val platform: Platform, private val defaultValue: Boolean) {
    enum class Platform { ANDROID, ALL }

    fun key(): String = key
    fun platform(): Platform = platform
    fun defaultValue(): Boolean = defaultValue
}
