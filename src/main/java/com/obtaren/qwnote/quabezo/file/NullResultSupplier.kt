/*
 * A shared, argument-free function object that always returns null.
 */
package com.obtaren.qwnote.quabezo.file

internal object NullResultSupplier : () -> Any? {
    override fun invoke(): Any? = null
}
