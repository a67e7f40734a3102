package com.obtaren.qwnote.quabezo

/**
 * Stores, per account, the encoded day on which takeover checks were ignored; null means none.
 */
internal interface ConnectionTakeoverIgnorePersistence {
    fun readIgnoredDay(accountId: String): Int?

    fun writeIgnoredDay(accountId: String, day: Int)
}
