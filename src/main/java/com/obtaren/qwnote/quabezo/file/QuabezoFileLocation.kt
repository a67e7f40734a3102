/*
 * Holds a file's recorded place as four plain strings, coordinates included.
 */
package com.obtaren.qwnote.quabezo.file

data class QuabezoFileLocation(
    /** 位置标题 */
    val title: String,
    /** 位置详情 */
    val desc: String,
    /** 经度 */
    val longitude: String,
    /** 纬度 */
    val latitude: String
)
