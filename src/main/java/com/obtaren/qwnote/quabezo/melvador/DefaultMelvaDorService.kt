/*
 * Holds one string constant that is private to this file.
 */
package com.obtaren.qwnote.quabezo.melvador

private const val AUDIO_MEMO_UPLOAD_BIZ_TYPE: String = "qwennote_melvador"
