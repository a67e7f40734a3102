/*
 * Told when the selected BoundDevice changes; the argument may be null.
 */
package com.obtaren.qwnote.quabezo

interface SelectedDeviceObserver {
    fun onSelectedDeviceChanged(device: BoundDevice?)
}
