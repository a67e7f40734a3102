/*
 * Forwards page and control tracking events to DoraemonUT and can turn on UTTeamWork real-time
 * debug. Every public method first calls checkUserTrackEnabled, which requires QwenMiniCore to be
 * initialized and enableUserTrack to be set; otherwise the call is dropped without an exception.
 * Each forwarded event is logged with only the key set of args, never its values. The
 * single-argument pageEnter and pageLeave record no page view; they send a control click named
 * page_enter or page_leave on that page.
 */
package com.alibaba.qwen.minicore.usertrack

import android.app.Activity
import android.os.Bundle
import com.alibaba.doraemon.impl.statistics.ut.DoraemonUT
import com.alibaba.qwen.minicore.QwenMiniCore
import com.alibaba.qwen.minicore.log.QwenLog
import com.ut.mini.internal.UTTeamWork

class QNUserTrack private constructor() {
    companion object {
        private const val TAG = "QNUserTrack"
        /**
         * Sent as debug_api_url when enableRealTimeDebug runs.
         */
        private const val DEBUG_API_URL = "https://usertrack.example/upload_records_from_client"

        @JvmStatic
        fun pageEnter(activity: Activity, pageName: String, bundle: Bundle?, pageSpmPoint: String, args: Map<String, String>?) {
            if (!checkUserTrackEnabled()) {
                return
            }
            // A null args is logged as an empty key set and forwarded to DoraemonUT as null.
            QwenLog.i(
                TAG,
                "pageEnter page=$pageName spm=$pageSpmPoint argsKeys=${args?.keys ?: emptySet<String>()}"
            )
            // The page is entered first. Then its spm value and args are attached in a second call
            // on the same activity.
            DoraemonUT.trackPageEnter(activity, pageName, bundle, true)
            DoraemonUT.updatePageSpmCnt(activity, pageSpmPoint, args)
        }

        @JvmStatic
        fun pageLeave(activity: Activity, pageName: String, args: Map<String, String>?) {
            if (!checkUserTrackEnabled()) {
                return
            }
            QwenLog.i(TAG, "pageLeave page=$pageName argsKeys=${args?.keys ?: emptySet<String>()}")
            // The args passed here go with the leave event itself, separate from those attached at
            // pageEnter.
            DoraemonUT.leavePage(activity, pageName, args)
        }

        @JvmOverloads
        @JvmStatic
        fun ctrlClicked(controlName: String, args: Map<String, String>? = null) {
            if (!checkUserTrackEnabled()) {
                return
            }
            QwenLog.i(
                TAG,
                "ctrlClicked pageContext=current control=$controlName argsKeys=${args?.keys ?: emptySet<String>()}"
            )
            // Unlike the three-argument overload, no page name is passed, and the log marks the
            // page as current.
            DoraemonUT.ctrlClicked(controlName, args)
        }

        @JvmStatic
        fun ctrlClicked(pageName: String, controlName: String, args: Map<String, String>?) {
            if (!checkUserTrackEnabled()) {
                return
            }
            QwenLog.i(
                TAG,
                "ctrlClicked page=$pageName control=$controlName argsKeys=${args?.keys ?: emptySet<String>()}"
            )
            DoraemonUT.ctrlClicked(pageName, controlName, args)
        }

        @JvmStatic
        fun customEvent(pageName: String, eventName: String, args: Map<String, String>?) {
            if (!checkUserTrackEnabled()) {
                return
            }
            QwenLog.i(
                TAG,
                "customEvent page=$pageName event=$eventName argsKeys=${args?.keys ?: emptySet<String>()}"
            )
            DoraemonUT.customEvent(pageName, eventName, args)
        }

        /**
         * Repeats the QNStatistics gate, so both classes switch off together when enableUserTrack
         * is false.
         */
        private fun checkUserTrackEnabled(): Boolean {
            val core = QwenMiniCore.getInstance()
            if (!core.isInitialized) {
                QwenLog.w(
                    TAG,
                    "QwenMiniCore not initialized. Call QwenMiniCore.getInstance().init() first."
                )
                return false
            }
            return core.config.enableUserTrack
        }

        @JvmStatic
        fun enableRealTimeDebug(debugKey: String) {
            if (!checkUserTrackEnabled()) {
                return
            }
            // An empty key stops with a warning before UTTeamWork is ever called.
            if (debugKey.isEmpty()) {
                QwenLog.w(TAG, "debugKey is empty, skip real time debug")
                return
            }
            UTTeamWork.getInstance().turnOnRealTimeDebug(
                HashMap<String, String>().apply {
                    put("debug_api_url", DEBUG_API_URL)
                    put("debug_key", debugKey)
                    // The sampling option is the string "true" because the map holds only String
                    // values.
                    put("debug_sampling_option", "true")
                }
            )
            QwenLog.i(TAG, "UT RealTimeDebug enabled")
        }

        @JvmStatic
        fun pageEnter(pageName: String) {
            if (!checkUserTrackEnabled()) {
                return
            }
            QwenLog.i(TAG, "pageEnter page=$pageName mode=legacy")
            // Legacy mode: a page enter is reported as a page_enter control click, so it does not
            // count as a page view.
            DoraemonUT.ctrlClicked(pageName, "page_enter", null)
        }

        @JvmStatic
        fun pageLeave(pageName: String) {
            if (!checkUserTrackEnabled()) {
                return
            }
            QwenLog.i(TAG, "pageLeave page=$pageName mode=legacy")
            // Like the legacy pageEnter, this sends a click, here named page_leave, without args.
            DoraemonUT.ctrlClicked(pageName, "page_leave", null)
        }
    }
}
