/*
 * Holds an error's code and reason, plus optional user tips that can be changed later.
 */
package com.obtaren.qwnote.base.utils

data class QNError(
    val code: String,
    val reason: String,
    var userTips: String? = null,
)
