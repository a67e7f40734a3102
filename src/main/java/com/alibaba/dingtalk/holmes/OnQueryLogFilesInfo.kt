package com.alibaba.dingtalk.holmes

/**
 * Callback to receive the log files info
 */
fun interface OnQueryLogFilesInfo {
    // Receives a JSON string, use LogFilesInfo.fromJson() to parse
    fun onQueryLogFilesInfo(jsonResult: String?)
}
