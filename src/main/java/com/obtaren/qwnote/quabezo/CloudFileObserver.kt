/*
 * Single-method callback that receives each cloud file change event.
 */
package com.obtaren.qwnote.quabezo

fun interface CloudFileObserver {
    fun onCloudFileChanged(event: CloudFileChangeEvent)
}
