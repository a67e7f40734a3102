package com.alibaba.dingtalk.holmes

/**
 * Callback to receive the module statistics
 */
fun interface OnQueryModuleStats {
    /**
     * Called when module statistics are available
     *
     * @param jsonResult JSON string, use ModuleStats.fromJson() to parse
     */
    fun onQueryModuleStats(jsonResult: String?)
}
