/*
 * Enum naming the kind of work a device task performs.
 */
package com.obtaren.qwnote.quabezo

/** 设备任务类型：录音或实时翻译。 */
enum class QuabezoDeviceTaskType {
    RECORD,
    RTC_TRANSLATE,
}
