/*
 * Receives Wi-Fi transfer events: connection, per-file progress and completion, overall completion
 * and errors. The manual-connection hook returns false unless an implementation overrides it.
 */
package com.obtaren.qwnote.quabezo

interface WifiTransferListener {
  fun onConnected()

  fun onFileComplete(record: QuabezoSyncedFile)

  fun onFileProgress(fid: Long, percent: Int, speedBytesPerSec: Long)

  fun onAllComplete()

  fun onError(code: String, msg: String)

  fun onManualConnectionRequired(ssid: String, password: String): Boolean = false
}
