/*
 * Plain data holder naming one minutes entry to delete, by uuid and business type.
 */
package com.obtaren.qwnote.paas.home.idl

class BatchDeleteMinutesItem {
    @JvmField
    var uuid: String? = null
    @JvmField
    var bizType: Int? = null
}
