/*
 * Two transfer channels, selected per QNOtaRequest through its transferMode field.
 */
package com.obtaren.qwnote.sdk.openapi

enum class QNTransferMode {
    BLE,
    WIFI,
}
