/*
 * Function object that forwards an alias to the credentials store's
 * clearUnreadableSecurityHelperCredentials, adding no checks of its own.
 */
package app.account.util

import com.obtaren.qwnote.account.SharedPreferencesCredentialsStore

internal class ClearSecurityHelperFunction(
    private val credentialsStore: SharedPreferencesCredentialsStore,
) : (String) -> Unit {
    override fun invoke(alias: String) {
        credentialsStore.clearUnreadableSecurityHelperCredentials(alias)
    }
}
