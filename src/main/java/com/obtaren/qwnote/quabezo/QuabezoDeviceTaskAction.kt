/*
 * Six task actions, paired start/stop, pause/resume and hold/unhold.
 */
package com.obtaren.qwnote.quabezo

/** 设备任务动作。 */
enum class QuabezoDeviceTaskAction {
    START,
    STOP,
    PAUSE,
    RESUME,
    HOLD,
    UNHOLD,
}
