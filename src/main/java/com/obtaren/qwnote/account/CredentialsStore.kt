/*
 * Saves, loads and clears a single StoredCredentials value; load may return null.
 */
package com.obtaren.qwnote.account

/**
 * Persists the stored account credentials.
 */
internal interface CredentialsStore {
    fun save(credentials: StoredCredentials)
    fun load(): StoredCredentials?
    fun clear()
}
