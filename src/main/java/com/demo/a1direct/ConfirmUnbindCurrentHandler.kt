/*
 * Toasts the unbind result message, and returns to the home page only on success.
 */
package com.demo.a1direct

internal class ConfirmUnbindCurrentHandler(
    private val activity: MainActivity,
) : (Boolean, String) -> Unit {
    override fun invoke(ok: Boolean, message: String) {
        activity.toast(message)
        if (ok) {
            activity.showPage(MainActivity.Page.HOME)
        }
    }
}
