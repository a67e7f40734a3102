/*
 * Takes a finished transcript with its audio path and duration, returning a Boolean.
 */
package com.obtaren.qwnote.quabezo.melvador

fun interface QuabezoMelvaDorResultDispatcher {
    fun dispatch(
        transcript: String,
        audioPath: String,
        durationMs: Long,
    ): Boolean
}
