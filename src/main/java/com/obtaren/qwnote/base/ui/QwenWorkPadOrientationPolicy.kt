/*
 * Lets the work app follow system rotation on large screens by resetting an activity's requested
 * orientation to unspecified. Other builds, small screens and an uninitialised runtime keep
 * whatever orientation the activity declared.
 */
package com.obtaren.qwnote.base.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import com.obtaren.qwnote.base.api.QNRuntime

object QwenWorkPadOrientationPolicy {
    fun apply(activity: Activity) {
        if (!followsSystemRotation(activity)) return

        val unspecified = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // The value is only written when it differs, so an activity that is already unspecified is
        // left untouched.
        if (activity.requestedOrientation != unspecified) {
            activity.requestedOrientation = unspecified
        }
    }

    fun followsSystemRotation(activity: Activity): Boolean {
        if (!QNRuntime.isInitialized) return false
        if (QNRuntime.artifact != QNRuntime.Artifact.QWEN_WORK_APP) return false

        // 600 is compared against the smallest width in dp. For example, 600 or 800 qualifies,
        // while 411 does not.
        return activity.resources.configuration.smallestScreenWidthDp >= 600
    }
}
