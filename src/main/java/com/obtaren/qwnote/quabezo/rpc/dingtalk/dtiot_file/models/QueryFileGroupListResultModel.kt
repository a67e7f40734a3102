/*
 * Holds a file group listing result: the groups, a map of file counts per group, and three total
 * counts, each stored by decode under its field number.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class QueryFileGroupListResultModel: Decodable {
    @JvmField
    @FieldIndex(1)
    var groupList: List<FileGroupDTO>? = null

    @JvmField
    @FieldIndex(2)
    var groupFileCount: Map<Long, Int>? = null

    @JvmField
    @FieldIndex(3)
    var totalFileCount: Int? = null

    @JvmField
    @FieldIndex(4)
    var noGroupFileCount: Int? = null

    @JvmField
    @FieldIndex(5)
    var recycleFileCount: Int? = null

    override fun decode(idx: Int, value: Any?) {
        when (idx) {
            1 -> {
                groupList = value as List<FileGroupDTO>
            }
            2 -> {
                // Only the Map type is checked here. Keys and values are cast to Long and Int when
                // they are read, so an Int key fails at that point, not here.
                groupFileCount = value as Map<Long, Int>
            }
            3 -> {
                totalFileCount = value as Int
            }
            4 -> {
                noGroupFileCount = value as Int
            }
            5 -> {
                recycleFileCount = value as Int
            }
        }
    }
}
