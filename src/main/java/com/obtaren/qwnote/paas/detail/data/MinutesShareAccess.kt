/*
 * These are the two access levels that a share snapshot reports and that a save can target.
 */
package com.obtaren.qwnote.paas.detail.data

enum class MinutesShareAccess {
    PRIVATE,
    PUBLIC
}
