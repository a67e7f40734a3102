/*
 * Callback that toasts the message and ignores the ok flag.
 */
package com.demo.a1direct

internal class PendingFileActionToastHandler(
    private val activity: MainActivity,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, message: String) {
        activity.toast(message)
    }
}
