package com.obtaren.qwnote.account

interface LoginStateListener {
    fun onLoginStateChanged(loggedIn: Boolean)
}
