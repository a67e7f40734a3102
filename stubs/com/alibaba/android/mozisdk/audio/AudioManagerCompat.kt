// Stand-in for the Mozi conference SDK: audio mode helper.
package com.alibaba.android.mozisdk.audio

import android.media.AudioManager

object AudioManagerCompat {
    @JvmStatic
    fun setMode(audioManager: AudioManager, mode: Int) {
        audioManager.mode = mode
    }
}
