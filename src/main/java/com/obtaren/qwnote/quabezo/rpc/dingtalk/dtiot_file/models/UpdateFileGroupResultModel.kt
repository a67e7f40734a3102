/*
 * Result of a file group update; it decodes no fields and ignores every index.
 */
package com.obtaren.qwnote.quabezo.rpc.dingtalk.dtiot_file.models

import app.codec.Decodable

class UpdateFileGroupResultModel : Decodable {
  override fun decode(idx: Int, value: Any?) {}
}
