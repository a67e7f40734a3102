/*
 * Fragment counterpart of the base activity's page tracking: enter on resume and leave on pause,
 * both under the same name-and-point gate. Events are attributed to the host activity and use that
 * activity's intent extras.
 */
package com.obtaren.qwnote.base.ui

import androidx.fragment.app.Fragment
import com.alibaba.qwen.minicore.usertrack.QNUserTrack

abstract class QNBaseFragment : Fragment {
    constructor() : super()

    constructor(contentLayoutId: Int) : super(contentLayoutId)

    open fun getPageSpmName(): String? = null

    open fun getPageSpmPoint(): String? = null

    open fun getPageArgs(): Map<String, String>? = null

    override fun onPause() {
        val spmName = getPageSpmName()
        val spmPoint = getPageSpmPoint()
        if (!spmName.isNullOrBlank() && !spmPoint.isNullOrBlank()) {
            // requireActivity throws if the fragment is not attached. This relies on onPause and
            // onResume only running while the fragment is attached.
            QNUserTrack.pageLeave(requireActivity(), spmName, getPageArgs())
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        val spmName = getPageSpmName()
        val spmPoint = getPageSpmPoint()
        if (!spmName.isNullOrBlank() && !spmPoint.isNullOrBlank()) {
            val activity = requireActivity()
            QNUserTrack.pageEnter(activity, spmName, activity.intent?.extras, spmPoint, getPageArgs())
        }
    }
}
