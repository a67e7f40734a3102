/*
 * Reads the default context under the shared manager instance's lock, so concurrent callers run
 * this check one at a time.
 */
package app.config2

import app.config4.Defaults
import app.config4.context

open class ConfigGuard {

    companion object {

        @JvmStatic
        fun guardConfig() {
            synchronized(ConfigBaseManager.instance) {
                // Reading the context throws while it has not been initialized
                Defaults.context
            }
        }
    }

}
