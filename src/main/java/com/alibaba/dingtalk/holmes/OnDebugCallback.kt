/*
 * Receives the native engine's debug messages with their level.
 */
package com.alibaba.dingtalk.holmes

interface OnDebugCallback {
    fun onCallback(debugLevel: Int, message: String?)
}
