/*
 * Receives session changes; only active-session changes must be implemented.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoSessionListener {
    fun onConnectedSessionChange(session: QuabezoSession?) {}

    fun onActiveSessionChanged(session: QuabezoSession?)
}
