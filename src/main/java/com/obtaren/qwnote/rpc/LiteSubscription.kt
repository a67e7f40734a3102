/*
 * A single-method handle that ends one registration; lambdas can implement it.
 */
package com.obtaren.qwnote.rpc

fun interface LiteSubscription {
    fun unsubscribe()
}
