/*
 * Function object that forwards an alias to the credentials store's
 * clearLegacyCredentials, adding no checks of its own.
 */
package app.account.util

import com.obtaren.qwnote.account.SharedPreferencesCredentialsStore

internal class ClearLegacyKeystoreFunction(
    private val credentialsStore: SharedPreferencesCredentialsStore,
) : (String) -> Unit {
    override fun invoke(alias: String) {
        credentialsStore.clearLegacyCredentials(alias)
    }
}
