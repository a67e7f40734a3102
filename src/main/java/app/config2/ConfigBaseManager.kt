/*
 * Provides one shared instance, created lazily on first access under synchronization.
 */
package app.config2

class ConfigBaseManager {

    companion object {
        val instance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ConfigBaseManager()
        }
    }
}
