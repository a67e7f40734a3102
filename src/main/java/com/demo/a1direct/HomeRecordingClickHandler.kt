/*
 * Click action for a recording entry. It opens the detail page only when isReady is true.
 * Otherwise it shows a short wait hint.
 */
package com.demo.a1direct

/**
 * 点录音条目：就绪才进详情；否则短提示“正在把话转成文字，好了就能点开”。
 */
internal class HomeRecordingClickHandler(
    private val isReady: Boolean,
    private val activity: MainActivity,
    private val rec: RecordingItem,
) : () -> Unit {
    override fun invoke() {
        if (isReady) {
            activity.openRecordingDetail(rec)
        } else {
            activity.toast("正在把话转成文字，好了就能点开")
        }
    }
}
