/*
 * Empty class whose bare companion object lets extensions be called as Defaults.x.
 */
package app.config4

class Defaults {
    companion object
}

val Defaults.Companion.context: android.content.Context
    get() = com.alibaba.android.dingtalkbase.AppManager.getInstance().application
        ?: throw IllegalStateException("context is not initialized")
