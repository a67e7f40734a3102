/*
 * Notified with the updated QuabezoManagedMinutesFile whenever a managed file changes.
 */
package com.obtaren.qwnote.quabezo

interface QuabezoFileObserver {
    fun onFileChanged(file: QuabezoManagedMinutesFile?)
}
