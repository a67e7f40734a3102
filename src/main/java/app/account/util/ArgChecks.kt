/*
 * Checks three values in order with Intrinsics.checkNotNullParameter, each paired with its
 * parameter name; the first null throws NullPointerException and stops the later checks.
 */
package app.account.util

import kotlin.jvm.internal.Intrinsics

internal object ArgChecks {
    @JvmStatic
    fun requireNonNullPairs(
        value1: String?,
        paramName1: String?,
        value2: String?,
        paramName2: String?,
        value3: String?,
        paramName3: String?,
    ) {
        Intrinsics.checkNotNullParameter(value1, paramName1)
        Intrinsics.checkNotNullParameter(value2, paramName2)
        Intrinsics.checkNotNullParameter(value3, paramName3)
    }
}
