/*
 * Lets an account skip takeover checks for the rest of the current local day. ignore saves today's
 * day number, and isIgnored compares the saved number with today's.
 */
package com.obtaren.qwnote.quabezo

import android.content.Context
import quabezo.internal.SharedPrefsConnectionTakeoverIgnorePersistence
import java.util.Calendar

internal class ConnectionTakeoverIgnoreState(
    private val persistence: ConnectionTakeoverIgnorePersistence,
    private val currentDayProvider: () -> Int = ::currentLocalDay,
) {
    constructor(context: Context) : this(
        SharedPrefsConnectionTakeoverIgnorePersistence(context)
    )

    fun ignore(accountId: String) {
        persistence.writeIgnoredDay(accountId, currentDayProvider())
    }

    fun isIgnored(accountId: String): Boolean {
        val ignoredDay = persistence.readIgnoredDay(accountId)
        val currentDay = currentDayProvider()
        // An ignore saved on an earlier day gives a different number, so it expires at local
        // midnight without any cleanup.
        return ignoredDay != null && ignoredDay == currentDay
    }
}

// Encodes the local date as year * 1000 + day of year.
private fun currentLocalDay(): Int {
    val calendar = Calendar.getInstance()
    return calendar[Calendar.YEAR] * 1_000 + calendar[Calendar.DAY_OF_YEAR]
}
