/*
 * Gray-switch provider that ignores every key and always returns the caller's default value, for
 * both booleans and strings.
 */
package com.obtaren.qwnote.quabezo

import com.obtaren.qwnote.iot.connection.ConnectionProviders

internal class QuabezoImplGrayProvider : ConnectionProviders.GrayProvider {
  override fun getBoolean(key: String, def: Boolean): Boolean = def

  override fun getString(key: String, def: String): String = def
}
