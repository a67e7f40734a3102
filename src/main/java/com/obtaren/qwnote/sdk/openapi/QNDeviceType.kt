/*
 * Device models, plus UNKNOWN for anything else.
 */
package com.obtaren.qwnote.sdk.openapi

/** 设备类型。 */
enum class QNDeviceType {
    A1,
    A1_LITE,
    A1_PRO,
    A1_4G,
    GLASSES,
    UNKNOWN,
}
