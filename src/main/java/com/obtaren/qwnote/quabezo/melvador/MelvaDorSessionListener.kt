/*
 * Notified with the new current session, which may be null, when it changes.
 */
package com.obtaren.qwnote.quabezo.melvador

interface MelvaDorSessionListener {
    fun onCurrentSessionChanged(session: MelvaDorSession?)
}
