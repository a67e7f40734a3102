/*
 * Function object that returns its string argument with leading and trailing whitespace removed.
 */
package com.obtaren.qwnote.quabezo.a1

internal object TrimStringFunction : (String) -> String {
    override fun invoke(value: String): String = value.trim()
}
