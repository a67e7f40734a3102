/*
 * Holds the fields of a request to update a file group. A decoder fills it by calling decode with
 * each field's index and raw value. Every field starts null and stays null unless its index
 * arrives.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class UpdateFileGroupRequestModel : Decodable {
  @JvmField
  @FieldIndex(1)
  var accountType: Int? = null

  @JvmField
  @FieldIndex(2)
  var accountId: String? = null

  @JvmField
  @FieldIndex(3)
  var groupId: Long? = null

  /**
   * 目录名称
   */
  @JvmField
  @FieldIndex(4)
  var groupName: String? = null

  @JvmField
  @FieldIndex(5)
  var parentGroupId: Long? = null

  /**
   * 请求id
   */
  @JvmField
  @FieldIndex(6)
  var requestId: String? = null

  /**
   * 同步知识库时的配置
   */
  @JvmField
  @FieldIndex(7)
  var syncKnowledgeConfig: SyncKnowledgeConfigDTO? = null

  /**
   * 关键字
   */
  @JvmField
  @FieldIndex(8)
  var keywords: List<String>? = null

  /**
   * Each index matches the FieldIndex on the property it sets, and unknown indexes are ignored. A
   * null or mistyped value makes the cast throw.
   */
  override fun decode(idx: Int, value: Any?) {
    when (idx) {
      1 -> accountType = value as Int
      2 -> accountId = value as String
      3 -> groupId = value as Long
      4 -> groupName = value as String
      5 -> parentGroupId = value as Long
      6 -> requestId = value as String
      7 -> syncKnowledgeConfig = value as SyncKnowledgeConfigDTO
      8 -> keywords = value as List<String>
    }
  }
}
