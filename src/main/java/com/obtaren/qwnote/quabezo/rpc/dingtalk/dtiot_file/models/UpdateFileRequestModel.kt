/*
 * Holds the fields of a request to update a file, set one at a time by a decoder through decode.
 * Besides name, MD5 and group, it carries space and dentryUuid identifiers, a source code, a
 * duration and string attributes.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class UpdateFileRequestModel : Decodable {
  @JvmField
  @FieldIndex(1)
  var accountType: Int? = null

  @JvmField
  @FieldIndex(2)
  var accountId: String? = null

  @JvmField
  @FieldIndex(3)
  var fileId: String? = null

  /**
   * 文件名称
   */
  @JvmField
  @FieldIndex(4)
  var fileName: String? = null

  /**
   * 文件MD5
   */
  @JvmField
  @FieldIndex(5)
  var md5: String? = null

  /**
   * 请求id
   */
  @JvmField
  @FieldIndex(6)
  var requestId: String? = null

  @JvmField
  @FieldIndex(7)
  var groupId: Long? = null

  /**
   * 附加信息
   */
  @JvmField
  @FieldIndex(8)
  var attributes: Map<String, String>? = null

  /**
   * 空间ID
   */
  @JvmField
  @FieldIndex(9)
  var spaceId: String? = null

  /**
   * 空间文件ID（dentryUuid）
   */
  @JvmField
  @FieldIndex(10)
  var dentryUuid: String? = null

  /**
   * 更新文件来源
   */
  @JvmField
  @FieldIndex(11)
  var source: Int? = null

  /**
   * 时长
   */
  @JvmField
  @FieldIndex(12)
  var duration: Long? = null

  /**
   * Maps each index to the property with the same FieldIndex. Indexes outside 1 to 12 are skipped,
   * and a null or mistyped value makes the cast throw.
   */
  override fun decode(idx: Int, value: Any?) {
    when (idx) {
      1 -> accountType = value as Int
      2 -> accountId = value as String
      3 -> fileId = value as String
      4 -> fileName = value as String
      5 -> md5 = value as String
      6 -> requestId = value as String
      7 -> groupId = value as Long
      // At runtime this cast only checks that the value is a Map; key and value types are erased
      // and not checked.
      8 -> attributes = value as Map<String, String>
      9 -> spaceId = value as String
      10 -> dentryUuid = value as String
      11 -> source = value as Int
      12 -> duration = value as Long
    }
  }
}
