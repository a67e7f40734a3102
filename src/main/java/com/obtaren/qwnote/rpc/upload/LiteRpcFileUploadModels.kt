/*
 * Business type string that callers pass as bizType for image uploads.
 */
package com.obtaren.qwnote.rpc.upload

const val LITE_RPC_IMAGE_UPLOAD_BIZ_TYPE = "qwennote_mark"
