/*
 * Restores and saves the signed-in account's tokens in a private SharedPreferences file, which may
 * hold one of three layouts. load() checks them in a fixed order: a SecurityHelper-encrypted JSON
 * entry, then AES/GCM ciphertext plus IV under an Android Keystore key, then loose plain-text
 * keys. Credentials read from the second or third layout are rewritten by persistSecurely, which
 * in the same commit deletes the keys of the other layouts. A layout that cannot be read or is
 * incomplete is removed, so later loads do not retry it. Profile fields found in stored data are
 * handed to AccountProfileStore, and profileSynced records whether that succeeded.
 */
package com.obtaren.qwnote.account

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.alibaba.qwen.minicore.security.SecurityHelper
import com.alibaba.wireless.security.open.SecException
import com.obtaren.qwnote.rpc.LiteRpcLog
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import okio.ByteString.Companion.decodeBase64

internal class SharedPreferencesCredentialsStore(
    context: Context,
    private val profileStore: AccountProfileStore,
) : CredentialsStore {
    /**
     * The application context is kept so that an Activity passed in is not retained by this store.
     */
    private val appContext = context.applicationContext
    private val prefs = appContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )
    /**
     * Reset at the start of every load(). It becomes true only when the profile store already held
     * a profile for the account or saved the stored one. It is read only by the SecurityHelper
     * branch.
     */
    private var profileSynced = false

    override fun load(): StoredCredentials? {
        profileSynced = false
        // An empty string counts as absent and falls through to the other layouts. Once the entry
        // is present, the `return` inside `let` leaves load() whatever the outcome, so the other
        // layouts are not consulted.
        prefs.getString(KEY_SECURITY_HELPER_CREDENTIALS, null)
            ?.takeIf { it.isNotEmpty() }
            ?.let { encrypted ->
                val credentials = try {
                    val saved = JSON.parseObject(SecurityHelper.decrypt(appContext, encrypted))
                    // The callback removes only the SecurityHelper key, leaving any other layout
                    // untouched.
                    parseCredentials(saved) { reason -> clearUnreadableSecurityHelperCredentials(reason) }
                } catch (exception: SecException) {
                    val reason = "security_guard_${exception.errorCode}"
                    LiteRpcLog.w(TAG, "security helper credentials restore failed, reason=$reason")
                    // commit() writes synchronously, so a load() that follows immediately already
                    // sees the key gone.
                    prefs.edit().remove(KEY_SECURITY_HELPER_CREDENTIALS).commit()
                    null
                } catch (exception: JSONException) {
                    val reason = exception.javaClass.simpleName
                    LiteRpcLog.w(TAG, "security helper credentials restore failed, reason=$reason")
                    prefs.edit().remove(KEY_SECURITY_HELPER_CREDENTIALS).commit()
                    null
                }
                // serialize() writes only the five credential fields, so rewriting drops any
                // profile fields from the blob. That happens only when profileSynced confirms the
                // profile store now holds them. A blob without profile fields never sets the flag
                // and is left as stored.
                if (credentials != null && profileSynced) {
                    persistSecurely(credentials)
                }
                return credentials
            }
        val encryptedCredentials = prefs.getString(KEY_ENCRYPTED_CREDENTIALS, null)
        val initializationVector = prefs.getString(KEY_ENCRYPTED_IV, null)
        if (!encryptedCredentials.isNullOrEmpty() && !initializationVector.isNullOrEmpty()) {
            val credentials = try {
                // okio's decodeBase64 returns null rather than throwing on malformed input. That
                // case is handled separately below.
                val iv = initializationVector.decodeBase64()?.toByteArray()
                val encrypted = encryptedCredentials.decodeBase64()?.toByteArray()
                if (iv == null || encrypted == null) {
                    clearLegacyCredentials("invalid_base64")
                    // This returns from load() without falling through to the plain-text keys.
                    return null
                }
                val cipher = Cipher.getInstance(CIPHER_TRANSFORMATION)
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    getOrCreateSecretKey(),
                    GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv)
                )
                val json = JSON.parseObject(String(cipher.doFinal(encrypted), Charsets.UTF_8))
                // On a parse failure, only the ciphertext and IV keys are removed.
                val parseCallback: (String) -> Unit = { reason -> clearLegacyCredentials(reason) }
                parseCredentials(json, parseCallback)
            } catch (exception: GeneralSecurityException) {
                clearLegacyCredentials(exception.javaClass.simpleName)
                null
            } catch (exception: IOException) {
                clearLegacyCredentials(exception.javaClass.simpleName)
                null
            } catch (exception: JSONException) {
                clearLegacyCredentials(exception.javaClass.simpleName)
                null
            }
            if (credentials != null) {
                // Decrypted credentials are returned only once they are re-stored as a
                // SecurityHelper entry. Otherwise every credential key is wiped and null is
                // returned.
                if (persistSecurely(credentials)) {
                    return credentials
                }
                clearCredentialEntries()
            }
            return null
        }
        // Missing keys become "" so that the emptiness checks below reject them. Unlike
        // parseCredentials, this branch accepts an empty refresh token.
        val accountId = prefs.getString(KEY_ACCOUNT_ID, null).orEmpty()
        val accessToken = prefs.getString(KEY_ACCESS_TOKEN, null).orEmpty()
        val refreshToken = prefs.getString(KEY_REFRESH_TOKEN, null).orEmpty()
        val metaLinkEndpoint = prefs.getString(KEY_META_LINK_ENDPOINT, null)
        val credentials = if (
            accountId.isEmpty() ||
            accessToken.isEmpty() ||
            !isValidMetaLinkEndpoint(metaLinkEndpoint)
        ) {
            LiteRpcLog.i(TAG, "credentials restore skipped, reason=incomplete_or_missing")
            // Removes leftovers from every layout, so a partial set is not read again.
            clearCredentialEntries()
            null
        } else {
            LiteRpcLog.i(TAG, "credentials restored from local storage")
            val nickname = prefs.getString(KEY_NICKNAME, null)
            val avatarUrl = prefs.getString(KEY_AVATAR_URL, null)
            val industry = prefs.getString(KEY_INDUSTRY, null)
            val position = prefs.getString(KEY_POSITION, null)
            val jobDescription = prefs.getString(KEY_JOB_DESCRIPTION, null)
            // The profile store is touched only when at least one profile field was stored.
            if (nickname != null || avatarUrl != null || industry != null || position != null || jobDescription != null) {
                profileSynced = profileStore.load(accountId) != null ||
                    profileStore.save(AccountUserProfile(accountId, nickname, avatarUrl, industry, position, jobDescription))
            }
            StoredCredentials(
                accountId = accountId,
                accessToken = accessToken,
                refreshToken = refreshToken,
                metaLinkEndpoint = checkNotNull(metaLinkEndpoint),
                accessTokenExpireAtMs = prefs.getLong(KEY_ACCESS_TOKEN_EXPIRE_AT, 0L).takeIf { it > 0L }
            )
        }
        if (credentials != null) {
            if (persistSecurely(credentials)) {
                return credentials
            }
            clearCredentialEntries()
        }
        return null
    }

    override fun save(credentials: StoredCredentials) {
        // If encryption or the commit fails, all stored credentials are removed rather than
        // leaving older ones in place.
        if (!persistSecurely(credentials)) {
            clearCredentialEntries()
        }
    }

    override fun clear() {
        // Clears the whole preferences file, including keys that clearCredentialEntries does not
        // list.
        if (prefs.edit().clear().commit()) {
            LiteRpcLog.i(TAG, "credentials storage cleared")
        } else {
            LiteRpcLog.e(TAG, "credentials storage clear failed")
        }
    }

    /**
     * Shared by the SecurityHelper and Keystore branches. Each branch passes a callback that
     * removes its own keys on failure. A reason of "missing" means no object was parsed, and
     * "incomplete" means a required field was empty or invalid. As a side effect, it may set
     * profileSynced.
     */
    private fun parseCredentials(
        saved: JSONObject?,
        failureCallback: (String) -> Unit
    ): StoredCredentials? {
        if (saved == null) {
            failureCallback("missing")
            return null
        }
        val accountId = saved.getString("account_id").orEmpty()
        val accessToken = saved.getString("access_token").orEmpty()
        val refreshToken = saved.getString("refresh_token").orEmpty()
        val metaLinkEndpoint = saved.getString("meta_link_endpoint")
        // Here the refresh token is required, unlike in the plain-text branch of load().
        if (accountId.isEmpty() || accessToken.isEmpty() || refreshToken.isEmpty() || !isValidMetaLinkEndpoint(metaLinkEndpoint)) {
            failureCallback("incomplete")
            return null
        }
        LiteRpcLog.i(TAG, "protected credentials restored")
        val nickname = saved.getString("nickname")
        val avatarUrl = saved.getString("avatar_url")
        val industry = saved.getString("industry")
        val position = saved.getString("position")
        val jobDescription = saved.getString("job_description")
        if (nickname != null || avatarUrl != null || industry != null || position != null || jobDescription != null) {
            profileSynced = profileStore.load(accountId) != null ||
                profileStore.save(AccountUserProfile(accountId, nickname, avatarUrl, industry, position, jobDescription))
        }
        return StoredCredentials(
            accountId = accountId,
            accessToken = accessToken,
            refreshToken = refreshToken,
            metaLinkEndpoint = checkNotNull(metaLinkEndpoint),
            accessTokenExpireAtMs = saved.getLong("access_token_expire_at")
        )
    }

    /**
     * Used as the parse-failure callback of the SecurityHelper branch. It logs the same message as
     * that branch's catch blocks.
     */
    internal fun clearUnreadableSecurityHelperCredentials(reason: String) {
        LiteRpcLog.w(TAG, "security helper credentials restore failed, reason=$reason")
        prefs.edit().remove(KEY_SECURITY_HELPER_CREDENTIALS).commit()
    }

    internal fun clearLegacyCredentials(reason: String) {
        LiteRpcLog.w(TAG, "legacy keystore credentials restore failed, reason=$reason")
        prefs.edit()
            .remove(KEY_ENCRYPTED_CREDENTIALS)
            .remove(KEY_ENCRYPTED_IV)
            .commit()
    }

    /**
     * Removes the credential and profile keys of all three layouts in one commit.
     */
    private fun clearCredentialEntries() {
        prefs.edit()
            .remove(KEY_SECURITY_HELPER_CREDENTIALS)
            .remove(KEY_ENCRYPTED_CREDENTIALS)
            .remove(KEY_ENCRYPTED_IV)
            .remove(KEY_ACCOUNT_ID)
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_ACCESS_TOKEN_EXPIRE_AT)
            .remove(KEY_META_LINK_ENDPOINT)
            .remove(KEY_NICKNAME)
            .remove(KEY_AVATAR_URL)
            .remove(KEY_INDUSTRY)
            .remove(KEY_POSITION)
            .remove(KEY_JOB_DESCRIPTION)
            .commit()
    }

    /**
     * The new entry and the removal of every other layout's keys go into one editor, so they are
     * written together by a single commit(). Returns true only when that commit succeeded. When
     * encryption throws SecException, nothing is written and false is returned.
     */
    private fun persistSecurely(credentials: StoredCredentials): Boolean {
        return try {
            val encrypted = SecurityHelper.encrypt(
                appContext,
                credentials.serialize()
            )
            val saved = prefs.edit()
                .putString(KEY_SECURITY_HELPER_CREDENTIALS, encrypted)
                .remove(KEY_ENCRYPTED_CREDENTIALS)
                .remove(KEY_ENCRYPTED_IV)
                .remove(KEY_ACCOUNT_ID)
                .remove(KEY_ACCESS_TOKEN)
                .remove(KEY_REFRESH_TOKEN)
                .remove(KEY_ACCESS_TOKEN_EXPIRE_AT)
                .remove(KEY_META_LINK_ENDPOINT)
                .remove(KEY_COUNTRY_CODE)
                .remove(KEY_NATIONAL_NUMBER)
                .remove(KEY_NEWLY_REGISTERED)
                .remove(KEY_NICKNAME)
                .remove(KEY_AVATAR_URL)
                .remove(KEY_INDUSTRY)
                .remove(KEY_POSITION)
                .remove(KEY_JOB_DESCRIPTION)
                .commit()
            if (saved) {
                LiteRpcLog.i(TAG, "security helper credentials persisted")
            } else {
                LiteRpcLog.e(TAG, "security helper credentials persistence failed")
            }
            saved
        } catch (exception: SecException) {
            LiteRpcLog.e(TAG, "security helper credentials encryption failed, code=${exception.errorCode}")
            false
        }
    }

    private companion object {
        const val TAG = "CredentialsStore"
        const val PREFERENCES_NAME = "minutes_lite_account_session"
        const val KEY_SECURITY_HELPER_CREDENTIALS = "security_helper_credentials"
        const val KEY_ENCRYPTED_CREDENTIALS = "encrypted_credentials"
        const val KEY_ENCRYPTED_IV = "encrypted_credentials_iv"
        const val KEY_ACCOUNT_ID = "account_id"
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_ACCESS_TOKEN_EXPIRE_AT = "access_token_expire_at"
        const val KEY_META_LINK_ENDPOINT = "meta_link_endpoint"
        const val KEY_NEWLY_REGISTERED = "newly_registered"
        const val KEY_NICKNAME = "nickname"
        const val KEY_AVATAR_URL = "avatar_url"
        const val KEY_INDUSTRY = "industry"
        const val KEY_POSITION = "position"
        const val KEY_JOB_DESCRIPTION = "job_description"

        const val ANDROID_KEY_STORE = "AndroidKeyStore"

        const val KEY_ALIAS = "minutes_lite_account_credentials"

        /**
         * Decryption uses this with a 128-bit tag and the stored IV. Both must match the values
         * used when the ciphertext was produced.
         */
        const val CIPHER_TRANSFORMATION = "AES/GCM/NoPadding"

        const val KEY_COUNTRY_CODE = "country_code"

        const val KEY_NATIONAL_NUMBER = "national_number"

        const val GCM_TAG_LENGTH_BITS = 128

        /**
         * Only these five fields are written. Profile fields and `external` are not, so
         * credentials read back carry external = false.
         */
        fun StoredCredentials.serialize(): String {
            val json = JSONObject()
            json["account_id"] = accountId
            json["access_token"] = accessToken
            json["refresh_token"] = refreshToken
            json["access_token_expire_at"] = accessTokenExpireAtMs
            json["meta_link_endpoint"] = metaLinkEndpoint
            return json.toJSONString()
        }

        /**
         * Returns the AES key stored under KEY_ALIAS, or generates one restricted to GCM with no
         * padding. A generated key stays in the Keystore for later calls.
         */
        fun getOrCreateSecretKey(): SecretKey {
            val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE)
            // The AndroidKeyStore must be loaded, with a null parameter, before getKey can be
            // queried.
            keyStore.load(null)
            // A missing alias, or an entry that is not a SecretKey, both lead to a new key being
            // generated.
            val existing = keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            if (existing != null) return existing
            val generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                ANDROID_KEY_STORE
            )
            val spec = KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build()
            generator.init(spec)
            return generator.generateKey()
        }
    }
}
