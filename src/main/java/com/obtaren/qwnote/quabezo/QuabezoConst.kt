/*
 * Shared constants for device record tasks, task and device states, record-task attribute keys and
 * device service IDs, plus two ID checks.
 */
package com.obtaren.qwnote.quabezo

class QuabezoConst {

    companion object {
        const val DEVICE_TASK_EVENT = "DEVICE_TASK_EVENT"
        // 设备录音类型
        const val DEVICE_TASK_TYPE_RECORD = 0
        // 成功code
        val SUCCESS_CODES = listOf(200,100,202,653,654)
        // 运行中
        const val TASK_RUNNING = 0
        // 完成
        const val TASK_FINISH = 2
        //暂停
        const val TASK_PAUSE = 5

        const val DEVICE_IDLE = "idle"
        const val DEVICE_PAUSED = "paused"
        const val DEVICE_RECORDING = "recording"

        /**
         * String value meaning enabled. The keys below name record-task attributes.
         */
        const val ATTR_VALUE_ENABLED = "1"
        const val RECORD_TASK_ATTR_FID = "fid"
        const val RECORD_TASK_ATTR_LAST_DURATION = "last_duration"
        const val RECORD_TASK_ATTR_LAST_START_TIME = "last_start_time"
        const val RECORD_TASK_ATTR_AUDIO_RECORD_MODE = "audio_record_mode"
        const val RECORD_TASK_ATTR_ENABLE_INCOGNITO_MODE = "enable_incognito_mode"
        const val RECORD_TASK_ATTR_ENABLE_INCOGNITO_TRANSCRIBE = "enable_incognito_transcribe"

        /**
         * Device service IDs. Only the Cleer and 4G IDs have helper checks below.
         */
        const val DEV_SER_ID_GLASSES = 1477
        const val DEV_SER_ID_CLEER = 1413
        const val DEV_SER_ID_A1_4G = 1446

        @JvmStatic
        fun isCleerDevice(devServId: Int?): Boolean {
            return devServId == DEV_SER_ID_CLEER
        }

        @JvmStatic
        fun is4GDevice(devServId: Int?): Boolean {
            return devServId == DEV_SER_ID_A1_4G
        }
    }
}
