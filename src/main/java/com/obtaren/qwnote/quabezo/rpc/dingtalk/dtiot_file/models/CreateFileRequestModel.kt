/*
 * Holds the arguments for registering a new file: account, name, device, storage location, type,
 * source, checksum, creation time, duration, attributes, target group and a list of relative
 * times. decode sets its fifteen fields one at a time, and its index cases match the @FieldIndex
 * numbers. Adding a field therefore needs both an annotation and a case.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

/**
 * 新建文件的入参
 */
class CreateFileRequestModel : Decodable {
    /**
     * accountType
     */
    @FieldIndex(1)
    var accountType: Int? = null

    /**
     * accountId
     */
    @FieldIndex(2)
    var accountId: String? = null

    /**
     * 文件名
     */
    @FieldIndex(3)
    var fileName: String? = null

    /**
     * deviceId
     */
    @FieldIndex(4)
    var deviceId: Long? = null

    /**
     * 存储空间ID
     */
    @FieldIndex(5)
    var spaceId: String? = null

    /**
     * dentryUuid
     */
    @FieldIndex(6)
    var dentryUuid: String? = null

    /**
     * 文件类型
     */
    @FieldIndex(7)
    var fileType: String? = null

    /**
     * 来源类型
     */
    @FieldIndex(8)
    var source: Int? = null

    /**
     * 文件md5
     */
    @FieldIndex(9)
    var md5: String? = null

    /**
     * 文件创建时间
     */
    @FieldIndex(10)
    var createTime: Long? = null

    /**
     * requestId
     */
    @FieldIndex(11)
    var requestId: String? = null

    /**
     * 文件属性
     */
    @FieldIndex(12)
    var attributes: Map<String, String>? = null

    /**
     * 文件时长
     */
    @FieldIndex(13)
    var duration: Long? = null

    /**
     * 分组Id
     */
    @FieldIndex(14)
    var groupId: Long? = null

    /**
     * 笔记相对时间列表
     */
    @FieldIndex(15)
    var noteRelativeTimeList: List<Long>? = null


    override fun decode(idx: Int, value: Any?) {
        when(idx) {
            1 -> accountType = value as Int
            2 -> accountId = value as String
            3 -> fileName = value as String
            4 -> deviceId = value as Long
            5 -> spaceId = value as String
            6 -> dentryUuid = value as String
            7 -> fileType = value as String
            8 -> source = value as Int
            9 -> md5 = value as String
            10 -> createTime = value as Long
            11 -> requestId = value as String
            // The cast checks only that the value is a Map. Key and value types are not checked,
            // so a wrong element type fails later, where it is read.
            12 -> attributes = value as Map<String, String>
            13 -> duration = value as Long
            14 -> groupId = value as Long
            // The same holds here: only List is checked, and a Long element is assumed when it is
            // read.
            15 -> noteRelativeTimeList = value as List<Long>
        }
    }
}
