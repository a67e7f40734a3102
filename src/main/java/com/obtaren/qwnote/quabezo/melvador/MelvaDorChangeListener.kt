/*
 * Told when the audio memo list has changed and should be loaded again.
 */
package com.obtaren.qwnote.quabezo.melvador

interface MelvaDorChangeListener {
    fun onAudioMemosChanged()
}
