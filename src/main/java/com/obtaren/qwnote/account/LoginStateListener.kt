/*
 * Single-method callback taking whether the user is logged in; lambda-convertible.
 */
package com.obtaren.qwnote.account

fun interface LoginStateListener {
    fun onLoginStateChanged(loggedIn: Boolean)
}
