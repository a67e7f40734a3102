/*
 * Each feedback target carries a fixed integer aiTaskType set per constant.
 */
package com.obtaren.qwnote.paas.detail.model

enum class MinutesFeedbackTarget(val aiTaskType: Int) {
    TRANSCRIPT(1),
    CHAPTER(3),
}
