/*
 * Result of a file update, holding the updated file delivered under index 1; other indexes are
 * ignored.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable
import app.codec.FieldIndex

class UpdateFileResultModel : Decodable {
  @JvmField
  @FieldIndex(1)
  var updatedFile: FileDTO? = null

  override fun decode(idx: Int, value: Any?) {
    when(idx) {
      1 -> updatedFile = value as FileDTO
    }
  }
}
