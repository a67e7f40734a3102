/*
 * Single-method callback, usable as a lambda, given each created note.
 */
package com.obtaren.qwnote.quabezo

fun interface QuabezoDeviceNoteListener {
    fun onDeviceNoteCreated(note: QuabezoDeviceNote)
}
