/*
 * Base activity that logs each lifecycle step through QNTrace and applies the work-pad orientation
 * policy before creation. It reports page enter on resume and page leave on pause to QNUserTrack.
 * Subclasses turn tracking on by overriding the page name and point getters. The optional args map
 * is sent with both events.
 */
package com.obtaren.qwnote.base.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.alibaba.qwen.minicore.usertrack.QNUserTrack
import com.obtaren.qwnote.base.api.QNRuntime
import com.obtaren.qwnote.base.api.QNTrace

/**
 * 所有 Activity 的统一抽象基类。
 *
 * ## Session 守卫（[requiresLogin]）
 *
 * [requiresLogin] 为 true 且 [QNRuntime.isInitialized]=false 时，页面不恢复状态并直接关闭；
 * 设置 [requiresLogin] = false 的页面可在未初始化时正常渲染。
 */
abstract class QNBaseActivity : AppCompatActivity() {
    open val requiresLogin: Boolean = true

    private fun logLifecycle(event: String) {
        QNTrace.i(
            "Base",
            "QNBaseActivity",
            "[$event] ${javaClass.simpleName}"
        )
    }

    /**
     * Tracking needs both this name and getPageSpmPoint to be non-blank. The default null turns
     * tracking off, as does a blank string such as " ".
     */
    open fun getPageSpmName(): String? = null

    open fun getPageSpmPoint(): String? = null

    open fun getPageArgs(): Map<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        logLifecycle("onCreate")
        // Runs before the login check, so orientation is set even on a page that finishes at once.
        QwenWorkPadOrientationPolicy.apply(this)
        if (requiresLogin && !QNRuntime.isInitialized) {
            // 运行时未初始化：不恢复保存的状态，直接关闭页面
            super.onCreate(null)
            finish()
            return
        }
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        logLifecycle("onDestroy")
        super.onDestroy()
    }

    override fun onPause() {
        logLifecycle("onPause")
        val spmName = getPageSpmName()
        val spmPoint = getPageSpmPoint()
        if (!spmName.isNullOrBlank() && !spmPoint.isNullOrBlank()) {
            // The point is only used as a gate here: pageLeave receives the name and args but not
            // the point. It is sent before super.onPause.
            QNUserTrack.pageLeave(this, spmName, getPageArgs())
        }
        super.onPause()
    }

    override fun onRestart() {
        logLifecycle("onRestart")
        super.onRestart()
    }

    override fun onResume() {
        logLifecycle("onResume")
        // Enter is reported after super.onResume. It carries the launching intent's extras along
        // with the point and args, mirroring the leave event in onPause.
        super.onResume()
        val spmName = getPageSpmName()
        val spmPoint = getPageSpmPoint()
        if (!spmName.isNullOrBlank() && !spmPoint.isNullOrBlank()) {
            QNUserTrack.pageEnter(this, spmName, intent?.extras, spmPoint, getPageArgs())
        }
    }

    override fun onStart() {
        logLifecycle("onStart")
        super.onStart()
    }

    override fun onStop() {
        logLifecycle("onStop")
        super.onStop()
    }
}
