/*
 * Predicate that is true for any string with at least one character, whitespace included.
 */
package com.obtaren.qwnote.quabezo.a1

internal object NotEmptyFunction : (String) -> Boolean {
    override fun invoke(value: String): Boolean = value.isNotEmpty()
}
