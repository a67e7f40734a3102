/*
 * Holds Wi-Fi credentials together with the URL, IP and port of a transfer endpoint.
 */
package com.obtaren.qwnote.quabezo

data class WifiLinkData(
  val ssid: String,
  val password: String,
  val url: String,
  val ip: String,
  val port: Int,
)
