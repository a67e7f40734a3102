/*
 * A plain three-constant enum with no fields or methods.
 */
package com.obtaren.qwnote.quabezo

/**
 * Describes what started a Quabezo connection.
 */
enum class QuabezoConnectTrigger {
    AUTO,
    MANUAL,
    OTHERS,
}
