/*
 * Callback that shows the message as a toast, whatever ok is.
 */
package com.demo.a1direct

internal class IncognitoModeToastHandler(
    private val activity: MainActivity,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, message: String) {
        activity.toast(message)
    }
}
