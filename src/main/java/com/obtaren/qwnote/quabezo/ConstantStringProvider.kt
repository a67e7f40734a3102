/*
 * A provider that returns the string given at construction on every call.
 */
package com.obtaren.qwnote.quabezo

class ConstantStringProvider(private val value: String) : () -> String {
    override fun invoke(): String = value
}
