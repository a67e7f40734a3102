/*
 * Processes one creation task and reports through the callback; onMediaUploaded takes a String and
 * returns a Boolean.
 */
package com.obtaren.qwnote.quabezo.melvador

fun interface MelvaDorCreateTaskProcessor {
    fun process(
        task: MelvaDorCreateTask,
        onMediaUploaded: (String) -> Boolean,
        callback: MelvaDorCreateCallback
    )
}
