/*
 * Starts the developer settings screen from this app's own package and reports whether it was
 * launched.
 */
package com.obtaren.qwnote.base.api

import android.app.Activity
import android.content.Context
import android.content.Intent

/** Opens the developer settings screen; does nothing in release mode. */
object QNDeveloperEntry {
    fun openIfAvailable(context: Context): Boolean {
        if (QNRuntime.runningMode == QNRuntime.RunningMode.RELEASE) return false
        val intent = Intent("com.obtaren.qwnote.action.DEVELOPER_SETTINGS").setPackage(context.packageName)
        // Returns false when nothing handles the action, rather than letting startActivity throw.
        if (intent.resolveActivity(context.packageManager) == null) return false
        // A non-Activity context has no task to join, so the new-task flag is required.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return true
    }
}
