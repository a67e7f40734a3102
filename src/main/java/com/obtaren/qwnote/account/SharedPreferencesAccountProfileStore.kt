/*
 * Persists one profile per account id as a JSON string in a private preferences file, under the
 * key prefix plus the id. save writes every profile field plus a completion flag and commits
 * synchronously. load and isComplete read the same entry back. Both methods delete the entry when
 * its JSON fails to parse or its accountId field differs from the requested id, so a bad entry is
 * dropped rather than retried. Blank ids are never read or written.
 */
package com.obtaren.qwnote.account

import android.content.Context
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.obtaren.qwnote.rpc.LiteRpcLog

internal class SharedPreferencesAccountProfileStore(
    context: Context,
) : AccountProfileStore {

    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    override fun load(accountId: String): AccountUserProfile? {
        if (accountId.isBlank()) return null
        // A missing entry returns null without logging or deleting anything.
        val encoded = preferences.getString(PROFILE_KEY_PREFIX + accountId, null) ?: return null
        return try {
            parseProfile(
                json = JSON.parseObject(encoded),
                accountId = accountId,
            )
        } catch (error: JSONException) {
            discardProfile(accountId, error.javaClass.simpleName)
            null
        }
    }

    override fun isComplete(accountId: String): Boolean {
        if (accountId.isBlank()) return false
        val encoded = preferences.getString(PROFILE_KEY_PREFIX + accountId, null) ?: return false
        return try {
            val json = JSON.parseObject(encoded)
            // Applies the same mismatch rule as parseProfile, so an entry naming a different
            // account is removed here too.
            if (json.getString(FIELD_ACCOUNT_ID) != accountId) {
                discardProfile(accountId, "account_mismatch")
                false
            } else {
                // Profiles stored without the flag count as complete.
                if (json.containsKey(FIELD_COMPLETE)) json.getBooleanValue(FIELD_COMPLETE) else true
            }
        } catch (error: JSONException) {
            discardProfile(accountId, error.javaClass.simpleName)
            false
        }
    }

    override fun save(profile: AccountUserProfile, complete: Boolean): Boolean {
        // A blank id is rejected, which matches load and isComplete, since both ignore blank ids.
        if (profile.accountId.isBlank()) return false
        val value = JSONObject().apply {
            put(FIELD_ACCOUNT_ID, profile.accountId)
            put(FIELD_NICKNAME, profile.nickname)
            put(FIELD_AVATAR_URL, profile.avatarUrl)
            put(FIELD_INDUSTRY, profile.industry)
            put(FIELD_POSITION, profile.position)
            put(FIELD_JOB_DESCRIPTION, profile.jobDescription)
            put(FIELD_COMPLETE, complete)
        }.toJSONString()
        // commit writes synchronously and reports success, and that result is what save returns.
        val committed = preferences.edit().putString(PROFILE_KEY_PREFIX + profile.accountId, value).commit()
        if (committed) {
            LiteRpcLog.i(TAG, "account profile persisted")
        } else {
            LiteRpcLog.e(TAG, "account profile persistence failed")
        }
        return committed
    }

    private fun parseProfile(json: JSONObject?, accountId: String): AccountUserProfile? {
        // Stored text that parses to null is treated the same as an account mismatch.
        if (json == null || json.getString(FIELD_ACCOUNT_ID) != accountId) {
            discardProfile(accountId, "account_mismatch")
            return null
        }
        // Fields missing from the stored JSON come back as null from getString.
        return AccountUserProfile(
            accountId = accountId,
            nickname = json.getString(FIELD_NICKNAME),
            avatarUrl = json.getString(FIELD_AVATAR_URL),
            industry = json.getString(FIELD_INDUSTRY),
            position = json.getString(FIELD_POSITION),
            jobDescription = json.getString(FIELD_JOB_DESCRIPTION),
        )
    }

    private fun discardProfile(accountId: String, reason: String) {
        LiteRpcLog.w(TAG, "account profile restore failed, reason=$reason")
        // The removal is committed on the calling thread, and its result is ignored.
        preferences.edit().remove(PROFILE_KEY_PREFIX + accountId).commit()
    }

    private companion object {
        const val TAG = "AccountProfileStore"
        const val PREFERENCES_NAME = "minutes_lite_account_profiles"
        const val PROFILE_KEY_PREFIX = "profile_"
        const val FIELD_ACCOUNT_ID = "accountId"
        const val FIELD_NICKNAME = "nickname"
        const val FIELD_AVATAR_URL = "avatarUrl"
        const val FIELD_INDUSTRY = "industry"
        const val FIELD_POSITION = "position"
        const val FIELD_JOB_DESCRIPTION = "jobDescription"
        const val FIELD_COMPLETE = "complete"
    }
}
