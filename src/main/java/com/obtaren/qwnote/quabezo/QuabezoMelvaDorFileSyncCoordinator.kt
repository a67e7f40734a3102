/*
 * Turns "start" and "stop" process strings into one onStarted per real start and one onFinished
 * per real stop, ignoring repeats and any other string. The flag flips under the lock while the
 * callbacks run outside it, and reset clears the flag without calling onFinished.
 */
package com.obtaren.qwnote.quabezo

internal class QuabezoMelvaDorFileSyncCoordinator(
    private val onStarted: () -> Unit,
    private val onFinished: () -> Unit,
) {
    private val lock = Any()
    private var memoActive = false

    fun onProcess(process: String) {
        val changed = synchronized(lock) {
            when (process) {
                "start" -> !memoActive.also { memoActive = true }
                "stop" -> memoActive.also { memoActive = false }
                else -> false
            }
        }
        if (!changed) return
        if (process == "start") onStarted() else onFinished()
    }

    fun reset() {
        synchronized(lock) { memoActive = false }
    }
}
