/*
 * Audio type labels distinguishing realtime and offline audio memos.
 */
package com.obtaren.qwnote.quabezo.melvador

internal const val AUDIO_MEMO_TYPE_REALTIME = "realtime"

internal const val AUDIO_MEMO_TYPE_OFFLINE = "offline"
