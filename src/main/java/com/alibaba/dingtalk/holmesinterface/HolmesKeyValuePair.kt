/*
 * Tags a key/value pair with a numeric type code derived from the runtime class of its value.
 */
package com.alibaba.dingtalk.holmesinterface

import app.holmes.IntMath

open class HolmesKeyValuePair(private val key: String, val value: Any) {
    val holmesValueType: Int

    init {
        // Any value that is not String, Long or Double keeps code 1. Example: a String sets 4,
        // which then goes through IntMath.checkedDecrement.
        var type = 1
        if (value is String) {
            type = 4
        } else if (value is Long) {
            type = 2
        } else if (value is Double) {
            type = 3
        }
        holmesValueType = IntMath.checkedDecrement(type)
    }

    fun getKey(): String {
        return key
    }

}
